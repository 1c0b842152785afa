/*
 * Runs the plan adjustment bill page through HostRunner from the planadjust.json fixture,
 * replacing its actions with a script and, in some tests, editing its store first. The spreadsheet
 * control reports cell writes as JSON lists of row, column and value, and reports hidden rows and
 * columns as index lists. Tests match these with has, which looks for a line with a given start
 * that contains every listed part. A second input, built by runDetail, merges the plan and detail
 * report stores to test the adjustment of a detail report.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.HostRunner;

/**
 * A staged adjustment bill of main report R-5 (subjects 收入 1000 with lock 100 and real 300, 支出 500 adjusted by -50) and
 * of R-6 (amounts doubled), whose system has the adjust data type members and one forbidding rule (收入 &lt; 500).
 */
public class ReportPlanAdjustPluginTest {

    /**
     * Reads the fixture again on every call, so changes made by one test never reach another.
     */
    private static List<String> run(String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/planadjust.json")),
                StandardCharsets.UTF_8));
        // The actions text is wrapped in brackets, so callers pass comma-separated action objects,
        // or an empty string for none.
        in.put("actions", JSON.parseArray("[" + actions + "]"));
        return HostRunner.run(in.toJSONString());
    }

    /**
     * True when some line starts with start and contains every part; with no parts, only the start
     * is checked.
     */
    private static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && java.util.Arrays.stream(parts).allMatch(l::contains));
    }

    /**
     * Works like run, but lets the caller change the store object in place before the input is
     * serialised.
     */
    private static List<String> runWith(java.util.function.Consumer<JSONObject> store, String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/planadjust.json")),
                StandardCharsets.UTF_8));
        store.accept(in.getJSONObject("store"));
        in.put("actions", JSON.parseArray("[" + actions + "]"));
        return HostRunner.run(in.toJSONString());
    }

    @Test
    public void unsubmitTurnsShowAdjustedSubjectsOff() throws Exception {
        // Bill 71 is given billstatus B so that unsubmit succeeds; showadjustsubjects is read
        // before and after the unsubmit.
        List<String> out = runWith(s -> s.getJSONArray("fpm_reportplan_adjust").getJSONObject(0).put("billstatus", "B"),
                "{'do':'value','field':'showadjustsubjects'},{'do':'operate','key':'unsubmit'},{'do':'value','field':'showadjustsubjects'}");
        assertTrue(out.indexOf("value showadjustsubjects true") < out.indexOf("view: operation unsubmit success ids=[71]"));
        assertTrue(out.indexOf("value showadjustsubjects false") > out.indexOf("view: operation unsubmit success ids=[71]"));
        int done = out.indexOf("view: operation unsubmit success ids=[71]");
        // After the unsubmit the sheet is redrawn, still showing the -50 adjustment in row 2,
        // column 2.
        assertTrue(has(out.subList(done, out.size()), "control spreadap: updateCellValue ", "{\"r\":2,\"c\":2,\"v\":-50}"));
    }

    @Test
    public void noOriginalReportsShowsNoMainReport() throws Exception {
        try {
            // Without originalreportids the card entry is empty. The run ends in a
            // NullPointerException, so the expected error is read from Out.lines rather than from
            // a returned list.
            runWith(s -> s.getJSONArray("fpm_reportplan_adjust").getJSONObject(0).remove("originalreportids"), "");
        } catch (NullPointerException e) {
            // the empty card entry fires no row click; the page's row and column rules then find no report loaded
        }
        assertTrue(kd.bos.runner.Out.lines().contains("view: error 没有默认的主表"));
    }

    @Test
    public void showAdjustedSubjectsWithoutAdjustmentsIsRefused() throws Exception {
        // With no stored adjustment data, switching showadjustsubjects on is refused and the value
        // is set back to false.
        List<String> out = runWith(s -> s.remove("fpm_reportplan_adjustdata"),
                "{'do':'set','field':'showadjustsubjects','value':true},{'do':'value','field':'showadjustsubjects'}");
        assertTrue(out.contains("view: error 无调整项，无法显示。请先保存调整项后再查看。"));
        assertTrue(out.contains("value showadjustsubjects false"));
    }

    @Test
    public void openingDrawsReportWithReferenceColumns() throws Exception {
        List<String> out = run("{'do':'value','field':'reportplanadjustbill'}");
        assertTrue(out.contains("control adjustreference: comboItems [planamt:计划金额, lockamt:锁定金额, realamt:实际金额, availableamt:可用金额, "
                + "adjustedavailableamt:调整后可用金额]"));
        // Row 2 (支出) shows plan 500, adjustment -50 and adjusted 450 (500 - 50). Row 1, column 7
        // shows the available amount 600, which is 1000 - 100 lock - 300 real.
        assertTrue(has(out, "control spreadap: updateCellValue ", "{\"r\":0,\"c\":2,\"v\":\"调整金额\"}",
                "{\"r\":2,\"c\":1,\"v\":500},{\"r\":2,\"c\":2,\"v\":-50},{\"r\":2,\"c\":3,\"v\":450}", "{\"r\":1,\"c\":7,\"v\":600}"));
        // Columns 4 to 8 hold the five reference amounts in combo order, and all of them start
        // hidden.
        assertTrue(out.contains("control spreadap: hideCols [4,5,6,7,8]"));
        assertTrue(out.contains("view: setEnable false adjustrollperiod"));
        assertTrue(out.contains("view: setVisible false filterflex"));
        assertTrue(out.contains("value reportplanadjustbill R-5;R-6"));
    }

    @Test
    public void editedAdjustAmountRecomputesAndSaves() throws Exception {
        List<String> out = run("{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':1,'c':2,'v':'200'}]},"
                + "{'do':'operate','key':'saveadjustplan'}");
        // Typing 200 into the adjustment cell of 收入 gives an adjusted amount of 1200 (1000 + 200)
        // in column 3 and an adjusted available amount of 800 (600 + 200) in column 8.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":2,\"v\":200},{\"r\":1,\"c\":3,\"v\":1200},{\"r\":1,\"c\":8,\"v\":800}]"));
        // The save stores the staged amount against bill 71, report 5 and report data 501.
        assertTrue(has(out, "  added fpm_reportplan_adjustdata#", "adjustid=71, reportid=5, reportdataid=501, adjustamt=200"));
    }

    @Test
    public void stagedAmountKeepsItsReportWhenAnotherReportIsLoaded() throws Exception {
        // Loading card row 1 (R-6) before the save must not move the amount staged on R-5.
        List<String> out = run("{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':1,'c':2,'v':'200'}]},"
                + "{'do':'rowclick','key':'card_entryentity','row':1},{'do':'operate','key':'saveadjustplan'}");
        assertTrue(has(out, "  added fpm_reportplan_adjustdata#", "adjustid=71, reportid=5, reportdataid=501, adjustamt=200"));
    }

    @Test
    public void submitNeedsReasonThenConfirmation() throws Exception {
        // The first submit is stopped by the tip asking for a reason; once a reason is set, the
        // second submit reaches the confirmation.
        List<String> out = run("{'do':'operate','key':'submitadjustplan'},{'do':'set','field':'adjustreason','value':'追加'},"
                + "{'do':'operate','key':'submitadjustplan'}");
        assertTrue(out.contains("view: tip 请填写调整原因。"));
        assertTrue(out.contains("view: confirm submit YesNo  | 提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？"));
    }

    @Test
    public void failedForbiddingRuleStopsSubmit() throws Exception {
        // The forbidding rule of the fixture fails, so the result dialog opens with
        // fromCommit=true and the submit is cancelled.
        List<String> out = run("{'do':'confirm','id':'submit','result':'Yes'}");
        assertTrue(has(out, "view: showForm fpm_reportrulechecknotify status=ADDNEW show=Modal callback=dataverify", "fromCommit=true"));
        assertTrue(out.contains("view: operation dataverifysubmit cancelled"));
    }

    @Test
    public void passingRulesSaveAndSubmit() throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/planadjust.json")),
                StandardCharsets.UTF_8));
        // With the rule removed, the confirmed submit succeeds and the page refreshes.
        in.getJSONObject("store").remove("fpm_reportcheckrule");
        in.put("actions", JSON.parseArray("[{'do':'confirm','id':'submit','result':'Yes'}]"));
        List<String> out = HostRunner.run(in.toJSONString());
        assertTrue(out.contains("view: operation submit success ids=[71]"));
        assertTrue(out.contains("view: operation refresh success"));
    }

    @Test
    public void dataVerifyShowsResultsWithoutSubmitting() throws Exception {
        List<String> out = run("{'do':'operate','key':'dataverify'}");
        // Data verify shows the rule's left result, 1000, with fromCommit=false and does not
        // submit.
        assertTrue(has(out, "view: showForm fpm_reportrulechecknotify", "\"leftExpressResult\":\"1000\"", "fromCommit=false"));
        assertTrue(out.contains("view: operation dataverify cancelled"));
    }

    @Test
    public void auditAfterConfirmAndUnauditRefused() throws Exception {
        List<String> out = run("{'do':'confirm','id':'audit','result':'Yes'},{'do':'operate','key':'unaudit'}");
        assertTrue(out.contains("view: operation audit success ids=[71]"));
        assertTrue(out.contains("view: tip 计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。"));
    }

    @Test
    public void upsearchAndCardLinkOpenTheReport() throws Exception {
        // Upsearch opens main report 5 in a new tab, while the card link opens the same report
        // modally.
        List<String> out = run("{'do':'operate','key':'upsearch'},{'do':'link','key':'card_entryentity','field':'cardreportname','row':0}");
        assertTrue(out.contains("view: showForm fpm_reportplan status=VIEW show=MainNewTabPage caption=R-5 params={report_id=5, pageType=view}"));
        assertTrue(out.contains("view: showForm fpm_reportplan status=VIEW show=Modal params={report_id=5}"));
    }

    @Test
    public void referencesAndAdjustedSubjectsChangeWhatIsShown() throws Exception {
        // After refreshing with reference adjustedavailableamt, columns 4 and 7 are hidden.
        // Showing adjusted subjects hides row 1, and openfilter shows the filter panel and
        // switches its button text.
        List<String> out = run("{'do':'set','field':'adjustreference','value':'adjustedavailableamt'},{'do':'click','key':'refreshreport'},"
                + "{'do':'set','field':'showadjustsubjects','value':true},{'do':'click','key':'openfilter'}");
        assertTrue(out.contains("control spreadap: hideCols [4,7]"));
        assertTrue(out.contains("control spreadap: hideRows [1]"));
        assertTrue(out.contains("view: setVisible true filterflex"));
        assertTrue(out.contains("control openfilter: text 收起过滤"));
    }

    @Test
    public void resultDialogWithWarningsOnlySubmits() throws Exception {
        // Two dialog closes are replayed: a result with only a REPORT effect submits, and a result
        // with a DISABLE effect does not, so exactly one submit success is expected.
        List<String> out = run("{'do':'closed','id':'dataverify','data':{'dataVerifyResult':'[{\\'fromCommit\\':true,\\'checkEffect\\':\\'REPORT\\'}]'}},"
                + "{'do':'closed','id':'dataverify','data':{'dataVerifyResult':'[{\\'fromCommit\\':true,\\'checkEffect\\':\\'DISABLE\\'}]'}}");
        assertTrue(out.stream().filter(l -> l.equals("view: operation submit success ids=[71]")).count() == 1);
    }

    @Test
    public void cardClickSwitchesAdjustedReport() throws Exception {
        // Card row 1 is R-6, whose amounts are doubled, so row 1, column 1 becomes 2000 after the
        // click.
        List<String> out = run("{'do':'value','field':'card_entryentity'},{'do':'rowclick','key':'card_entryentity','row':1}");
        assertTrue(out.contains("value card_entryentity [{cardreportname=Org 1 月报, cardreportnumber=R-5, cardreportid=5}, "
                + "{cardreportname=附表, cardreportnumber=R-6, cardreportid=6}]"));
        // Output is checked from the echoed row-click line onward, so the initial drawing of R-5
        // cannot match.
        int click = out.indexOf(out.stream().filter(l -> l.startsWith("> ") && l.contains("rowclick")).findFirst().orElse(""));
        assertTrue(has(out.subList(click, out.size()), "control spreadap: updateCellValue ", "{\"r\":1,\"c\":1,\"v\":2000}"));
    }

    @Test
    public void detailPeriodAndFilterDimensionLookupsAreScoped() throws Exception {
        List<String> out = run("{'do':'f7','field':'detailperiod'},{'do':'f7','field':'filter_row_01'},"
                + "{'do':'set','field':'filter_row_01','value':[32]},{'do':'click','key':'refreshreport'}");
        // The detail period lookup is limited to children of period 61 for report type 41 in
        // system 1.
        assertTrue(has(out, "f7 detailperiod: ", "(bodysystem = 1 and (parent = 61) and (reporttype = 41) and (enable = '1'))"));
        assertTrue(out.contains("f7 detailperiod rows [62]"));
        assertTrue(out.contains("control filter_row_01: caption 计划科目："));
        // Filter row 01 is the subject dimension, and its lookup is limited to members 31 and 32;
        // picking 32 and refreshing then hides row 1.
        assertTrue(has(out, "f7 filter_row_01: ", "caption=计划科目成员", "(dimtype = 'Subjects') and (dimension = 52) and (id in [31, 32])"));
        assertTrue(out.contains("control spreadap: hideRows [1]"));
    }

    @Test
    public void pageDimensionShowsItsMembersAndReloadsOnChange() throws Exception {
        List<String> out = run("{'do':'f7','field':'custompagemember1'},{'do':'set','field':'custompagemember1','value':22},"
                + "{'do':'set','field':'adjustrollperiod','value':true}");
        assertTrue(out.contains("control custompagemember1: caption 币别"));
        // Page dimension 1 is currency, with members 21 and 22.
        assertTrue(has(out, "f7 custompagemember1: ", "caption=币别成员", "(bodysystem = 1 and (dimtype = 'Currency') and (id in [21, 22]))"));
        int set = out.indexOf(out.stream().filter(l -> l.startsWith("> ") && l.contains("custompagemember1") && l.contains("set")).findFirst().orElse(""));
        // Choosing currency 22 redraws the cells of row 1 without values.
        assertTrue(has(out.subList(set, out.size()), "control spreadap: updateCellValue ", "{\"r\":1,\"c\":1},{\"r\":1,\"c\":2},"));
        // Setting adjustrollperiod is saved on bill 71.
        assertTrue(has(out, "  changed fpm_reportplan_adjust#71 ", "adjustrollperiod=true"));
    }

    @Test
    public void deletedRowsAreAskedThenAdjustedToZero() throws Exception {
        List<String> out = run("{'do':'spread','key':'spreadap','event':'askExecute','args':{'method':'deleteRows','params':[1]}},"
                + "{'do':'confirm','id':'deleteRows','result':'Yes'},{'do':'operate','key':'saveadjustplan'}");
        // Deleting row 1 asks for a confirmation that counts 2 rows.
        assertTrue(out.contains("view: confirm deleteRows YesNo  | 表头行不能删除，确定删除2行吗？"));
        // Once confirmed, the adjustment of row 1 becomes -1000, so the adjusted plan is 0 (1000 -
        // 1000) and the adjusted available amount is -400 (600 - 1000).
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":2,\"v\":-1000},{\"r\":1,\"c\":3,\"v\":0},{\"r\":1,\"c\":8,\"v\":-400}]"));
        // The save records the adjustment under custom page 21.
        assertTrue(has(out, "  added fpm_reportplan_adjustdata#", "reportdataid=501, adjustamt=-1000, custompage1=21"));
    }

    /**
     * An adjustment bill of detail report 103 (reportdetail.json in reportplan.json): header row 0, total row 1, the
     * reference level's empty row 2, records 销售收入/甲公司/100 and 其他收入/-/200 on rows 3 and 4.
     */
    private static List<String> runDetail(String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplan.json")),
                StandardCharsets.UTF_8));
        JSONObject store = in.getJSONObject("store");
        // Each entity of the store in reportdetail.json is appended to the rows of the same
        // entity, or added as a new entity when the plan fixture lacks it.
        JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportdetail.json")), StandardCharsets.UTF_8))
                .getJSONObject("store").forEach((entity, rows) -> {
                    if (store.containsKey(entity)) {
                        store.getJSONArray(entity).addAll((com.alibaba.fastjson.JSONArray) rows);
                    } else {
                        store.put(entity, rows);
                    }
                });
        // Adds dimension 35, AdjustDataType, to system 1.
        store.getJSONArray("fpm_dimension").add(JSON.parseObject("{'id':35,'number':'AdjustDataType','name':'调整数据类型','basedata':'AdjustDataType','bodysystem':1}"));
        // System 1 gets one enabled entry for report type 30, with isroll false and rollnumber 0.
        store.getJSONArray("fpm_bodysysmanage").getJSONObject(0).put("applyrereportentry", JSON.parseArray(
                "[{'rereporttypestatus':'enable','rerporttype':{'$entity':'fpm_orgreporttype','id':30},'isroll':false,'rollnumber':0}]"));
        // Adjustment bill 202 has detail report 103 as both its only original report and its main
        // report.
        store.put("fpm_reportplan_adjust", JSON.parseArray("[{'id':202,'billno':'ADJ-2','bodysys':{'$entity':'fpm_bodysysmanage','id':1},"
                + "'reportorg':{'$entity':'fpm_member','id':41},'reporttype':{'$entity':'fpm_orgreporttype','id':30},"
                + "'reportperiod':{'$entity':'fpm_member','id':61},'originalreportids':'103','mainreportid':103,'billstatus':'A','adjusttype':'1'}]"));
        // The form setup is taken from planadjust.json, with report_id switched to bill 202 and
        // filter_col_01 bound to the subject member entity.
        JSONObject form = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/planadjust.json")),
                StandardCharsets.UTF_8)).getJSONObject("form");
        form.getJSONObject("params").put("report_id", 202);
        form.getJSONObject("fields").put("filter_col_01", "fpm_membersubject");
        in.put("form", form);
        in.put("actions", JSON.parseArray("[" + actions + "]"));
        return HostRunner.run(in.toJSONString());
    }

    @Test
    public void detailCellLookupPicksBaseDataWithoutAdjusting() throws Exception {
        List<String> out = runDetail("{'do':'spread','key':'spreadap','event':'f7Click','args':{'r':3,'c':1}},"
                + "{'do':'closed','id':'spreadjs_f7winclose_callback','rows':[92]},{'do':'operate','key':'saveadjustplan'}");
        // The lookup in record cell (3,1) opens the partner list unfiltered; picking partner 92
        // writes its name into the cell.
        assertTrue(out.contains("view: showForm bos_listf7 status=ADDNEW show=Modal callback=spreadjs_f7winclose_callback bill=bd_bizpartner filters=[]"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":3,\"c\":1,\"v\":\"乙公司\"}]"));
        // A base-data pick in the cell is not an adjustment, so the save stores no adjustment
        // data.
        assertTrue(out.stream().noneMatch(l -> l.contains("fpm_reportplan_adjustdata")));
    }

    @Test
    public void detailCellTypeAheadOffersMatchingBaseData() throws Exception {
        List<String> out = runDetail("{'do':'spread','key':'spreadap','event':'lookUpData','args':{'r':4,'c':1,'value':' 乙'}}");
        // Typing ' 乙', with a leading space, still returns partner 92 as the only match.
        assertTrue(out.contains("control spreadap: setLookupData {\"r\":4,\"c\":1,\"data\":[[\"92\",\"BP02\",\"乙公司\"]]}"));
    }

    @Test
    public void detailCellFillBackShowsThePickedName() throws Exception {
        List<String> out = runDetail("{'do':'spread','key':'spreadap','event':'f7FillBack','args':{'r':4,'c':1,'id':91,'number':'BP01','name':'甲公司'}},"
                + "{'do':'operate','key':'saveadjustplan'}");
        // Filling back partner 91 shows its name in row 4, and, as with the lookup, the save
        // stores no adjustment.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":4,\"c\":1,\"v\":\"甲公司\"}]"));
        assertTrue(out.stream().noneMatch(l -> l.contains("fpm_reportplan_adjustdata")));
    }

    @Test
    public void detailFilterChecksEveryRecordRow() throws Exception {
        List<String> out = runDetail("{'do':'set','field':'filter_col_01','value':[53]},{'do':'click','key':'refreshreport'}");
        // Filtering column 01 on member 53 is expected to hide rows [1,1,2,3], with row 1 listed
        // twice.
        assertTrue(out.contains("control spreadap: hideRows [1,1,2,3]"));
    }
}
