/*
 * Runs the amount approval page on cells 6001 and 6002 of sum plan 500 through the host runner and
 * checks model dumps, messages and saved records. Each test builds its input with
 * EvaluateAmtInput.approval from A1's currency member, optional params and store rows, and an
 * action list. The value helper reads the first model dump. The cases cover opening, the org-tree
 * sub rows, roll-up of edits, detail approval from detail-input rows, save, reload on dialog
 * close, search of a saved record, and the missing-rate and missing-sum-plan errors.
 */
package kd.tmc.fpm.formplugin.sumplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class EvaluateAmtPluginTest {

    /**
     * Opens the page as a link search that carries only the sum plan id, so the page shows the
     * record stored by SAVED.
     */
    private static final String SEARCH_PARAMS = "'from':'linkSearch','kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam':'{\"sumRecordId\":500}'";

    /**
     * Saved approval record 900 for sum plan 500: cell 6001 is approved at 250 and A's row 7001 at
     * 90. The leading comma lets it be appended to the store.
     */
    private static final String SAVED = ",'fpm_approvedplanquota':[{'id':900,'sumplanrecordid':500,'bodysys':1,'reportorg':100,'reporttype':70,"
            + "'reportperiod':400,'summarytype':'1','billno':'HZ-001','ratetable':80,'amountunit':'1','amtentry':[{'reportdataid':6001,"
            + "'reportdataidstr':'6001','approvedamt':250,'amountunit':'1','detailentry':[{'reportdataid':7001,'approvedamt':90,'amountunit':'1'}]}]}]";

    private static String run(long a1Currency, String params, String store, String actions) throws Exception {
        List<String> out = HostRunner.run(EvaluateAmtInput.approval(a1Currency, params, store, actions));
        return String.join("\n", out);
    }

    /**
     * Splitting at each model dump leaves the text before the first dump at index 0, so index 1
     * starts with the first dump's line.
     */
    private static String value(String out, int index) {
        String[] values = out.split("\nvalue ");
        return values[index].split("\n")[0];
    }

    @Test
    public void opensSummaryRowsOfTheSelectedCells() throws Exception {
        String out = run(300, "", "", "{'do':'value'}");
        String model = value(out, 1);
        assertTrue(model, model.startsWith("{billno=HZ-001, bodysys=1, sumtype=1, sumreportorg=100, reporttype=70, reportperiod=400, ratetable=80"));
        // The first summary row comes with needload false, while 6002 still has
        // entry_needload=true and an evaluate amount equal to its report amount.
        assertTrue(model, model.contains("entry_sumapprovalid=6001, entry_sumreportdataids=6001, entry_needload=false, entry_reportamt=280"));
        assertTrue(model, model.contains("entry_sumapprovalid=6002, entry_sumreportdataids=6002, entry_needload=true, entry_reportamt=60, entry_evaluateamt=60}"));
        assertTrue(out, out.contains("view: operation refresh success"));
        // the custom dimension has its summary entry field
        assertTrue(out, out.contains("control entry_otheroptionaldim: caption Project") && model.contains("entry_otheroptionaldim=450"));
    }

    @Test
    public void subRowsFollowTheOrgTreeAndLevelOneRowsAddUpThroughTheRate() throws Exception {
        String rows = value(run(300, "", "", "{'do':'value','field':'entryentity'}"), 1);
        // A (100) + B (20 USD at 7); A1 sits under A and is not added again
        assertTrue(rows, rows.contains("entry_evaluateamt=240, subentryentity="));
        // Sub rows follow the org tree, with names indented per level (A two spaces, A1 four).
        // Subject 201's row carries parent subject 200, and B's row shows fill way 3.
        assertTrue(rows, rows.matches(".*eval_subject=200.*eval_reportorgname=  A,.*eval_subject=201.*eval_reportorgname=  A,.*eval_parentsubjectid=200"
                + ".*eval_reportorgname=    A1,.*eval_reportorgname=  B, eval_fillway=3.*"));
    }

    @Test
    public void editedAmountMovesTheParentSubjectAndTheSummary() throws Exception {
        // Row 1 is A's subject 201 row, whose 60 becomes 50.
        String rows = value(run(300, "", "", "{'do':'set','field':'eval_evaluateamt','value':50.0,'row':1},"
                + "{'do':'value','field':'entryentity'}"), 1);
        // A (90) + B (140): the child subject row and A1 are not added again
        assertTrue(rows, rows.contains("entry_evaluateamt=230.0"));
        // The parent subject 200 row moves by the same -10, from 100 to 90.
        assertTrue(rows, rows.contains("eval_reportamt=100, eval_evaluateamt=90.0"));
        assertTrue(rows, rows.contains("eval_reportamt=60, eval_evaluateamt=50.0"));

        String out = run(302, "", "", "{'do':'set','field':'eval_evaluateamt','value':50.0,'row':1},{'do':'value','field':'entryentity'}");
        // A1 is not added, so its missing EUR rate does not hold the edit back
        assertTrue(out, !out.contains("view: tip") && value(out, 1).contains("entry_evaluateamt=230.0,"));
    }

    @Test
    public void detailInputRowOpensTheDetailApproval() throws Exception {
        // Row 0 is A's row, which is not detail-input, so only the click on row 3 (B) opens a
        // form.
        String out = run(300, "", "", "{'do':'link','key':'subentryentity','field':'eval_reportorgname','row':0},"
                + "{'do':'link','key':'subentryentity','field':'eval_reportorgname','row':3}");
        String shown = out.substring(out.indexOf("> {\"do\":\"link\""));
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is the exact
        // number of showForm occurrences.
        assertEquals(1, shown.split("showForm", -1).length - 1);
        assertTrue(shown, shown.contains("view: showForm fpm_detailamtevaluate status=EDIT show=Modal callback=batchevaldetail"));
        assertTrue(shown, shown.contains("\"mainReportDataId\":7101,\"orgMemberId\":102"));

        // In search mode the dialog opens read-only. Its evalAmt 230 is the saved 90 for A plus
        // B's 20 at rate 7.
        out = run(300, SEARCH_PARAMS, SAVED, "{'do':'link','key':'subentryentity','field':'eval_reportorgname','row':3}");
        assertTrue(out, out.contains("view: showForm fpm_detailamtevaluate status=VIEW"));
        assertTrue(out, out.contains("\"evalAmt\":230,"));
    }

    @Test
    public void batchDetailApprovalNeedsDetailInputRows() throws Exception {
        // The first batch, before any row click, opens the dialog for 7101. After row 1 (cell
        // 6002) is clicked, the second batch finds no detail-input row and only shows the tip.
        String out = run(300, "", "", "{'do':'operate','key':'batchevaldetail'},{'do':'rowclick','key':'entryentity','row':1},"
                + "{'do':'operate','key':'batchevaldetail'}");
        String actions = out.substring(out.indexOf("> "));
        assertTrue(actions, actions.matches("(?s).*showForm fpm_detailamtevaluate.*\"mainReportDataId\":7101.*rowclick.*view: tip 请完善明细填报项。.*"));
    }

    @Test
    public void closingTheDetailApprovalReloadsTheCurrentRow() throws Exception {
        // The edit to 55 after the save is dropped when the close callback reloads the current
        // row, leaving the saved 50 and 90.
        String out = run(300, "", "", "{'do':'set','field':'eval_evaluateamt','value':50.0,'row':1},{'do':'operate','key':'save'},"
                + "{'do':'set','field':'eval_evaluateamt','value':55.0,'row':1},{'do':'closed','id':'batchevaldetail'},"
                + "{'do':'value','field':'entryentity'}");
        String rows = value(out, 1);
        assertTrue(rows, rows.contains("eval_reportamt=100, eval_evaluateamt=90.0") && rows.contains("eval_reportamt=60, eval_evaluateamt=50.0"));
    }

    @Test
    public void saveKeepsTheApprovedAmounts() throws Exception {
        String out = run(300, "", "", "{'do':'set','field':'eval_evaluateamt','value':50.0,'row':1},{'do':'operate','key':'save'}");
        assertTrue(out, out.contains("view: success 保存成功。"));
        assertTrue(out, out.contains("added fpm_approvedplanquota#"));
        // The summary cell is saved at 230.0, and A's row 7002 at 50.0 beside its original 60,
        // with report id 700 and number PR-101.
        assertTrue(out, out.matches("(?s).*fpm_approvedplanquota.*\\{reportdataid=6001, reportdataidstr=6001, approvedamt=230.0.*"
                + "reportdataid=7002, reportid=700, planreportnumber=PR-101, approvedamt=50.0, originalapprovedamt=60.*"));
    }

    @Test
    public void searchOpensTheSavedRecord() throws Exception {
        String model = value(run(300, SEARCH_PARAMS, SAVED, "{'do':'value'}"), 1);
        // The reloaded record shows sumtype PLANCOMPILE and only cell 6001, the one cell it holds.
        assertTrue(model, model.startsWith("{bodysys=1, sumtype=PLANCOMPILE, sumreportorg=100, reporttype=70, reportperiod=400, ratetable=80"));
        assertTrue(model, model.contains("entry_sumapprovalid=6001") && !model.contains("entry_sumapprovalid=6002"));
        // A's row shows the saved 90 rather than its report amount 100.
        assertTrue(model, model.contains("eval_reportamt=100, eval_evaluateamt=90,"));
    }

    @Test
    public void missingRateOnEditRestoresTheRowAndItsParentSubject() throws Exception {
        // The rate gets an effective date later than the rate date set first, so no USD rate
        // applies when row 1 is edited.
        String json = EvaluateAmtInput.approval(300, "", "", "{'do':'set','field':'ratedate','value':'2024-01-01'},"
                + "{'do':'set','field':'eval_evaluateamt','value':50.0,'row':1},{'do':'value','field':'entryentity'}")
                .replace("'excval':7", "'excval':7,'effectdate':'2024-01-10'");
        String out = String.join("\n", HostRunner.run(json));
        assertTrue(out, out.contains("view: tip 汇率表“RT”没有维护源币种“USD”到目标币种“CNY”的汇率信息，请确认后再操作。"));
        String rows = value(out, 1);
        // After the tip the summary stays 240, the edited row returns to 60, and its parent
        // subject row is recomputed as 100.0.
        assertTrue(rows, rows.contains("entry_evaluateamt=240,") && rows.contains("eval_reportamt=100, eval_evaluateamt=100.0,")
                && rows.contains("eval_reportamt=60, eval_evaluateamt=60,"));
    }

    @Test
    public void missingSumPlanIsReportedOnOpenAndSave() throws Exception {
        // Renaming the stored sum plan to 501 leaves id 500 unfound.
        String json = EvaluateAmtInput.approval(300, "", "", "{'do':'operate','key':'save'}")
                .replace("'fpm_reportplansum':[{'id':500", "'fpm_reportplansum':[{'id':501");
        String out = String.join("\n", HostRunner.run(json));
        assertTrue(out, out.startsWith("open fpm_fixamtevaluate") && out.contains("\nview: error 汇总编制单据不存在。\n"));
        // Save still reports the operation with id 100001, then repeats the error and writes no
        // approval record.
        assertTrue(out, out.contains("view: operation save success ids=[100001]\nview: error 汇总编制单据不存在。")
                && !out.contains("fpm_approvedplanquota"));
    }
}
