/*
 * Drives the template subject-settings form through a scripted HostRunner run and checks the lines
 * it prints. open loads a JSON fixture and lets a test change the template, which the form params
 * hold as a JSON string, and the form itself. It then attaches an action list and hands everything
 * to the runner. run trims that output to what the actions produce. Actions are written as
 * single-quoted JSON, and expected strings must match the printed text exactly, including row and
 * key order.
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

/** The subject settings dialog of a template: four subjects, 收入 over 主营收入/其他收入, and 支出 as a formula. */
public class TemplateAccountSettingEditTest {

    /**
     * Key under form.params whose value is the serialized template the form reads, a JSON string
     * rather than a nested object.
     */
    private static final String TEMPLATE = "kd.tmc.fpm.business.domain.model.template.ReportTemplate";

    /** All printed lines; "edit" may change the passed template ("template") and the form before it opens. */
    private static List<String> open(Consumer<JSONObject> edit, String actions) throws Exception {
        // The path is relative, so the tests must run with the project root as working directory.
        // OrderedField keeps the fixture's key order through parsing and re-serializing, which the
        // exact string comparisons rely on.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template/accountsetting.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject form = in.getJSONObject("form");
        // The template string is parsed into a temporary "template" key so an edit callback can
        // change it as an object. The callback also receives the whole form, so it can change
        // parentData as well.
        form.put("template", JSON.parseObject(form.getJSONObject("params").getString(TEMPLATE), Feature.OrderedField));
        if (edit != null) {
            edit.accept(form);
        }
        // Removing the temporary key and writing the template back as a string keeps the runner's
        // input in the fixture's original shape.
        form.getJSONObject("params").put(TEMPLATE, form.remove("template").toString());
        // fastjson accepts the single-quoted action text used throughout these tests.
        in.put("actions", JSON.parseArray(actions));
        return HostRunner.run(in.toJSONString());
    }

    /**
     * Opens the form with no actions, so the result holds only what opening prints.
     */
    private static List<String> open(Consumer<JSONObject> edit) throws Exception {
        return open(edit, "[]");
    }

    /** The lines the actions print. */
    private static List<String> run(Consumer<JSONObject> edit, String actions) throws Exception {
        List<String> out = open(edit, actions);
        // Cuts everything before the first line starting with ">", dropping the output of opening,
        // then removes every ">" line and every "store:" line. If no line starts with ">", the
        // get() call throws, so run needs at least one action.
        return out.subList(out.indexOf(out.stream().filter(l -> l.startsWith(">")).findFirst().get()), out.size())
                .stream().filter(l -> !l.startsWith(">") && !l.equals("store:")).collect(Collectors.toList());
    }

    @Test
    public void openBuildsTheSubjectTreeWithCleanedFormulas() throws Exception {
        // Rows 100002 and 100003 carry pid=100001, so S0101 and S0102 sit under S01, while S02 is
        // a top-level row. Compared with the confirm output further down, ways 1, 0, 3 and 2 line
        // up with SUMMARY, MANUAL_INPUT, DETAIL_INPUT and FORMULA.
        assertEquals(Arrays.asList("value entry [{id=100001, account=21(S01), ways=1, formula=null, formuladesc=, template=null, settingid=1, hideinreport=false}, "
                + "{id=100002, account=23(S0101), ways=0, formula=null, formuladesc=, template=null, settingid=2, hideinreport=false, pid=100001}, "
                + "{id=100003, account=24(S0102), ways=3, formula=null, formuladesc=, template=8(C1), settingid=3, hideinreport=false, pid=100001}, "
                + "{id=100004, account=22(S02), ways=2, formula=[主营收入]+[其他收入], formuladesc=[23]+[24], template=null, settingid=4, hideinreport=false}]"),
                run(null, "[{'do':'value','field':'entry'}]"));
        // A released parent template must open read-only: the entry is disabled and the OK button
        // is hidden. open is used because these lines come while the form opens.
        List<String> released = open(f -> f.getJSONObject("parentData").put("releasestatus", true));
        assertTrue(released.containsAll(Arrays.asList("view: setEnable false entry", "view: setVisible false btnok")));
    }

    @Test
    public void hideInReportColumnIsHiddenForNonMainTablesAndChildrenOfHiddenRowsLocked() throws Exception {
        List<String> out = open(f -> {
            f.getJSONObject("template").put("mainTable", false);
            f.getJSONObject("template").getJSONArray("accountSettings").getJSONObject(0).put("hideInReport", true);
        });
        // The two lines right after the column is hidden must lock rows 1 and 2, the children of
        // the hidden first setting.
        int i = out.indexOf("view: setVisible false hideinreport");
        assertEquals(Arrays.asList("view: setEnable false row 1 hideinreport", "view: setEnable false row 2 hideinreport"), out.subList(i + 1, i + 3));
    }

    @Test
    public void subTemplateLookupOffersOnlyCompatibleReleasedTemplates() throws Exception {
        // Row 2 is S0102, set to ways 3 with template 8. The lookup must be limited by an id
        // filter that admits only template 8.
        assertEquals(Arrays.asList("f7 template: bos_listf7 status=ADDNEW show=Modal bill=fpm_template filters=[id in [8]] custom=[]", "f7 template rows [8]"),
                run(null, "[{'do':'f7','field':'template','row':2}]"));
    }

    @Test
    public void formulaIsEditedInItsDialogAndWrittenBack() throws Exception {
        // Row 3 is the formula subject S02. The closed action stands in for the formula dialog
        // returning expression [23] with description [主营收入].
        List<String> out = run(null, "[{'do':'rowclick','key':'entry','row':3},{'do':'click','key':'formula'},"
                + "{'do':'closed','id':'close_formulaedit','type':'java.util.HashMap','data':{'expression':'[23]','expressiondesc':'[主营收入]'}},"
                + "{'do':'value','field':'entry'}]");
        // The dialog gets the current expression, its description and all four account ids.
        // cachesubject holds account 21 with ways "1", the summary row.
        assertEquals("view: showForm fpm_subjectformula status=VIEW show=Modal callback=close_formulaedit params={expressDesc=[主营收入]+[其他收入], "
                + "cachesubject={21:{\"formulavalue\":\"\",\"parent.id\":0,\"ways\":\"1\"}}, express=[23]+[24], model=1, id=22, enableIds=[21,23,24,22]}", out.get(0));
        // The returned values land crosswise: the formula column shows the description [主营收入], and
        // formuladesc shows the expression [23].
        assertTrue(out.get(1).endsWith("account=22(S02), ways=2, formula=[主营收入], formuladesc=[23], template=null, settingid=4, hideinreport=false}]"));
    }

    @Test
    public void formulaDialogOpensWhenNoOtherRowIsAFormulaOrSummary() throws Exception {
        // With the first setting switched to MANUAL_INPUT, no row besides S02 is a summary or
        // formula, so cachesubject must come out empty.
        List<String> out = run(f -> f.getJSONObject("template").getJSONArray("accountSettings").getJSONObject(0).put("inputType", "MANUAL_INPUT"),
                "[{'do':'rowclick','key':'entry','row':3},{'do':'click','key':'formula'}]");
        assertEquals(Arrays.asList("view: showForm fpm_subjectformula status=VIEW show=Modal callback=close_formulaedit params={expressDesc=[主营收入]+[其他收入], "
                + "cachesubject={}, express=[23]+[24], model=1, id=22, enableIds=[21,23,24,22]}"), out);
    }

    @Test
    public void batchSettingAppliesToSelectedLeafRows() throws Exception {
        // With nothing selected, batch setting only shows a tip and opens no dialog.
        assertEquals(Arrays.asList("view: tip 请选择要批量设置的记录。"), run(null, "[{'do':'click','key':'batchset'}]"));
        // Rows 0 to 2 are S01 and its two children. The dialog result sets ways 2 (formula) with
        // no template.
        List<String> out = run(null, "[{'do':'rowclick','key':'entry','rows':[0,1,2]},{'do':'click','key':'batchset'},"
                + "{'do':'closed','id':'batchset','data':{'ways':'2','templateId':0}},{'do':'value','field':'entry'}]");
        // acctIds lists only 23 and 24, so the parent S01 is left out even though it was selected.
        assertTrue(out.get(1).startsWith("view: showForm fpm_batchsetting status=EDIT show=Modal callback=batchset params={acctIds=[23, 24], reportTemplate="));
        assertTrue(out.get(out.size() - 1).contains("account=21(S01), ways=1,"));
        // Batch setting clears the old template on S0102 (template 8 before) along with setting
        // ways 2.
        assertTrue(out.get(out.size() - 1).contains("account=23(S0101), ways=2, formula=null, formuladesc=, template=null"));
        assertTrue(out.get(out.size() - 1).contains("account=24(S0102), ways=2, formula=null, formuladesc=, template=null"));
    }

    @Test
    public void subjectTreeExpandsAndCollapses() throws Exception {
        // expandall expands the tree (collapse false) and swaps which buttons show. closealldes
        // then collapses it again.
        List<String> out = run(null, "[{'do':'click','key':'expandall'},{'do':'click','key':'closealldes'}]");
        assertEquals(Arrays.asList("control entry: collapse false", "view: updateView entry", "view: setVisible false expandall,expandalldes",
                "view: setVisible true closeall,closealldes"), out.subList(0, 4));
        int i = out.indexOf("control entry: collapse true");
        // Collapsing also disables the formula cell of row 0.
        assertEquals(Arrays.asList("view: updateView entry", "view: setVisible true expandall,expandalldes", "view: setVisible false closeall,closealldes",
                "view: setEnable false row 0 formula"), out.subList(i + 1, i + 5));
    }

    @Test
    public void clickingAParentSelectsItsChildren() throws Exception {
        // Clicking the parent selects its children one by one, extending the selection and moving
        // focus to the last child added.
        assertEquals(Arrays.asList("control entry: selectRows [0, 1] focus 1", "control entry: selectRows [0, 1, 2] focus 2"),
                run(null, "[{'do':'rowclick','key':'entry','row':0}]"));
    }

    @Test
    public void inputWayDecidesWhichCellsAreEditable() throws Exception {
        // Row 1 with ways 3 (detail input) enables only the template cell. Row 2 with ways 2
        // (formula) enables only the formula cell.
        assertEquals(Arrays.asList("view: setEnable false row 1 formula", "view: setEnable true row 1 template",
                "view: setEnable true row 2 formula", "view: setEnable false row 2 template"),
                run(null, "[{'do':'set','field':'ways','value':'3','row':1},{'do':'set','field':'ways','value':'2','row':2}]"));
    }

    @Test
    public void hidingASubjectHidesAndLocksItsChildren() throws Exception {
        // Hiding S01 must update and lock its children, rows 1 and 2. Row 3 (settingid 4) is no
        // child of it and stays visible.
        List<String> out = run(null, "[{'do':'set','field':'hideinreport','value':true,'row':0},{'do':'value','field':'entry'}]");
        assertEquals(Arrays.asList("view: updateView hideinreport row 1", "view: setEnable false row 1 hideinreport",
                "view: updateView hideinreport row 2", "view: setEnable false row 2 hideinreport"), out.subList(0, 4));
        assertTrue(out.get(4).contains("settingid=2, hideinreport=true") && out.get(4).contains("settingid=3, hideinreport=true")
                && out.get(4).contains("settingid=4, hideinreport=false"));
    }

    @Test
    public void confirmRefusesAllHiddenElseReturnsTheSettings() throws Exception {
        // subList(4, 6) skips the four lines printed by hiding row 0. Hiding row 3 prints nothing
        // because it has no children. With every subject hidden, confirm shows an error and is
        // cancelled.
        assertEquals(Arrays.asList("view: error 保存失败，模板中不允许所有计划科目均设置为隐藏，请重新设置。", "view: operation confirm cancelled"),
                run(null, "[{'do':'set','field':'hideinreport','value':true,'row':0},{'do':'set','field':'hideinreport','value':true,'row':3},"
                        + "{'do':'operate','key':'confirm'}]").subList(4, 6));
        // With nothing changed, confirm returns every setting with its inputType name and then
        // closes the form. S02 keeps its formula [23]+[24].
        assertEquals(Arrays.asList("view: operation confirm success", "view: returnDataToParent [{\"accountMemId\":21,\"allChildSetting\":[],\"childTemplateId\":0,"
                + "\"children\":[],\"formula\":\"\",\"hideInReport\":false,\"id\":1,\"inputType\":\"SUMMARY\"},{\"accountMemId\":23,\"allChildSetting\":[],"
                + "\"childTemplateId\":0,\"children\":[],\"formula\":\"\",\"hideInReport\":false,\"id\":2,\"inputType\":\"MANUAL_INPUT\"},{\"accountMemId\":24,"
                + "\"allChildSetting\":[],\"childTemplateId\":8,\"children\":[],\"formula\":\"\",\"hideInReport\":false,\"id\":3,\"inputType\":\"DETAIL_INPUT\"},"
                + "{\"accountMemId\":22,\"allChildSetting\":[],\"childTemplateId\":0,\"children\":[],\"formula\":\"[23]+[24]\",\"hideInReport\":false,\"id\":4,"
                + "\"inputType\":\"FORMULA\"}]", "view: close"), run(null, "[{'do':'operate','key':'confirm'}]"));
    }

    @Test
    public void subjectNumberOpensItsMemberCard() throws Exception {
        // Following the number link of row 0 opens the member card for account 21 in view mode.
        assertEquals(Arrays.asList("view: showForm fpm_member_subject status=VIEW show=Modal caption=维度成员模板 pkId=21"),
                run(null, "[{'do':'link','key':'entry','field':'number','row':0}]"));
    }
}
