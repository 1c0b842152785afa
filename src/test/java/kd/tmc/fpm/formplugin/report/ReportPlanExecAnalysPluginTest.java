/*
 * Drives the plan execution analysis page through HostRunner and asserts on the output lines it
 * returns. Each test writes its actions as text: setting filters, querying, spread selections and
 * menu clicks, toolbar operations, value reads and lookups. run() splices that text into the
 * fixture's 'actions' and returns every line written. Assertions match exact lines or prefixes,
 * and several compare positions with indexOf, so the order in which lines appear matters.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * The plan execution analysis on src/test/resources/report/planexecanalys.json: the fund position input with six preset
 * metrics (91-93 base, 94-96 calculated) and a data row without amounts (subject Balance).
 */
public class ReportPlanExecAnalysPluginTest {

    /**
     * Reads the fixture as UTF-8 and keeps its key order with OrderedField. The actions text is
     * wrapped as the value of key 'a' so that the same ordered parser yields a JSONArray, which
     * then replaces the fixture's 'actions'. The argument must therefore be a JSON array literal
     * such as "[...]".
     */
    private static List<String> run(String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/planexecanalys.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        in.put("actions", JSON.parseObject("{'a':" + actions + "}", Feature.OrderedField).getJSONArray("a"));
        return HostRunner.run(in.toJSONString());
    }

    /**
     * Sets org 41 and period 61, the filters a query needs, and then queries. It has no brackets,
     * so tests can splice it into their own action arrays.
     */
    private static final String QUERY = "{'do':'set','field':'org','value':[41]},{'do':'set','field':'period','value':[61]},{'do':'query'}";

    /**
     * Selects cols columns of sheet row 3, starting at column col. For example, select(2, 2)
     * covers columns 2 and 3 of the Org A / Pay row.
     */
    private static String select(int col, int cols) {
        return "{'do':'spread','key':'spreadap','event':'select','args':{'r':3,'c':" + col + ",'cc':" + cols + "}}";
    }

    private static String menu(String key) {
        return "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'" + key + "'}}";
    }

    @Test
    public void queryDrawsLockedSheetWithLinkMenusOrAsksForRequiredFilters() throws Exception {
        // The first bare query runs with neither org nor period set, so it must yield the
        // required-fields error before QUERY fills them in and draws the sheet.
        List<String> out = run("[{'do':'query'}," + QUERY + "]");
        assertTrue(out.contains("view: error 请填写必录项。"));
        // Row 3 is the data row: column 0 holds the org, column 1 the subject, and columns 2 to 6
        // the numeric cells.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control spreadap: updateCellValue [") && l.contains(
                "{\"r\":3,\"c\":0,\"v\":\"Org A\"},{\"r\":3,\"c\":1,\"v\":\"Pay\"},{\"r\":3,\"c\":2,\"v\":1000},{\"r\":3,\"c\":3,\"v\":300},"
                        + "{\"r\":3,\"c\":4,\"v\":200},{\"r\":3,\"c\":5,\"v\":500},{\"r\":3,\"c\":6,\"v\":20.00}")));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        assertTrue(out.contains("control spreadap: setContextMenuItems [{\"key\":\"linkSearchAnalyseReport\",\"text\":\"联查分析报表\"},"
                + "{\"key\":\"linkSearchExecRecord\",\"text\":\"联查执行记录\"}]"));
    }

    @Test
    public void toolbarExportsRefreshesPrintsAndTogglesEmptyRows() throws Exception {
        List<String> out = run("[" + QUERY + ",{'do':'operate','key':'exportexcel'},{'do':'operate','key':'refresh'},{'do':'operate','key':'print'},"
                + "{'do':'operate','key':'hideemptyrow'},{'do':'operate','key':'showemptyrow'}]");
        assertTrue(out.contains("view: download tempfile/1/计划执行分析.xls"));
        // Each toolbar check reads the line just after the operation's success line, so the
        // control call must follow that line directly.
        assertEquals("control reportfilterap: search", out.get(out.indexOf("view: operation refresh success") + 1));
        assertTrue(out.contains("control spreadap: print []"));
        assertEquals("control spreadap: hideRows [2]", out.get(out.indexOf("view: operation hideemptyrow success") + 1));
        assertEquals("control spreadap: showRows [2]", out.get(out.indexOf("view: operation showemptyrow success") + 1));
    }

    @Test
    public void opensWithDefaultSystemPresetMetricsAndEffectiveVersion() throws Exception {
        // Only reads are run. When the page opens it must already hold all six preset metrics
        // 91-96 and period 62, and offer the effective version as its only item.
        List<String> out = run("[{'do':'value','field':'metricmember'},{'do':'value','field':'period'}]");
        assertTrue(out.contains("control plannversion: comboItems [1:生效版本]"));
        assertTrue(out.contains("value metricmember [{fbasedataid=91(M1)}, {fbasedataid=92(M2)}, {fbasedataid=93(M3)}, {fbasedataid=94(M4)},"
                + " {fbasedataid=95(M5)}, {fbasedataid=96(M6)}]"));
        assertTrue(out.contains("value period [{fbasedataid=62(2024-02)}]"));
        assertTrue(out.contains("control custommember1: caption Project"));
    }

    @Test
    public void effectiveVersionLeavesOutReportsNotInEffect() throws Exception {
        // RP12 (2024-02, not in effect) holds Pay 5
        List<String> out = run("[{'do':'set','field':'org','value':[41]},{'do':'set','field':'period','value':[61,62]},{'do':'query'},"
                + "{'do':'set','field':'plannversion','value':',1,'},{'do':'query'}]");
        // The two queries draw two sheets. The first uses the default version and includes RP12's
        // 2024-02 value 5. The second uses plannversion ',1,' and keeps 2024-01 but drops 2024-02.
        List<String> sheets = out.stream().filter(l -> l.startsWith("control spreadap: updateCellValue")).collect(Collectors.toList());
        assertTrue(sheets.get(0).contains("\"v\":\"2024-02\"") && sheets.get(0).contains("\"v\":5}"));
        assertTrue(sheets.get(1).contains("\"v\":\"2024-01\"") && !sheets.get(1).contains("\"v\":\"2024-02\""));
    }

    @Test
    public void filterChangesResetDependentsAndRequery() throws Exception {
        // Each read follows the set it checks. bodysystem is cleared and then set back, which
        // resets the dependent flow to 0 before flow is read.
        List<String> out = run("[{'do':'set','field':'subjects','value':[51,52]},{'do':'set','field':'flow','value':'1'},"
                + "{'do':'value','field':'subjects'},{'do':'set','field':'reporttype','value':3},{'do':'value','field':'period'},"
                + "{'do':'set','field':'bodysystem','value':null},{'do':'set','field':'bodysystem','value':1},{'do':'value','field':'flow'},"
                + "{'do':'set','field':'amountunit','value':'10000'}]");
        // Of subjects 51 and 52, only 52 (Receive) is still selected after flow is set. Report
        // type 3 disables containdetailreporttype and empties period.
        assertTrue(out.contains("value subjects [{fbasedataid=52(Receive)}]"));
        assertTrue(out.contains("view: setEnable false containdetailreporttype"));
        assertTrue(out.contains("value period []"));
        assertTrue(out.contains("value flow 0"));
        // The search line is looked for only from the amountunit action onward, so it must come
        // from the unit change and not from an earlier filter.
        assertTrue(out.subList(out.indexOf("> {\"do\":\"set\",\"field\":\"amountunit\",\"value\":\"10000\"}"), out.size()).contains("control reportfilterap: search"));
    }

    @Test
    public void calculatedMetricWithoutItsBaseMetricsIsWarned() throws Exception {
        // Picking 95 alone leaves out its base metrics and warns. Adding 91 and 93 must not warn
        // again, which the count of 1 and the position before the second set both confirm.
        List<String> out = run("[{'do':'set','field':'metricmember','value':[95]},{'do':'set','field':'metricmember','value':[91,93,95]}]");
        String tip = "view: tip 分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。";
        assertEquals(1, out.stream().filter(l -> l.equals(tip)).count());
        assertTrue(out.indexOf(tip) < out.indexOf("> {\"do\":\"set\",\"field\":\"metricmember\",\"value\":[91,93,95]}"));
    }

    @Test
    public void lookupsAreLimitedToTheSystem() throws Exception {
        // The first three lookups run with the fixture's system. After bodysystem is cleared, the
        // last two lookups give the select-system tip, a cancelled metricmember lookup and the
        // same text as an error.
        List<String> out = run("[{'do':'f7','field':'metricmember'},{'do':'f7','field':'period'},{'do':'f7','field':'org'},"
                + "{'do':'set','field':'bodysystem','value':null},{'do':'f7','field':'metricmember'},{'do':'f7','field':'subjects'}]");
        assertTrue(out.contains("f7 metricmember rows [91, 92, 93, 94, 95, 96]"));
        assertTrue(out.contains("f7 period rows [61, 62]"));
        assertTrue(out.contains("f7 org rows [41]"));
        assertTrue(out.contains("view: tip 请选择资金计划体系。"));
        assertTrue(out.contains("f7 metricmember cancelled"));
        assertTrue(out.contains("view: error 请选择资金计划体系。"));
    }

    @Test
    public void selectedBaseMetricCellsLinkToExecutionRecords() throws Exception {
        // Columns 2-3 of the data row link to execution records carrying the selection's row and
        // column dimensions. Column 5 on its own is refused with the error that names the three
        // base metrics.
        List<String> out = run("[" + QUERY + "," + select(2, 2) + "," + menu("linkSearchExecRecord") + "," + select(5, 1) + ","
                + menu("linkSearchExecRecord") + "]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linkexecrecord status=ADDNEW show=MainNewTabPage params={bodysystem=1,"
                + " reporttype=2, amountunit=1,") && l.contains("selectedRowDimList=[{41=") && l.contains("selectedColDimList=[{61=")));
        assertTrue(out.contains("view: error 联查失败，请选择“计划额度、预占用额度、已执行额度”基础度量下非小计的数值操作联查执行记录。"));
    }

    @Test
    public void oneRowOfCellsDrillsIntoMultiDimensionalAnalysis() throws Exception {
        List<String> out = run("[" + QUERY + "," + select(2, 3) + "," + menu("linkSearchAnalyseReport") + "]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linkanalysereport status=ADDNEW show=MainNewTabPage caption=查询分析-Org A")
                && l.contains("org=[41], bodysystem=1")));
        // rc 2 stretches the selection over rows 2 and 3. That breaks the one-row rule, so only
        // the tip is shown.
        out = run("[" + QUERY + ",{'do':'spread','key':'spreadap','event':'select','args':{'r':2,'c':2,'rc':2}}," + menu("linkSearchAnalyseReport") + "]");
        assertTrue(out.contains("view: tip 请选择同一行的连续单元格进行查询分析。"));
    }
}
