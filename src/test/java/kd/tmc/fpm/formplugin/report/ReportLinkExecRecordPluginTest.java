/*
 * Drives the link-execution-record page through LinkExecInput.run, giving it a mode string, an
 * optional second argument and a script of UI actions, and then searches the returned output
 * lines. The lines record prefilled filter values, filter searches, list row counts, row
 * selections, opened forms and lookup rows. Mode "1" fills the bill-sum list and mode "2" fills
 * the execution-detail list, so each test picks the mode whose list it clicks or links.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ReportLinkExecRecordPluginTest {

    @Test
    public void opensPrefilledFromTheSelectedCellsAndSearches() throws Exception {
        // Each filter value is read after opening, and each is expected to hold the member of the
        // selected cell: period 61, subjects 51, currency 71 and custom1 81.
        List<String> out = LinkExecInput.run("1", null, "[{'do':'value','field':'period'},{'do':'value','field':'subjects'},"
                + "{'do':'value','field':'currency'},{'do':'value','field':'custom1'}]");
        assertTrue(out.contains("view: setEnable false bodysystem,reporttype"));
        assertTrue(out.contains("control reportfilterap: search"));
        assertTrue(out.containsAll(java.util.Arrays.asList("value period [{fbasedataid=61}]", "value subjects [{fbasedataid=51}]",
                "value currency [{fbasedataid=71}]", "value custom1 [{fbasedataid=81}]")));
    }

    @Test
    public void searchLoadsMatchingLimitRecordsSelectedOrAsksForRequiredFilters() throws Exception {
        List<String> out = LinkExecInput.run("1", null, "[{'do':'value','field':'limit_entry'}]");
        // The value dump is expected as the second-to-last output line. The single limit record
        // that matches the prefilled filters carries report data 901 and bill 9, and the hyperlink
        // test opens bill 9.
        assertEquals("value limit_entry [{limit_org=41, limit_period=61, limit_subject=51, limit_currency=71, limit_company=null,"
                + " limit_settlement=null, limit_custom1=81, limit_custom2=null, limit_custom3=null, limit_planamt=1000, limit_lockamt=300,"
                + " limit_actamt=200, limit_useamt=500, limit_reportdataid=901, limit_billno=9, limit_billnohyperlink=RP9, limit_report_type=1,"
                + " limit_amtbase=1}]", out.get(out.size() - 2));
        assertTrue(out.contains("control limit_entry: selectRows [0] focus 0"));
        // A second run with "{}" as the second argument and a bare query must stop at the
        // required-field error instead of searching.
        out = LinkExecInput.run("1", "{}", "[{'do':'query'}]");
        assertTrue(out.contains("view: error 请填写必录项。"));
    }

    @Test
    public void rowClickReloadsExecutedRecordsInTheChosenPanel() throws Exception {
        List<String> out = LinkExecInput.run("2", null, "[{'do':'rowclick','key':'limit_entry','row':0},{'do':'value','field':'queryexecrecord'}]");
        // Only the lines from the echoed row-click action onward are checked, so output from the
        // initial load cannot satisfy the assertions.
        List<String> click = out.subList(out.indexOf("> {\"do\":\"rowclick\",\"key\":\"limit_entry\",\"row\":0}"), out.size());
        assertTrue(click.contains("view: setVisible true flexpanelap3"));
        assertTrue(click.contains("control reportlistap: rows 3"));
        assertTrue(click.contains("value queryexecrecord false"));
    }

    @Test
    public void hyperlinksOpenTheReportTheBillAndTheExecutionPlan() throws Exception {
        // The three links open the plan report (pkId 9, taken from limit_billno), the bill of
        // detail row 2 (payment bill 7002) and the execution plan of detail row 1 (302).
        List<String> out = LinkExecInput.run("2", null, "[{'do':'link','key':'limit_entry','field':'limit_billnohyperlink','row':0},"
                + "{'do':'link','key':'reportlistap','field':'detail_bizbillcode','row':2},{'do':'link','key':'reportlistap','field':'detail_billno','row':1}]");
        assertTrue(out.contains("view: showForm fpm_report status=VIEW show=MainNewTabPage caption=联查计划编制单据 params={custom_caption=联查计划编制单据} pkId=9"));
        assertTrue(out.contains("view: showForm cas_paybill status=VIEW show=MainNewTabPage pkId=7002"));
        assertTrue(out.contains("view: showForm fpm_executeplan status=VIEW show=MainNewTabPage pkId=302"));
        // In mode "1" the second row of the bill-sum list links to the same payment bill, 7002.
        out = LinkExecInput.run("1", null, "[{'do':'link','key':'reportllistap','field':'exec_bizbillcode','row':1}]");
        assertTrue(out.contains("view: showForm cas_paybill status=VIEW show=MainNewTabPage pkId=7002"));
    }

    @Test
    public void billSumLinksToItsAndItsAssociatedBillsExecutionPlans() throws Exception {
        String action = "{\"do\":\"operate\",\"key\":\"linkexecdetail\"}";
        // The action is written with double quotes so that it matches its echoed line; the script
        // receives the single-quoted copy. The form shown two lines after the echo must carry all
        // three execution plan ids, 301 to 303, of the selected bill and its associated bill.
        List<String> out = LinkExecInput.run("1", null, "[{'do':'rowclick','key':'reportllistap','rows':[0]}," + action.replace('"', '\'') + "]");
        String shown = out.get(out.indexOf("> " + action) + 2);
        assertTrue(shown, shown.startsWith("view: showForm fpm_linksubreport") && shown.contains("caption=联查执行记录明细")
                && shown.contains("ENTITY_IDS=[301, 302, 303]"));
    }

    @Test
    public void againSearchRunsTheFilterSearch() throws Exception {
        List<String> out = LinkExecInput.run("1", null, "[{'do':'operate','key':'againsearch'}]");
        // The filter search must be the line that comes right after the againsearch success.
        assertEquals("control reportfilterap: search", out.get(out.indexOf("view: operation againsearch success") + 1));
    }

    @Test
    public void lookupsOfferTheSystemsMembersAndFlowChangeClearsSubjects() throws Exception {
        // Setting flow to 2 empties the subjects value, and the subjects lookup still offers
        // member 51 afterwards.
        List<String> out = LinkExecInput.run("1", null, "[{'do':'f7','field':'period'},{'do':'f7','field':'custom1'},"
                + "{'do':'set','field':'flow','value':'2'},{'do':'value','field':'subjects'},{'do':'f7','field':'subjects'}]");
        assertTrue(out.contains("f7 period rows [61]"));
        assertTrue(out.contains("f7 custom1 rows [81]"));
        assertTrue(out.contains("value subjects []"));
        assertTrue(out.contains("f7 subjects rows [51]"));
    }
}
