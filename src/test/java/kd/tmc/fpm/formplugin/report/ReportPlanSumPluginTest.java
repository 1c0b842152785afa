/*
 * Drives the sum plan page through HostRunner using the JSON fixture
 * src/test/resources/report/reportplansumpage.json. Each test adds a list of UI actions, sometimes
 * edits the fixture's store first, and then asserts on the printed output lines. run and
 * runChanged follow one path: parse the fixture with field order kept, put the actions under
 * "actions", apply the edit, and hand the whole JSON text to HostRunner.run. Each call rereads the
 * fixture from disk. has finds a line by its prefix plus one fragment, so assertions can ignore
 * the rest of a long line.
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
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/** The sum plan page of SUM01 (总部, January), whose summary report is report 100; 分部A planned RP110 (unreported). */
public class ReportPlanSumPluginTest {

    /**
     * Action that selects a single cell at zero-based row 2, column 1; the approval dialog later
     * reports it as cell B3 (row 2 + 1 = 3, column 1 = B).
     */
    private static final String SELECT_SALES = "{'do':'spread','key':'spreadap','event':'select','args':{'r':2,'c':1,'rc':1,'cc':1}},";

    /**
     * Any non-null second argument, whatever its text, removes the originalreportids field from
     * the first fpm_reportplansum record before the run; null leaves the fixture as read.
     */
    private static List<String> run(String actions, String originalReportIds) throws Exception {
        return runChanged(actions, in -> {
            if (originalReportIds != null) {
                in.getJSONObject("store").getJSONArray("fpm_reportplansum").getJSONObject(0).remove("originalreportids");
            }
        });
    }

    /**
     * Feature.OrderedField keeps the fixture's keys in file order when the object is serialized
     * again; the change callback runs after the actions are set, so it could also rewrite them.
     */
    private static List<String> runChanged(String actions, java.util.function.Consumer<JSONObject> change) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplansumpage.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // fastjson accepts the single-quoted action text the tests write.
        in.put("actions", JSON.parseArray(actions));
        change.accept(in);
        // The edited object is serialized back to text for HostRunner.run, and the returned lines
        // are what every assertion searches.
        return HostRunner.run(in.toJSONString());
    }

    /**
     * True when at least one output line starts with start and also contains part; false for an
     * empty list.
     */
    private static boolean has(List<String> out, String start, String part) {
        return out.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    public void openShowsCardsCountsAndTheSummaryReport() throws Exception {
        // One session reads the card entries and both counters, clicks the unreported counter and
        // the filter toggle, registers the page and opens the lookup of the second page member.
        List<String> out = run("[{'do':'value','field':'card_entryentity'},{'do':'value','field':'subplannum'},{'do':'value','field':'unreportedplannum'},"
                + "{'do':'click','key':'noreportplanbillcnt'},{'do':'click','key':'openfilter'},{'do':'register'},{'do':'f7','field':'custompagemember2'}]", null);
        // Row 1 is the parent total: 150 is the 100 of row 2 plus the 50 of a sibling, as the
        // column-layout test shows with 销售收入 100 and 其他收入 50 under 收入 150.
        assertTrue(has(out, "control spreadap: updateCellValue", "{\"r\":1,\"c\":1,\"v\":150},{\"r\":1,\"c\":2,\"v\":30},{\"r\":2,\"c\":1,\"v\":100}"));
        assertTrue(has(out, "value card_entryentity", "cardreportname=总部2024年1月计划") && has(out, "value card_entryentity", "cardreportid=100"));
        // One sub-plan and one unreported plan, the unreported RP110.
        assertTrue(out.contains("value subplannum 1") && out.contains("value unreportedplannum 1"));
        assertTrue(out.contains("view: setVisible true showlimit"));
        assertTrue(out.contains("control spreadap: setContextMenuItems [{\"key\":\"pasteAll\",\"text\":\"粘贴\"},{\"key\":\"clearContents\",\"text\":\"清除内容\"},"
                + "{\"key\":\"approvedAmount\",\"text\":\"核定金额\"},{\"key\":\"querySubReportRecord\",\"text\":\"查看下级报表\"},{\"key\":\"linkSearchInOutCollect\",\"text\":\"联查收支采集\"}]"));
        // Clicking the unreported counter opens a link page listing bill 110.
        assertTrue(has(out, "view: showForm fpm_linksubreport", "caption=联查计划编制单据") && has(out, "view: showForm fpm_linksubreport", "ENTITY_IDS=[110]"));
        assertTrue(out.contains("control openfilter: text 收起过滤"));
        assertTrue(out.contains("control filter_row_01: caption 计划科目：") && out.contains("f7 custompagemember2 rows [61]"));
        // A second, separate run with originalreportids removed and no actions must end in an
        // error.
        assertTrue(run("[]", "none").contains("view: error 没有默认的主表"));
    }

    @Test
    public void saveVerifySubmitAndUnsubmit() throws Exception {
        // The last action reads the stored remark through SQL, so the check proves that the save
        // wrote it to t_fpm_reportplansum.
        List<String> out = run("[{'do':'set','field':'remark','value':'备注'},{'do':'operate','key':'savesumplan'},{'do':'operate','key':'dataverify'},"
                + "{'do':'operate','key':'submitsumplan'},{'do':'confirm','id':'submit','result':'Yes'},{'do':'sql','query':'select fremark from t_fpm_reportplansum'}]", null);
        assertTrue(out.contains("view: success 保存成功。") && out.contains("sql [[备注]]"));
        assertTrue(out.contains("view: success 数据校验通过。"));
        // Submit asks first and states the count of unreported bills (1); answering Yes submits
        // record 700 and locks Sheet1.
        assertTrue(out.contains("view: confirm submit YesNo  | 汇总处理单【SUM01】当前未上报单据数量为1张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？"));
        assertTrue(out.contains("view: operation submit success ids=[700]"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
        // A fresh session submits with the plain submit key and then unsubmits; billstatus is
        // expected back at A, followed by a refresh.
        out = run("[{'do':'operate','key':'submit'},{'do':'operate','key':'unsubmit'}]", null);
        assertTrue(out.contains("view: operation unsubmit success ids=[700]") && out.contains("view: operation refresh success"));
        assertTrue(has(out, "  changed fpm_reportplansum#700", "billstatus=A"));
    }


    @Test
    public void saveAfterADeclinedSubmitAddsTheNewRowOnce() throws Exception {
        // Writes 60 into row 3, column 1, declines a submit with No, then saves.
        List<String> out = runChanged("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':3,'c':1,'v':'60'}]},{'do':'operate','key':'submitsumplan'},"
                + "{'do':'confirm','id':'submit','result':'No'},{'do':'operate','key':'savesumplan'}]", in -> {
            // Fixture edits: auxiliary field 5 of use type '1' is linked to report type 30 in the
            // template backup, and the second main-dimension entry of report 100 is removed.
            JSONObject store = in.getJSONObject("store");
            store.put("fpm_auxiliaryfields", JSON.parse("[{'id':5,'usetype':'1'}]"));
            store.getJSONArray("fpm_template_bak").getJSONObject(0).put("reporttypeentry", JSON.parse("[{'e_reporttype':{'$entity':'fpm_orgreporttype','id':30},"
                    + "'auxiliaryfield':[{'fbasedataid':{'$entity':'fpm_auxiliaryfields','id':5}}]}]"));
            store.getJSONArray("fpm_report").getJSONObject(0).getJSONArray("maindimentry").remove(1);
        });
        // Entry 1001 must remain, and the saved list must end with the new entry 100002 holding
        // planamt 60 in amount unit 1.
        assertTrue(has(out, "  changed fpm_report#100", "{id=1001, ") && has(out, "  changed fpm_report#100", "subjectmem=53, amountunit=1, planamt=60, id=100002}]"));
    }
    @Test
    public void closingWithChangedDataDoesNotAsk() throws Exception {
        // The remark makes the page dirty before closing; only the close line is checked.
        List<String> out = run("[{'do':'set','field':'remark','value':'备注'},{'do':'closepage'}]", null);
        assertTrue(out.contains("view: close"));
    }

    @Test
    public void internalOffsetIsRecordedAndShownAfterOffset() throws Exception {
        // Runs the internal offset, switches innerstatus to '2', then opens the offset records.
        List<String> out = run("[{'do':'operate','key':'interioroffset'},{'do':'set','field':'innerstatus','value':'2'},{'do':'operate','key':'offsetrecord'}]", null);
        assertTrue(out.contains("view: success 内部抵消完成，共抵消1笔，金额50。"));
        // After offsetting 50, the row 1 total falls from 150 to 100, while column 2 stays at 30.
        assertTrue(has(out, "control spreadap: updateCellValue", "{\"r\":1,\"c\":1,\"v\":100},{\"r\":1,\"c\":2,\"v\":30}"));
        assertTrue(has(out, "view: showForm fpm_linksubreport", "caption=抵消记录"));
        // The offset is persisted in two places: a new fpm_innercancelrecord of 50, and offsetamt
        // 50 on report 100.
        assertTrue(has(out, "  added fpm_innercancelrecord#", "amount=50") && has(out, "  changed fpm_report#100", "offsetamt=50"));
    }

    @Test
    public void cellMenusOpenTheirPages() throws Exception {
        // Every menu acts on the B3 selection from SELECT_SALES; the last action asks to run
        // deleteRows with parameter 2.
        List<String> out = run("[" + SELECT_SALES + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'approvedAmount'}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'querySubReportRecord'}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchExecRecord'}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchInOutCollect'}},"
                + "{'do':'spread','key':'spreadap','event':'askExecute','args':{'method':'deleteRows','params':[2]}}]", null);
        // B3 is the cell chosen by SELECT_SALES, and 1001 is the data id passed for it.
        assertTrue(has(out, "view: showForm fpm_fixamtevaluate", "caption=核定下级(总部-2024年1月)")
                && has(out, "view: showForm fpm_fixamtevaluate", "\"evaluateCell\":\"B3\"") && has(out, "view: showForm fpm_fixamtevaluate", "\"reportDataIdList\":[\"1001\"]"));
        assertTrue(has(out, "view: showForm fpm_plansumsubreport", "reportSumRecordId=700"));
        // The execution-record link carries period 61.
        assertTrue(has(out, "view: showForm fpm_linkexecrecord", "period=[61]"));
        assertTrue(has(out, "view: showForm fpm_linksubreport", "LINK_SEARCH_IN_OUT_COLLECT"));
        // The confirm refuses header rows and asks about deleting 3 rows.
        assertTrue(out.contains("view: confirm deleteRows YesNo  | 表头行不能删除，确定删除3行吗？"));
    }

    @Test
    public void linkSearchExecRecordOfASumPlanWithSeveralReportsUsesTheSummaryReport() throws Exception {
        // With two original report ids, 100 and 102, the execution-record link must still pass
        // 100, the summary report; out.toString() serves as the failure message.
        List<String> out = runChanged("[" + SELECT_SALES + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'linkSearchExecRecord'}}]",
                in -> in.getJSONObject("store").getJSONArray("fpm_reportplansum").getJSONObject(0).put("originalreportids", "100,102"));
        assertTrue(out.toString(), has(out, "view: showForm fpm_linkexecrecord", "reportId=100"));
    }

    @Test
    public void approvalWithPeriodsInColumnsRefusesOpeningSubjectsAfterTheFirstPeriod() throws Exception {
        // 其他收入 is an opening-balance subject; the periods 2023年12月 (first) and 2024年1月 are columns
        List<String> out = runChanged("[{'do':'spread','key':'spreadap','event':'select','args':{'r':4,'c':3,'rc':1,'cc':1}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'approvedAmount'}},"
                + "{'do':'spread','key':'spreadap','event':'select','args':{'r':4,'c':1,'rc':1,'cc':1}},"
                + "{'do':'spread','key':'spreadap','event':'menuClick','args':{'key':'approvedAmount'}}]", in -> {
            JSONObject store = in.getJSONObject("store");
            JSONObject tpl = store.getJSONArray("fpm_template_bak").getJSONObject(0);
            // Inserts column dimension 33 at layout index 1 with members 60 and 61, and moves the
            // next layout entry to level 2, so periods form header row 0 and that entry forms row
            // 1 of the expected sheet.
            tpl.getJSONArray("layoutentry").add(1, JSON.parse("{'layoutdim':{'$entity':'fpm_dimension','id':33},'dimtype':'col','dimlevel':1,"
                    + "'expandmember':[{'fbasedataid':{'$entity':'fpm_member','id':60}},{'fbasedataid':{'$entity':'fpm_member','id':61}}]}"));
            tpl.getJSONArray("layoutentry").getJSONObject(2).put("dimlevel", 2);
            // Drops the second page dimension, makes subject 51 a summary of manually entered 53,
            // marks the third subject record as an opening-balance subject, and gives report 100
            // both periods.
            tpl.getJSONArray("pagedimentry").remove(1);
            tpl.put("accountsettings", "[{\"accountMemId\":51,\"inputType\":\"SUMMARY\",\"children\":[{\"accountMemId\":53,\"inputType\":\"MANUAL_INPUT\"}]}]");
            store.getJSONArray("fpm_membersubject").getJSONObject(2).put("beginorendmark", "1");
            store.getJSONArray("fpm_report").getJSONObject(0).put("periodlist", JSON.parse("[{'fbasedataid':{'$entity':'fpm_member','id':60}},{'fbasedataid':{'$entity':'fpm_member','id':61}}]"));
        });
        // Columns 1–2 hold 2024年1月 and columns 3–4 hold 2023年12月, which has no values; 收入 150 =
        // 销售收入 100 + 其他收入 50.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":2,\"c\":0,\"v\":\"收入\"},{\"r\":3,\"c\":0,\"v\":\"销售收入\"},{\"r\":4,\"c\":0,\"v\":\"其他收入\"},"
                + "{\"r\":0,\"c\":1,\"v\":\"2024年1月\"},{\"r\":1,\"c\":1,\"v\":\"计划金额\"},{\"r\":1,\"c\":2,\"v\":\"实际金额\"},{\"r\":0,\"c\":3,\"v\":\"2023年12月\"},"
                + "{\"r\":1,\"c\":3,\"v\":\"计划金额\"},{\"r\":1,\"c\":4,\"v\":\"实际金额\"},{\"r\":1,\"c\":0,\"v\":\"计划科目\"},{\"r\":2,\"c\":1,\"v\":150},{\"r\":2,\"c\":2,\"v\":30},"
                + "{\"r\":2,\"c\":3},{\"r\":2,\"c\":4},{\"r\":3,\"c\":1,\"v\":100},{\"r\":3,\"c\":2,\"v\":30},{\"r\":3,\"c\":3},{\"r\":3,\"c\":4},{\"r\":4,\"c\":1,\"v\":50},"
                + "{\"r\":4,\"c\":2,\"v\":0},{\"r\":4,\"c\":3},{\"r\":4,\"c\":4}]"));
        // Row 4, column 3 is 其他收入 under 2023年12月, the first period, and is accepted as cell D5
        // (row 4 + 1 = 5, column 3 = D).
        assertTrue(has(out, "view: showForm fpm_fixamtevaluate", "\"evaluateCell\":\"D5\""));
        // Row 4, column 1 is 其他收入 under 2024年1月, which is not the first period, so only a tip
        // appears.
        assertTrue(out.contains("view: tip 选中的数据科目【其他收入】为非第一个期间的期初科目，不能进行金额核定"));
    }

    @Test
    public void editsRefreshesExportAndClose() throws Exception {
        // Edits row 2 to 120, refreshes, exports, searches upward, then releases the page.
        List<String> out = run("[{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':2,'c':1,'v':'120'}]},{'do':'click','key':'refreshreport'},"
                + "{'do':'operate','key':'exportexcel'},{'do':'operate','key':'upsearch'},{'do':'release'}]", null);
        // Row 1 is recomputed to 170 = 120 + 50 in the same update as the edited cell.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":1,\"c\":1,\"v\":170},{\"r\":2,\"c\":1,\"v\":120}]"));
        assertTrue(out.contains("view: download tempfile/1/资金计划汇总表.xls"));
        // The exported temp file holds a sheet named after bill SUM01.
        assertTrue(has(out, "tempfile tempfile/1/资金计划汇总表.xls", ": sheet SUM01 | "));
        // upsearch opens the link page for bill 110.
        assertTrue(has(out, "view: showForm fpm_linksubreport", "ENTITY_IDS=[110]"));
    }

    @Test
    public void recordsOpenApprovalAndEmptyRowsHide() throws Exception {
        // records opens the approval view once the store holds approved quota 801 for sum record
        // 700; clearing row 3 leaves it empty, so it is hidden and then shown again.
        List<String> out = runChanged("[{'do':'operate','key':'records'},{'do':'spread','key':'spreadap','event':'updateValue','args':[{'r':3,'c':1,'v':''}]},"
                + "{'do':'operate','key':'hideemptyrow'},{'do':'operate','key':'showemptyrow'}]",
                in -> in.getJSONObject("store").put("fpm_approvedplanquota", JSON.parse("[{'id':801,'sumplanrecordid':700}]")));
        assertTrue(has(out, "view: showForm fpm_fixamtevaluate status=VIEW", "caption=编制表金额核定") && has(out, "view: showForm fpm_fixamtevaluate", "{\"sumRecordId\":700}"));
        assertTrue(out.contains("control spreadap: hideRows [3]") && out.contains("control spreadap: showRows [3]"));
    }

    @Test
    public void failedLoadListsErrorsAndCloses() throws Exception {
        // Loading fails with a confirm that lists the error, and answering Yes closes the page.
        List<String> out = runChanged("[{'do':'confirm','id':'load_sumreport_fail_callback','result':'Yes'}]",
                in -> in.getJSONObject("store").getJSONArray("fpm_reportplansum").getJSONObject(0).put("originalreportids", "999,100"));
        assertTrue(out.contains("view: confirm load_sumreport_fail_callback YesNo 有多条错误消息需要确认。 | 汇总编制单据的汇总报表不存在。"));
        assertTrue(out.contains("view: close"));
    }

    @Test
    public void statisticsCardLoadsItsTemplateWithFilters() throws Exception {
        // Clicking card row 1 shows flexpanelap8 and renders the attached statistics template's
        // own layout.
        List<String> out = runChanged("[{'do':'rowclick','key':'card_entryentity','row':1}]", ReportPlanSumPluginTest::statisticsCard);
        assertTrue(out.contains("view: setVisible true flexpanelap8"));
        // Order check: the last filter caption is printed after the filter toggle text changes.
        assertTrue(out.lastIndexOf("control filter_row_01: caption 计划科目：") > out.indexOf("control openfilter: text 收起过滤"));
        // Subjects form the rows and the plan amount is the only column, as dimension 32 in rows
        // and 34 in columns of template 10 give.
        assertTrue(out.contains("control spreadap: updateCellValue [{\"r\":0,\"c\":0,\"v\":\"计划科目\"},{\"r\":0,\"c\":1,\"v\":\"计划金额\"},{\"r\":1,\"c\":0,\"v\":\"销售收入\"},"
                + "{\"r\":1,\"c\":1,\"v\":100},{\"r\":2,\"c\":0,\"v\":\"其他收入\"},{\"r\":2,\"c\":1,\"v\":50}]"));
        assertTrue(out.contains("control spreadap: lockSheets [\"Sheet1\"]"));
    }

    /** A statistics card (template 10: subjects by metric) on the bill. */
    private static void statisticsCard(JSONObject in) {
        JSONObject store = in.getJSONObject("store");
        // Copies the first backup template, reshapes it into template 10 and drops templateid; the
        // same object goes into both fpm_template and fpm_template_bak, and the sum plan then
        // lists it under attachtpl.
        JSONObject tpl = (JSONObject) store.getJSONArray("fpm_template_bak").getJSONObject(0).clone();
        tpl.fluentPut("id", 10).fluentPut("name", "统计表一").fluentPut("dimsettingentry", JSON.parse("[{'dimbd':{'$entity':'fpm_dimension','id':32},'type':'row'},"
                + "{'dimbd':{'$entity':'fpm_dimension','id':34},'type':'col'}]")).remove("templateid");
        store.getJSONArray("fpm_template").add(tpl);
        store.getJSONArray("fpm_template_bak").add(tpl);
        store.getJSONArray("fpm_reportplansum").getJSONObject(0).put("attachtpl", JSON.parse("[{'fbasedataid':{'$entity':'fpm_template','id':10}}]"));
    }

    @Test
    public void statisticsFilterNarrowsTheSheet() throws Exception {
        // Filter member 52 leaves only 销售收入 in the refreshed sheet.
        List<String> out = runChanged("[{'do':'rowclick','key':'card_entryentity','row':1},{'do':'set','field':'filter_row_01','value':[52]},"
                + "{'do':'click','key':'refreshreport'}]", in -> {
            statisticsCard(in);
        });
        // reduce((a, b) -> b) keeps the last update line, the one after the refresh; get() throws
        // if no such line was printed.
        assertTrue(out.stream().filter(l -> l.startsWith("control spreadap: updateCellValue")).reduce((a, b) -> b).get().equals("control spreadap: updateCellValue [{\"r\":0,\"c\":0,\"v\":\"计划科目\"},{\"r\":0,\"c\":1,\"v\":\"计划金额\"},"
                + "{\"r\":1,\"c\":0,\"v\":\"销售收入\"},{\"r\":1,\"c\":1,\"v\":100}]"));
    }

    @Test
    public void chosenOrgPageMemberShowsItsData() throws Exception {
        // Chooses org page member 42 and reads the field back.
        List<String> out = runChanged("[{'do':'set','field':'custompagemember1','value':42},{'do':'value','field':'custompagemember1'}]", in -> {
            JSONObject store = in.getJSONObject("store");
            // The fixture gains member 42 in the first page dimension and one entry, 1003 with
            // planamt 490, for it on report 100.
            store.getJSONArray("fpm_template_bak").getJSONObject(0).getJSONArray("pagedimentry").getJSONObject(0).getJSONArray("pagedimmember")
                    .add(JSON.parse("{'fbasedataid':{'$entity':'fpm_member','id':42}}"));
            store.getJSONArray("fpm_report").getJSONObject(0).getJSONArray("maindimentry").add(JSON.parse("{'id':1003,'orgmem':42,'subjectmem':52,'periodmem':61,'planamt':490}"));
        });
        // Only entry 1003 counts for org 42: 490 appears in row 2 and as the row 1 total, and
        // column 2 is 0.
        assertTrue(has(out, "control spreadap: updateCellValue", "{\"r\":1,\"c\":1,\"v\":490},{\"r\":1,\"c\":2,\"v\":0},{\"r\":2,\"c\":1,\"v\":490}"));
        assertTrue(has(out, "value custompagemember1", "id=42"));
    }

    @Test
    public void offsetAndLimitChoicesAreKept() throws Exception {
        // Turns both toggles on, then prints the card entries and the page cache.
        List<String> out = run("[{'do':'set','field':'offsetornot','value':true},{'do':'set','field':'showlimit','value':true},"
                + "{'do':'value','field':'card_entryentity'},{'do':'cache'}]", null);
        // The offset choice shows in the card as inner status 1, and the limit choice is kept in
        // the cache as showLimitChange.
        assertTrue(has(out, "value card_entryentity", "cardreportinnerstatus=1"));
        assertTrue(has(out, "cache {", "showLimitChange=true"));
    }

    @Test
    public void releaseDropsTheCachedReport() throws Exception {
        // A plain open caches reportdatamanager_cache; after release, no cache line holds that
        // key.
        assertTrue(has(run("[{'do':'cache'}]", null), "cache {", "reportdatamanager_cache="));
        assertTrue(run("[{'do':'release'},{'do':'cache'}]", null).stream().noneMatch(l -> l.startsWith("cache {") && l.contains("reportdatamanager_cache=")));
    }
}
