/*
 * Tests the plan adjustment list plugin by running it through HostRunner over a JSON store of one
 * report and four adjustment bills, with bill 71 selected. Actions are replayed as operations,
 * confirmation answers, filter requests and lookups. The tests then assert on the output lines,
 * which record confirmations, tips, operation results, shown forms, filter items and cache
 * contents.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class ReportPlanAdjustListTest {

    /**
     * Bill 71 belongs to org 11 and has only zero custom pages. Bills 72 and 73 each have an entry
     * with a non-zero custom page, and bill 74 belongs to org 12, so only 71 passes the list
     * filter asserted below.
     */
    private static final String STORE = "'fpm_report':[{'id':5,'billno':'R-5','bodysys':{'$entity':'fpm_bodysysmanage','id':1}}],"
            + "'fpm_reportplan_adjust':[{'id':71,'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'reportorg':{'$entity':'fpm_member','id':11},"
            + "'mainreportid':5,'originalreportids':'5','adjust_entryentity':[{'adjust_custompage1':0,'adjust_custompage2':0}]},"
            + "{'id':72,'reportorg':{'$entity':'fpm_member','id':11},'adjust_entryentity':[{'adjust_custompage1':0,'adjust_custompage2':44},{'adjust_custompage1':31,'adjust_custompage2':0}]},"
            + "{'id':73,'reportorg':{'$entity':'fpm_member','id':11},'adjust_entryentity':[{'adjust_custompage1':31,'adjust_custompage2':0}]},"
            + "{'id':74,'reportorg':{'$entity':'fpm_member','id':12},'adjust_entryentity':[{'adjust_custompage1':0,'adjust_custompage2':0}]}]";
    /**
     * One enabled rule compares 100 < 50 and fails. Appended to STORE, it makes the submit check
     * fail, and its effect value '2' appears in the result dialog as DISABLE.
     */
    private static final String RULE = ",'fpm_reportcheckrule':[{'id':81,'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'enable':'1',"
            + "'leftexpress':'100','comparetype':'<','rightexpress':'50','checkeffect':'2'}]";

    /**
     * Packs the store, the plugin class, the selection of bill 71, the filter columns and the
     * extra params into one list input. The params text is placed inside the params object, so it
     * must be empty or valid JSON member text.
     */
    private static List<String> run(String store, String params, String actions) throws Exception {
        return HostRunner.run(FpmListInput.list(store, "kd.tmc.fpm.formplugin.report.ReportPlanAdjustList",
                "'formId':'fpm_reportplan_adjust','selected':[71],'filterColumns':['bodysys.id','reportorg.id'],'params':{" + params + "}",
                actions));
    }

    @Test
    public void submitAsksFirstThenChecksAndSubmits() throws Exception {
        // The operate step only opens the confirmation and is then cancelled; the submit itself
        // runs when the Yes answer is replayed.
        List<String> out = run(STORE, "", "{'do':'operate','key':'submitadjustplan'},{'do':'confirm','id':'submit','result':'Yes'}");
        assertTrue(out.contains("view: confirm submit YesNo  | 提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？"));
        assertTrue(out.contains("view: operation submitadjustplan cancelled"));
        assertTrue(out.contains("view: operation submit success ids=[71]"));
    }

    @Test
    public void failedRuleShowsResultDialog() throws Exception {
        // Replaying the Yes answer alone, without an operate step, is enough to run the rule
        // check.
        List<String> out = run(STORE + RULE, "", "{'do':'confirm','id':'submit','result':'Yes'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_reportrulechecknotify status=ADDNEW show=Modal params={dataVerifyResult=[{")
                && l.contains("\"leftExpressResult\":\"100\"") && l.contains("\"checkEffect\":\"DISABLE\"")));
    }

    @Test
    public void auditRunsAfterConfirmation() throws Exception {
        List<String> out = run(STORE, "", "{'do':'confirm','id':'audit','result':'Yes'},{'do':'cache'}");
        assertTrue(out.contains("view: operation audit success ids=[71]"));
        // After the audit, the page cache is expected to hold confirmAudit=0.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("cache ") && l.contains("confirmAudit=0")));
    }

    @Test
    public void unauditIsRefused() throws Exception {
        List<String> out = run(STORE, "", "{'do':'operate','key':'unaudit'}");
        assertTrue(out.contains("view: tip 计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。"));
        assertTrue(out.contains("view: operation unaudit cancelled"));
    }

    @Test
    public void upsearchOpensMainReport() throws Exception {
        List<String> out = run(STORE, "", "{'do':'operate','key':'upsearch'}");
        // Upsearch opens main report 5 in view mode, with its bill number R-5 as the caption.
        assertTrue(out.contains("view: showForm fpm_reportplan status=VIEW show=MainNewTabPage caption=R-5 params={report_id=5, pageType=view}"));
    }

    @Test
    public void listShowsAuthorisedOrgRecordsWithoutCustomPages() throws Exception {
        List<String> out = run(STORE, "", "{'do':'filter'}");
        assertTrue(out.contains("filter column reportorg.id default= items=[11:Org 1]"));
        assertTrue(out.contains("filter rows [71]"));
    }

    @Test
    public void filterLookupsOfferAuthorisedSystemsAndOrgs() throws Exception {
        // Runs the list input directly so that a field-to-entity map can be given for the lookups;
        // no bill is selected here.
        List<String> out = HostRunner.run(FpmListInput.list(STORE, "kd.tmc.fpm.formplugin.report.ReportPlanAdjustList",
                "'formId':'fpm_reportplan_adjust','filterColumns':['bodysys.id','reportorg.id'],'params':{},"
                        + "'fields':{'bodysys':'fpm_bodysysmanage','reportorg':'fpm_member'}",
                "{'do':'filterf7','field':'bodysys.id'},{'do':'filterf7','field':'reportorg.id'}"));
        // The system lookup offers systems 1 and 2, while the org lookup offers only org 11.
        assertTrue(out.contains("filterf7 bodysys.id rows [1, 2]"));
        assertTrue(out.contains("filterf7 reportorg.id rows [11]"));
    }

    @Test
    public void linkSearchChildHidesControls() throws Exception {
        // The link-search-child flag hides the filter container and the delete, submit and check
        // buttons; a run without the flag must not produce that line.
        List<String> out = run(STORE, "'param_from_link_search_child':true", "");
        assertTrue(out.contains("view: setVisible false filtercontainerap,tbldel,submit,tblcheck"));
        assertFalse(run(STORE, "", "").contains("view: setVisible false filtercontainerap,tbldel,submit,tblcheck"));
    }
}
