/*
 * Drives the template base-info dialog through HostRunner using a JSON fixture and checks the
 * printed lines. run can replace the form's status and params, which makes the dialog behave as if
 * opened from the template list instead of with the fixture's default input. f7 narrows the output
 * to lookup lines. The tests cover how fields are filled, how combo options change, how reference
 * metrics are completed, validation on OK, and what each lookup offers.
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

/** The template base-info dialog, opened from the designer (default input) or from the template list. */
public class TemplateBaseInfoPluginTest {

    /**
     * Status is applied only together with params. A null params keeps the fixture's own status
     * and params. Lines starting with ">" or "open" are dropped before returning.
     */
    private static List<String> run(String status, String params, String actions) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template/baseinfo.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        if (params != null) {
            in.getJSONObject("form").put("status", status);
            in.getJSONObject("form").put("params", JSON.parseObject(params));
        }
        in.put("actions", JSON.parseArray(actions));
        return HostRunner.run(in.toJSONString()).stream().filter(l -> !l.startsWith(">") && !l.startsWith("open")).collect(Collectors.toList());
    }

    /**
     * Opens the named lookup on row 0 with the default input and keeps only lines starting with
     * "f7". Callers read index 1, the rows line.
     */
    private static List<String> f7(String field) throws Exception {
        return run(null, null, "[{'do':'f7','field':'" + field + "','row':0}]").stream().filter(l -> l.startsWith("f7")).collect(Collectors.toList());
    }

    /**
     * Opening of a params object naming the list plugin as source. Callers append the remaining
     * keys and the closing brace.
     */
    private static final String LIST = "{'source':'kd.tmc.fpm.formplugin.template.TemplateManageList',";

    @Test
    public void dialogIsFilledForNewEditedAndDesignerTemplates() throws Exception {
        // A new template from the list with modelId 1 gets the next number TPL005 and system S1.
        // Editing template 5 loads its report-type rows and amount unit 1000. The designer default
        // yields T09, type 2 and unit 10000.
        List<String> out = run("ADDNEW", LIST + "'modelId':'1'}", "[{'do':'value','field':'number'},{'do':'value','field':'model.number'}]");
        assertTrue(out.containsAll(Arrays.asList("value number TPL005", "value model.number S1")));
        out = run("EDIT", LIST + "'templateId':5}", "[{'do':'value','field':'reporttypeentry'},{'do':'value','field':'amountunit'}]");
        assertTrue(out.containsAll(Arrays.asList("view: setVisible true advconap", "value amountunit 1000",
                "value reporttypeentry [{reporttype=30(M), refrencepos=null, newreferencepos=[{fbasedataid=31(M01)}], auxiliaryfield=[], consultseat=1, refrenceorg=null, periodnum=2}]")));
        out = run(null, null, "[{'do':'value','field':'number'},{'do':'value','field':'templatetype'},{'do':'value','field':'amountunit'}]");
        assertTrue(out.containsAll(Arrays.asList("value number T09", "value templatetype 2", "value amountunit 10000")));
    }

    @Test
    public void amountUnitsFollowTheMainTableFlag() throws Exception {
        // Unticking the main-table flag adds the fromparent option and selects it. The two lines
        // before the last carry the new items and the value.
        List<String> out = run(null, null, "[{'do':'set','field':'ismaintable','value':false},{'do':'value','field':'amountunit'}]");
        assertEquals(Arrays.asList("control amountunit: comboItems [1:元, 1000:千元, 10000:万元, 1000000:百万元, 100000000:亿元, fromparent:取上级模板]",
                "value amountunit fromparent"), out.subList(out.size() - 3, out.size() - 1));
    }

    @Test
    public void summaryUseDropsTheDetailType() throws Exception {
        // Setting templateuses to 2 leaves 1:固定表 as the only template type.
        List<String> out = run(null, null, "[{'do':'set','field':'templateuses','value':'2'}]");
        assertEquals("control templatetype: comboItems [1:固定表]", out.get(out.size() - 2));
    }

    @Test
    public void baseMeasuresOfCalculatedReferenceMetricsAreAdded() throws Exception {
        // Choosing metric 33 alone yields 33 followed by 31 and 32, which the form adds on its
        // own.
        List<String> out = run(null, null, "[{'do':'set','field':'newreferencepos','value':[33],'row':0},{'do':'value','field':'reporttypeentry.newreferencepos'}]");
        assertEquals("value reporttypeentry.newreferencepos [{fbasedataid=33(M03)}, {fbasedataid=31(M01)}, {fbasedataid=32(M02)}]", out.get(out.size() - 2));
    }

    @Test
    public void okValidatesThenReturnsBaseInfo() throws Exception {
        // The default input fails the reference-metric check, so OK only shows a tip (the fifth
        // line).
        assertEquals("view: tip 保存失败，参考期间的参考指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                run(null, null, "[{'do':'click','key':'btnok'}]").get(4));
        // Report type 31 is not among the types the lookup offers (30 and 32), so OK rejects it.
        assertEquals("view: tip 请调整编报类型，因为所选适用编报类型中含有已禁用的数据。", run(null, null,
                "[{'do':'set','field':'newreferencepos','value':[31],'row':0},{'do':'set','field':'reporttype','value':31,'row':0},{'do':'click','key':'btnok'}]").get(4));
        // With reference metric 31 the input is valid, so OK returns the base info and closes.
        // Amount unit 10000 comes out as TEN_THOUSAND and template type 2 as DETAIL.
        List<String> out = run(null, null, "[{'do':'set','field':'newreferencepos','value':[31],'row':0},{'do':'click','key':'btnok'}]");
        assertEquals(Arrays.asList("view: returnDataToParent {\"templateBaseInfo\":{\"amountUnit\":\"TEN_THOUSAND\",\"description\":\"d\",\"detailIncludeSum\":false,"
                + "\"enable\":true,\"mainTable\":true,\"maxLineCount\":20,\"name\":\"设计表\",\"number\":\"T09\",\"reportTypeList\":[{\"auxiliaryFieldIds\":[],"
                + "\"consultSeatType\":\"BEFORE\",\"periodNum\":1,\"referencePosIds\":[31],\"referencePosTypeS\":[],\"referenceReportTypeId\":0,\"reportTypeId\":30}],"
                + "\"startLocation\":\"B2\",\"statAnalysisTemplateList\":[],\"systemId\":1,\"templateType\":\"DETAIL\",\"templateUses\":\"PLANING\"},\"viewStatus\":\"EDIT\"}",
                "view: close"), out.subList(4, 6));
    }

    @Test
    public void systemLookupIsLimitedToAuthorizedSystems() throws Exception {
        assertEquals("f7 model rows [1]", f7("model").get(1));
    }

    @Test
    public void reportTypeLookupOffersTypesEnabledInTheSystem() throws Exception {
        // Without a system, the report-type lookup shows a tip and is cancelled.
        assertEquals("f7 reporttype rows [30, 32]", f7("reporttype").get(1));
        assertEquals(Arrays.asList("view: tip 请先选择体系。", "f7 reporttype cancelled"),
                run(null, null, "[{'do':'set','field':'model','value':null},{'do':'f7','field':'reporttype','row':0}]").subList(4, 6));
    }

    @Test
    public void referenceSourceLookupOffersSameOrMoreFrequentTypes() throws Exception {
        // Clearing the row's report type makes the reference-source lookup refuse with a tip.
        assertEquals("f7 refrenceorg rows [30]", f7("refrenceorg").get(1));
        assertEquals(Arrays.asList("view: tip 请选择体系和适用编报类型。", "f7 refrenceorg cancelled"),
                run(null, null, "[{'do':'set','field':'reporttype','value':null,'row':0},{'do':'f7','field':'refrenceorg','row':0}]").subList(4, 6));
    }

    @Test
    public void statAnalysisTemplateLookupOffersReleasedTemplates() throws Exception {
        assertEquals("f7 statanalysistemplate rows [6]", f7("statanalysistemplate").get(1));
    }

    @Test
    public void referenceMetricAndAuxFieldLookupsFollowTheSystem() throws Exception {
        // Both lookups draw on the current system's members.
        assertEquals("f7 newreferencepos rows [10, 31, 32, 33, 34]", f7("newreferencepos").get(1));
        assertEquals("f7 auxiliaryfield rows [71]", f7("auxiliaryfield").get(1));
    }
}
