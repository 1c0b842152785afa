package kd.tmc.fpm.formplugin.report;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class AaScratchTest {
    @Test
    public void t() throws Exception {
        Method m = ReportPlanSearchAnalysePluginTest.class.getDeclaredMethod("run", String.class);
        m.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> out = (List<String>) m.invoke(null, "[{'do':'f7','field':'org','pick':[41,42]},{'do':'value','field':'org'},"
                + "{'do':'f7','field':'subjects','pick':[51,52]},{'do':'value','field':'subjects'},{'do':'f7','field':'custommember1','pick':[81]},{'do':'value','field':'custommember1'}]");
        int i = 0;
        for (String l : out) { if (l.startsWith("> ")) i = 1; if (i == 1) System.out.println("OUT " + l); }
    }
}
