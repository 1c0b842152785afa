/*
 * Drives the fund plan report page for report 100 from the reportplan.json fixture. It covers
 * drawing, permissions, side lists, filters, cell edits with subtotals, verification and
 * submission, status operations, linked bills, Excel export and import, smart fetch, row deletion,
 * cell lookups and detail reports. run() loads the fixture with ordered keys and can swap in
 * permissions or another report id. runDetail() merges the detail fixture's store into it and
 * opens report 103. store() reads the dump from the 'store:' line onward to see what was saved.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/** The plan report page on report 100 (subjects 收入 = 销售收入 100 + 其他收入 50 in rows, plan and actual amount in columns). */
public class ReportPlanPluginTest {

    /**
     * Row 1 column 1 holds the plan subtotal 150 = 100 + 50, column 2 holds its actual 30, and row
     * 2 column 1 holds 销售收入's 100.
     */
    private static final String CELLS = "\"r\":1,\"c\":1,\"v\":150},{\"r\":1,\"c\":2,\"v\":30},{\"r\":2,\"c\":1,\"v\":100}";
    /**
     * A one-cell selection of 销售收入's plan amount. It ends with a comma so the next action can
     * follow it.
     */
    private static final String SELECT_SALES = "{'do':'spread','key':'spreadap','event':'select','args':{'r':2,'c':1,'rc':1,'cc':1}},";

    /**
     * When given, perm replaces the fixture's permissions and reportId overrides
     * form.params.report_id; null leaves either as in the fixture. Actions are parsed with
     * JSON.parseArray, without OrderedField.
     */
    private static List<String> run(String actions, String perm, Object reportId) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplan.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        in.put("actions", JSON.parseArray(actions));
        if (perm != null) {
            in.put("perm", JSON.parseObject(perm));
        }
        if (reportId != null) {
            in.getJSONObject("form").getJSONObject("params").put("report_id", reportId);
        }
        return HostRunner.run(in.toJSONString());
    }

    private static List<String> run(String actions) throws Exception {
        return run(actions, null, null);
    }

    /**
     * Joins every line from the 'store:' marker to the end. If there is no such line, indexOf
     * gives -1 and subList throws IndexOutOfBoundsException.
     */
    private static String store(List<String> out) {
        return String.join("\n", out.subList(out.indexOf("store:"), out.size()));
    }

    @Test
    public void openDrawsReportWithMenuStatusAndEditButtons() throws Exception {
        List<String> out = run("[]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control spreadap: updateCellValue") && l.contains(CELLS)));
        assertTrue(out.contains("control spreadap: setContextMenuItems [{\"key\":\"pasteAll\",\"text\":\"粘贴\"},{\"key\":\"clearContents\",\"text\":\"清除内容\"},"
                + "{\"key\":\"linkSearchSubReportRecord\",\"text\":\"联查下级报表\"},{\"key\":\"linkSearchInOutCollect\",\"text\":\"联查收支采集\"}]"));
        assertTrue(out.contains("control spreadap: showStatusBar [\"单据状态：暂存\",\"计划状态：未生效\"]"));
        assertTrue(out.contains("control pagedim1: caption 期间："));
        assertTrue(out.contains("view: setVisible true submit,save,smartplangetval,importdata,exporttpl"));
        // The side entries list report 100's adjustment 201 and its two bias analyses, 301 and
        // 302.
        out = run("[{'do':'value','field':'changeentry'},{'do':'value','field':'thisentry'},{'do':'value','field':'lastentry'}]");
        assertTrue(out.contains("value changeentry [{changeid=201, changeno=ADJ01, changecreator=1, changecreatdate=null, changereason=-}]"));
        assertTrue(out.contains("value thisentry [{execbiasanalysid1=301, execbiasanalysno1=EB01, execbiasanalyscreator1=1}]"));
        assertTrue(out.contains("value lastentry [{execbiasanalysid=302, execbiasanalysno=EB00, execbiasanalyscreator=1}]"));
        // Report id 999 is not in the store, so opening it gives the deleted-report error.
        assertTrue(run("[]", null, 999).contains("view: error 当前编制表已被删除。"));
    }

    @Test
    public void withoutEditRightThePageIsReadOnly() throws Exception {
        // allOrgs with an empty item list for fpm_report removes the edit right, so the edit
        // buttons are hidden.
        List<String> out = run("[]", "{'allOrgs':true,'items':{'fpm_report':[]}}", null);
        assertTrue(out.contains("view: setVisible false save,submit,audit,importdata,smartplangetval,showmapset,showinoutcoll"));
    }

    @Test
    public void sideListsOpenTheirRecords() throws Exception {
        List<String> out = run("[{'do':'link','key':'changeentry','field':'changeno','row':0},"
                + "{'do':'link','key':'thisentry','field':'execbiasanalysno1','row':0},{'do':'link','key':'lastentry','field':'execbiasanalysno','row':0}]");
        assertTrue(out.contains("view: showForm fpm_reportplan_adjust status=EDIT show=MainNewTabPage pkId=201"));
        assertTrue(out.contains("view: showForm fpm_execbiasanalys status=EDIT show=MainNewTabPage pkId=301"));
        assertTrue(out.contains("view: showForm fpm_execbiasanalys status=EDIT show=MainNewTabPage pkId=302"));
    }

    @Test
    public void filtersAreScopedAndHideRows() throws Exception {
        // The lookups offer only members 60-61 for pagedim1 and 51-53 for filter_row_01. Filtering
        // rows to 52 and querying hides rows 1 and 3, leaving 销售收入's row 2.
        List<String> out = run("[{'do':'register'},{'do':'click','key':'openfilter'},{'do':'f7','field':'pagedim1'},{'do':'f7','field':'filter_row_01'},"
                + "{'do':'set','field':'filter_row_01','value':[52]},{'do':'operate','key':'queryreport'}]");
        assertTrue(out.contains("control openfilter: text 收起过滤"));
        assertTrue(out.contains("f7 pagedim1 rows [60, 61]"));
        assertTrue(out.contains("f7 filter_row_01 rows [51, 52, 53]"));
        assertTrue(out.contains("control spreadap: hideRows [1,3]"));
    }

    @Test
    public void switchingPeriodReloadsAndEmptyRowsHide() throws Exception {
        // Period 60 has no amounts, so every amount cell is redrawn without a value and
        // hideemptyrow hides all three data rows.
        List<String> out = run("[{'do':'set','field':'pagedim1','value':60},{'do':'operate','key':'hideemptyrow'}]");
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"收入\"},{\"r\":2,\"c\":0,\"v\":\"销售收入\"},{\"r\":3,\"c\":0,\"v\":\"其他收入\"},"
                + "{\"r\":0,\"c\":1,\"v\":\"计划金额\"},{\"r\":0,\"c\":2,\"v\":\"实际金额\"},{\"r\":0,\"c\":0,\"v\":\"计划科目\"},{\"r\":1,\"c\":1},{\"r\":1,\"c\":2},"
                + "{\"r\":2,\"c\":1},{\"r\":2,\"c\":2},{\"r\":3,\"c\":1},{\"r\":3,\"c\":2}]"));
        assertTrue(out.contains("control spreadap: hideRows [1,2,3]"));
    }

    @Test
    public void editedCellsAreCheckedSummedAndSaved() throws Exception {
        // Four edits arrive in one event: 120 on 销售收入, 1 on the subtotal cell, text in B4 and an
        // out-of-range number in C4.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':2,'c':1,'v':'120'},{'r':1,'c':1,'v':'1'},"
                + "{'r':3,'c':1,'v':'abc'},{'r':3,'c':2,'v':'10000000000000'}]},{'do':'operate','key':'save'}]");
        // Row index 3, column 1 is B4 in sheet notation: index 3 is the fourth row, and column 1
        // is B.
        assertTrue(out.contains("view: error 单元格【B4】请输入数值。"));
        assertTrue(out.contains("view: tip 当前单元格【C4】填入的数值10000000000000超出范围，请重新录入。"));
        // Only the valid edit is kept. The subtotal is recomputed as 120 + 50 = 170 in place of
        // the typed 1, and saving stores planamt 120 for subject 52.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":1,\"v\":170},{\"r\":2,\"c\":1,\"v\":120}]"));
        assertTrue(out.contains("view: success 保存成功。"));
        assertTrue(store(out).contains("{id=1001, orgmem=41, subjectmem=52, periodmem=61, planamt=120,"));
    }

    @Test
    public void verifyAndSubmitFollowTheRules() throws Exception {
        assertTrue(run("[{'do':'operate','key':'dataverify'}]").contains("view: success 数据校验通过。"));
        // The edit makes submit run verification first. After the REPORT reply, the rule notice
        // shows DISABLE and left result 120, and the submit is cancelled.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':2,'c':1,'v':'120'}]},{'do':'operate','key':'submit'},"
                + "{'do':'closed','id':'dataverify','data':{'dataVerifyResult':'[{\"fromCommit\":true,\"checkEffect\":\"REPORT\"}]'}}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_reportrulechecknotify") && l.contains("\"checkEffect\":\"DISABLE\"")
                && l.contains("\"leftExpressResult\":\"120\"") && l.contains("fromCommit=true")));
        assertTrue(out.contains("view: operation submit cancelled"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        // Even so, the sheet is locked and the store ends with billstatus B and planstatus C.
        assertTrue(store(out).contains("billstatus=B, planstatus=C"));
    }

    @Test
    public void statusOperationsMoveTheReport() throws Exception {
        // Audit alone moves the report to billstatus C and planstatus B. Submit followed by
        // unsubmit brings it back to A and A.
        List<String> out = run("[{'do':'operate','key':'audit'}]");
        assertTrue(store(out).contains("billstatus=C, planstatus=B"));
        out = run("[{'do':'operate','key':'submit'},{'do':'operate','key':'unsubmit'},{'do':'operate','key':'refresh'},{'do':'operate','key':'viewflowwork'}]");
        assertTrue(store(out).contains("billstatus=A, planstatus=A"));
        assertTrue(out.contains("view: success 刷新成功。"));
        assertTrue(out.contains("view: error 工作流引擎未配置。"));
    }

    @Test
    public void linkedBillsAndVersionsOpen() throws Exception {
        // Report 100 has child report 101, collection bill 501 and match rule 401.
        List<String> out = run("[{'do':'operate','key':'linksearchchild'},{'do':'operate','key':'trackupop'},{'do':'operate','key':'showsmartgetversion'},"
                + "{'do':'operate','key':'showmapset'},{'do':'operate','key':'showinoutcoll'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport") && l.contains("caption=单据(RP001)联查子表") && l.contains("ENTITY_IDS=[101]")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=上查采集单") && l.contains("ENTITY_IDS=[501]")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_reportplan") && l.contains("ISSMARTVER=true")));
        assertTrue(out.contains("view: showForm fpm_matchrule status=VIEW show=MainNewTabPage pkId=401"));
        assertTrue(out.contains("view: showForm bos_list status=ADDNEW show=MainNewTabPage bill=fpm_inoutcollect filters=[]"));
    }

    @Test
    public void exportAndImportWorkbooks() throws Exception {
        // Builds an in-memory .xls with sheet RP001 whose row 2 holds 销售收入 and 80. The workbook is
        // uploaded as base64 and then imported.
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        try (HSSFWorkbook book = new HSSFWorkbook()) {
            Row row = book.createSheet("RP001").createRow(2);
            row.createCell(0).setCellValue("销售收入");
            row.createCell(1).setCellValue(80);
            book.write(workbook);
        }
        // The two exports take temp file slots 1 and 2. The import close then refers to
        // tempfile/3, the uploaded workbook.
        List<String> out = run("[{'do':'operate','key':'exportexcel'},{'do':'operate','key':'exporttpl'},{'do':'operate','key':'importreport'},"
                + "{'do':'upload','key':'attachmentpanel','files':[{'name':'tpl.xls','base64':'" + Base64.getEncoder().encodeToString(workbook.toByteArray()) + "'}]},"
                + "{'do':'closed','id':'importData','data':{'reportFileUrl':'tempfile/3/tpl.xls','customParams':{}}}]");
        assertTrue(out.contains("view: download tempfile/1/资金计划表.xls"));
        assertTrue(out.contains("view: download tempfile/2/资金计划填报模板.xls"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_import") && l.contains("reportImportType=single")));
        assertTrue(out.contains("view: success 导入成功。"));
        // The imported 80 is saved as subject 52's plan amount.
        assertTrue(store(out).contains("subjectmem=52, periodmem=61, planamt=80,"));
    }

    @Test
    public void smartFetchFillsPlanAmounts() throws Exception {
        // Smart fetch asks before overwriting plan amounts that are already filled in; answering
        // Yes fills them from the collection bill.
        List<String> out = run("[{'do':'operate','key':'smartplangetval'},{'do':'confirm','id':'smartplangetval.FILLPLANAMT','result':'Yes'}]");
        assertTrue(out.contains("view: confirm smartplangetval.FILLPLANAMT YesNo  | 本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行。"));
        // bill IO01's rows for report 100 by the rule: 销售收入 70+40, 其他收入 25 (subject 54 is no member; 9 is report 99's)
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":1,\"v\":135},{\"r\":2,\"c\":1,\"v\":110},{\"r\":3,\"c\":1,\"v\":25}]"));
        // Each fetched amount is stored as both planamt and planreferenceamt.
        assertTrue(store(out).contains("subjectmem=53, periodmem=61, planamt=25, planreferenceamt=25}"));
        // An unsaved edit blocks smart fetch with the save-first tip.
        out = run("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':2,'c':1,'v':'120'}]},{'do':'operate','key':'smartplangetval'}]");
        assertTrue(out.contains("view: tip 有发生数据变更，请先保存。"));
    }

    @Test
    public void rowsAreDeletedAfterConfirmation() throws Exception {
        // deleteRows on rows 0 and 3 asks about rows 1 and 4 counted from one. Header row 0 is
        // kept, so only 其他收入 goes, the subtotal drops to 100, and id 1002 is missing from the
        // saved store.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'askExecute','args':{'method':'deleteRows','params':[0,3]}},"
                + "{'do':'confirm','id':'deleterows','result':'Yes'},{'do':'operate','key':'save'}]");
        assertTrue(out.contains("view: confirm deleterows YesNo  | 确定删除1,4行(标头行不删除)吗?"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":1,\"v\":100},{\"r\":3,\"c\":1},{\"r\":3,\"c\":2}]"));
        assertFalse(store(out).contains("id=1002"));
    }

    @Test
    public void editedRowThatIsDeletedIsNotSavedAgain() throws Exception {
        // Editing row 3 and then deleting that row must not save the edited 70.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':3,'c':1,'v':'70'}]},"
                + "{'do':'spread','key':'spreadap','event':'askExecute','args':{'method':'deleteRows','params':[3]}},"
                + "{'do':'confirm','id':'deleterows','result':'Yes'},{'do':'operate','key':'save'}]");
        assertFalse(store(out).contains("planamt=70"));
    }

    @Test
    public void cellLookupsFillBackAndLinkSearches() throws Exception {
        // Filling back 77 on B3 makes the subtotal 77 + 50 = 127. 销售收入's plan cell then links to
        // execution records, collections and sub reports. Collection search is refused for the
        // subtotal cell.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'lookUpData','args':{'r':2,'c':1,'value':'x'}},"
                + "{'do':'spread','key':'spreadap','event':'f7FillBack','args':{'r':2,'c':1,'id':0,'number':'77','name':'七十七'}},"
                + SELECT_SALES + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchExecRecord'}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchInOutCollect'}},{'do':'closed','id':'closeInOutCollectPanel'},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchSubReportRecord'}},"
                + "{'do':'spread','key':'spreadap','event':'select','args':{'r':1,'c':1,'rc':1,'cc':1}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchInOutCollect'}}]");
        assertTrue(out.contains("control spreadap: setLookupData {\"r\":2,\"c\":1}"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":1,\"v\":127},{\"r\":2,\"c\":1,\"v\":77}]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linkexecrecord") && l.contains("period=[61]") && l.contains("reportId=100")));
        assertTrue(out.stream().anyMatch(l -> l.contains("LINK_SEARCH_SUB_PARAM=LINK_SEARCH_IN_OUT_COLLECT") && l.contains("ENTITY_IDS=[501]")));
        assertTrue(out.contains("view: setVisible false flexpanelap5"));
        assertTrue(out.stream().anyMatch(l -> l.contains("LINK_SEARCH_SUB_PARAM=LINK_SEARCH_SUB_REPORT_RECORD") && l.contains("ENTITY_IDS=[102]")));
        assertTrue(out.contains("view: tip 请选择非小计行/列对应维度组合下的计划额度进行联查"));
    }

    /** Detail report 103 (reportdetail.json): records 销售收入/甲公司/100 and 其他收入/-/200 below the total row 300. */
    private static List<String> runDetail(String actions) throws Exception {
        // Merges the detail fixture's store into the main one. Entities present in both get the
        // detail rows appended, and the others are added whole.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplan.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject detail = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportdetail.json")),
                StandardCharsets.UTF_8), Feature.OrderedField).getJSONObject("store");
        detail.keySet().forEach(entity -> {
            if (in.getJSONObject("store").containsKey(entity)) {
                in.getJSONObject("store").getJSONArray(entity).addAll(detail.getJSONArray(entity));
            } else {
                in.getJSONObject("store").put(entity, detail.getJSONArray(entity));
            }
        });
        // This needs form.params and form.fields in the main fixture. filter_col_01 is bound to
        // fpm_membersubject for the detail filter.
        in.getJSONObject("form").getJSONObject("params").put("report_id", 103);
        in.getJSONObject("form").getJSONObject("fields").put("filter_col_01", "fpm_membersubject");
        in.put("actions", JSON.parseArray(actions));
        return HostRunner.run(in.toJSONString());
    }

    private static String spread(String event, String args) {
        return "{'do':'spread','key':'spreadap','event':'" + event + "','args':" + args + "}";
    }

    @Test
    public void detailReportDrawsRecordsAndSavesEditedAmounts() throws Exception {
        // Header row 0, total row 1 (100 + 200 = 300), records on rows 2-3, blank rows 4-6.
        // Setting row 2 to 150 makes the total 350, saved on main row 1301 with record 13011 at
        // 150.
        List<String> out = runDetail("[" + spread("updateValue", "[{'r':2,'c':2,'v':'150'}]") + ",{'do':'operate','key':'save'}]");
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":0,\"c\":0,\"v\":\"计划科目\"},{\"r\":0,\"c\":1,\"v\":\"商务伙伴\"},"
                + "{\"r\":0,\"c\":2,\"v\":\"计划金额\"},{\"r\":1,\"c\":0,\"v\":\"合计\"},{\"r\":1,\"c\":2,\"v\":300},{\"r\":2,\"c\":0,\"v\":\"销售收入\"},"
                + "{\"r\":2,\"c\":1,\"v\":\"甲公司\"},{\"r\":2,\"c\":2,\"v\":100},{\"r\":3,\"c\":0,\"v\":\"其他收入\"},{\"r\":3,\"c\":1},{\"r\":3,\"c\":2,\"v\":200},"
                + "{\"r\":4,\"c\":0},{\"r\":4,\"c\":1},{\"r\":4,\"c\":2},{\"r\":5,\"c\":0},{\"r\":5,\"c\":1},{\"r\":5,\"c\":2},{\"r\":6,\"c\":0},{\"r\":6,\"c\":1},{\"r\":6,\"c\":2}]"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":2,\"c\":2,\"v\":150},{\"r\":1,\"c\":2,\"v\":350}]"));
        assertTrue(out.contains("view: success 保存成功。"));
        assertTrue(store(out).contains("maindimentry=[{id=1301, orgmem=41, subjectmem=52, periodmem=61, planamt=350}], "
                + "detaildimentry=[{id=13011, maindataid=1301, businesspartner=91, planamt=150}, {id=13012, maindataid=1301, subjectmem=53, planamt=200}]"));
    }

    @Test
    public void detailBlankRowTypedInAddsRecord() throws Exception {
        // Typing 50 and a partner on blank row 5 adds a record, so the total becomes 100 + 200 +
        // 50 = 350. The redraw puts the new record on row 4 under 销售收入, and the store appends it
        // with a new id.
        List<String> out = runDetail("[" + spread("updateValue", "[{'r':5,'c':2,'v':'50'}]") + ","
                + spread("f7FillBack", "{'r':5,'c':1,'id':92,'number':'BP02','name':'乙公司'}") + ",{'do':'operate','key':'save'}]");
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":5,\"c\":2,\"v\":50},{\"r\":1,\"c\":2,\"v\":350}]"));
        assertTrue(out.stream().anyMatch(l -> l.contains("{\"r\":4,\"c\":0,\"v\":\"销售收入\"},{\"r\":4,\"c\":1,\"v\":\"乙公司\"},{\"r\":4,\"c\":2,\"v\":50}")));
        assertTrue(store(out).contains("planamt=350}], detaildimentry=[{id=13011, maindataid=1301, businesspartner=91, planamt=100}, "
                + "{id=13012, maindataid=1301, subjectmem=53, planamt=200}, {maindataid=1301, planamt=50, businesspartner=92, id="));
    }

    @Test
    public void detailCellsPickBaseDataAndFillBack() throws Exception {
        // The lookup button opens the partner list, and closing it with row 92 sets row 2's
        // partner. A fill back sets row 3's partner to 91, and both are saved on their records.
        List<String> out = runDetail("[" + spread("f7Click", "{'r':2,'c':1}") + ",{'do':'closed','id':'spreadjs_f7winclose_callback','rows':[92]},"
                + spread("f7FillBack", "{'r':3,'c':1,'id':91,'number':'BP01','name':'甲公司'}") + ",{'do':'operate','key':'save'}]");
        assertTrue(out.contains("view: showForm bos_listf7 status=ADDNEW show=Modal callback=spreadjs_f7winclose_callback bill=bd_bizpartner filters=[]"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":2,\"c\":1,\"v\":\"乙公司\"}]"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":3,\"c\":1,\"v\":\"甲公司\"}]"));
        assertTrue(store(out).contains("{id=13011, maindataid=1301, businesspartner=92, planamt=100}, {id=13012, maindataid=1301, subjectmem=53, planamt=200, businesspartner=91}"));
    }

    @Test
    public void detailCellsLookUpTypedText() throws Exception {
        // The subject text '收入' matches all three subjects 51-53. The partner text ' 乙', with a
        // leading space, still finds 92.
        List<String> out = runDetail("[" + spread("lookUpData", "{'r':3,'c':0,'value':'收入'}") + "," + spread("lookUpData", "{'r':3,'c':1,'value':' 乙'}") + "]");
        assertTrue(out.contains("control spreadap: setLookupData {\"r\":3,\"c\":0,\"data\":[[\"51\",\"S01\",\"收入\"],[\"52\",\"S0101\",\"销售收入\"],[\"53\",\"S0102\",\"其他收入\"]]}"));
        assertTrue(out.contains("control spreadap: setLookupData {\"r\":3,\"c\":1,\"data\":[[\"92\",\"BP02\",\"乙公司\"]]}"));
    }

    @Test
    public void detailRowsAreDeletedAndFilteredWithTotals() throws Exception {
        // Deleting row 3 clears it, leaves the total at 100 and keeps only record 13011. Filtering
        // subjects to 53 then hides rows 1 and 2 and writes 200 to the total cell.
        List<String> out = runDetail("[" + spread("askExecute", "{'method':'deleteRows','params':[3]}") + ",{'do':'confirm','id':'deleterows','result':'Yes'},"
                + "{'do':'operate','key':'save'}]");
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":3,\"c\":0},{\"r\":3,\"c\":2},{\"r\":1,\"c\":2,\"v\":100}]"));
        assertTrue(store(out).contains("planamt=100}], detaildimentry=[{id=13011, maindataid=1301, businesspartner=91, planamt=100}]"));
        out = runDetail("[{'do':'set','field':'filter_col_01','value':[53]},{'do':'operate','key':'queryreport'}]");
        assertTrue(out.contains("control spreadap: hideRows [1,2]"));
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":2,\"v\":200}]"));
    }

    @Test
    public void releasedPageKeepsNoEdits() throws Exception {
        // After the page is released, an edit followed by save neither reports success nor writes
        // 120 to the store.
        List<String> out = run("[{'do':'release'},{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':2,'c':1,'v':'120'}]},{'do':'operate','key':'save'}]");
        assertFalse(out.contains("view: success 保存成功。"));
        assertFalse(store(out).contains("planamt=120"));
    }

    @Test
    public void linkToChildrenWithoutChildIsCancelled() throws Exception {
        // The fixture is parsed here without OrderedField. Removing report 101, the child the
        // search opened, leaves the child search nothing to open.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplan.json")), StandardCharsets.UTF_8));
        in.getJSONObject("store").getJSONArray("fpm_report").removeIf(r -> ((JSONObject) r).getIntValue("id") == 101);
        in.put("actions", JSON.parseArray("[{'do':'operate','key':'linksearchchild'}]"));
        List<String> out = HostRunner.run(in.toJSONString());
        assertTrue(out.contains("view: tip 没有关联数据") && out.contains("view: operation linksearchchild cancelled"));
    }
}
