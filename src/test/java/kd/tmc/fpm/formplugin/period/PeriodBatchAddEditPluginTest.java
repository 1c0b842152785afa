/*
 * Drives the batch period-creation form plugin through HostRunner and checks the lines the host
 * returns. run holds one fixed store and form setup and splices each test's actions into it. The
 * store has body system 10, whose three report-type entries are 501 (quarter cycle, month type),
 * 502 (week cycle) and 503 (disabled), plus an existing 2031 period member for 501. The tests then
 * look for F7 rows, visibility calls, the records added and the message handed back to the parent.
 */
package kd.tmc.fpm.formplugin.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class PeriodBatchAddEditPluginTest {

    /**
     * actions is pasted between the brackets of the actions array, so it must be comma-separated
     * action objects or empty; the rest of the input text is identical on every call.
     */
    static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':10,'applyrereportentry':["
                + "{'rerporttype':{'$entity':'fpm_orgreporttype','id':501},'rereporttypestatus':'enable'},"
                + "{'rerporttype':{'$entity':'fpm_orgreporttype','id':502},'rereporttypestatus':'enable'},"
                + "{'rerporttype':{'$entity':'fpm_orgreporttype','id':503},'rereporttypestatus':'disable'}]}],"
                + "'fpm_orgreporttype':[{'id':501,'number':'RT01','orgreportcycle':'Q','orgreporttype':'M'},"
                + "{'id':502,'number':'RT02','orgreportcycle':'W','orgreporttype':''},{'id':503,'number':'RT03'}],"
                + "'fpm_member':[{'id':1,'dimtype':'Period','bodysystem':{'id':10},'reporttype':{'$entity':'fpm_orgreporttype','id':501},"
                + "'year':2031,'isleaf':'0','startdate':'2031-01-01'}]},"
                + "'form':{'formId':'fpm_period_batchadd','plugins':['kd.tmc.fpm.formplugin.period.PeriodBatchAddEditPlugin'],"
                + "'params':{'bodysystem':'10','dimensionId':'40'},'fields':{'reporttype':'fpm_orgreporttype'},"
                + "'controls':{'reporttype':'BasedataEdit','startyear':'DateEdit'}},'actions':[" + actions + "]}");
    }

    @Test
    public void quartersWithMonthsFromTheYearAfterTheLatestOne() throws Exception {
        // No startyear is set, so creation begins the year after the latest existing member: 2031
        // gives 2032. 503 is left out of the F7 because its body-system entry is disabled, and the
        // quarter cycle hides the week options.
        List<String> out = run("{'do':'f7','field':'reporttype'},{'do':'set','field':'reporttype','value':501},"
                + "{'do':'set','field':'years','value':'1'},{'do':'operate','key':'btnok'}");
        assertTrue(out.contains("f7 reporttype rows [501, 502]"));
        assertTrue(out.contains("view: setVisible false weektype,startnode"));
        assertTrue(out.contains("view: returnDataToParent (true,2032期间成员新增成功。)"));
        List<String> added = out.stream().filter(l -> l.startsWith("  added")).collect(Collectors.toList());
        // 16 = 4 quarters + 12 months for the one year asked for.
        assertEquals(16, added.size());
        assertTrue(added.get(0).startsWith("  added fpm_member#100001 {number=RT01_2032Q1, name=2032年第1季度, fullname=2032年第1季度,"
                + " longnumber=RT01_2032Q1, level=1, isleaf=false, startdate=2032-01-01 00:00:00, enddate=2032-03-31 00:00:00,"
                + " year=2032, periodtype=Q, reporttype=501(RT01), bodysystem=10, dimension=null, dimtype=Period"));
        // Index 2 is February, so each quarter is followed by its own months (Q1, M01, M02, ...).
        // 2032 is a leap year, which is why February ends on the 29th.
        assertTrue(added.get(2).contains("longnumber=RT01_2032Q1!RT01_2032M02, level=2, isleaf=true, parent=100001(RT01_2032Q1),"
                + " startdate=2032-02-01 00:00:00, enddate=2032-02-29 00:00:00"));
    }

    @Test
    public void existingYearIsSkipped() throws Exception {
        // Two years from 2031 would be 2031 and 2032. 2031 already exists, so only 2032 is made
        // and the first value sent to the parent turns false.
        assertTrue(run("{'do':'set','field':'reporttype','value':501},{'do':'set','field':'startyear','value':'2031-01-01'},"
                + "{'do':'set','field':'years','value':'2'},{'do':'operate','key':'btnok'}")
                .contains("view: returnDataToParent (false,2032期间成员新增成功；且已跳过已存在的财年2031。)"));
    }

    @Test
    public void weekCycleShowsWeekOptionsAndMakesWeeksFromTheStartDay() throws Exception {
        // 2032-01-01 is a Thursday and week 2 begins on Monday 5 January, so week 1 is the partial
        // span of 1 to 4 January. 366 days = 4 + 51 × 7 + 5, which gives 53 weeks.
        List<String> out = run("{'do':'set','field':'reporttype','value':502},{'do':'set','field':'weektype','value':'year'},"
                + "{'do':'set','field':'startnode','value':'1'},{'do':'set','field':'startyear','value':'2032-01-01'},"
                + "{'do':'set','field':'years','value':'1'},{'do':'operate','key':'btnok'}");
        assertTrue(out.contains("view: setVisible true weektype,startnode"));
        List<String> added = out.stream().filter(l -> l.startsWith("  added")).collect(Collectors.toList());
        assertEquals(53, added.size());
        assertTrue(added.get(0).contains("{number=RT02_2032W01, name=2032年第1周, fullname=2032年第1周, longnumber=RT02_2032W01,"
                + " level=1, isleaf=true, startdate=2032-01-01 00:00:00, enddate=2032-01-04 00:00:00"));
        assertTrue(added.get(1).contains("startdate=2032-01-05 00:00:00, enddate=2032-01-11 00:00:00"));
    }

    @Test
    public void startYearCannotBeBeforeLastYear() throws Exception {
        // With no actions only the form open runs. The expected minimum start date is one year
        // before today, computed when the test runs, so it moves with the clock.
        assertTrue(run("").contains("control startyear: minDate " + java.time.LocalDate.now().minusYears(1) + " 00:00:00"));
    }
}
