/*
 * Checks the analysis template list plugin on three templates of system 1: A01 (disabled) and A02
 * (enabled) are default query templates with uses 3 and 4, and P01 is a planning template with use
 * 1. run sets the selected row ids, plays the actions and keeps only the plugin's own view, filter
 * and column lines by dropping those that start with ">", "open" or "store".
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class AnalysisTemplateManageListTest {

    /**
     * Every org is permitted, and system 1 is the only system, so the list filter admits model 1.
     */
    private static final String STORE = "'perm':{'allOrgs':true},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1'}],"
            + "'fpm_member':[{'id':10,'dimtype':'Org','bodysystem':1}],'fpm_template':["
            + "{'id':1,'number':'A01','name':'分析一','model':{'$entity':'fpm_bodysysmanage','id':1},'dfquerytpl':true,'enable':'0','templateuses':'3'},"
            + "{'id':2,'number':'A02','name':'分析二','model':{'$entity':'fpm_bodysysmanage','id':1},'dfquerytpl':true,'enable':'1','templateuses':'4'},"
            + "{'id':3,'number':'P01','name':'编制','model':{'$entity':'fpm_bodysysmanage','id':1},'templateuses':'1'}]},";

    private static List<String> run(String selected, String actions) throws Exception {
        List<String> out = HostRunner.run("{" + STORE + "'form':{'formId':'fpm_template','list':true,'selected':" + selected
                + ",'plugins':['kd.tmc.fpm.formplugin.template.AnalysisTemplateManageList']},'actions':" + actions + "}");
        // Echoed actions, form opening and store dumps are removed so tests can compare whole
        // lists.
        return out.stream().filter(l -> !l.startsWith(">") && !l.startsWith("open") && !l.startsWith("store")).collect(Collectors.toList());
    }

    @Test
    public void copyOfSeveralRowsIsRefused() throws Exception {
        // With two rows selected, the copy is stopped by a tip before it runs.
        assertEquals(Arrays.asList("view: tip 请选择一条记录进行复制新增。", "view: operation copy cancelled"),
                run("[1,2]", "[{'do':'operate','key':'copy'}]"));
    }

    @Test
    public void enablingSecondDefaultQueryTemplateIsRefused() throws Exception {
        // A01 cannot be enabled while A02 of the same system is an enabled default query template;
        // enabling A02 itself finds no other one and succeeds.
        assertEquals(Arrays.asList("view: error 启用模板失败，体系下的模板【A02 分析二】已开启作为默认查询模板，不允许有多个默认模板，请确认。",
                "view: operation enable cancelled"), run("[1]", "[{'do':'operate','key':'enable'}]"));
        assertEquals(Arrays.asList("view: operation enable success ids=[2]"), run("[2]", "[{'do':'operate','key':'enable'}]"));
    }

    @Test
    public void releaseAfterConfirmationThenRefresh() throws Exception {
        // out.get(1) is the confirm prompt; answering Yes runs releaseop on the selected row and
        // then a refresh.
        List<String> out = run("[1]", "[{'do':'operate','key':'releaseconfirm'},{'do':'confirm','id':'releaseconfirm','result':'Yes'}]");
        assertTrue(out.get(1).startsWith("view: confirm releaseconfirm OKCancel 模板发布后不允许进行修改。"));
        assertEquals(Arrays.asList("view: operation releaseop success ids=[1]", "view: operation refresh success ids=[1]"), out.subList(2, 4));
    }

    @Test
    public void listShowsAnalysisAndStatisticTemplatesOfAuthorizedSystems() throws Exception {
        // The filter limits the list to authorised systems and to uses 4 and 3, so P01 with use 1
        // drops out.
        assertEquals(Arrays.asList("filter [model.id in [1], templateuses in [4, 3]]", "filter rows [1, 2]"),
                run("[]", "[{'do':'filter','filters':[]}]"));
    }

    @Test
    public void templateUseColumnFilterHidesPlanningAndSummary() throws Exception {
        // The use column's filter keeps items 3 and 4 of the four offered.
        assertEquals(Arrays.asList("column templateuses items [3, 4]"),
                run("[]", "[{'do':'columntypes','field':'templateuses','items':['1','2','3','4']}]"));
    }
}
