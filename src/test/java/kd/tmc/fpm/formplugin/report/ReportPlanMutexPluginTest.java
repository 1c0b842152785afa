/*
 * Checks, through the mutex lines the runner prints, which edit locks the report page takes and
 * releases. REPORTS holds main report 5 on main template 30, sub reports 6 and 8 of the same
 * period 7 and org 100, and report 9 of period 8. FORM opens report 5. mutexLines() keeps only
 * lines starting with 'mutex', so each expected list is the full lock sequence.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanMutexPluginTest {

    private static final String REPORTS = "'fpm_template':[{'id':30,'ismaintable':true}],'fpm_report':["
            + "{'id':5,'template':{'$entity':'fpm_template','id':30},'reportperiod':7,'reportorg':100},"
            + "{'id':6,'parenttemplate':30,'reportperiod':7,'reportorg':100},"
            + "{'id':8,'parenttemplate':30,'reportperiod':7,'reportorg':100},"
            + "{'id':9,'parenttemplate':30,'reportperiod':8,'reportorg':100}]";
    private static final String FORM = "'form':{'formId':'fpm_reportplan','params':{'report_id':5},"
            + "'plugins':['kd.tmc.fpm.formplugin.report.ReportPlanMutexPlugin']}";

    private static List<String> mutexLines(String json) throws Exception {
        return HostRunner.run(json).stream().filter(l -> l.startsWith("mutex")).collect(Collectors.toList());
    }

    @Test
    public void openLocksMainAndFreeSubReportsThenReleasesThem() throws Exception {
        // Another page already holds report 8's sub lock, so it is reported as held and not taken.
        // Report 9 is in another period and never appears. On release the sub lock is freed before
        // the main lock.
        List<String> out = mutexLines("{'user':{'id':1},'store':{" + REPORTS + "},"
                + "'locks':{'fpm_report/8/lockSubReport':'page-other'}," + FORM + ",'actions':[{'do':'release'}]}");
        assertEquals(Arrays.asList("mutex fpm_report/5/lockMainReport locked", "mutex fpm_report/6/lockSubReport locked",
                "mutex fpm_report/8/lockSubReport held by page-other", "mutex fpm_report/5 locked by page-fpm_reportplan",
                "mutex fpm_report/6/lockSubReport released", "mutex fpm_report/5/lockMainReport released"), out);
    }

    @Test
    public void noEditPermissionTakesNoLock() throws Exception {
        // With empty permission items there is no edit right, and no mutex line is printed at all.
        assertTrue(mutexLines("{'perm':{'items':{}},'store':{" + REPORTS + "}," + FORM + "}").isEmpty());
    }

    @Test
    public void reportHeldByAnotherUserOpensForViewing() throws Exception {
        // Another page of user 7 (Zhang) holds report 5, so the page opens for viewing with a tip
        // that names that user.
        List<String> out = HostRunner.run("{'user':{'id':1},'store':{'bos_user':[{'id':7,'name':'Zhang'}]," + REPORTS + "},"
                + "'locks':{'fpm_report/5':'page-other'},'lockUsers':{'fpm_report/5':7}," + FORM + "}");
        assertTrue(out.contains("view: tip 当前单据已被用户【Zhang】占用，以查看的方式打开。"));
    }
}
