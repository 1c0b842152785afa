/*
 * Opens the analysis template form from analysis.json, either as a new template or, through
 * open(true, ...), as stored template 8 in edit mode, and checks view commands, entry values and
 * lookups. open returns every printed line, run keeps only what the actions print, and value picks
 * the first value line. The tests trace how dimsettingentry and metricentry rows react to template
 * type, row placement, hiding, tracing, sorting, member scope and level, and how save, release and
 * the lookups depend on the chosen system and on member status.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/**
 * The analysis template form on system S1 (dimensions Org, Currency, Period, Subjects, a custom XM and Metric; a hidden detail field): a new
 * template opened from the list (rows 0-4: Org page, Currency page, Period col, Subjects row, XM page), or stored template 8.
 */
public class AnalysisTemplateManagePluginTest {

    private static List<String> open(boolean stored, String actions) throws Exception {
        // OrderedField keeps the file's key order through parsing and writing back, so the runner
        // receives the input in the same order.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template/analysis.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Switching to EDIT with pkId 8 and dropping the list's parentCache and preset data makes
        // the form load stored template 8 instead.
        if (stored) {
            JSONObject form = in.getJSONObject("form");
            form.put("status", "EDIT");
            form.put("pkId", 8);
            form.remove("parentCache");
            form.remove("data");
        }
        // Actions arrive as JSON array text and replace any actions in the file.
        in.put("actions", JSON.parseArray(actions));
        return HostRunner.run(in.toJSONString());
    }

    /** The lines the actions print (view outputs only, no store lines). */
    private static List<String> run(boolean stored, String actions) throws Exception {
        List<String> out = open(stored, actions);
        // The slice starts at the first line beginning with ">" and ends before "store:"; if
        // either is missing, get() or subList throws, so every call needs both.
        return out.subList(out.indexOf(out.stream().filter(l -> l.startsWith(">")).findFirst().get()), out.indexOf("store:"))
                .stream().filter(l -> !l.startsWith(">") && !l.startsWith("view: updateView")).collect(Collectors.toList());
    }

    private static String value(List<String> out) {
        // Throws NoSuchElementException when no value line was printed.
        return out.stream().filter(l -> l.startsWith("value")).findFirst().get();
    }

    @Test
    public void newTemplateTakesTheListsSystemAndIsAnAnalysisTemplate() throws Exception {
        List<String> out = open(false, "[{'do':'value','field':'model.number'},{'do':'value','field':'templateuses'}]");
        // After the first output come the combo items for uses 3 and 4, member scope and row type,
        // then the release button is hidden for a template that is not yet stored.
        assertEquals(Arrays.asList("control templateuses: comboItems [3:分析, 4:统计]", "control dimmemberscope: comboItems [1:固定成员, 2:查看时选取]",
                "control type: comboItems [col:列维, row:行维, page:页面过滤条件]", "view: setVisible false btnrelease"), out.subList(1, 5));
        // The system comes from the list's cache and the use starts at 3.
        assertTrue(out.containsAll(Arrays.asList("value model.number S1", "value templateuses 3")));
    }

    @Test
    public void newTemplateGetsDefaultRowsAndStoredOneIsRelocked() throws Exception {
        String rows = value(open(false, "[{'do':'value'}]"));
        // New rows take defaults by place: the Org page row gets scope 2 with filtering on, the
        // Subjects row gets scope 1, and the single metric row is the preset planamt on member 51.
        assertTrue(rows.contains("dimsettingentry=[{dimbdtype=fpm_dimension, dimbd=101(Org), dim=101(Org), level=null, dimnumber=Org, isdetaildim=false, "
                + "type=page, dimmemberscope=2, dimfilterdim=true}, {dimbdtype=fpm_dimension, dimbd=103(Currency)"));
        assertTrue(rows.contains("dimnumber=Period, isdetaildim=false, type=col,") && rows.contains("dimnumber=Subjects, isdetaildim=false, type=row, dimmemberscope=1,"));
        assertTrue(rows.contains("metricentry=[{metrictype=planamt, newmetrictype=51(M01), preset=true, dffilter=true}]"));
        // The stored template comes back with trace locked on row 1, default sort on row 2, the
        // metric member on metric row 0, and the use and type fields.
        List<String> stored = open(true, "[]");
        assertTrue(stored.containsAll(Arrays.asList("view: setEnable false row 1 isopen", "view: setEnable false row 2 isdfsortitem",
                "view: setEnable false row 0 newmetrictype", "view: setEnable false templateuses,templatetype")));
    }

    @Test
    public void changingTheTemplateTypeRebuildsTheRows() throws Exception {
        List<String> out = run(false, "[{'do':'set','field':'templatetype','value':'2'},{'do':'value','field':'dimsettingentry'}]");
        // Type 2 removes the row option from the type combo.
        assertTrue(out.contains("control type: comboItems [col:列维, page:页面过滤条件]"));
        // Counting by split: five occurrences of "type=col" give six pieces, since text follows
        // the last one, so all five rows end up as columns.
        assertEquals(5, value(out).split("type=col").length - 1);
        // Clearing the system empties both entries and leaves type 1, use 3 and status C.
        assertEquals("value {templatetype=1, model=null, dimsettingentry=[], metricentry=[], queryablebs=C, templateuses=3, status=C}",
                value(run(false, "[{'do':'set','field':'model','value':null},{'do':'value'}]")));
    }

    @Test
    public void resetRebuildsTheRowsFromTheSystem() throws Exception {
        // Resetting a stored template rebuilds one row per dimension of the system, five in all,
        // counted the same way through split.
        String rows = value(run(true, "[{'do':'item','key':'bar_reset'},{'do':'value','field':'dimsettingentry'}]"));
        assertEquals(5, rows.split("dimbdtype=").length - 1);
        // the stored XM row keeps its column place and trace setting
        assertTrue(rows.contains("dimnumber=XM, isdetaildim=false, type=col,") && rows.contains("isopen=true"));
        // Without a system, the reset stops with a tip asking for the system name in the basic
        // info.
        assertTrue(run(true, "[{'do':'set','field':'model','value':null},{'do':'item','key':'bar_reset'}]")
                .contains("view: tip 请先选择基本信息-体系名称。"));
    }

    @Test
    public void presetMetricRowCannotBeDeleted() throws Exception {
        // The only metric row is preset, so deleting it raises an error and the item action is
        // cancelled.
        assertEquals(Arrays.asList("view: error 不允许删除预置指标，请确认。", "item deleteentryformetric cancelled"),
                run(false, "[{'do':'item','key':'deleteentryformetric'}]"));
    }

    @Test
    public void hidingARowClearsAndLocksItsOptions() throws Exception {
        // Row 4 (XM) is moved to column, hidden, read back and then unhidden.
        List<String> out = run(false, "[{'do':'set','field':'type','value':'col','row':4},{'do':'set','field':'ishide','value':true,'row':4},"
                + "{'do':'value','field':'dimsettingentry'},{'do':'set','field':'ishide','value':false,'row':4}]");
        // i marks the value line: the five locks come just before it, the re-enables after it.
        int i = out.indexOf(value(out));
        assertEquals(Arrays.asList("view: setEnable false row 4 dimmemberscope", "view: setEnable false row 4 plantemplatemember",
                "view: setEnable false row 4 dimfilterdim", "view: setEnable false row 4 isdfsortitem", "view: setEnable false row 4 type"), out.subList(i - 5, i));
        // Hiding moves the row back to page and clears scope, filter, trace and member choice.
        assertTrue(value(out).endsWith("dimnumber=XM, isdetaildim=false, type=page, dimmemberscope=, dimfilterdim=false, isopen=false, ishide=true, plantemplatemember=null}]"));
        // Unhiding re-enables only scope, type and filter, not member choice or sorting.
        assertEquals(Arrays.asList("view: setEnable true row 4 dimmemberscope", "view: setEnable true row 4 type", "view: setEnable true row 4 dimfilterdim"),
                out.subList(i + 1, out.size()));
    }

    @Test
    public void onlyOneColumnRowMayTraceAmountDetails() throws Exception {
        List<String> out = run(false, "[{'do':'set','field':'type','value':'col','row':4},{'do':'set','field':'isopen','value':true,'row':4},"
                + "{'do':'set','field':'isopen','value':false,'row':4}]");
        int i = out.indexOf("view: setEnable false row 0 isopen");
        // Ticking trace on column row 4 locks it on rows 0 to 3; unticking re-enables it only on
        // row 2, the Period column, while the page and row rows stay locked.
        assertEquals(Arrays.asList("view: setEnable false row 1 isopen", "view: setEnable false row 2 isopen", "view: setEnable false row 3 isopen",
                "view: setEnable true row 4 containsubtotal", "view: setEnable false row 4 dimmemberscope",
                "view: setEnable false row 4 containsubtotal", "view: setEnable true row 2 isopen", "view: setEnable true row 4 dimmemberscope"),
                out.subList(i + 1, out.size()));
    }

    @Test
    public void oneDefaultSortRowLocksTheOthers() throws Exception {
        // Ticking default sort on row 2 locks it on every other row; unticking returns it only to
        // rows 2 and 3, the column and row rows, not to page rows 0, 1 and 4.
        assertEquals(Arrays.asList("view: setEnable false row 0 isdfsortitem", "view: setEnable false row 1 isdfsortitem", "view: setEnable false row 3 isdfsortitem",
                "view: setEnable false row 4 isdfsortitem", "view: setEnable true row 2 isdfsortitem", "view: setEnable true row 3 isdfsortitem"),
                run(false, "[{'do':'set','field':'isdfsortitem','value':true,'row':2},{'do':'set','field':'isdfsortitem','value':false,'row':2}]"));
    }

    @Test
    public void movingARowAdjustsItsOptions() throws Exception {
        List<String> out = run(false, "[{'do':'set','field':'type','value':'col','row':4},{'do':'set','field':'type','value':'page','row':3},"
                + "{'do':'value','field':'dimsettingentry'}]");
        // Moving XM to column enables level and subtotal and lets it trace and sort; moving
        // Subjects to page locks level, subtotal, sort and trace on row 3.
        assertEquals(Arrays.asList("view: setEnable true row 4 dimmemberscope", "view: setEnable true row 4 level", "view: setEnable true row 4 containsubtotal",
                "view: setEnable false row 4 dimmemberscope", "view: setEnable true row 4 isopen", "view: setEnable true row 4 isdfsortitem",
                "view: setEnable true row 3 dimmemberscope", "view: setEnable false row 3 level", "view: setEnable false row 3 containsubtotal",
                "view: setEnable false row 3 isdfsortitem", "view: setEnable false row 3 isopen"), out.subList(0, 11));
        // The moved Subjects row takes page defaults: blank level, scope 2, filter on, no
        // subtotal.
        assertTrue(value(out).contains("level=, dimnumber=Subjects, isdetaildim=false, type=page, dimmemberscope=2, dimfilterdim=true, containsubtotal=false,"));
    }

    @Test
    public void memberScopeFilterAndMembersStayInStep() throws Exception {
        // On Currency row 1: scope 1, members 41 and 42, filter on, read back; then scope 2 and
        // read back again.
        List<String> out = run(false, "[{'do':'set','field':'dimmemberscope','value':'1','row':1},{'do':'set','field':'plantemplatemember','value':[41,42],'row':1},"
                + "{'do':'set','field':'dimfilterdim','value':true,'row':1},{'do':'value','field':'dimsettingentry'},"
                + "{'do':'set','field':'dimmemberscope','value':'2','row':1},{'do':'value','field':'dimsettingentry'}]");
        // Scope 1 enables the member and default filter choices.
        assertEquals(Arrays.asList("view: setEnable true row 1 plantemplatemember", "view: setEnable true row 1 defaultfilter"), out.subList(0, 2));
        // Only 41 lands in the default filter; 42 (USD) is the member the save test reports as
        // disabled.
        assertTrue(out.get(2).contains("dimmemberscope=1, dimfilterdim=true, plantemplatemember=[{fbasedataid=41(CNY)}, {fbasedataid=42(USD)}], "
                + "defaultfilter=[{fbasedataid=41(CNY)}]}"));
        // Scope 2 locks the member choice again and empties both lists.
        assertEquals("view: setEnable false row 1 plantemplatemember", out.get(3));
        assertTrue(out.get(4).contains("dimmemberscope=2, dimfilterdim=true, plantemplatemember=[], defaultfilter=[]}"));
    }

    @Test
    public void firstLevelRowsHaveNoSubtotal() throws Exception {
        // Level 2 allows a subtotal; back at level 1 it is locked again.
        assertEquals(Arrays.asList("view: setEnable true row 2 containsubtotal", "view: setEnable false row 2 containsubtotal"),
                run(false, "[{'do':'set','field':'level','value':'2','row':2},{'do':'set','field':'level','value':'1','row':2}]"));
    }

    @Test
    public void onlyOneDefaultQueryTemplatePerSystem() throws Exception {
        // A07 of the same system already is the default query template, so the tick is refused and
        // reset to false.
        assertEquals(Arrays.asList("view: tip 体系下的模板【A07 默认分析】已开启作为默认查询模板，不允许有多个默认模板，请确认。", "value dfquerytpl false"),
                run(false, "[{'do':'set','field':'dfquerytpl','value':true},{'do':'value','field':'dfquerytpl'}]"));
    }

    @Test
    public void chosenMetricMemberIsLocked() throws Exception {
        // Choosing member 52 for metric row 0 locks that cell.
        assertEquals(Arrays.asList("view: setEnable false row 0 newmetrictype"), run(false, "[{'do':'set','field':'newmetrictype','value':52,'row':0}]"));
    }

    @Test
    public void stagedAndCommittedStatesOnlyForVoidedOrReturnedReports() throws Exception {
        // queryablerpts is a comma-wrapped list of report states: with A in it, all three states
        // are offered; with only B, just C; and the value stays C.
        assertEquals(Arrays.asList("control queryablebs: comboItems [A:暂存, B:已提交, C:已审核]", "control queryablebs: comboItems [C:已审核]", "value queryablebs C"),
                run(false, "[{'do':'set','field':'queryablerpts','value':',A,B,'},{'do':'set','field':'queryablerpts','value':',B,'},"
                        + "{'do':'value','field':'queryablebs'}]"));
    }

    @Test
    public void subjectFlowTotalIsSetOnDetailTemplates() throws Exception {
        // Template type 2 makes every row a column; the total row is then ticked on row 0.
        String rows = value(run(false, "[{'do':'set','field':'templatetype','value':'2'},{'do':'set','field':'totalrow','value':true,'row':0},"
                + "{'do':'value','field':'dimsettingentry'}]"));
        // The ticked row gets no flow total itself; the Subjects row gets subjectflowtotal true.
        assertTrue(rows.contains("totalrow=true, subjectflowtotal=false}"));
        assertTrue(rows.contains("dimnumber=Subjects, isdetaildim=false, type=col, dimmemberscope=1, dimfilterdim=true, plantemplatemember=[], subjectflowtotal=true}"));
    }

    @Test
    public void savingWithADisabledMemberIsRefused() throws Exception {
        List<String> out = open(false, "[{'do':'set','field':'dimmemberscope','value':'1','row':1},{'do':'set','field':'plantemplatemember','value':[41,42],'row':1},"
                + "{'do':'operate','key':'save'}]");
        // The output ends with the error naming the disabled USD member of Currency, the cancelled
        // save and an empty store section, so nothing was written.
        assertEquals(Arrays.asList("view: error 保存失败，【币别】成员【美元】已被禁用", "view: operation save cancelled", "store:"), out.subList(out.size() - 3, out.size()));
    }

    @Test
    public void releaseSavesFirstThenShowsCancelRelease() throws Exception {
        List<String> out = open(false, "[{'do':'operate','key':'releaseop'}]");
        // i marks the release button being shown; the save has to succeed just before it.
        int i = out.indexOf("view: setVisible true btnrelease");
        assertTrue(out.get(i - 1).startsWith("view: operation save success"));
        // After saving come the field locks, the release, the cancel-release button and a refresh,
        // then the store section with the newly added template.
        assertEquals(Arrays.asList("view: setEnable false templateuses,templatetype", "view: operation releaseop success", "view: setVisible true cancelrelease",
                "view: operation refresh success", "store:"), out.subList(i + 1, i + 6));
        assertTrue(out.get(i + 6).startsWith("  added fpm_template#"));
        // Cancelling release on stored template 8 runs and is followed by a refresh.
        assertEquals(Arrays.asList("view: operation cancelrelease success", "view: operation refresh success"),
                run(true, "[{'do':'operate','key':'cancelrelease'}]"));
    }

    @Test
    public void metricLookupOffersTheSystemsUnusedMetricsOrNeedsTheSystem() throws Exception {
        List<String> out = run(false, "[{'do':'f7','field':'newmetrictype','row':0},{'do':'set','field':'model','value':null},{'do':'f7','field':'newmetrictype','row':0}]");
        // The filter keeps system 1's Metric members not yet used, so 51 on the preset row is
        // excluded and only 52 is offered.
        assertTrue(out.contains("f7 newmetrictype: bos_listf7 status=ADDNEW show=Modal caption=统计分析指标 bill=fpm_member "
                + "filters=[(bodysystem = 1 and (dimtype = 'Metric') and (id not in [51]))] custom=[]"));
        assertTrue(out.contains("f7 newmetrictype rows [52]"));
        // With the system cleared, the second lookup ends in a tip and is cancelled.
        assertEquals(Arrays.asList("view: tip 请先选择基本信息-体系名称。", "f7 newmetrictype cancelled"), out.subList(out.size() - 2, out.size()));
    }

    @Test
    public void defaultFilterLookupOffersTheRowsEnabledChosenMembers() throws Exception {
        List<String> out = run(false, "[{'do':'set','field':'dimmemberscope','value':'1','row':1},{'do':'set','field':'plantemplatemember','value':[41,42],'row':1},"
                + "{'do':'f7','field':'defaultfilter','row':1}]");
        // The lookup filters on the row's dimension 103 and offers only 41 of the chosen 41 and
        // 42.
        assertTrue(out.get(1).startsWith("f7 defaultfilter: bos_listf7 status=ADDNEW show=Modal caption=默认过滤选项 bill=fpm_member filters=[(dimension = 103 and "));
        assertEquals("f7 defaultfilter rows [41]", out.get(2));
    }

    @Test
    public void memberScopeLookupOffersTheRowsEnabledMembers() throws Exception {
        // Before any scope choice, the lookup offers the enabled Currency members of system 1,
        // here just 41.
        assertEquals(Arrays.asList("f7 plantemplatemember: bos_listf7 status=ADDNEW show=Modal caption=维度成员范围选项 bill=fpm_member filters=[(dimension = 103 and "
                + "(dimtype = 'Currency') and (bodysystem = 1) and (enable = '1'))] custom=[]", "f7 plantemplatemember rows [41]"),
                run(false, "[{'do':'f7','field':'plantemplatemember','row':1}]"));
    }

    @Test
    public void systemLookupIsLimitedToAuthorizedSystems() throws Exception {
        // Only system 1 is authorised.
        assertEquals("f7 model rows [1]", run(false, "[{'do':'f7','field':'model'}]").get(1));
    }
}
