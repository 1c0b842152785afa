/*
 * Runs the internal-cancel-rule list in the shared runList scene, with the opener's system list
 * under this bill's own key, and checks the panel default, the listed rows and the cached system.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class InternalCancelRuleListTest {

    private static List<String> run(String actions) throws Exception {
        return FpmBaseFilterPluginTest.runList("InternalCancelRuleList", "fpm_internalcancelrule", "INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY", actions);
    }

    @Test
    public void panelStartsOnFirstSystemOfOpener() throws Exception {
        assertTrue(run("").contains("filter column bodysys.id default=3 items=[3:体系三, 1:体系一]"));
    }

    @Test
    public void listKeepsToAuthorisedSystemsAndRemembersChosenOne() throws Exception {
        // There are two filter-and-cache rounds. Unfiltered, the rows keep to authorised systems 1
        // and 3, and the cache holds null under the key. Filtered to system 3, only row 73 remains
        // and the cache records 3.
        List<String> out = run("{'do':'filter'},{'do':'cache'},{'do':'filter','filters':[['bodysys.id','=','3']]},{'do':'cache'}");
        assertTrue(out.contains("filter rows [71, 73]"));
        List<String> cache = out.stream().filter(l -> l.startsWith("cache ")).collect(java.util.stream.Collectors.toList());
        assertTrue(cache.get(0).endsWith("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY=null}"));
        assertTrue(out.contains("filter rows [73]"));
        assertTrue(cache.get(1).endsWith("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY=3}"));
    }
}
