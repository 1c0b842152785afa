/*
 * Runs the synthesis query page through HostRunner on the fixture
 * src/test/resources/report/synthesis-query.json. It checks presets, required fields, lookups,
 * field swaps, re-querying on changes, row hiding, export, print and drill-through. run reads the
 * fixture afresh, wraps comma-separated actions in brackets and returns the printed lines. Many
 * tests start from QUERY, and has needs one line with the given prefix that holds every fragment.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.HostRunner;

/** A system with a fixed statistics template (org, subject by period, plan and actual amount) and two orgs' reports. */
public class SynthesisQueryReportPluginTest {

    /**
     * Shared action prefix: choose orgs 11 and 12, then refresh.
     */
    private static final String QUERY = "{'do':'set','field':'org','value':[11,12]},{'do':'operate','key':'refresh'}";

    private static List<String> run(String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/synthesis-query.json")),
                StandardCharsets.UTF_8));
        in.put("actions", JSON.parseArray("[" + actions + "]"));
        return HostRunner.run(in.toJSONString());
    }

    /**
     * Every part must occur in the same matching line; with no parts, the prefix alone decides.
     */
    private static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && java.util.Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    public void defaultSystemPresetsQueryThatSumsPlanData() throws Exception {
        // Billstatus first offers only C.
        List<String> out = run(QUERY);
        assertTrue(out.contains("control billstatus: comboItems [C:已审核]"));
        // Org 1 shows plan 1000 and actual 400 in columns 2 and 3 of row 2; Org 2 starts at row 4
        // with plan 300.
        assertTrue(has(out, "control spreadap: updateCellValue ", "{\"r\":0,\"c\":2,\"v\":\"2024年1月\"},{\"r\":1,\"c\":2,\"v\":\"计划金额\"}",
                "{\"r\":2,\"c\":0,\"v\":\"Org 1\"},{\"r\":2,\"c\":1,\"v\":\"收入\"},{\"r\":2,\"c\":2,\"v\":1000},{\"r\":2,\"c\":3,\"v\":400}",
                "{\"r\":4,\"c\":0,\"v\":\"Org 2\"},{\"r\":4,\"c\":1,\"v\":\"收入\"},{\"r\":4,\"c\":2,\"v\":300}"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        assertTrue(out.contains("view: setVisible true flexpanelap,exportexcel"));
    }

    @Test
    public void detailTemplateSwapsReportTypeAndCurrencyFields() throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/synthesis-query.json")),
                StandardCharsets.UTF_8));
        // A clone of the first template becomes DETAIL template 61 with dfquerytpl '0'; choosing
        // it hides reportcurrency and reporttype and makes reporttypesingle required.
        JSONObject detail = (JSONObject) in.getJSONObject("store").getJSONArray("fpm_template").getJSONObject(0).clone();
        detail.put("id", 61);
        detail.put("templatetype", "DETAIL");
        detail.put("dfquerytpl", "0");
        in.getJSONObject("store").getJSONArray("fpm_template").add(detail);
        in.put("actions", JSON.parseArray("[{'do':'set','field':'analysistemplate','value':61}]"));
        List<String> out = HostRunner.run(in.toJSONString());
        assertTrue(out.contains("view: setVisible false reportcurrency"));
        assertTrue(out.contains("control reporttypesingle: mustInput true"));
        assertTrue(out.contains("view: setVisible false reporttype"));
    }

    @Test
    public void queryWithoutRequiredOrgIsRefused() throws Exception {
        // Refresh with no org selected gives the required-field error and updates no cells.
        List<String> out = run("{'do':'operate','key':'refresh'}");
        assertTrue(out.contains("view: error 必录项【编报主体】不能为空"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("control spreadap: updateCellValue")));
    }

    @Test
    public void amountUnitChangeQueriesAgain() throws Exception {
        // Setting amount unit 1000 alone triggers a new query: 1000 / 1000 = 1 and 400 / 1000 =
        // 0.4.
        List<String> out = run("{'do':'set','field':'org','value':[11,12]},{'do':'set','field':'amountunit','value':'1000'}");
        assertTrue(has(out, "control spreadap: updateCellValue ", "{\"r\":2,\"c\":2,\"v\":1},{\"r\":2,\"c\":3,\"v\":0.4}"));
    }

    @Test
    public void reportTypeChangeFillsCurrentPeriod() throws Exception {
        // period is cleared before report type 41 is set; the query still shows 2024年1月 as column
        // 2.
        List<String> out = run("{'do':'set','field':'period','value':null},{'do':'set','field':'reporttype','value':[41]}," + QUERY);
        assertTrue(has(out, "control spreadap: updateCellValue ", "{\"r\":0,\"c\":2,\"v\":\"2024年1月\"}"));
    }

    @Test
    public void emptyRowsHideAndResultExports() throws Exception {
        // After the query, the rows are hidden, exported, shown again and printed.
        List<String> out = run(QUERY + ",{'do':'operate','key':'hideemptyrow'},{'do':'operate','key':'exportexcel'},"
                + "{'do':'operate','key':'showemptyrow'},{'do':'operate','key':'print'}");
        assertTrue(out.contains("control spreadap: hideRows [5]"));
        assertTrue(out.contains("control spreadap: showRows [5]"));
        assertTrue(out.contains("control spreadap: print []"));
        // The export holds a row for Org 2.
        assertTrue(has(out, "tempfile tempfile/1/综合查询.xls: ", " | Org 2\t"));
        assertTrue(out.contains("view: download tempfile/1/综合查询.xls"));
    }

    @Test
    public void lookupsNeedSystemAndAreScoped() throws Exception {
        // The second org lookup runs after bodysystem is cleared.
        List<String> out = run("{'do':'f7','field':'metricmember'},{'do':'f7','field':'org'},"
                + "{'do':'set','field':'bodysystem','value':null},{'do':'f7','field':'org'}");
        // The metric lookup offers 91 and 92, the org lookup offers 11, and with no system the
        // lookup is cancelled after a tip.
        assertTrue(out.contains("f7 metricmember rows [91, 92]"));
        assertTrue(out.contains("f7 org rows [11]"));
        assertTrue(out.contains("view: tip 请先选择资金计划体系"));
        assertTrue(out.contains("f7 org cancelled"));
    }

    @Test
    public void planStatusWidensBillStatusOptions() throws Exception {
        // planstatus 'A,B' hides internaloffsetstate and offers billstatus A, B and C.
        List<String> out = run("{'do':'set','field':'planstatus','value':'A,B'}");
        assertTrue(out.contains("view: setVisible false internaloffsetstate"));
        assertTrue(out.contains("control billstatus: comboItems [A:暂存, B:已提交, C:已审核]"));
    }

    @Test
    public void selectedAmountDrillsToExecutionRecords() throws Exception {
        // r2 c2 is Org 1's plan 1000 in 2024年1月, so the drill passes org [11] and period [61].
        List<String> out = run(QUERY + ",{'do':'spread','key':'spreadap','event':'select','args':{'r':2,'c':2}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchExecRecord'}}");
        assertTrue(has(out, "view: showForm fpm_linkexecrecord status=ADDNEW show=MainNewTabPage params={bodysystem=1,",
                "org=[11], period=[61], reporttype=41, amountunit=1, planqueryscope=1"));
    }

    @Test
    public void selectedAmountDrillsToAnalysisReport() throws Exception {
        // The analysis drill names Org 1 in its caption and carries currency 21 and the parent
        // type.
        List<String> out = run(QUERY + ",{'do':'spread','key':'spreadap','event':'select','args':{'r':2,'c':2}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchAnalyseReport'}}");
        assertTrue(has(out, "view: showForm fpm_linkanalysereport status=ADDNEW show=MainNewTabPage caption=查询分析-Org 1",
                "reportcurrency=21", "parenttype=synthesis", "planstatus=B, billstatus=C"));
    }

    @Test
    public void systemChangeClearsConditionsAndBecomesDefault() throws Exception {
        // Switching to system 2 clears org to an empty list and analysistemplate to null, and adds
        // a default-system record for user 1 pointing at 2.
        List<String> out = run("{'do':'set','field':'org','value':[11,12]},{'do':'set','field':'bodysystem','value':2},"
                + "{'do':'value','field':'org'},{'do':'value','field':'analysistemplate'}");
        assertTrue(out.contains("value org []"));
        assertTrue(out.contains("value analysistemplate null"));
        assertTrue(has(out, "  added fpm_default_system#", "user=1, defaultsystemid=2,"));
    }

    @Test
    public void calcMetricWithoutItsBaseMetricsIsWarned() throws Exception {
        // Metric 93 with only 91 draws the tip; adding 92 removes it.
        List<String> out = run("{'do':'set','field':'metricmember','value':[91,93]}");
        assertTrue(out.contains("view: tip 分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。"));
        out = run("{'do':'set','field':'metricmember','value':[91,92,93]}");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("view: tip 分析指标")));
    }

    @Test
    public void customDimensionLookupIsNamedAndScoped() throws Exception {
        // Custom member 1 is captioned by its dimension, and its lookup is scoped by dimension 56,
        // type Custom, system 1 and enabled state, which gives row 81.
        List<String> out = run("{'do':'f7','field':'custommember1'}");
        assertTrue(out.contains("control custommember1: caption 项目"));
        assertTrue(has(out, "f7 custommember1: ", "(dimension = 56 and (dimtype = 'Custom') and (bodysystem = 1) and (enable = '1'))"));
        assertTrue(out.contains("f7 custommember1 rows [81]"));
    }
}
