/*
 * Checks the list plugin for execution records, using FpmListInput.list to wrap store rows, the
 * plugin class, form settings and actions into runner input. The store has three records: 501 is
 * live on system 1 with paybill code P007 (present as bill 7), 502 is deleted with code P008 (no
 * such bill), and 503 is on system 3.
 */
package kd.tmc.fpm.formplugin.planexecute;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class PlanExecuteListTest {

    /**
     * form is appended right after the selected rows, so any extra settings must start with a
     * comma.
     */
    private static List<String> run(String form, String actions) throws Exception {
        return HostRunner.run(FpmListInput.list("'bos_entityobject':[{'id':'ap_paybill'}],'ap_paybill':[{'id':7,'billno':'P007'}],"
                + "'fpm_executeplan':[{'id':501,'bodysys':1,'deleteflag':'0','billbizetype':{'$entity':'bos_entityobject','id':'ap_paybill'},'bizbillcode':'P007'},"
                + "{'id':502,'bodysys':1,'deleteflag':'1','billbizetype':{'$entity':'bos_entityobject','id':'ap_paybill'},'bizbillcode':'P008'},"
                + "{'id':503,'bodysys':3,'deleteflag':'0'}]",
                "kd.tmc.fpm.formplugin.planexecute.PlanExecuteList", "'formId':'fpm_executeplan','filterColumns':['bodysys.id'],'selected':[501,502]" + form, actions));
    }

    @Test
    public void listShowsUndeletedRecordsOfAuthorisedModels() throws Exception {
        List<String> out = run("", "{'do':'filter','filters':[['bodysys.id','=',1]]}");
        // The plugin adds deleteflag '0' and a system limit of [1, 2] to the panel filter, so 502
        // and 503 drop out.
        assertTrue(out.contains("filter [bodysys.id = 1, deleteflag = '0', bodysys in [1, 2]]"));
        assertTrue(out.contains("filter rows [501]"));
    }

    @Test
    public void linkSearchShowsPlainListWithoutPanelFilters() throws Exception {
        // On a link search the filter panel is hidden and only the passed id filter and the system
        // limit apply. Deleted 502 is therefore shown, while 503 is still cut by system.
        List<String> out = run(",'params':{'param_from_link_search_child':true},'listFilters':[['id','in',[501,502,503]]]",
                "{'do':'filter','filters':[['bodysys.id','=',1]]}");
        assertTrue(out.contains("view: setVisible false filtercontainerap,baritemap"));
        assertTrue(out.contains("filter [id in [501,502,503], bodysys in [1, 2]]"));
        assertTrue(out.contains("filter rows [501, 502]"));
    }

    @Test
    public void deleteRefusedAndBillLinkOpensBillOrTips() throws Exception {
        // Row 0's code P007 finds paybill 7 and opens it; row 1's code P008 finds no bill and
        // yields the "business bill deleted" tip.
        List<String> out = run("", "{'do':'operate','key':'delete'},{'do':'link','field':'bizbillcode','row':0},{'do':'link','field':'bizbillcode','row':1}");
        assertTrue(out.contains("view: operation delete cancelled"));
        assertTrue(out.contains("view: showForm ap_paybill status=ADDNEW show=MainNewTabPage caption=ap_paybill pkId=7"));
        assertTrue(out.contains("view: tip 业务单据已删除。"));
    }
}
