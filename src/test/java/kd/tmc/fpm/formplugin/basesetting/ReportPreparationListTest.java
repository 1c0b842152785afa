/*
 * Drives the ReportPreparationList list plugin through HostRunner against one fixed store and
 * checks the lines the runner prints. Each test calls run, which splices the selected ids and
 * action objects into a JSON-like input, then looks for filter rows, view tips, opened forms,
 * queued messages or operation results in the output. The store gives user 1 the default system 1,
 * two preparations in different systems, and a genreportop operation whose metadata fails any row
 * with enable '0'.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPreparationListTest {

    /** Preparation 501 is of the authorised system 1 (monthly type 81 applied, period 601), 502 (disabled) of the unauthorised system 2. */
    static List<String> run(String selected, String actions) throws Exception {
        // selected is inserted bare inside a JSON array, so callers pass a comma list such as
        // "501,502", or an empty string for no selection. The fails rule on genreportop matches
        // only 502, the one row with enable '0'.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'metadata':{'fpm_reportpreparation':{'operations':[{'key':'genreportop',"
                + "'fails':{'p':'enable','cp':'=','v':'0'},'message':'方案已禁用'}]}},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1','name':'体系一',"
                + "'applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':81},'rereporttypestatus':'enable'}]},{'id':2,'number':'S2'}],"
                + "'fpm_orgreporttype':[{'id':81,'name':'月报','enable':'1','orgreportcycle':'M'},{'id':82,'name':'周报','enable':'1'}],"
                + "'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,'sourceid':100}],'fpm_default_system':[{'id':61,'user':1,'defaultsystemid':1}],"
                + "'fpm_reportpreparation':[{'id':501,'bodysysmanage':1,'orgreporttype':{'$entity':'fpm_orgreporttype','id':81}},{'id':502,'bodysysmanage':2,'enable':'0'}]},"
                + "'form':{'formId':'fpm_reportpreparation','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.ReportPreparationList'],"
                + "'filterColumns':['bodysysmanage.id','orgreporttype.id'],'fields':{'orgreporttype':'fpm_orgreporttype'},'selected':[" + selected + "]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void listKeepsToAuthorisedModels() throws Exception {
        // A filter action with no values still yields only 501, so rows of system 2 never reach
        // the list.
        assertTrue(run("", "{'do':'filter'}").contains("filter rows [501]"));
    }

    @Test
    public void generatingNeedsExactlyOneRow() throws Exception {
        // Two breaches of the one-row rule: no selection on genreportop, and two selected rows on
        // genhisreport. Each gets its own tip.
        assertTrue(run("", "{'do':'operate','key':'genreportop'}").contains("view: tip 请选择一条记录执行。"));
        assertTrue(run("501,502", "{'do':'operate','key':'genhisreport'}").contains("view: tip 仅支持选择一条记录执行生成计划编制单。"));
    }

    @Test
    public void historyReportsOfChosenPeriodsAreQueued() throws Exception {
        // The closed action returns period member 601 from the picker. Index 5 of the output must
        // be the picker opening, so this check depends on the order of printed lines.
        List<String> out = run("501", "{'do':'operate','key':'genhisreport'},{'do':'closed','id':'genhisreport','rows':[601]}");
        // The picker keeps Period members of system 1 and report type 81, with period type M taken
        // from that type's orgreportcycle. Only the part up to "enddate <= " is compared.
        assertTrue(out.get(5).startsWith("view: showForm bos_listf7 status=ADDNEW show=Modal callback=genhisreport bill=fpm_member filters=[dimtype = 'Period', "
                + "enable = '1', status = 'C', bodysystem = 1, reporttype = 81, periodtype in [M], enddate <= "));
        // msgContent is itself a JSON string, hence the doubled escaping. Both the preparation id
        // and the period ids travel as strings.
        assertTrue(out.contains("mq fpm/fpm.fpm_queue {\"businessType\":\"GEN_FIXED_FREQ_REPORT\",\"msgContent\":"
                + "\"{\\\"reportPrepareId\\\":\\\"501\\\",\\\"historyPeriodMemberIds\\\":\\\"601\\\"}\"}"));
        assertTrue(out.contains("view: success 已开始执行生成资金计划单据，请稍后查看。"));
    }

    @Test
    public void newOpensPreparationOfCurrentSystemAndRefreshesOnClose() throws Exception {
        List<String> out = run("", "{'do':'item','key':'tblnew'},{'do':'closed','id':'newExit'}");
        // bodysysmanage 1 comes from the user's fpm_default_system row. Closing the tab under
        // callback newExit is what triggers the refresh checked next.
        assertTrue(out.contains("view: showForm fpm_reportpreparation status=ADDNEW show=MainNewTabPage callback=newExit params={bodysysmanage=1}"));
        assertTrue(out.contains("view: operation refresh success"));
    }

    @Test
    public void openedRowIsLinked() throws Exception {
        // Opening row 0 passes link=1 together with the row's pkId, 501.
        assertTrue(run("501", "{'do':'open','row':0}").contains("open bill fpm_reportpreparation status=EDIT show=Modal params={link=1} pkId=501"));
    }

    @Test
    public void panelDefaultsToUsersSystemWithItsReportTypes() throws Exception {
        // Type 82 exists and is enabled, yet only 81 is offered, because system 1 lists only 81 in
        // applyrereportentry.
        List<String> out = run("", "{'do':'filterf7','field':'orgreporttype.id'}");
        assertTrue(out.contains("filter column bodysysmanage.id default=1 items=[1:体系一]"));
        assertTrue(out.contains("filter column orgreporttype.id default= items=[81:月报]"));
        assertTrue(out.contains("filterf7 orgreporttype.id rows [81]"));
    }

    @Test
    public void generatedCountLeavesOutRowsTheOperationFailed() throws Exception {
        List<String> out = run("502", "{'do':'operate','key':'genreportop'}");
        assertTrue(out.contains("view: operation genreportop failed ids=[502] error=方案已禁用"));
        // The summary counts the single selected row 502 as failed and none as succeeded.
        assertTrue(out.contains("view: operation genreportop message 0 succeeded, 1 failed"));
        assertTrue(run("501", "{'do':'operate','key':'genreportop'}").contains("view: operation genreportop success ids=[501]"));
    }
}
