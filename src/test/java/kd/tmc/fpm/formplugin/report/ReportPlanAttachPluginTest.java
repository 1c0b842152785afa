/*
 * Tests the report attachment plugin against two stored reports: report 7 with status A and no
 * attachment, and report 8 with status C linked to attachment 31. For report 8, addattach opens
 * the attachment form in view mode on the linked record; for report 7, it opens a new one. Saving
 * after the close callback returns 31 links that attachment to report 7.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanAttachPluginTest {

    /**
     * reportId goes into the form data as reportid, and actions is the full text of the JSON
     * action array.
     */
    private static List<String> run(long reportId, String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_report':[{'id':7,'name':'R7','billstatus':'A'},"
                + "{'id':8,'name':'R8','billstatus':'C','attachinfo':{'$entity':'fpm_reportattachment','id':31}}],"
                + "'fpm_reportattachment':[{'id':31}]},"
                + "'form':{'formId':'fpm_reportattach','plugins':['kd.tmc.fpm.formplugin.report.ReportPlanAttachPlugin'],"
                + "'data':{'reportid':" + reportId + "}},'actions':" + actions + "}");
    }

    @Test
    public void attachmentFormOpensByReportStatus() throws Exception {
        List<String> out = run(8, "[{'do':'operate','key':'addattach'}]");
        assertTrue(out.toString(), out.contains("view: showForm fpm_reportattachment status=VIEW show=Modal callback=callback_linkattach_close"
                + " params={linkreportid=8, linkreportname=R8, pageType=null} pkId=31"));
        out = run(7, "[{'do':'operate','key':'addattach'}]");
        assertTrue(out.toString(), out.contains("view: showForm fpm_reportattachment status=ADDNEW show=Modal callback=callback_linkattach_close"
                + " params={linkreportid=7, linkreportname=R7, pageType=null}"));
    }

    @Test
    public void saveLinksTheReturnedAttachment() throws Exception {
        List<String> out = run(7, "[{'do':'closed','id':'callback_linkattach_close','data':31},{'do':'operate','key':'save'}]");
        assertTrue(out.toString(), out.contains("  changed fpm_report#7 {id=7, name=R7, billstatus=A, attachinfo=31}"));
        // A save without any returned attachment leaves report 7 unchanged.
        out = run(7, "[{'do':'operate','key':'save'}]");
        assertFalse(out.toString(), out.toString().contains("changed fpm_report#7"));
    }
}
