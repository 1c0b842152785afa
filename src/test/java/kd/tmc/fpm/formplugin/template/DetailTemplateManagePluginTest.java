/*
 * Opens the template designer from designer.json, optionally changed by a Consumer before the run,
 * and checks dialogs, sheet drawing, entry values and stored changes. run returns every printed
 * line, while acted cuts them to what the actions print and drops the reportdata sheet commands.
 * DETAIL switches to detail template 6, and PREVIEW swaps in the preview store so the drawn sheet
 * can be checked. The tests follow dialog round trips (a showForm, then a closed action carrying
 * typed data), the page and column member rules, save, release and cancel release with their
 * confirmations, and the errors the controller returns.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * The template designer (TemplateManageBasePlugin through its detail subclass) on stored template 5 (fixed: Org page,
 * Subjects row, Metric col) or 6 (detail: columns 计划金额, 往来单位类型, 往来单位名称, Org, Subjects).
 */
public class DetailTemplateManagePluginTest {

    /**
     * Class names given as the type of closed actions, so the returned data is read as base info,
     * tree selection or layout.
     */
    private static final String INFO = "kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData";
    private static final String TREE = "kd.tmc.fpm.common.result.TreeDataSelectedReturnData";
    private static final String LAYOUT = "kd.tmc.fpm.business.domain.model.template.TemplateLayout";

    private static List<String> run(String actions) throws Exception {
        return run(null, actions);
    }

    /** All printed lines; "edit" may change the input before the form opens. */
    private static List<String> run(Consumer<JSONObject> edit, String actions) throws Exception {
        // OrderedField keeps the file's key order through parsing and writing back.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template/designer.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Actions are set before edit runs, so an edit could still change them.
        in.put("actions", JSON.parseArray(actions));
        if (edit != null) {
            // The edit works on the parsed input before the form opens, so it can alter the store,
            // form data or params.
            edit.accept(in);
        }
        return HostRunner.run(in.toJSONString());
    }

    /** The lines the actions print, without the spreadsheet commands. */
    private static List<String> acted(Consumer<JSONObject> edit, String actions) throws Exception {
        List<String> out = run(edit, actions);
        // Needs a line starting with ">" and a "store:" line; otherwise get() or subList throws.
        return out.subList(out.indexOf(out.stream().filter(l -> l.startsWith(">")).findFirst().get()), out.indexOf("store:")).stream()
                .filter(l -> !l.startsWith(">") && !l.startsWith("control reportdata")).collect(Collectors.toList());
    }

    /**
     * Only the templateId parameter changes; the store stays as loaded.
     */
    private static final Consumer<JSONObject> DETAIL = in -> in.getJSONObject("form").getJSONObject("params").put("templateId", 6);

    /**
     * The store of preview-store.json: template 5 with Org page, Subjects row (其他 hidden in report, the page holding the
     * settings too) and Period col; report types 45 (two periods of three, the first in a past year) and 46 (one of two).
     */
    private static final Consumer<JSONObject> PREVIEW = in -> {
        try {
            // The checked IOException is wrapped because Consumer.accept cannot throw it.
            JSONObject store = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template/preview-store.json")),
                    StandardCharsets.UTF_8), Feature.OrderedField);
            in.put("store", store);
            // The form starts with the template's own accountsettings string as its data.
            in.getJSONObject("form").put("data", new JSONObject().fluentPut("accountsettings",
                    store.getJSONArray("fpm_template").getJSONObject(0).getString("accountsettings")));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    };

    @Test
    public void openLoadsTemplateAndDrawsPreviewSheet() throws Exception {
        List<String> out = run(PREVIEW, "[]");
        // drawn as a report of the template, for the first report type: its two periods from now on (1月 is past); 其他 is hidden in report
        assertTrue(out.contains("control reportdata: updateCellValue [{\"r\":1,\"c\":0,\"v\":\"收入\"},{\"r\":2,\"c\":0,\"v\":\"支出\"},"
                + "{\"r\":3,\"c\":0,\"v\":\"其他\"},{\"r\":0,\"c\":1,\"v\":\"2月\"},{\"r\":0,\"c\":2,\"v\":\"3月\"},{\"r\":0,\"c\":0,\"v\":\"计划科目\"},"
                + "{\"r\":1,\"c\":1},{\"r\":1,\"c\":2},{\"r\":2,\"c\":1},{\"r\":2,\"c\":2},{\"r\":3,\"c\":1},{\"r\":3,\"c\":2}]"));
        // Third from last, row 3 (其他) is hidden.
        assertEquals("control reportdata: hideRows [3]", out.get(out.size() - 3));
        // redrawn for the default viewed report type: the old area is deleted first
        assertTrue(out.contains("control reportdata: deleteRowCol {\"rows\":[0,1,2,3],\"cols\":[0,1,2,3,4,5]}"));
        // Second from last, the sheet's context menu offers only paste and clear contents.
        assertEquals("control reportdata: setContextMenuItems [{\"key\":\"pasteAll\",\"text\":\"粘贴\"},{\"key\":\"clearContents\",\"text\":\"清除内容\"}]",
                out.get(out.size() - 2));
    }

    @Test
    public void releasedTemplateWithADisabledReportTypeShowsAnError() throws Exception {
        // The template is marked released, and report type 30 is disabled in the system's report
        // type entry.
        List<String> out = run(in -> {
            JSONObject store = in.getJSONObject("store");
            store.getJSONArray("fpm_template").getJSONObject(0).put("releasestatus", true);
            store.getJSONArray("fpm_bodysysmanage").getJSONObject(0).put("applyrereportentry",
                    JSON.parseArray("[{'rerporttype':{'$entity':'fpm_orgreporttype','id':30},'rereporttypestatus':'disable'}]"));
        }, "[]");
        // The error names system 体系一 and says the template must be copied to go on using it.
        assertTrue(out.contains("view: error 模板已发布，引用的编报类型已在体系体系一中禁用。如需继续使用此模板，请复制后在模板基本信息中进行调整。"));
    }

    @Test
    public void saveAndViewWritesTemplateAndTellsSuccess() throws Exception {
        // Form data sets one account setting for member 22, and the name changes before
        // saveandview.
        List<String> out = run(in -> in.getJSONObject("form").put("data", JSON.parseObject("{'accountsettings':'[{\"id\":1,\"accountMemId\":22}]'}")),
                "[{\"do\":\"set\",\"field\":\"name\",\"value\":\"收支表2\"},{\"do\":\"operate\",\"key\":\"saveandview\"}]");
        assertTrue(out.contains("view: success 保存成功。"));
        // The saved record carries the new name and subject 22 from the account settings.
        assertTrue(out.stream().anyMatch(l -> l.contains("fpm_template") && l.contains("收支表2") && l.contains("subjecttentry=[{subject=22(S02)")));
        // a detail template keeps the column settings made on the page
        String saved = run(DETAIL, "[{'do':'set','field':'colmembertext','value':'','row':3},{'do':'set','field':'totalrow','value':true,'row':0},"
                + "{'do':'operate','key':'saveandview'}]").stream().filter(l -> l.startsWith("  changed fpm_template#6")).findFirst().get();
        // Row 0 (field 201) keeps totalrow true, and the Org row, whose member text was cleared,
        // is saved with an empty member list.
        assertTrue(saved.contains("colentry=[{dimbdtype=fpm_detailplanfields, dimbd=201, colselect=true, expand=false, colmember=[], subjectflowtotal=false, totalrow=true,")
                && saved.contains("{dimbdtype=fpm_dimension, dimbd=101(Org), colselect=true, expand=false, colmember=[], "));
    }

    @Test
    public void cancelReleaseTipsWhenUnsavedElseRunsAndResetsTheFlag() throws Exception {
        // Setting id to 0 makes the template count as unsaved.
        List<String> out = run("[{\"do\":\"set\",\"field\":\"id\",\"value\":0},{\"do\":\"operate\",\"key\":\"cancelrelease\"}]");
        // Only the tip is printed; the cancel release itself does not run.
        assertEquals(Arrays.asList("view: tip 模板未发布，无法撤销发布。"),
                out.stream().filter(l -> l.startsWith("view: tip")).collect(Collectors.toList()));
        // With the stored template released, the operation runs on fpm_template and releasestatus
        // reads 0 afterwards.
        assertEquals(Arrays.asList("view: operation cancelrelease success", "operate cancelrelease fpm_template success", "value releasestatus 0"),
                acted(in -> in.getJSONObject("store").getJSONArray("fpm_template").getJSONObject(0).put("releasestatus", true),
                        "[{'do':'operate','key':'cancelrelease'},{'do':'value','field':'releasestatus'}]"));
    }

    @Test
    public void toolbarNewCopiesThePassedTemplate() throws Exception {
        // The new template keeps the number T01 but has no id; the three entries are redrawn
        // first.
        assertEquals(Arrays.asList("view: updateView pagedimentry", "view: updateView layoutentry", "view: updateView colentry", "value id null",
                "value number T01"), acted(null, "[{'do':'item','key':'btnnewtest'},{'do':'value','field':'id'},{'do':'value','field':'number'}]"));
    }

    @Test
    public void viewedReportTypeIsLimitedAndRedrawsTheSheet() throws Exception {
        // The viewed report type lookup offers only type 30.
        assertEquals("f7 viewreporttype rows [30]", acted(null, "[{'do':'f7','field':'viewreporttype'}]").get(1));
        // type 46 lays out its one period, no type every period
        List<String> out = run(PREVIEW, "[{'do':'set','field':'viewreporttype','value':46},{'do':'set','field':'viewreporttype','value':null}]");
        // Kept from the first action line to the end, sheet commands included.
        out = out.subList(out.indexOf(out.stream().filter(l -> l.startsWith(">")).findFirst().get()), out.size());
        // Type 46 appends 4 rows (header plus three subjects) and 2 columns (subject column plus
        // its one period); with no type, 6 columns are appended.
        assertEquals(Arrays.asList("control reportdata: appendRowCols {\"rows\":4,\"cols\":2}", "control reportdata: appendRowCols {\"rows\":4,\"cols\":6}"),
                out.stream().filter(l -> l.contains("appendRowCols")).collect(Collectors.toList()));
        // The first period header for type 46 is 第1周.
        assertTrue(out.stream().anyMatch(l -> l.contains("updateCellValue") && l.contains("{\"r\":0,\"c\":1,\"v\":\"第1周\"},{\"r\":0,\"c\":0,")));
    }

    @Test
    public void pageMembersArePickedInATree() throws Exception {
        // Clicking the member text opens the tree picker; closing it returns nodes 11 and 12.
        List<String> out = acted(null, "[{'do':'click','key':'pagedimmembertext'},{'do':'closed','id':'pagedimmembertext','type':'" + TREE
                + "','data':{'rightNodeList':[{'id':'11'},{'id':'12'}]}},{'do':'value','field':'pagedimentry'}]");
        assertTrue(out.get(0).startsWith("view: showForm fpm_treedataselected status=ADDNEW show=Modal callback=pagedimmembertext params="));
        // The left tree is filtered to system 1 and Org members, and the right list starts with
        // the row's current member 11.
        assertTrue(out.get(0).contains("\"leftTreeQFilterStr\":\"{\\\"p\\\":\\\"bodysystem\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":1,")
                && out.get(0).contains("{\\\"p\\\":\\\"dimtype\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":\\\"Org\\\"") && out.get(0).contains("\"rightPkList\":[11]"));
        // Both members are stored, and their names joined by a comma become the text.
        assertEquals("value pagedimentry [{pagedim=101(Org), pagedimmember=[{fbasedataid=11(O1)}, {fbasedataid=12(O2)}], pagedimmembertext=集团,子公司}]", out.get(2));
    }

    @Test
    public void pageMembersAndDefaultMemberStayConsistent() throws Exception {
        // Members 11 and 12 with default 12, then members cut to 11, then the text cleared.
        List<String> out = acted(null, "[{'do':'set','field':'pagedimmember','value':[11,12],'row':0},{'do':'set','field':'defaultdisplaymember','value':12,'row':0},"
                + "{'do':'set','field':'pagedimmember','value':[11],'row':0},{'do':'value','field':'pagedimentry'},"
                + "{'do':'set','field':'pagedimmembertext','value':'','row':0},{'do':'value','field':'pagedimentry'}]");
        // Dropping 12 from the members also clears the default 12, and with one member left the
        // text reads 编报时确认; clearing the text empties members and default.
        assertEquals(Arrays.asList("value pagedimentry [{pagedim=101(Org), pagedimmember=[{fbasedataid=11(O1)}], pagedimmembertext=编报时确认, defaultdisplaymember=null}]",
                "value pagedimentry [{pagedim=101(Org), pagedimmember=null, pagedimmembertext=, defaultdisplaymember=null}]"), out);
    }

    @Test
    public void storedDefaultMemberOpensOnItsPageRow() throws Exception {
        String rows = acted(in -> {
            // Layout row 2 becomes a page dimension, the Org page row gets member 12 as its stored
            // default, and a Metric page row with member 31 is added.
            JSONObject template = in.getJSONObject("store").getJSONArray("fpm_template").getJSONObject(0);
            template.getJSONArray("layoutentry").getJSONObject(2).put("dimtype", "page");
            template.getJSONArray("pagedimentry").getJSONObject(0).fluentPut("defaultdisplaymember", JSON.parseObject("{'$entity':'fpm_member','id':12}"))
                    .getJSONArray("pagedimmember").add(JSON.parseObject("{'fbasedataid':{'$entity':'fpm_member','id':12}}"));
            template.getJSONArray("pagedimentry").add(JSON.parseObject("{'pagedim':{'$entity':'fpm_dimension','id':103},'pagedimmember':[{'fbasedataid':{'$entity':'fpm_member','id':31}}]}"));
        }, "[{'do':'value','field':'pagedimentry'}]").get(0);
        // The default 12(O2) shows on the Org row loaded from store, followed by the added Metric
        // row.
        assertTrue(rows, rows.contains("pagedimmembertext=编报时确认, defaultdisplaymember=12(O2)}, {pagedim=103(Metric)"));
    }

    @Test
    public void defaultMemberLookupNeedsPageMembers() throws Exception {
        // With no page members, the default member lookup stops with a tip naming the 编报主体
        // dimension and is cancelled.
        assertEquals(Arrays.asList("view: tip 请选择“编报主体”维度的成员。", "f7 defaultdisplaymember cancelled"),
                acted(null, "[{'do':'set','field':'pagedimmember','value':[],'row':0},{'do':'f7','field':'defaultdisplaymember','row':0}]"));
    }

    @Test
    public void defaultMemberLookupOffersTheRowsPageMembers() throws Exception {
        // The lookup offers only the row's page members 11 and 12 of system 1's Org dimension.
        assertEquals(Arrays.asList("f7 defaultdisplaymember: bos_listf7 status=ADDNEW show=Modal caption=默认显示成员 bill=fpm_member "
                + "filters=[(bodysystem = 1 and (id in [11, 12]) and (dimtype = 'Org'))] custom=[]", "f7 defaultdisplaymember rows [11, 12]"),
                acted(null, "[{'do':'set','field':'pagedimmember','value':[11,12],'row':0},{'do':'f7','field':'defaultdisplaymember','row':0}]"));
    }

    @Test
    public void baseInfoIsEditedInADialog() throws Exception {
        // Base info is opened, closed with new values, and then name and amount unit are read.
        List<String> out = acted(null, "[{'do':'operate','key':'baseinfoop'},{'do':'closed','id':'baseinfoop','type':'" + INFO + "','data':{'templateBaseInfo':"
                + "{'systemId':1,'number':'T01','name':'收支表新','templateType':'FIXED','templateUses':'PLANING','mainTable':true,'amountUnit':'THOUSAND',"
                + "'reportTypeList':[{'reportTypeId':30}]},'viewStatus':'EDIT'}},{'do':'value','field':'name'},{'do':'value','field':'amountunit'}]");
        // The dialog receives the source plugin class and the current TemplateBaseInfo as
        // parameters.
        assertTrue(out.get(1).startsWith("view: showForm fpm_templatebaseinfo status=EDIT show=Modal callback=baseinfoop params={source="
                + "kd.tmc.fpm.formplugin.template.TemplateManageBasePlugin, kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo="));
        // The returned name is taken over, and THOUSAND is stored as 1000.
        assertEquals(Arrays.asList("value name 收支表新", "value amountunit 1000"), out.subList(out.size() - 2, out.size()));
    }

    @Test
    public void layoutIsEditedInADialog() throws Exception {
        // The layout dialog closes with all three dimensions on the page.
        List<String> out = acted(null, "[{'do':'operate','key':'dimlayoutop'},{'do':'closed','id':'dimlayoutop','type':'" + LAYOUT + "','data':{'dimLayoutInfoList':"
                + "[{'dimensionId':101,'dimLocation':'PAGE','level':1},{'dimensionId':102,'dimLocation':'PAGE','level':1},{'dimensionId':103,'dimLocation':'PAGE','level':1}]}},"
                + "{'do':'value','field':'layoutentry.dimtype'}]");
        // The dialog is passed the current layout, starting with dimension 101 on the page.
        assertTrue(out.get(1).startsWith("view: showForm fpm_dimlayout status=EDIT show=Modal callback=dimlayoutop params={" + LAYOUT
                + "={\"dimLayoutInfoList\":[{\"defaultFilter\":[],\"dimLocation\":\"PAGE\",\"dimensionId\":101,"));
        // It also receives system 1, use 1 and the main table flag.
        assertTrue(out.get(1).endsWith("modelId=1, templateUses=1, maintable=true}"));
        // no row or column dimension left: nothing to preview
        assertEquals(Arrays.asList("view: tip 当前无定制模板数据，无法预览。", "value layoutentry.dimtype page"), out.subList(out.size() - 2, out.size()));
    }

    @Test
    public void missingOpeningSubjectsAreWarnedBeforeSavingOrReleasing() throws Exception {
        Consumer<JSONObject> settings = in -> {
            // Account settings mark member 21 as manual input, and the third fpm_member record
            // gets system 1 and begin/end mark 1; the warning then names subject S02支出.
            in.getJSONObject("form").put("data", JSON.parseObject("{'accountsettings':'[{\"id\":1,\"accountMemId\":21,\"inputType\":\"MANUAL_INPUT\"}]'}"));
            in.getJSONObject("store").getJSONArray("fpm_member").getJSONObject(2).fluentPut("bodysysmanage", 1).put("beginorendmark", "1");
        };
        // Shared text of the confirm shown before saving and before releasing.
        String warning = "OKCancel 计划编制主表模板“T01”中缺少可用状态下的期初或公式项计划科目成员“S02支出”，将会影响汇总组织下这些计划科目汇总数据的计算准确性，请确认是否继续当前操作。";
        // The first saveandview stops at the confirm and is cancelled; Yes runs it again and it
        // succeeds.
        assertEquals(Arrays.asList("view: confirm saveandview " + warning, "view: operation saveandview cancelled", "view: operation saveandview success",
                "view: success 保存成功。"), acted(settings, "[{'do':'operate','key':'saveandview'},{'do':'confirm','id':'saveandview','result':'Yes'}]"));
        // Release goes through releasecheckop: its confirm cancels it, and Yes continues with
        // releaseop.
        assertEquals(Arrays.asList("view: confirm releasecheckop " + warning, "view: operation releasecheckop cancelled", "view: operation releaseop success",
                "view: success 发布成功。"), acted(settings, "[{'do':'operate','key':'releasecheckop'},{'do':'confirm','id':'releasecheckop','result':'Yes'}]"));
    }

    @Test
    public void releaseMarksTheStoredTemplateReleased() throws Exception {
        List<String> out = run("[{'do':'operate','key':'releaseop'}]");
        assertTrue(out.contains("view: success 发布成功。"));
        // The last printed line is the stored change to template 5 setting releasestatus true.
        assertTrue(out.get(out.size() - 1).startsWith("  changed fpm_template#5 ") && out.get(out.size() - 1).contains("releasestatus=true"));
    }

    @Test
    public void controllerErrorsAreShown() throws Exception {
        // The release operation itself succeeds, but the controller's single error, a missing
        // name, is shown as an error.
        assertEquals(Arrays.asList("view: operation releaseop success", "view: error 请填写模板名称。"),
                acted(null, "[{'do':'set','field':'name','value':''},{'do':'operate','key':'releaseop'}]"));
        // Two errors are shown together as one message, joined by a newline.
        assertEquals(Arrays.asList("view: operation releaseop success", "view: message 有多条错误消息需要确认。 | 请填写模板编码。\n请填写模板名称。"),
                acted(null, "[{'do':'set','field':'name','value':''},{'do':'set','field':'number','value':''},{'do':'operate','key':'releaseop'}]"));
    }

    @Test
    public void detailColumnsAreRenderedWithTheirMembersAndLocks() throws Exception {
        List<String> out = run(DETAIL, "[{'do':'value','field':'colentry'}]");
        // Row 0's selection is locked, while its total row and row 4's flow total stay editable.
        assertTrue(out.containsAll(Arrays.asList("view: setEnable false row 0 colselect", "view: setEnable true row 0 totalrow",
                "view: setEnable true row 4 subjectflowtotal")));
        // The value line comes second from last, just before the store section.
        String rows = out.get(out.size() - 2);
        // Detail fields (coldimtype 2) come first and the Subjects dimension (coldimtype 1) last,
        // with members S01 and S02 and their names as text.
        assertTrue(rows.startsWith("value colentry [{colselect=true, dimbdtype=fpm_detailplanfields, dimbd=201, dimid=201, expand=false, coldimtype=2,"));
        assertTrue(rows.endsWith("{colselect=true, dimbdtype=fpm_dimension, dimbd=102(Subjects), dimid=102, expand=false, coldimtype=1, expandmembertext=, "
                + "colmember=[{fbasedataid=21(S01)}, {fbasedataid=22(S02)}], colmembertext=收入,支出, subjectflowtotal=false, totalrow=false}]"));
    }

    @Test
    public void columnMembersArePickedInATree() throws Exception {
        // Row 3 (Org) is selected, its member text clicked, and the tree closed with member 12.
        List<String> out = acted(DETAIL, "[{'do':'rowclick','key':'colentry','row':3},{'do':'click','key':'colmembertext'},{'do':'closed','id':'colmembertext',"
                + "'type':'" + TREE + "','data':{'rightNodeList':[{'id':'12'}]}},{'do':'value','field':'colentry'}]");
        // The tree starts from the row's current member 11.
        assertTrue(out.get(0).startsWith("view: showForm fpm_treedataselected status=ADDNEW show=Modal callback=colmembertext params=")
                && out.get(0).contains("\"rightPkList\":[11]"));
        // The picked member replaces the old one, with text 子公司.
        assertTrue(out.get(1).contains("dimbd=101(Org), dimid=101, expand=false, coldimtype=1, expandmembertext=, colmember=[{fbasedataid=12(O2)}], colmembertext=子公司,"));
    }

    @Test
    public void clearingColumnMemberTextClearsTheMembers() throws Exception {
        // Emptying the text sets colmember to null.
        assertTrue(acted(DETAIL, "[{'do':'set','field':'colmembertext','value':'','row':3},{'do':'value','field':'colentry'}]").get(0)
                .contains("dimbd=101(Org), dimid=101, expand=false, coldimtype=1, expandmembertext=, colmember=null, colmembertext=,"));
    }

    @Test
    public void counterpartyTypeAndNameAreTickedTogether() throws Exception {
        // Unticking row 1 (field 202) also unticks field 203; the test name calls them
        // counterparty type and name.
        String rows = acted(DETAIL, "[{'do':'set','field':'colselect','value':false,'row':1},{'do':'value','field':'colentry'}]").get(0);
        assertTrue(rows.contains("{colselect=false, dimbdtype=fpm_detailplanfields, dimbd=202,") && rows.contains("{colselect=false, dimbdtype=fpm_detailplanfields, dimbd=203,"));
    }

    @Test
    public void totalRowSetsSubjectFlowTotal() throws Exception {
        // Ticking total row on row 0 sets the flow total on the last row, Subjects, while that
        // row's own totalrow stays false.
        assertTrue(acted(DETAIL, "[{'do':'set','field':'totalrow','value':true,'row':0},{'do':'value','field':'colentry'}]").get(0)
                .endsWith("colmembertext=收入,支出, subjectflowtotal=true, totalrow=false}]"));
    }

    @Test
    public void summaryTemplatesFixTheOrgColumnToConfirmAtReporting() throws Exception {
        // DETAIL first, then the second template record is given use 2.
        Consumer<JSONObject> summary = DETAIL.andThen(in -> in.getJSONObject("store").getJSONArray("fpm_template").getJSONObject(1).put("templateuses", "2"));
        // colentry is read on opening, then the layout dialog closes with Org and Subjects as
        // columns.
        List<String> out = run(summary, "[{'do':'value','field':'colentry'},{'do':'closed','id':'dimlayoutop','type':'" + LAYOUT + "','data':{'dimLayoutInfoList':"
                + "[{'dimensionId':101,'dimLocation':'COL','level':1},{'dimensionId':102,'dimLocation':'COL','level':1}]}}]");
        // The Org column is held to O1, with text 编报时确认.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value colentry") && l.contains("dimbd=101(Org), dimid=101, expand=false, coldimtype=1, "
                + "expandmembertext=, colmember=[{fbasedataid=11(O1)}], colmembertext=编报时确认,")));
        // After the layout change, row 3's member text is locked again and colentry is redrawn.
        assertEquals(Arrays.asList("view: setEnable false row 3 colmembertext", "view: updateView colentry", "store:"), out.subList(out.size() - 3, out.size()));
        // The lock appears twice, once on opening and once after the layout change.
        assertEquals(2, out.stream().filter("view: setEnable false row 3 colmembertext"::equals).count());
    }
}
