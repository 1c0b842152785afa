/*
 * Tests the report view plugin on stored report 5, opened in VIEW status under the desktop or the
 * mobile form id, with a viewattach operation replayed in each run.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanEditTest {

    /**
     * The attach text is extra JSON member text appended to report 5 and is used to link
     * attachment 9.
     */
    private static List<String> run(String formId, String attach) throws Exception {
        return HostRunner.run("{'store':{'" + formId + "':[{'id':5,'billno':'RP-005','name':'May plan'" + attach + "}],"
                + "'fpm_reportattachment':[{'id':9}]},'form':{'formId':'" + formId + "','status':'VIEW','pkId':5,"
                + "'plugins':['kd.tmc.fpm.formplugin.report.ReportPlanEdit']},'actions':[{'do':'operate','key':'viewattach'}]}");
    }

    @Test
    public void desktopFormShowsReportInPlace() throws Exception {
        List<String> out = run("fpm_reportplanview", "");
        // The desktop form shows report plan 5 inside itself, in EDIT status with the view page
        // type.
        assertTrue(out.contains("view: showForm fpm_reportplan status=EDIT show=InCurrentForm caption=RP-005 params={report_id=5, pageType=view}"));
    }

    @Test
    public void viewAttachOpensAttachmentOrTips() throws Exception {
        List<String> out = run("fpm_reportplanview_mob", ",'attachinfo':{'$entity':'fpm_reportattachment','id':9}");
        // On the mobile form, the linked attachment 9 opens in the mobile attachment form.
        assertTrue(out.contains("view: showForm fpm_reportattachment_mob status=VIEW show=Modal callback=callback_linkattach_close"
                + " params={linkreportid=5, linkreportname=May plan} pkId=9"));
        // Without a linked attachment, the desktop form shows the no-attachment tip.
        assertTrue(run("fpm_reportplanview", "").contains("view: tip 当前报表没有关联的附件。"));
    }
}
