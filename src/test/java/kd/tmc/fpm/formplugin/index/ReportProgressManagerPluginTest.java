/*
 * Drives the report progress form plugin through HostRunner against a fixed in-memory store and
 * checks the printed output lines. Each test calls run with a list of permitted org ids and a list
 * of JSON actions. run wraps both in the form setup with user 9 and the controls the plugin writes
 * to, then joins the output into one string so a single check can match text that spans several
 * lines. The store holds three systems, two report types, org and period members, and six reports,
 * and five of those reports feed the counts.
 */
package kd.tmc.fpm.formplugin.index;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportProgressManagerPluginTest {

    /** Systems 1 and 2 (org 1001 permitted in both), 3 disabled; monthly type 70 before yearly 71; five reports of system 1. */
    private static final String STORE = "'fpm_orgreporttype':[{'id':70,'orgreportcycle':'M'},{'id':71,'orgreportcycle':'Y','orgreporttype':'M'}],"
            + "'fpm_bodysysmanage':[" + system(1, "1") + "," + system(2, "1") + "," + system(3, "0") + "],"
            + "'fpm_member':[" + org(100, 1) + "," + org(110, 2) + "," + org(120, 3) + "," + period(401, 1, 70, "M") + "," + period(402, 1, 71, "Y") + ","
            + period(411, 2, 70, "M") + "],'fpm_report':[" + report(1, "A", "A") + "," + report(2, "A", "A") + "," + report(3, "B", "A") + ","
            + report(4, "C", "C") + "," + report(5, "C", "B") + ",{'id':6,'bodysys':1,'reportperiod':401,'reportplantype':'2','billstatus':'A'}]";

    /**
     * Both report types are enabled for every system, with yearly type 71 listed before monthly
     * type 70, so period 401 in the opening test is type 70 even though that type is the second
     * entry here.
     */
    private static String system(int id, String enable) {
        return "{'id':" + id + ",'number':'S0" + id + "','enable':'" + enable + "','applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':71},"
                + "'rereporttypestatus':'enable'},{'rerporttype':{'$entity':'fpm_orgreporttype','id':70},'rereporttypestatus':'enable'}]}";
    }

    /**
     * Every org member carries sourceid 1001, so run("1001") permits an org in each system while
     * run("") permits none.
     */
    private static String org(int id, int system) {
        return "{'id':" + id + ",'dimtype':'Org','bodysystem':" + system + ",'sourceid':1001}";
    }

    /**
     * The date range covers any current date, so "current period" tests do not depend on the
     * clock.
     */
    private static String period(int id, int system, int type, String cycle) {
        return "{'id':" + id + ",'dimtype':'Period','bodysystem':" + system + ",'reporttype':" + type + ",'periodtype':'" + cycle
                + "','startdate':'2000-01-01','enddate':'2999-12-31'}";
    }

    /**
     * All these reports share system 1, period 401, plan type '1' and org 100, and only the two
     * statuses vary. The inline report 6 has plan type '2' and no org, and the expected total of 5
     * shows it is left out.
     */
    private static String report(int id, String billStatus, String planStatus) {
        return "{'id':" + id + ",'bodysys':1,'reportperiod':401,'reportplantype':'1','reportorg':100,'billstatus':'" + billStatus
                + "','planstatus':'" + planStatus + "'}";
    }

    /**
     * Lines are joined with "\n" so a test can assert on consecutive lines, such as a tip followed
     * by a cancelled lookup.
     */
    private static String run(String orgs, String actions) throws Exception {
        return String.join("\n", HostRunner.run("{'user':{'id':9},'perm':{'orgs':[" + orgs + "]},'store':{" + STORE + "},"
                + "'form':{'formId':'fpm_report_process','plugins':['kd.tmc.fpm.formplugin.index.ReportProgressManagerPlugin'],"
                + "'fields':{'bodysys':'fpm_bodysysmanage','reportperiod':'fpm_member'},'controls':{'bodysys':'BasedataEdit',"
                + "'reportperiod':'BasedataEdit','piechartap':'PieChart','totalcount':'Label','stagepercent':'Label','stagecount':'Label',"
                + "'committedpercent':'Label','committedcount':'Label','auditedpercent':'Label','auditedcount':'Label','effectedpercent':'Label',"
                + "'effectedcount':'Label'}},'actions':[" + actions + "]}"));
    }

    @Test
    public void opensOnTheFirstSystemAndTheCurrentMonthlyPeriod() throws Exception {
        String out = run("1001", "{'do':'value','field':'bodysys'},{'do':'value','field':'reportperiod'}");
        assertTrue(out, out.contains("value bodysys {id=1, number=S01,"));
        assertTrue(out, out.contains("value reportperiod {id=401,"));
    }

    @Test
    public void systemLookupOffersEnabledPermittedSystems() throws Exception {
        assertTrue(run("1001", "{'do':'f7','field':'bodysys'}").contains("f7 bodysys rows [1, 2]"));
    }

    @Test
    public void periodLookupOffersPeriodsOfTheSystemsReportTypes() throws Exception {
        // System 1 owns periods 401 and 402, one for each report type, while 411 belongs to system
        // 2 and is not offered.
        assertTrue(run("1001", "{'do':'f7','field':'reportperiod'}").contains("f7 reportperiod rows [401, 402]"));
        // With no permitted org no system is preset, so the period lookup shows the tip and is
        // cancelled.
        String out = run("", "{'do':'f7','field':'reportperiod'}");
        assertTrue(out, out.contains("view: tip 请先选择体系。\nf7 reportperiod cancelled"));
    }

    @Test
    public void switchingSystemPresetsItsPeriodAndRemembersIt() throws Exception {
        // System 2 has only period 411, so choosing that system presets it.
        String out = run("1001", "{'do':'set','field':'bodysys','value':2},{'do':'value','field':'reportperiod'}");
        assertTrue(out, out.contains("value reportperiod {id=411,"));
        // The choice is stored for user 9 as a default-system row, which is what "remembers" means
        // here.
        assertTrue(out, out.contains("added fpm_default_system#100001 {user=9, defaultsystemid=2,"));
    }

    @Test
    public void showsCountsSharesAndRingChartOfReportStatuses() throws Exception {
        String out = run("1001", "");
        // The plugin can print the counters more than once, so only the output from the last
        // "control totalcount" onwards is checked.
        String last = out.substring(out.lastIndexOf("control totalcount"));
        // Worked counts over five reports: bill status A on reports 1 and 2 gives stage 2/5 =
        // 40.00%. B on report 3 gives committed 1/5 = 20.00%. C with plan status C on report 4
        // counts as effected, and C with plan B on report 5 counts as audited, at 20.00% each.
        assertTrue(last, last.startsWith("control totalcount: text 5\ncontrol stagepercent: text 40.00%\ncontrol stagecount: text 2\n"
                + "control committedpercent: text 20.00%\ncontrol committedcount: text 1\ncontrol auditedpercent: text 20.00%\n"
                + "control auditedcount: text 1\ncontrol effectedpercent: text 20.00%\ncontrol effectedcount: text 1"));
        // The ring chart slices follow the same order and counts as the labels.
        assertTrue(last, last.contains("control piechartap: PieSeries reportProgress [暂存=2, 已提交=1, 审核未生效=1, 已生效=1]"));
        assertTrue(last, last.contains("view: setVisible true datapanel"));
    }
}
