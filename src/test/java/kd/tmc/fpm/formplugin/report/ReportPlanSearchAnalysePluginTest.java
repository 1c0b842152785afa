/*
 * Each test runs the parent plan execution analysis page through HostRunner with org and period
 * set, then runs a query and dumps the page cache. It takes the value cached under KEY from that
 * dump and passes it as the parentCache of the linked analysis form, which shares the parent's
 * store. The test's own actions then run on that child form, and the test checks the output lines
 * it emits. SHEET is the grid the prefilled search is expected to draw.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * The linked multi-dimensional analysis (src/test/resources/report/linkanalyse.json) opened from the plan execution
 * analysis page (planexecanalys.json) on Org A / Pay / 2024-01: the parent's search leaves its layout in its page cache.
 */
public class ReportPlanSearchAnalysePluginTest {

    /**
     * Key the parent's search writes into its page cache; run reads its value from the dumped
     * cache and hands it to the child under the same key.
     */
    private static final String KEY = "planexecanalys_analysereportdatamanager_cache";

    /**
     * Reads a fixture as UTF-8 from the report test resources; OrderedField keeps key order, so
     * the input passed on to HostRunner lists fields in fixture order.
     */
    private static JSONObject read(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/" + name)), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    /**
     * An action list, written with single quotes, is wrapped in an object under "a" so it can go
     * through parseObject; callers take it back out with getJSONArray("a").
     */
    private static JSONObject actions(String actions) {
        return JSON.parseObject("{'a':" + actions + "}", Feature.OrderedField);
    }

    private static List<String> run(String actions) throws Exception {
        JSONObject parent = read("planexecanalys.json");
        parent.put("actions", actions("[{'do':'set','field':'org','value':[41]},{'do':'set','field':'period','value':[61]},"
                + "{'do':'query'},{'do':'cache'}]").getJSONArray("a"));
        // Only the first output line starting with "cache " is used; if there is none, cache is
        // empty and the assertion below fails with that empty text.
        String cache = HostRunner.run(parent.toJSONString()).stream().filter(l -> l.startsWith("cache ")).findFirst().orElse("");
        // Captures the text after "KEY=" up to the next comma or closing brace, so a cached value
        // that held a comma would be cut short there.
        Matcher m = Pattern.compile(KEY + "=([^,}]*)").matcher(cache);
        assertTrue(cache, m.find());
        JSONObject child = read("linkanalyse.json");
        // The child gets the parent's store, so both runs read the same records.
        child.put("store", parent.get("store"));
        JSONObject parentCache = new JSONObject();
        parentCache.put(KEY, m.group(1));
        child.getJSONObject("form").put("parentCache", parentCache);
        child.put("actions", actions(actions).getJSONArray("a"));
        return HostRunner.run(child.toJSONString());
    }

    /**
     * Row 1 holds the header captions and row 0 the period over each amount column; data row 2
     * holds the two members in columns 0 and 1 and the amounts 1000, 300 and 200 in columns 2 to
     * 4.
     */
    private static final String SHEET = "control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"},"
            + "{\"r\":0,\"c\":2,\"v\":\"2024-01\"},{\"r\":1,\"c\":2,\"v\":\"Plan\"},{\"r\":0,\"c\":3,\"v\":\"2024-01\"},{\"r\":1,\"c\":3,\"v\":\"Lock\"},"
            + "{\"r\":0,\"c\":4,\"v\":\"2024-01\"},{\"r\":1,\"c\":4,\"v\":\"Actual\"},{\"r\":2,\"c\":0,\"v\":\"Org A\"},{\"r\":2,\"c\":1,\"v\":\"Pay\"},"
            + "{\"r\":2,\"c\":2,\"v\":1000},{\"r\":2,\"c\":3,\"v\":300},{\"r\":2,\"c\":4,\"v\":200}]";

    @Test
    public void opensPrefilledFromTheParentAndSearches() throws Exception {
        // The value actions print each field as the child holds it after opening, which shows what
        // was prefilled from the parent.
        List<String> out = run("[{'do':'value','field':'org'},{'do':'value','field':'subjects'},{'do':'value','field':'metric'}]");
        assertTrue(out.contains("control dimtype: comboItems [Org:Org, Subjects:Subjects, Currency:Currency, Project:Project]"));
        assertTrue(out.contains(SHEET));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        assertTrue(out.contains("value org [{fbasedataid=41(Org A)}]"));
        assertTrue(out.contains("value subjects [{fbasedataid=51(Pay)}]"));
        assertTrue(out.contains("value metric [{fbasedataid=91(M1)}, {fbasedataid=92(M2)}, {fbasedataid=93(M3)}]"));
    }

    @Test
    public void searchNeedsARowMemberAndDimensionSwitchSearchesAgain() throws Exception {
        List<String> out = run("[{'do':'set','field':'dimtype','value':'Subjects'},{'do':'set','field':'dimtype','value':'Project'},"
                + "{'do':'set','field':'subjects','value':[]},{'do':'query'}]");
        // The echoed query action splits the output: lines before it come from the dimension
        // switches, lines after it from the query.
        int query = out.indexOf("> {\"do\":\"query\"}");
        // the analysis dimension leads the rows
        assertTrue(out.subList(out.indexOf("> {\"do\":\"set\",\"field\":\"dimtype\",\"value\":\"Subjects\"}"), query).contains(
                SHEET.replace("\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"", "\"计划科目\"},{\"r\":1,\"c\":1,\"v\":\"编报主体\"")
                        .replace("\"Org A\"},{\"r\":2,\"c\":1,\"v\":\"Pay\"", "\"Pay\"},{\"r\":2,\"c\":1,\"v\":\"Org A\"")));
        // With Project as the analysis dimension the grid gains a column: P1 leads, then Org A and
        // Pay, and the 1000 moves to column 3.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"Project\"}")
                && l.contains("{\"r\":2,\"c\":0,\"v\":\"P1\"},{\"r\":2,\"c\":1,\"v\":\"Org A\"},{\"r\":2,\"c\":2,\"v\":\"Pay\"},{\"r\":2,\"c\":3,\"v\":1000}")));
        // With subjects emptied, the query ends in this error instead of a grid.
        assertTrue(out.subList(query, out.size()).contains("view: error 请选择一个Subjects成员进行多维查询分析。"));
    }

    @Test
    public void calculatedMetricWithoutItsBaseIsRejected() throws Exception {
        // Member 95 on its own is refused; the tip appears and metric keeps the three members it
        // had.
        List<String> out = run("[{'do':'set','field':'metric','value':[95]},{'do':'value','field':'metric'}]");
        assertTrue(out.contains("view: tip 分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。"));
        assertTrue(out.contains("value metric [{fbasedataid=91(M1)}, {fbasedataid=92(M2)}, {fbasedataid=93(M3)}]"));
    }

    @Test
    public void toolbarExportsPrintsAndTogglesEmptyRows() throws Exception {
        List<String> out = run("[{'do':'operate','key':'exportexcel'},{'do':'operate','key':'print'},"
                + "{'do':'set','field':'subjects','value':[51,53]},{'do':'query'},{'do':'operate','key':'hideemptyrow'},{'do':'operate','key':'showemptyrow'}]");
        assertTrue(out.contains("view: download tempfile/1/查询分析.xls"));
        assertTrue(out.contains("control spreadap: print []"));
        // Each toggle's row change is expected on the line right after its success message, and
        // row 2 is the one hidden and then shown again.
        assertEquals("control spreadap: hideRows [2]", out.get(out.indexOf("view: operation hideemptyrow success") + 1));
        assertEquals("control spreadap: showRows [2]", out.get(out.indexOf("view: operation showemptyrow success") + 1));
    }

    @Test
    public void lookupsKeepToTheParentsSelection() throws Exception {
        List<String> out = run("[{'do':'f7','field':'metric'},{'do':'f7','field':'org'}]");
        assertTrue(out.contains("f7 metric rows [91, 92, 93]"));
        assertTrue(out.contains("f7 org rows [41]"));
    }

    @Test
    public void severalMembersOfAPageOrRowDimensionAreReverted() throws Exception {
        // Picking two orgs brings a tip and puts org back to 41 alone, and the later query still
        // draws SHEET.
        List<String> out = run("[{'do':'f7','field':'org','pick':[41,42]},{'do':'value','field':'org'},{'do':'query'}]");
        assertTrue(out.contains("view: tip 请选择一个Org成员进行多维查询分析。"));
        assertTrue(out.contains("value org [{fbasedataid=41(Org A)}]"));
        assertTrue(out.subList(out.indexOf("> {\"do\":\"query\"}"), out.size()).contains(SHEET));
    }

    @Test
    public void customDimensionsFillTheirSlots() throws Exception {
        List<String> out = run("[{'do':'f7','field':'custommember1'}]");
        assertTrue(out.contains("control custommember1: caption Project"));
        assertTrue(out.contains("view: setVisible false custommember2"));
        assertTrue(out.contains("f7 custommember1 rows [81]"));
    }
}
