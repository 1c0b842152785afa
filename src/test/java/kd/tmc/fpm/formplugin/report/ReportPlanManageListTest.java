/*
 * Exercises the report list plugin on the report entity and on the report-process entity by
 * selecting ids and running operations through HostRunner. view() keeps only the 'view:' lines, so
 * assertions can compare exact sequences and fixed positions of dialogs, tips, operation results
 * and refreshes. The store holds reports, their process rows, users, an adjustment, and execution
 * records whose held amounts feed the recalculation check.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanManageListTest {

    /** Reports 5 (effective, two data rows, in ten thousands) and 6 of one period, 7 of another; an adjustment of 5; execution records on 5's rows. */
    private static List<String> run(String formId, String selected, String actions) throws Exception {
        // Reference to period 61, shared by reports 5 and 6 and their process rows. Report 7 uses
        // period 62.
        String p61 = "'reportperiod':{'$entity':'fpm_member','id':61}";
        // Report 5 (planstatus 'B', amountunit 10000) has data rows 51 and 52. Execution record 81
        // (planexecuteop '2') holds 30000 on row 51. Record 82 (op '1') holds 20000 on row 51 and
        // -5000 on row 52. Only process 5 has a current processor, user 7.
        return HostRunner.run("{'store':{'fpm_member':[{'id':61,'name':'2024-01'},{'id':62,'name':'2024-02'}],"
                + "'fpm_report':[{'id':5,'billno':'R005'," + p61 + ",'planstatus':'B','amountunit':'10000',"
                + "'maindimentry':[{'id':51,'planamt':100,'lockamt':0,'realamt':0},{'id':52,'planamt':50,'lockamt':9,'realamt':9}]},"
                + "{'id':6,'billno':'R006'," + p61 + ",'planstatus':'A'},{'id':7,'reportperiod':{'$entity':'fpm_member','id':62}}],"
                + "'fpm_report_process':[{'id':5," + p61 + ",'declaredeadline':'2024-01-20','currprocessor':{'$entity':'bos_user','id':7},"
                + "'informant':{'$entity':'bos_user','id':8}},{'id':6," + p61 + ",'declaredeadline':'2024-01-20'}],"
                + "'bos_user':[{'id':7},{'id':8}],'fpm_reportplan_adjust':[{'id':91,'originalreportids':'5'}],"
                + "'fpm_executeplan':[{'id':81,'deleteflag':'0','planexecuteop':'2','hold_entryentity':[{'id':811,'hold_reportdataid':51,'hold_amt':30000}]},"
                + "{'id':82,'deleteflag':'0','planexecuteop':'1','hold_entryentity':[{'id':821,'hold_reportdataid':51,'hold_amt':20000},"
                + "{'id':822,'hold_reportdataid':52,'hold_amt':-5000}]}]},"
                + "'form':{'list':true,'formId':'" + formId + "','plugins':['kd.tmc.fpm.formplugin.report.ReportPlanManageList'],"
                + "'selected':" + selected + "},'actions':" + actions + "}");
    }

    /**
     * Keeps the view lines in their original order, which the index-based assertions rely on.
     */
    private static List<String> view(List<String> out) {
        return out.stream().filter(l -> l.startsWith("view:")).collect(Collectors.toList());
    }

    @Test
    public void repulseAsksOpinionThenRunsAgainWithIt() throws Exception {
        // The first repulse only opens the opinion form and cancels itself. Closing the form with
        // 'redo' runs it again for both reports, followed by a refresh.
        assertEquals(Arrays.asList("view: showForm fpm_repulseopinion status=EDIT show=Modal caption=请录入打回意见 callback=repulse",
                "view: operation repulse cancelled", "view: operation repulse success ids=[5, 6]", "view: refresh"),
                view(run("fpm_report", "[5,6]", "[{'do':'operate','key':'repulse'},{'do':'closed','id':'repulse','data':'redo'}]")));
        // Reports 5 and 7 are in different periods, so batch repulse stops at the tip, which is
        // the first view line.
        assertEquals("view: tip 操作失败，请选择同一个编报期间下且【上报中】状态的主表计划编制单据操作批量打回。",
                view(run("fpm_report", "[5,7]", "[{'do':'operate','key':'repulse'}]")).get(0));
    }

    @Test
    public void urgeSendsToProcessorsOrAsksForRecipients() throws Exception {
        // Process 5 has a current processor, so urging it sends the message straight away.
        assertTrue(view(run("fpm_report_process", "[5]", "[{'do':'operate','key':'tblurge'}]")).contains("view: success 消息发送成功。"));
        // Process 6 has no processor, so urging [5,6] first opens the recipient form for period
        // 2024-01. Closing that form with messageids [7] runs the urge for both ids.
        List<String> out = view(run("fpm_report_process", "[5,6]", "[{'do':'operate','key':'tblurge'},"
                + "{'do':'closed','id':'tblurge','data':{'messageids':'[7]','isSelect':'true'}}]"));
        assertTrue(out.get(0), out.get(0).startsWith("view: showForm fpm_messageinform status=EDIT show=Modal callback=tblurge params={reportperiod=2024-01"));
        // The second view line is not checked; the success and message lines are the third and
        // fourth.
        assertEquals(Arrays.asList("view: operation tblurge success ids=[5, 6]", "view: success 消息发送成功。"), out.subList(2, 4));
    }

    @Test
    public void deleteRunsAfterConfirmationAndRefreshes() throws Exception {
        // Answering Yes to the beforedeletereport confirmation cancels that operation and runs
        // deletereport on both ids, then clears the selection and refreshes. The first view line
        // is not checked.
        List<String> out = view(run("fpm_report", "[5,6]", "[{'do':'operate','key':'beforedeletereport'},"
                + "{'do':'confirm','id':'beforedeletereport','result':'Yes'}]"));
        assertEquals(Arrays.asList("view: operation beforedeletereport cancelled", "view: operation deletereport success ids=[5, 6]",
                "view: clearSelection", "view: refresh"), out.subList(1, 5));
    }

    @Test
    public void trackDownChangeOpensAdjustmentsOfOneReport() throws Exception {
        // Adjustment 91 points at report 5, so report 5's search opens the linked list. Report 6
        // has no adjustment and gets the no-linked-bill tip. Two selected reports give the
        // one-record tip first.
        assertTrue(view(run("fpm_report", "[5]", "[{'do':'operate','key':'trackdownchange'}]")).get(1)
                .contains("fpm_linksubreport status=VIEW show=MainNewTabPage") );
        assertEquals("view: tip 无关联单据。", view(run("fpm_report", "[6]", "[{'do':'operate','key':'trackdownchange'}]")).get(1));
        assertEquals("view: tip 请选择一条记录进行联查。", view(run("fpm_report", "[5,6]", "[{'do':'operate','key':'trackdownchange'}]")).get(0));
    }

    @Test
    public void biasAnalysisTakesOneReportOnly() throws Exception {
        assertEquals("view: tip 仅支持选择一笔记录发起执行偏差分析。", view(run("fpm_report", "[5,6]", "[{'do':'operate','key':'execbiasanalys'}]")).get(0));
    }

    @Test
    public void recalculationRecomputesEffectiveReportsFromExecutionRecords() throws Exception {
        // Both confirmations are answered Yes in order. Only report 5 (planstatus 'B') is
        // recalculated, as the job line with ids [5] shows.
        List<String> out = run("fpm_report", "[5,6]", "[{'do':'operate','key':'beforerecalculateamt'},"
                + "{'do':'confirm','id':'recalculate_amt_confirm_1_callback','result':'Yes'},"
                + "{'do':'confirm','id':'recalculate_amt_confirm_2_callback','result':'Yes'}]");
        assertTrue(out.contains("job 额度重算任务 ended: {\"ids\":[5]}"));
        assertTrue(out.contains("view: success 已开始执行计划额度重算任务，请稍后查看。"));
        // The last line is report 5 after the job, with held amounts divided by the unit 10000: op
        // '2' goes to lockamt and op '1' to realamt. Row 51 gets lockamt 30000/10000 = 3 and
        // realamt 20000/10000 = 2. Row 52 gets lockamt 0 (it was 9) and realamt -5000/10000 =
        // -0.5.
        assertTrue(out.get(out.size() - 1), out.get(out.size() - 1).endsWith("maindimentry=[{id=51, planamt=100, lockamt=3, realamt=2},"
                + " {id=52, planamt=50, lockamt=0, realamt=-0.5}]}"));
        // Report 6 (planstatus 'A') on its own is refused with the tip asking for an effective
        // plan.
        assertEquals("view: tip 操作失败，请选择已生效的计划表执行数据修复。", view(run("fpm_report", "[6]", "[{'do':'operate','key':'recalculateamt'}]")).get(0));
    }

    @Test
    public void biasRecordOpensTheNewAnalysisBill() throws Exception {
        // the metadata's push stands in for the server operation that makes the analysis bill
        List<String> out = run("fpm_report", "[5]", "[{'do':'operate','key':'execbiasrecord'}],'metadata':{'fpm_report':{'operations':"
                + "[{'key':'execbiasrecord','name':'x','push':'fpm_execbiasanalys','link':'report'}]}}");
        // The actions text closes its array and adds a sibling 'metadata' key to the runner input.
        // The pushed bill then opens as the second view line.
        assertEquals("view: showForm fpm_execbiasanalys status=EDIT show=MainNewTabPage pkId=100001", view(out).get(1));
        assertTrue(out.contains("  added fpm_execbiasanalys#100001 {report=5, id=100001}"));
    }
}
