/*
 * Tests the plan execution trend plugin: the selectors it fills on open, its four lookups,
 * switching system, and the chart series. The store is built relative to the current month, so
 * period P1 is always the previous month and P2 always the current one. Systems 1 and 2 share
 * currency 1 and enabled report type 70. Report 1 (status B) and report 2 (status A) both belong
 * to org 100 in system 1. Output lines are joined with newlines so that tests can match
 * consecutive lines.
 */
package kd.tmc.fpm.formplugin.index;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class PlanExecuteTrendAnalysisPluginTest {

    /**
     * The orgs argument lists permitted org source ids. 1001 matches org 100 in system 1 and org
     * 110 in system 2, and an empty string permits none.
     */
    private static String run(String orgs, String actions) throws Exception {
        // Start of the current month. P1 runs from the previous month's first day to the day
        // before this one, and P2 covers the whole current month.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        String store = "'bd_currency':[{'id':1}],'fpm_orgreporttype':[{'id':70,'orgreportcycle':'M','enable':'1'}],'fpm_bodysysmanage':["
                + system(1) + "," + system(2) + "],'fpm_member':[{'id':100,'dimtype':'Org','bodysystem':1,'sourceid':1001,'level':1},"
                + "{'id':101,'dimtype':'Org','bodysystem':1,'sourceid':1002,'level':2,'isleaf':true,'parent':" + ref(100) + "},"
                + "{'id':110,'dimtype':'Org','bodysystem':2,'sourceid':1001},"
                + "{'id':200,'dimtype':'Subjects','bodysystem':1,'flow':'in','level':1},"
                + "{'id':201,'dimtype':'Subjects','bodysystem':1,'flow':'in','level':2,'parent':" + ref(200) + "},"
                + "{'id':210,'dimtype':'Subjects','bodysystem':1,'flow':'out','level':1},"
                + "{'id':300,'dimtype':'Currency','bodysystem':1,'sourceid':1},{'id':310,'dimtype':'Currency','bodysystem':2,'sourceid':1},"
                + "{'id':401,'name':'P1','bodysystem':1,'reporttype':70,'periodtype':'M','startdate':'" + month.minusMonths(1)
                + "','enddate':'" + month.minusDays(1) + "'},{'id':402,'name':'P2','bodysystem':1,'reporttype':70,'periodtype':'M',"
                + "'startdate':'" + month + "','enddate':'" + month.plusMonths(1).minusDays(1) + "'}],"
                + "'fpm_report':[{'id':1,'bodysys':1,'reportorg':100,'reportperiod':401,'planstatus':'B','maindimentry':["
                + row(101, 200, 401, 1000, 800) + "," + row(101, 210, 401, 500, 100) + "," + row(100, 200, 402, 1200, 0) + "]},"
                + "{'id':2,'bodysys':1,'reportorg':100,'reportperiod':402,'planstatus':'A','maindimentry':[" + row(100, 200, 402, 3000, 0) + "]}]";
        return String.join("\n", HostRunner.run("{'user':{'id':9},'perm':{'orgs':[" + orgs + "]},'store':{" + store + "},"
                + "'form':{'formId':'fpm_planexecutetrend','plugins':['kd.tmc.fpm.formplugin.index.PlanExecuteTrendAnalysisPlugin'],"
                + "'data':{'subjectflow':'in','amtunit':'1'},'fields':{'bodysys':'fpm_bodysysmanage','reporttype':'fpm_orgreporttype',"
                + "'reportorg':'fpm_member','currency':'fpm_member'},'controls':{'bodysys':'BasedataEdit','reporttype':'BasedataEdit',"
                + "'reportorg':'BasedataEdit','currency':'BasedataEdit','chart':'CustomChart'}},'actions':[" + actions + "]}"));
    }

    private static String ref(int id) {
        return "{'$entity':'fpm_member','id':" + id + "}";
    }

    private static String system(int id) {
        // System id 1 becomes number S01. Every system gets currency 1 and report type 70 marked
        // enable.
        return "{'id':" + id + ",'number':'S0" + id + "','currency':{'$entity':'bd_currency','id':1},'applyrereportentry':[{'rerporttype':"
                + "{'$entity':'fpm_orgreporttype','id':70},'rereporttypestatus':'enable'}]}";
    }

    /** A main-table row of report period 401 for the org, subject and detail period. */
    private static String row(int org, int subject, int period, int plan, int real) {
        // Every row uses currency member 300, amount unit 1 and entry period 401, and the period
        // argument fills only periodmem.
        return "{'orgmem':" + org + ",'subjectmem':" + subject + ",'currencymem':300,'entryreportperiod':401,'periodmem':" + period
                + ",'planamt':" + plan + ",'realamt':" + real + ",'amountunit':'1','maintable':'1'}";
    }

    @Test
    public void opensWithTheDefaultSystemSelectorsAndChart() throws Exception {
        String out = run("1001", "{'do':'value'}");
        // On open the form takes system 1, report type 70, currency 300 (the member whose source
        // is currency 1) and org 100 (permitted source 1001).
        assertTrue(out, out.contains("value {subjectflow=in, amtunit=1, bodysys=1(S01), reporttype=70, currency=300, reportorg=100}"));
        assertTrue(out, out.contains("control chart: xAxis categories [P1, P2]"));
    }

    @Test
    public void systemLookupKeepsPermittedSystems() throws Exception {
        assertTrue(run("1001", "{'do':'f7','field':'bodysys'}").contains("f7 bodysys rows [1, 2]"));
    }

    @Test
    public void reportTypeLookupKeepsEnabledTypesOfTheSystem() throws Exception {
        assertTrue(run("1001", "{'do':'f7','field':'reporttype'}").contains("f7 reporttype rows [70]"));
    }

    @Test
    public void orgLookupKeepsPermittedOrgsOfTheSystem() throws Exception {
        // Org 101 is left out because its source 1002 is not permitted, and 110 belongs to system
        // 2.
        assertTrue(run("1001", "{'do':'f7','field':'reportorg'}").contains("f7 reportorg rows [100]"));
    }

    @Test
    public void currencyLookupKeepsMembersOfTheSystem() throws Exception {
        // Every fpm_member row of system 1 is offered, whatever its dimtype, and the system 2
        // members 110 and 310 are not.
        assertTrue(run("1001", "{'do':'f7','field':'currency'}").contains("f7 currency rows [100, 101, 200, 201, 210, 300, 401, 402]"));
    }

    @Test
    public void lookupsNeedASystemFirst() throws Exception {
        // With no permitted orgs, each lookup shows the choose-system tip on the line before its
        // cancellation.
        String out = run("", "{'do':'f7','field':'reporttype'},{'do':'f7','field':'reportorg'},{'do':'f7','field':'currency'}");
        assertTrue(out, out.contains("view: tip 请先选择体系。\nf7 reporttype cancelled") && out.contains("view: tip 请先选择体系。\nf7 reportorg cancelled")
                && out.contains("view: tip 请先选择体系。\nf7 currency cancelled"));
    }

    @Test
    public void switchingSystemRefillsSelectorsAndRemembersIt() throws Exception {
        String out = run("1001", "{'do':'set','field':'bodysys','value':2},{'do':'value'}");
        // Switching to system 2 refills the selectors with that system's members: currency 310 and
        // org 110.
        assertTrue(out, out.contains("value {subjectflow=in, amtunit=1, bodysys=2(S02), reporttype=70, currency=310, reportorg=110}"));
        // The switch is saved as user 9's default system in the first new record.
        assertTrue(out, out.contains("added fpm_default_system#100001 {user=9, defaultsystemid=2,"));
    }

    @Test
    public void chartShowsPlanAndExecutedAmountsPerPeriodInTheChosenUnit() throws Exception {
        // A unit of 10000 divides every amount by 10000 before charting.
        String out = run("1001", "{'do':'set','field':'amtunit','value':'10000'}");
        // Only the redraw after the last clearData is checked, which is the one caused by the unit
        // change.
        String last = out.substring(out.lastIndexOf("control chart: clearData"));
        // P2 has no effective report of its own, so the rolling figure reported in P1 shows
        assertTrue(last, last.contains("control chart: yAxis value 万元\ncontrol chart: xAxis categories [P1, P2]\n"
                + "control chart: LineSeries 计划额度 [0.1, 0.12]\ncontrol chart: BarSeries 计划额度 [0.1, 0.12]\n"
                + "control chart: BarSeries 已执行额度 [0.08, 0]"));
    }
}
