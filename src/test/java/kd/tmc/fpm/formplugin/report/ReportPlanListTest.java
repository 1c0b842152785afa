/*
 * Runs the fund plan report list through HostRunner with an inline store holding three reports of
 * Org A, and checks the list operations. These are batch submit, audit, linked searches, template
 * export, import, recalculation, filtering and bills created by push. run() takes the selected ids
 * and the action array as JSON text and builds the same store on every call, so each run starts
 * from identical data.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanListTest {

    /** Reports of Org A (org 100 permitted): 5 draft and 6 draft not filled in (2024-01), 7 audited (2024-02); a task record of 5. */
    private static List<String> run(String selected, String actions) throws Exception {
        // Header fields shared by all three reports: system 1, Org A's member, report type 2 and
        // planstatus 'B'. Only id, number, period, billstatus and initflag differ between them.
        String s = "'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'reportorg':{'$entity':'fpm_member','id':3000000041},"
                + "'reporttype':{'$entity':'fpm_orgreporttype','id':2},'planstatus':'B'";
        // perm orgs [100] matches Org A's sourceid, which makes Org A's member 3000000041 the
        // permitted org. R5 and R6 are in period 61 with billstatus 'A', and R7 is in period 62
        // with 'C'. Task record 71 and adjustment 91 both point at R5.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1,'name':'Sys'}],"
                + "'fpm_orgreporttype':[{'id':2}],'fpm_dimension':[{'id':31,'number':'Org','basedata':'Org','bodysystem':1}],"
                + "'fpm_member':[{'id':3000000041,'name':'Org A','dimtype':'Org','sourceid':100,'enable':'1','bodysystem':1,'dimension':31,'parent':0},"
                + "{'id':61},{'id':62}],"
                + "'fpm_report':[{'id':5,'billno':'R5','reportperiod':61,'billstatus':'A','initflag':true," + s + "},"
                + "{'id':6,'billno':'R6','reportperiod':61,'billstatus':'A','initflag':false," + s + "},"
                + "{'id':7,'billno':'R7','reportperiod':62,'billstatus':'C','initflag':true," + s + "}],"
                + "'fpm_taskrecord':[{'id':71,'objectid':5,'objectentitynumber':'fpm_report'}],'fpm_reportplan_adjust':[{'id':91,'originalreportids':'5'}]},"
                + "'form':{'list':true,'formId':'fpm_report','plugins':['kd.tmc.fpm.formplugin.report.ReportPlanList'],'selected':" + selected
                + ",'filterColumns':['bodysys.id','reportorg.id','declarestartdate']},'actions':" + actions + "}");
    }

    /**
     * Builds the close event of the dataverify window with one rule result carrying the given
     * checkEffect. The result list is a JSON string nested inside the data.
     */
    private static String verified(String effect) {
        return "{'do':'closed','id':'dataverify','data':{'dataVerifyResult':'[{\"batchCommit\":false,\"checkEffect\":\"" + effect + "\"}]'}}";
    }

    @Test
    public void batchSubmitConfirmsUnfilledReportsAndResubmitsAfterRuleCheck() throws Exception {
        // R6 has initflag false, so submitting [5,6] first asks for confirmation naming R6, and
        // answering Yes submits both reports.
        List<String> out = run("[5,6]", "[{'do':'operate','key':'submitop'},{'do':'confirm','id':'submitop','result':'Yes'}]");
        assertTrue(out.contains("view: confirm submitop OKCancel  | 对应计划编制表“R6”尚未填报，请确定是否提交。"));
        assertTrue(out.contains("view: operation submitop success ids=[5, 6]"));
        // R5 and R7 are in different periods, so a batch submit of the two stops at the tip.
        assertTrue(run("[5,7]", "[{'do':'operate','key':'submitop'}]").contains("view: tip 请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量提交处理。"));
        // A REPORT result resubmits and a DISABLE result does not, so exactly one success line is
        // expected for the pair.
        out = run("[5]", "[" + verified("REPORT") + "," + verified("DISABLE") + "]");
        assertEquals(1, out.stream().filter(l -> l.equals("view: operation submitop success ids=[5]")).count());
    }

    @Test
    public void auditResultRefreshesTheList() throws Exception {
        List<String> out = run("[5,7]", "[{'do':'operate','key':'audit'}]");
        // The refresh must be the very next line after the audit success. The changed line for
        // fpm_report#5 with billstatus C shows that the audit was written to the store.
        assertEquals("view: refresh", out.get(out.indexOf("view: operation audit success ids=[5, 7]") + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  changed fpm_report#5 ") && l.contains("billstatus=C")));
    }

    @Test
    public void adjustmentsAndBiasAnalysisNeedOneReport() throws Exception {
        // Adjustment 91 lists R5 in originalreportids, so R5's downstream search opens it.
        // Selecting two reports gives a tip for the search and another for the bias analysis.
        assertTrue(run("[5]", "[{'do':'operate','key':'trackdownchange'}]").stream()
                .anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport") && l.contains("caption=单据(R5)下查调整单") && l.contains("ENTITY_IDS=[91]")));
        List<String> out = run("[5,6]", "[{'do':'operate','key':'trackdownchange'},{'do':'operate','key':'execbiasanalys'}]");
        assertTrue(out.contains("view: tip 请选择一条记录进行联查。"));
        assertTrue(out.contains("view: tip 仅支持选择一笔记录发起执行偏差分析。"));
    }

    @Test
    public void templateExportTakesDraftsOfOnePeriod() throws Exception {
        assertTrue(run("[5]", "[{'do':'operate','key':'exporttpl'}]").contains("view: download tempfile/1/资金计划填报模板.xls"));
        // R7 has billstatus 'C', so any selection that includes it cannot be exported as a
        // template, and the error names R7.
        assertTrue(run("[5,7]", "[{'do':'operate','key':'exporttpl'}]").contains("view: error 无法导出模板。所选计划编制单据“R7”不是暂存状态，"
                + "暂不支持导出作为模板。请确认需要导出模板的资金计划单据范围。"));
    }

    @Test
    public void importOpensTheImportFormThenRunsTheImportJob() throws Exception {
        // The import form opens with the batch import type. Closing it with a file URL the runner
        // holds no file for ends in the import task error.
        List<String> out = run("[]", "[{'do':'operate','key':'importreport'},"
                + "{'do':'closed','id':'importData','data':{'reportFileUrl':'tempfile/x.xls','customParams':{}}}]");
        assertTrue(out.contains("view: showForm fpm_import status=ADDNEW show=Modal caption=导入数据 callback=importData"
                + " params={tipslabel=注：导入数据需要基于系统最新计划编制模板，请先下载模板。, reportImportType=batch}"));
        assertTrue(out.contains("view: error 执行导入数据任务异常：导入文件不存在。"));
    }

    @Test
    public void recalculationOfOnePeriodStartsTheJob() throws Exception {
        List<String> out = run("[5]", "[{'do':'operate','key':'recalculateamt'}]");
        assertTrue(out.contains("job 额度重算任务 ended: {\"ids\":[5]}"));
        // R5 and R7 lie in different periods, so the recalculation is refused with the tip about
        // one period and at most 50 bills.
        assertTrue(run("[5,7]", "[{'do':'operate','key':'recalculateamt'}]").contains(
                "view: tip 操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过50单，请确认所选单据范围。"));
    }

    @Test
    public void taskRecordsOfAReportAreLinked() throws Exception {
        assertTrue(run("[5]", "[{'do':'operate','key':'linksearchtask'}]").stream()
                .anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport status=VIEW show=MainNewTabPage caption=联查执行任务") && l.contains("ENTITY_IDS=[71]")));
        // R6 has no task record, so the search gives the no-data tip.
        assertTrue(run("[6]", "[{'do':'operate','key':'linksearchtask'}]").contains("view: tip 无关联数据。"));
    }

    @Test
    public void listKeepsPermittedOrgsAndRefusesLongDeclarePeriods() throws Exception {
        // The declare range from 2023-01-01 to 2024-06-01 is longer than 365 days, so the search
        // shows the tip and the second-to-last line lists no rows.
        List<String> out = run("[]", "[{'do':'filter'},{'do':'search','values':{'declarestartdate':['2023-01-01','2024-06-01']}}]");
        assertTrue(out.contains("filter [reportorg in [3000000041]]"));
        assertTrue(out.contains("view: tip 申报开始日期自定义时间不能超过365天。"));
        assertEquals("filter rows []", out.get(out.size() - 2));
    }

    @Test
    public void adjustOpensTheNewChangeBill() throws Exception {
        // the metadata's push stands in for the server operation that makes the change bill and hands its id back
        List<String> out = run("[5]", "[{'do':'operate','key':'adjust'}],'metadata':{'fpm_report':{'operations':"
                + "[{'key':'adjust','name':'x','push':'fpm_reportplan_adjust','link':'originalreportids','param':'planchangeid'}]}}");
        // The actions text ends its own array and opens a sibling 'metadata' key. This works
        // because run() pastes the text raw before the input's closing brace.
        assertTrue(out.contains("view: showForm fpm_reportplan_adjust status=EDIT show=MainNewTabPage pkId=3000000042"));
    }

    @Test
    public void biasAnalysisOpensTheNewAnalysisBill() throws Exception {
        // the metadata's push stands in for the server operation that makes the analysis bill
        List<String> out = run("[5]", "[{'do':'operate','key':'execbiasanalys'}],'metadata':{'fpm_report':{'operations':"
                + "[{'key':'execbiasanalys','name':'x','push':'fpm_execbiasanalys','link':'report'}]}}");
        assertTrue(out.contains("view: showForm fpm_execbiasanalys status=EDIT show=MainNewTabPage pkId=3000000042"));
        // The added line shows the pushed bill linked to report 5 through its 'report' field, with
        // the same id the form opened.
        assertTrue(out.contains("  added fpm_execbiasanalys#3000000042 {report=5, id=3000000042}"));
    }
}
