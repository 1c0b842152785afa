/*
 * Opens the sub-report of a sum plan through HostRunner on the fixture
 * src/test/resources/report/sumsubreport.json, then checks filters, lookups, querying, row hiding,
 * export, print and drill-through. run reads the fixture anew for each call, wraps the
 * comma-separated action text in brackets and returns the printed lines, which the tests search
 * with contains or stream matches.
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

/** A sum plan of org 1 (sub-orgs 2 and 3) opens its sub-report: currency on the page, subject rows, period columns. */
public class ReportPlanSumSubReportSpreadPluginTest {

    /**
     * actions is a comma-separated list without brackets; an empty string gives an empty action
     * list, so the page only opens.
     */
    private static List<String> run(String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/sumsubreport.json")),
                StandardCharsets.UTF_8));
        in.put("actions", JSON.parseArray("[" + actions + "]"));
        return HostRunner.run(in.toJSONString());
    }

    @Test
    public void openedFromSumPlanFillsFiltersAndQueriesSubOrgs() throws Exception {
        List<String> out = run("");
        assertTrue(out.contains("control custompagemember1: caption 汇总币种"));
        assertTrue(out.contains("control filter_row_01: caption 计划科目"));
        // Each sub-org gets one 收入 row: Org 1 has 100, Org 2 has 200 and Org 3 has 0, with headers
        // in rows 0–1.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"编报主体\"},{\"r\":1,\"c\":1,\"v\":\"计划科目\"},"
                + "{\"r\":0,\"c\":2,\"v\":\"2024年1月\"},{\"r\":1,\"c\":2,\"v\":\"计划金额\"},{\"r\":2,\"c\":0,\"v\":\"Org 1\"},{\"r\":2,\"c\":1,\"v\":\"收入\"},"
                + "{\"r\":2,\"c\":2,\"v\":100},{\"r\":3,\"c\":0,\"v\":\"Org 2\"},{\"r\":3,\"c\":1,\"v\":\"收入\"},{\"r\":3,\"c\":2,\"v\":200},"
                + "{\"r\":4,\"c\":0,\"v\":\"Org 3\"},{\"r\":4,\"c\":1,\"v\":\"收入\"},{\"r\":4,\"c\":2,\"v\":0}]"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
    }

    @Test
    public void lookupsKeepToSumOrgTreeAndCurrencyRange() throws Exception {
        List<String> out = run("{'do':'f7','field':'main_dim_member'},{'do':'f7','field':'custompagemember1'}");
        // The org lookup offers 11, 12 and 13, and the currency lookup offers only 21.
        assertTrue(out.contains("f7 main_dim_member rows [11, 12, 13]"));
        assertTrue(out.contains("f7 custompagemember1 rows [21]"));
    }

    @Test
    public void pageMemberIsRequiredAndEmptyResultTips() throws Exception {
        // The first query runs with the required currency cleared; the second restores currency 21
        // but narrows to org 13 and subject filter 32.
        List<String> out = run("{'do':'set','field':'custompagemember1','value':null},{'do':'query'},"
                + "{'do':'set','field':'custompagemember1','value':21},{'do':'set','field':'main_dim_member','value':[13]},"
                + "{'do':'set','field':'filter_row_01','value':[32]},{'do':'query'}");
        assertTrue(out.contains("view: error 请填写必录项。"));
        // The empty second result hides hideemptyrow and bar_print and shows a tip.
        assertTrue(out.contains("view: setVisible false hideemptyrow,bar_print"));
        assertTrue(out.contains("view: tip 当前无定制模板数据，无法预览。"));
    }

    @Test
    public void emptyRowsHideAndSheetExportsAndPrints() throws Exception {
        List<String> out = run("{'do':'operate','key':'hideemptyrow'},{'do':'operate','key':'exportexcel'},{'do':'operate','key':'print'},"
                + "{'do':'operate','key':'showemptyrow'}");
        // Row 4 is Org 3 with amount 0, the only empty row.
        assertTrue(out.contains("control spreadap: hideRows [4]"));
        assertTrue(out.contains("control spreadap: showRows [4]"));
        assertTrue(out.contains("view: download tempfile/1/汇总计划子表.xls"));
        assertTrue(out.contains("control spreadap: print []"));
    }

    @Test
    public void selectedAmountDrillsToItsOrgsCollectionBills() throws Exception {
        // r3 c2 is Org 2's 200; after its link page closes with no data, r0 c0, a header cell, is
        // selected and the same menu is tried again.
        List<String> out = run("{'do':'spread','key':'spreadap','event':'select','args':{'r':3,'c':2}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchInOutCollect'}},"
                + "{'do':'closed','id':'closeInOutCollectPanel','data':null},{'do':'spread','key':'spreadap','event':'select','args':{'r':0,'c':0}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchInOutCollect'}}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport status=VIEW show=InContainer callback=closeInOutCollectPanel")
                && l.contains("ENTITY_IDS=[701], LIST_ENTITY_NAME=fpm_inoutcollect")));
        // Closing the in-container link page hides flexpanelap4.
        assertTrue(out.contains("view: setVisible false flexpanelap4"));
        // The header selection gets the message asking for a non-subtotal combination.
        assertTrue(out.stream().anyMatch(l -> l.contains("请选择非小计行/列对应维度组合下的计划额度进行联查")));
    }
}
