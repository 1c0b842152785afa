/*
 * Exercises the detail approval page built by EvaluateAmtInput.detail, each test sending one
 * action list through the host runner and reading back the joined output. The shared EDIT action
 * raises detail row 2 (record 7152 of B) from 8 to 15. The tests follow that change into B's main
 * row and the header amount, a quiet save on row switch, the saved approval record and a refresh.
 * Other cases change the summary currency, the company or the sum plan id to reach the error
 * paths.
 */
package kd.tmc.fpm.formplugin.sumplan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class EvaluateAmtDetailPluginTest {

    /**
     * Row 2 holds detail record 7152, whose amount 8 becomes 15.0, a rise of 7 in USD.
     */
    private static final String EDIT = "{'do':'set','field':'detail_evalamt','value':15.0,'row':2}";

    private static String run(String json) throws Exception {
        return String.join("\n", HostRunner.run(json));
    }

    /**
     * Returns the first model dump line. The substring starts at the newline before it, so element
     * 0 of the split is empty and element 1 is the "value ..." line. If the output has no dump,
     * indexOf gives -1 and substring throws.
     */
    private static String value(String out) {
        return out.substring(out.indexOf("\nvalue ")).split("\n")[1];
    }

    @Test
    public void opensMainRowsAndLoadsTheirDetails() throws Exception {
        String out = run(EvaluateAmtInput.detail(300, "{'do':'value'}"));
        // Both main rows 7002 and 7101 are selected on open, with focus on the first.
        assertTrue(out, out.contains("control main_entryentity: selectRows [0, 1] focus 0"));
        String model = value(out);
        assertTrue(model, model.startsWith("value {sumreportid=500, sumapprovalid=6001, sumreportdataids=6001, systemid=1, currency=300"));
        assertTrue(model, model.contains("main_reportdataid=7101, main_reportorg=102, main_subject=200, main_currency=301"));
        assertTrue(model, model.contains("detail_dataid=7151, detail_reportamt=12, detail_evalamt=12")
                && model.contains("detail_dataid=7152, detail_reportamt=8, detail_evalamt=8"));
        // the detail dimensions of the report's template reach the detail rows
        assertTrue(model, model.contains("detail_opusertype=bd_supplier, detail_opusername=800, detail_detailext1=HT-1, detail_detailext3=2024-03-01}"));
        assertTrue(out, out.contains("control detail_detailext1: caption CONTRACT_NO"));
    }

    @Test
    public void mainRowClickSavesEditsQuietlyThenReloadsDetails() throws Exception {
        String out = run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'rowclick','key':'main_entryentity','row':1},"
                + "{'do':'value','field':'detail_entryentity'}"));
        // Clicking another main row saves the pending edit as an operation, without the success
        // message that an explicit save shows.
        assertTrue(out, out.contains("view: operation save success"));
        assertFalse(out, out.contains("view: success"));
        assertTrue(out, value(out).contains("detail_dataid=7152, detail_reportamt=8, detail_evalamt=15.0"));
    }

    @Test
    public void editedDetailRollsUpToMainRowAndHeader() throws Exception {
        String model = value(run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'value'}")));
        // main row moves by the difference, the header by the difference at the USD rate 7
        assertTrue(model, model.contains("evalamt=289.0") && model.contains("main_evalamt=27.0"));
        // B's detail moves B's main row, not A's first one
        assertTrue(model, model.contains("main_reportamt=60, main_evalamt=60,"));

        // Summary currency 302 (EUR) has no rate from USD, so the edit is refused with the
        // missing-rate tip. The header stays 240 and record 7152 goes back to 8.
        String out = run(EvaluateAmtInput.detail(302, EDIT + ",{'do':'value'}"));
        assertTrue(out, out.contains("view: tip 汇率表“RT”没有维护源币种“USD”到目标币种“EUR”的汇率信息，请确认后再操作。"));
        assertTrue(out, value(out).contains("evalamt=240,") && value(out).contains("detail_evalamt=8,"));

        // Changing companyId in the detail infos from 0 to 400 leaves the edited detail with no
        // main row matching its dimensions, so the page shows the error and B's main amount stays
        // 20.
        out = run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'value'}").replace("\"companyId\":0", "\"companyId\":400"));
        assertTrue(out, out.contains("view: error 当前编辑的明细填报项找不到维度组合对应的主表数据。"));
        assertTrue(out, value(out).contains("main_evalamt=20,"));
    }

    @Test
    public void saveKeepsMainAndDetailApprovals() throws Exception {
        String out = run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'operate','key':'save'}"));
        assertTrue(out, out.contains("view: success 保存成功。"));
        // The record keeps header cell 6001 at 289.0 and main row 7101 at 27.0 with
        // evaldetail=false. It keeps detail 7152 at 15.0, with its original 8, and
        // evaldetail=true.
        assertTrue(out, out.matches("(?s).*added fpm_approvedplanquota#\\d+ \\{sumplanrecordid=500, bodysys=1, reportorg=100, reporttype=70, reportperiod=400, summarytype=1, "
                + "billno=HZ-001, ratetable=80, amountunit=1, amtentry=\\[\\{reportdataid=6001, "
                + "reportdataidstr=6001, approvedamt=289.0.*reportdataid=7101, reportid=710, planreportnumber=PR-102, approvedamt=27.0.*evaldetail=false"
                + ".*reportdataid=7152, reportid=710, planreportnumber=PR-102, approvedamt=15.0, originalapprovedamt=8.*evaldetail=true.*"));
    }

    @Test
    public void refreshKeepsEditedMainAmounts() throws Exception {
        // Refresh after the edit must not reset the header, main row or detail amounts to their
        // stored values.
        String model = value(run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'operate','key':'refresh'},{'do':'value'}")));
        assertTrue(model, model.contains("evalamt=289.0") && model.contains("main_evalamt=27.0") && model.contains("detail_evalamt=15.0"));
    }

    @Test
    public void saveOfAMissingSumPlanShowsTheError() throws Exception {
        // Renaming the stored sum plan to 501 leaves record 500 missing, so the save shows the
        // message and writes no approval record.
        String out = run(EvaluateAmtInput.detail(300, EDIT + ",{'do':'operate','key':'save'}")
                .replace("'fpm_reportplansum':[{'id':500", "'fpm_reportplansum':[{'id':501"));
        assertTrue(out, out.contains("view: message 汇总编制单据不存在。") && !out.contains("fpm_approvedplanquota"));
    }
}
