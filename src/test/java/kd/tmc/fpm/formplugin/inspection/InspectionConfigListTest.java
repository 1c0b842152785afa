/*
 * Tests the inspection config list. It covers the model filter, opening the log list for the
 * searched model, and running an inspection for one selected config. Config 801 belongs to model 2
 * and config 802 to model 5.
 */
package kd.tmc.fpm.formplugin.inspection;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class InspectionConfigListTest {

    /**
     * selected is a JSON array of selected primary keys.
     */
    private static List<String> run(String selected, String actions) throws Exception {
        return HostRunner.run(FpmListInput.list("'fpm_inspection_config':[{'id':801,'bodysys':{'$entity':'fpm_bodysysmanage','id':2}},{'id':802,'bodysys':5}]",
                "kd.tmc.fpm.formplugin.inspection.InspectionConfigList",
                "'formId':'fpm_inspection_config','filterColumns':['bodysys.id'],'selected':" + selected, actions));
    }

    @Test
    public void configsOfAuthorisedModelsAndSearchedModelGoesToLogList() throws Exception {
        List<String> out = run("[]", "{'do':'search','values':{'bodysys.id':['2']}},{'do':'operate','key':'inspectionlog'}");
        // The searched model '2' is kept and the authorised models [1, 2] are added, so 802 (model
        // 5) drops out.
        assertTrue(out.contains("filter [bodysys.id = '2', bodysys.id in [1, 2]]"));
        assertTrue(out.contains("filter rows [801]"));
        // The searched model is passed to the log list under INSPECTION_CONFIG_MODEL_CACHE_KEY.
        assertTrue(out.contains("view: showForm null status=ADDNEW show=MainNewTabPage caption=巡检日志 "
                + "params={INSPECTION_CONFIG_MODEL_CACHE_KEY=2} bill=fpm_inspection_log filters=[]"));
    }

    @Test
    public void inspectionRunsForOneSelectedConfig() throws Exception {
        // Selecting two configs is refused.
        assertTrue(run("[801,802]", "{'do':'operate','key':'execinspection'}").contains("view: tip 请选择一条记录执行巡检"));
        // Closing the dialog with its data runs the scheduled job and writes a log row.
        List<String> out = run("[801]", "{'do':'operate','key':'execinspection'},{'do':'closed','id':'execinspection','entity':'fpm_exec_inspection',"
                + "'data':{'exectype':'1','startdate':'2024-01-01','enddate':'2024-03-31','exec_org_scope':[{'fbasedataid':{'$entity':'fpm_member','id':13}}]}}");
        assertTrue(out.contains("view: showForm fpm_exec_inspection status=ADDNEW show=Modal caption=执行巡检 callback=execinspection params={inspectionConfigId=801}"));
        assertTrue(out.contains("job 执行巡检调度任务 ended: {\"success\":true}"));
        assertTrue(out.contains("view: success 执行成功。"));
        // The log id is matched with \d+. The dates come back as midnight timestamps, and only the
        // org scope was filled.
        assertTrue(out.stream().anyMatch(l -> l.matches("  added fpm_inspection_log#\\d+ \\{bodysys=2\\(S02\\), inspection_config=801, exectype=1, "
                + "startdate=2024-01-01 00:00:00, enddate=2024-03-31 00:00:00, periodscope=\\[\\], orgscope=\\[13\\], .*")));
    }
}
