/*
 * Tests the fund position report plugin on a shared JSON fixture file. run loads the fixture,
 * swaps in the test's actions and a permission block, and hands the result to HostRunner. The
 * tests check the cell list sent to the spread control, visibility and filter values, F7 rows, the
 * export file and the lines that follow chosen actions. In the sheet, row 0 holds period headings
 * and row 1 column headings; data starts at row 2, one row per org and subject.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * The fund position table on src/test/resources/report/fundposition.json: system 1 (user default by org 100), report
 * type 2 (monthly, with a detail report type) and 3, periods 2024-01 (61, with effective report 9) and 2024-02 (62),
 * account 501 of bank org 100, 503 of org 101; Org B (bank org 101) has report 10, with a detail period row (2024-01 W1).
 */
public class FundPositionTableReportPluginTest {

    /**
     * Default permission covers org 100 only.
     */
    static List<String> run(String actions) throws Exception {
        return run(actions, "{'orgs':[100]}");
    }

    static List<String> run(String actions, String perm) throws Exception {
        // The path is relative, so the tests must run from the project root. OrderedField keeps
        // the fixture's key order when the input is written back out.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/fundposition.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Wrapping the array in an object lets it be parsed with OrderedField as well. The new
        // actions and perm replace any that the file holds.
        in.put("actions", JSON.parseObject("{'a':" + actions + "}", Feature.OrderedField).getJSONArray("a"));
        in.put("perm", JSON.parseObject(perm));
        return HostRunner.run(in.toJSONString());
    }

    /**
     * Finds the line made of '> ' plus the action's compact JSON, re-serialised in the same key
     * order so the text matches, and returns the output from there to the end. If no such line
     * exists, indexOf gives -1 and subList throws.
     */
    private static List<String> after(List<String> out, String action) {
        return out.subList(out.indexOf("> " + JSON.parseObject(action, Feature.OrderedField).toJSONString()), out.size());
    }

    /**
     * Sets account 501 and period 61, then queries. It has no brackets, so callers wrap it or
     * extend it.
     */
    private static final String QUERY = "{'do':'set','field':'fundpositionacct','value':[501]},{'do':'set','field':'period','value':[61]},"
            + "{'do':'query'}";

    @Test
    public void queryDrawsLockedPositionSheetOrAsksForRequiredFilters() throws Exception {
        // The first query, with no filters, fails on required fields. The second draws Org A's Pay
        // 1000 and Receive 500 under 2024-01, locks the sheet, shows the export button and leaves
        // exchange-rate table 7 set.
        List<String> out = run("[{'do':'query'}," + QUERY + ",{'do':'value','field':'exratetable'}]");
        assertTrue(out.contains("view: error 请填写必录项。"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"},"
                + "{\"r\":0,\"c\":2,\"v\":\"2024-01\"},{\"r\":1,\"c\":2,\"v\":\"计划金额\"},{\"r\":2,\"c\":0,\"v\":\"Org A\"},{\"r\":2,\"c\":1,\"v\":\"Pay\"},"
                + "{\"r\":2,\"c\":2,\"v\":1000},{\"r\":3,\"c\":0,\"v\":\"Org A\"},{\"r\":3,\"c\":1,\"v\":\"Receive\"},{\"r\":3,\"c\":2,\"v\":500}]"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        assertTrue(out.contains("view: setVisible true flexpanelap,exportexcel"));
        assertTrue(out.contains("value exratetable {id=7, number=ER}"));
    }

    @Test
    public void accountsPermittedOrgsOffsetAndDetailPeriodsShapeTheSheet() throws Exception {
        // Header cells shared by every drawn sheet; each test appends the data cells that follow.
        String head = "control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"},"
                + "{\"r\":0,\"c\":2,\"v\":\"2024-01\"},{\"r\":1,\"c\":2,\"v\":\"计划金额\"},";
        // Left open so callers can add more actions and the closing bracket.
        String both = "[{'do':'set','field':'fundpositionacct','value':[501,503]},{'do':'set','field':'period','value':[61]},{'do':'query'}";
        // no org chosen: Org B is not among the user's orgs
        assertTrue(run(both + "]").stream().anyMatch(l -> l.startsWith(head) && l.endsWith("\"Receive\"},{\"r\":3,\"c\":2,\"v\":500}]")));
        // With orgs 100 and 101, both accounts give Org A's rows plus Org B Pay 740 at row 4.
        // Account 503 alone puts Org B at row 2. Internal offset state 2 with detail report types
        // then shows 500 under 2024-01 and adds 40 under 2024-01 W1.
        List<String> out = run(both + ",{'do':'set','field':'fundpositionacct','value':[503]},{'do':'query'},{'do':'set','field':'internaloffsetstate','value':'2'},"
                + "{'do':'set','field':'containdetailreporttype','value':true},{'do':'query'}]", "{'orgs':[100,101]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith(head) && l.endsWith("{\"r\":4,\"c\":0,\"v\":\"Org B\"},{\"r\":4,\"c\":1,\"v\":\"Pay\"},{\"r\":4,\"c\":2,\"v\":740}]")));
        assertTrue(out.contains(head + "{\"r\":2,\"c\":0,\"v\":\"Org B\"},{\"r\":2,\"c\":1,\"v\":\"Pay\"},{\"r\":2,\"c\":2,\"v\":740}]"));
        // after internal offset the plan amount less offsetamt; with detail report types the detail period has its own column
        assertTrue(out.contains(head + "{\"r\":0,\"c\":3,\"v\":\"2024-01 W1\"},{\"r\":1,\"c\":3,\"v\":\"计划金额\"},{\"r\":2,\"c\":0,\"v\":\"Org B\"},"
                + "{\"r\":2,\"c\":1,\"v\":\"Pay\"},{\"r\":2,\"c\":2,\"v\":500},{\"r\":2,\"c\":3,\"v\":40}]"));
    }

    @Test
    public void exportRefreshAndPrintWorkOnTheLastSearch() throws Exception {
        // Export writes 资金头寸表.xls as tab-separated rows and offers it for download. Refresh
        // succeeds, and the filter panel then searches again. Print sends the spread to print.
        List<String> out = run("[" + QUERY + ",{'do':'operate','key':'exportexcel'},{'do':'operate','key':'refresh'},{'do':'operate','key':'print'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("tempfile tempfile/1/资金头寸表.xls: ") && l.contains(" | Org A\tPay\t1000 | ")));
        assertTrue(out.contains("view: download tempfile/1/资金头寸表.xls"));
        // Slicing from the refresh action keeps the earlier query's lines out of the check.
        List<String> refresh = after(out, "{'do':'operate','key':'refresh'}");
        assertEquals("control reportfilterap: search", refresh.get(refresh.indexOf("view: operation refresh success") + 1));
        assertTrue(after(out, "{'do':'operate','key':'print'}").contains("control spreadap: print []"));
    }

    @Test
    public void opensWithTheDefaultSystemAndItsDefaults() throws Exception {
        // On open, system 1 is chosen with type 2, period 62 (2024-02) and currency 71. The
        // spread's context menu is emptied, and the choice is saved as user 1's default system.
        List<String> out = run("[{'do':'value','field':'bodysystem'},{'do':'value','field':'reporttype'},{'do':'value','field':'period'},"
                + "{'do':'value','field':'reportcurrency'}]");
        assertTrue(out.contains("control spreadap: setContextMenuItems []"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value bodysystem {id=1, number=S1,")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value reporttype {id=2,")));
        assertTrue(out.contains("value period [{fbasedataid=62(2024-02)}]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value reportcurrency {id=71,")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  added fpm_default_system#") && l.contains("user=1, defaultsystemid=1")));
    }

    @Test
    public void filterChangesResetDependentFilters() throws Exception {
        // Picking subjects 51 and 52 and then flow 2 keeps only 51 (Pay). Switching to type 3
        // clears the period and disables the detail-type option. Clearing and then resetting the
        // system sets flow back to 0 and restores period 62, which is read third from the end.
        List<String> out = run("[{'do':'set','field':'subjects','value':[51,52]},{'do':'set','field':'flow','value':'2'},"
                + "{'do':'value','field':'subjects'},{'do':'set','field':'flow','value':'1'},{'do':'set','field':'flow','value':'2'},{'do':'set','field':'reporttype','value':3},"
                + "{'do':'value','field':'period'},{'do':'set','field':'bodysystem','value':null},{'do':'set','field':'bodysystem','value':1},"
                + "{'do':'value','field':'flow'},{'do':'value','field':'period'}]");
        assertTrue(out.contains("value subjects [{fbasedataid=51(Pay)}]"));
        assertTrue(out.contains("view: setEnable false containdetailreporttype"));
        assertTrue(out.contains("value period []"));
        assertTrue(out.contains("value flow 0"));
        assertEquals("value period [{fbasedataid=62(2024-02)}]", out.get(out.size() - 3));
    }

    @Test
    public void amountUnitChangeSearchesAgain() throws Exception {
        // Unit 10000 redraws the last search: 1000 / 10000 = 0.1 and 500 / 10000 = 0.05.
        List<String> out = run("[" + QUERY + ",{'do':'set','field':'amountunit','value':'10000'}]");
        assertTrue(after(out, "{'do':'set','field':'amountunit','value':'10000'}").contains(
                "control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"},"
                        + "{\"r\":0,\"c\":2,\"v\":\"2024-01\"},{\"r\":1,\"c\":2,\"v\":\"计划金额\"},{\"r\":2,\"c\":0,\"v\":\"Org A\"},{\"r\":2,\"c\":1,\"v\":\"Pay\"},"
                        + "{\"r\":2,\"c\":2,\"v\":0.1},{\"r\":3,\"c\":0,\"v\":\"Org A\"},{\"r\":3,\"c\":1,\"v\":\"Receive\"},{\"r\":3,\"c\":2,\"v\":0.05}]"));
    }

    @Test
    public void lookupsAreLimitedToTheSystemAndNeedOne() throws Exception {
        // Each lookup lists only system 1's data: subject 53 never appears, and custom member 1
        // takes its caption, Project. Once the system is cleared, the currency F7 raises an error
        // instead, read third from the end.
        List<String> out = run("[{'do':'f7','field':'bodysystem'},{'do':'f7','field':'reporttype'},{'do':'f7','field':'period'},"
                + "{'do':'f7','field':'org'},{'do':'f7','field':'subjects'},{'do':'f7','field':'custommember1'},"
                + "{'do':'set','field':'bodysystem','value':null},{'do':'f7','field':'currency'}]");
        assertTrue(out.contains("f7 bodysystem rows [1]"));
        assertTrue(out.contains("f7 reporttype rows [2]"));
        assertTrue(out.contains("f7 period rows [61, 62]"));
        assertTrue(out.contains("f7 org rows [41]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("f7 subjects rows") && !l.contains("53")));
        assertTrue(out.contains("f7 custommember1 rows [81]"));
        assertTrue(out.contains("control custommember1: caption Project"));
        assertEquals("view: error 请选择资金计划体系。", out.get(out.size() - 3));
    }

    @Test
    public void positionAccountsAreThoseOfTheUsersBankOrgs() throws Exception {
        // With org 100 only, account 501 (bank org 100) is the one offered.
        assertTrue(run("[{'do':'f7','field':'fundpositionacct'}]").contains("f7 fundpositionacct rows [501]"));
        // The text swap adds an empty items map to perm, after which the F7 is cancelled. It works
        // only if the fixture holds that exact text.
        String noItem = new String(Files.readAllBytes(Paths.get("src/test/resources/report/fundposition.json")), StandardCharsets.UTF_8)
                .replace("\"perm\":{\"orgs\":[100]}", "\"perm\":{\"orgs\":[100],\"items\":{}}");
        JSONObject in = JSON.parseObject(noItem, Feature.OrderedField);
        in.put("actions", JSON.parseArray("[{'do':'f7','field':'fundpositionacct'}]"));
        assertTrue(HostRunner.run(in.toJSONString()).contains("f7 fundpositionacct cancelled"));
    }
}
