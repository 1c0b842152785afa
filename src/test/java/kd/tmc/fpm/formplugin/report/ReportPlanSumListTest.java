/*
 * Each test loads the sum plan list fixture and overwrites the form's selected rows, its params,
 * the actions and the metadata. The metadata declares operations per entity, such as what an
 * operation pushes to or when it fails. HostRunner runs this input, and the test checks the
 * emitted lines. Lines starting with "view:" are UI reactions, and lines starting with two spaces
 * are record changes. Two tests build their input by hand instead: one adds a template with a
 * default filter and exports, the other drops the summary configuration.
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

/** The sum plan list: SUM01 (总部, January, stage) sums 分部A's plan RP110 (unreported) and 分部B's summary SUM02 (effective). */
public class ReportPlanSumListTest {

    /**
     * Shorthand for runs that need no operation metadata, passing "{}".
     */
    private static List<String> run(String selected, String params, String actions) throws Exception {
        return run(selected, params, actions, "{}");
    }

    /**
     * The fixture is read again on every call, so nothing carries over between runs in one test;
     * selected may hold plain ids or objects with id and billno.
     */
    private static List<String> run(String selected, String params, String actions, String metadata) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplansum.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        in.getJSONObject("form").put("selected", JSON.parseArray(selected));
        in.getJSONObject("form").put("params", JSON.parseObject(params));
        in.put("actions", JSON.parseArray(actions));
        in.put("metadata", JSON.parseObject(metadata));
        return HostRunner.run(in.toJSONString());
    }

    @Test
    public void listShowsAuthorisedBillsWithSubordinateCountsAndLinks() throws Exception {
        List<String> out = run("[700]", "{}", "[{'do':'filter'},{'do':'cache'},{'do':'link','field':'subplannum','row':0},"
                + "{'do':'link','field':'subsumplannum','row':0},{'do':'link','field':'billno','row':0}]");
        assertTrue(out.contains("filter [reportorg in [41, 42, 43]]"));
        // The cache holds, for bill 700, one unreported plan, plan 110 under subplannum and sum
        // 701 under subsumplannum; the two links below are expected to open exactly these ids.
        assertTrue(out.stream().anyMatch(l -> l.contains("number_link={\"700\":{\"unreportedplannum\":1,\"subplannum\":[\"110\"],\"subsumplannum\":[\"701\"]}")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=联查计划编制单据") && l.contains("ENTITY_IDS=[110]")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=联查下级汇总单据") && l.contains("ENTITY_IDS=[701]")));
        assertTrue(out.contains("link billno opens fpm_reportplansum 700"));
        // A second run opened as a linked child, with nothing selected, hides the filter, submit,
        // audit and toolbar items and collapses the left panel.
        out = run("[]", "{'param_from_link_search_child':true}", "[]");
        assertTrue(out.contains("view: setVisible false filtercontainerap,submit,audit,baritemap"));
        assertTrue(out.contains("control splitcontainerap: hidePanel left true"));
    }

    @Test
    public void submitWarnsOfUnreportedAndChecksRules() throws Exception {
        // Submitting first opens the rule check form with callback dataverify, and the submit
        // itself is cancelled at that point.
        List<String> out = run("[700]", "{}", "[{'do':'filter'},{'do':'operate','key':'submitsumplan'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_reportrulechecknotify") && l.contains("callback=dataverify")));
        assertTrue(out.contains("view: operation submitsumplan cancelled"));
        // Returning a non-batch REPORT result through dataverify leads to the confirm naming SUM01
        // and its one unreported bill; answering Yes sets billstatus B on 700.
        out = run("[{'id':700,'billno':'SUM01'}]", "{}", "[{'do':'filter'},{'do':'closed','id':'dataverify','data':{'dataVerifyResult':'[{\"batchCommit\":false,\"checkEffect\":\"REPORT\"}]'}},"
                + "{'do':'confirm','id':'submit','result':'Yes'}]");
        assertTrue(out.contains("view: confirm submit YesNo  | 汇总处理单【SUM01】当前未上报单据数量为1张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  changed fpm_reportplansum#700") && l.contains("billstatus=B")));
    }

    @Test
    public void deadlineUpsearchAndExportWork() throws Exception {
        // The new deadline comes back as the dialog's closed data and is expected to be written on
        // report 100.
        List<String> out = run("[700]", "{}", "[{'do':'operate','key':'changedeadline'},{'do':'closed','id':'closecallback_decalre_time','data':'2024-02-10'},"
                + "{'do':'operate','key':'upsearch'},{'do':'operate','key':'exportexcel'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_modifydeclaretime") && l.contains("theForm=fpm_reportplansum")));
        assertTrue(out.contains("view: success 更新成功"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  changed fpm_report#100") && l.contains("declaredeadline=2024-02-10")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=联查计划编制单据") && l.contains("ENTITY_IDS=[110]")));
        assertTrue(out.contains("view: download tempfile/1/资金计划汇总表.xls"));
        // With two bills selected, export, upsearch and execbiasanalys are each refused with their
        // own message; upsearch and execbiasanalys take one record only.
        out = run("[700,702]", "{}", "[{'do':'operate','key':'exportexcel'},{'do':'operate','key':'upsearch'},{'do':'operate','key':'execbiasanalys'}]");
        assertTrue(out.contains("view: error 操作失败，请选择汇总类型=计划编制汇总的单据进行批量导出，请确认单据范围。"));
        assertTrue(out.contains("view: tip 只能选择一条记录进行联查。"));
        assertTrue(out.contains("view: tip 仅支持选择一笔记录发起执行偏差分析。"));
    }

    @Test
    public void execBiasAnalysisOpensTheNewAnalysisBill() throws Exception {
        // The metadata makes execbiasanalys push a new fpm_execbiasanalys bill linked by
        // sourcebill, and makes execbiasrecord open the bill linked to the selection; both end up
        // showing bill 100001.
        List<String> out = run("[700]", "{}", "[{'do':'operate','key':'execbiasanalys'},{'do':'operate','key':'execbiasrecord'}]",
                "{'fpm_reportplansum':{'operations':[{'key':'execbiasanalys','name':'x','push':'fpm_execbiasanalys','link':'sourcebill'},"
                + "{'key':'execbiasrecord','name':'y','linked':'fpm_execbiasanalys','link':'sourcebill'}]}}");
        // the analysis opens when made, then again as the record linked to the sum plan
        assertEquals(2, out.stream().filter(l -> l.equals("view: showForm fpm_execbiasanalys status=EDIT show=MainNewTabPage pkId=100001")).count());
        assertTrue(out.contains("  added fpm_execbiasanalys#100001 {sourcebill=700, id=100001}"));
    }

    @Test
    public void deleteAndRecalculateAskFirst() throws Exception {
        // Delete only runs after the confirm is answered Yes; it then deletes 700 and refreshes
        // the list.
        List<String> out = run("[700]", "{}", "[{'do':'operate','key':'beforedeletesumplan'},{'do':'confirm','id':'beforedeletesumplan','result':'Yes'}]");
        assertTrue(out.contains("view: confirm beforedeletesumplan YesNo 本次操作将会联动删除同一编报主体下的主子表关联单据，请确认是否执行删除。"));
        assertTrue(out.contains("view: operation deletesumplan success ids=[700]"));
        assertTrue(out.contains("view: refresh"));
        // Recalculation needs two confirms; after the second, a job is queued with the bill ids,
        // page id, operation key and entity.
        out = run("[700]", "{}", "[{'do':'operate','key':'beforerecalculateamt'},{'do':'confirm','id':'recalculate_amt_confirm_1_callback','result':'Yes'},"
                + "{'do':'confirm','id':'recalculate_amt_confirm_2_callback','result':'Yes'}]");
        assertTrue(out.contains("job 额度重算任务: kd.tmc.fpm.business.task.ReportAsyncOpTask {\"ids\":[700],\"pageId\":\"page-bos_list\","
                + "\"opKey\":\"recalculateamttask\",\"entityNumber\":\"fpm_reportplansum\"}"));
        assertTrue(out.contains("view: success 已开始执行计划额度重算任务，请稍后查看。"));
        // Going straight to the second confirm with two bills selected ends in the batch tip and
        // no job.
        out = run("[700,702]", "{}", "[{'do':'confirm','id':'recalculate_amt_confirm_2_callback','result':'Yes'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: tip 操作失败，批量执行数据修复时")));
        // SUM03's original reports "100,120": the effective RP120 is recalculated from its execution record, in plain figures
        out = run("[702]", "{}", "[{'do':'operate','key':'recalculateamttask'}]");
        // Running the task directly recalculates report 120 alone and writes amount unit 1 with
        // plan 200, lock 120 and actual 0.
        assertTrue(out.contains("job 额度重算任务 ended: {\"ids\":[120]}"));
        assertTrue(out.contains("  changed fpm_report#120 {id=120, billno=RP120, planstatus=B, amountunit=1, maindimentry=[{id=1201, planamt=200, lockamt=120, realamt=0}]}"));
    }

    @Test
    public void failedAuditsAreRefreshedAndRecordsLinkOneBill() throws Exception {
        // The metadata makes audit fail with the message 不能审核 under the given condition; the
        // failure line and the refresh are each expected exactly twice, and bill 702 must not
        // change.
        List<String> out = run("[700,702]", "{}", "[{'do':'operate','key':'audit'},{'do':'confirm','id':'audit','result':'Yes'}]",
                "{'fpm_reportplansum':{'operations':[{'key':'audit','name':'审核','fails':{'p':'billno','cp':'=','v':'SUM03'},'message':'不能审核'}]}}");
        assertEquals(2, out.stream().filter(l -> l.equals("view: operation audit failed ids=[700] error=不能审核")).count());
        assertEquals(2, out.stream().filter(l -> l.equals("view: refresh")).count());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("  changed fpm_reportplansum#702")));
        out = run("[700]", "{}", "[{'do':'operate','key':'offsetrecord'},{'do':'operate','key':'records'}]");
        // Both record links are expected to find nothing for 700 and show the same tip.
        assertEquals(2, out.stream().filter(l -> l.equals("view: tip 无关联数据")).count());
    }

    @Test
    public void exportedStatisticsSheetKeepsToItsDefaultFilter() throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplansumpage.json")), StandardCharsets.UTF_8));
        JSONObject store = in.getJSONObject("store");
        // The template is copied through a JSON round trip so the edits below leave the first
        // template alone; the copy gets id 10, row dimension 32 and column dimension 34.
        JSONObject tpl = JSON.parseObject(store.getJSONArray("fpm_template_bak").getJSONObject(0).toJSONString()).fluentPut("id", 10).fluentPut("dimsettingentry",
                JSON.parse("[{'dimbd':{'$entity':'fpm_dimension','id':32},'type':'row'},{'dimbd':{'$entity':'fpm_dimension','id':34},'type':'col'}]"));
        // The default filter on the first layout row limits the subject to member 52.
        tpl.getJSONArray("layoutentry").getJSONObject(0).put("defaultfilter", JSON.parse("[{'fbasedataid':{'$entity':'fpm_membersubject','id':52}}]"));
        store.getJSONArray("fpm_template_bak").add(tpl);
        store.getJSONArray("fpm_template").add(tpl);
        // Bill 700 gets template 10 attached, so its export includes that template's sheet.
        store.getJSONArray("fpm_reportplansum").getJSONObject(0).put("attachtpl", JSON.parse("[{'fbasedataid':{'$entity':'fpm_template','id':10}}]"));
        in.put("form", JSON.parse("{'formId':'bos_list','list':true,'plugins':['kd.tmc.fpm.formplugin.report.ReportPlanSumList'],'selected':[700]}"));
        in.put("actions", JSON.parseArray("[{'do':'operate','key':'exportexcel'}]"));
        // The sheet is named by bill and template numbers, and only the row for the filtered
        // subject, with amount 100, is expected after the header.
        assertTrue(HostRunner.run(in.toJSONString()).stream().anyMatch(l -> l.endsWith("| sheet SUM01-T01 | 计划科目\t计划金额 | 销售收入\t100")));
        // as the analysis designer keeps it: the default filter on the subject's dimension setting row, no layout rows
        tpl.remove("layoutentry");
        // tpl is the same object already added to both template lists, so these edits reach the
        // second run without adding it again.
        tpl.put("dimsettingentry", JSON.parse("[{'dimbdtype':'fpm_dimension','dimbd':{'$entity':'fpm_dimension','id':32},'type':'row','dimfilterdim':true,"
                + "'defaultfilter':[{'fbasedataid':{'$entity':'fpm_membersubject','id':52}}]},{'dimbdtype':'fpm_dimension','dimbd':{'$entity':'fpm_dimension','id':34},'type':'col'}]"));
        assertTrue(HostRunner.run(in.toJSONString()).stream().anyMatch(l -> l.endsWith("| sheet SUM01-T01 | 计划科目\t计划金额 | 销售收入\t100")));
    }

    @Test
    public void billWithoutSumConfigDoesNotOpen() throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplansum.json")), StandardCharsets.UTF_8));
        // With no summary configuration, opening the bill from its number fails with an error and
        // no link opens.
        in.getJSONObject("store").remove("fpm_summaryconfig");
        in.put("actions", JSON.parseArray("[{'do':'link','field':'billno','row':0}]"));
        List<String> out = HostRunner.run(in.toJSONString());
        assertTrue(out.contains("view: error “资金体系”体系中没有可用的汇总参数配置记录，请确认。"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("link billno opens")));
    }
}
