/*
 * Tests the report attachment form opened from a report view. The params give the linked report's
 * id and name, and the inreportview page type hides the confirm button.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportAttachPluginTest {

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'form':{'formId':'fpm_reportattach','plugins':['kd.tmc.fpm.formplugin.basesetting.ReportAttachPlugin'],"
                + "'params':{'linkreportid':1001,'linkreportname':'计划','pageType':'inreportview'}},'actions':[" + actions + "]}");
    }

    @Test
    public void newAttachmentIsNamedAfterReportAndConfirmHiddenInReportView() throws Exception {
        // The added record's number and name are both built as the report name, an underscore and
        // the report id. The store gives the new row id 100001.
        List<String> out = run("{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: setVisible false confirm"));
        assertTrue(out.contains("  added fpm_reportattach#100001 {number=计划_1001, name=计划_1001, linkreportid=1001, id=100001}"));
    }

    @Test
    public void savedAttachmentGoesBackToParent() throws Exception {
        List<String> out = run("{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: returnDataToParent 100001"));
        // The close is third from the end, so two output lines follow it.
        assertTrue(out.get(out.size() - 3).equals("view: close"));
    }
}
