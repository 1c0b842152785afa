/*
 * Tests the inspection log list. The model list '[2, 1]' arrives in the
 * INSPECTION_CONFIG_MODEL_CACHE_KEY parameter, and the logs belong to model 2 (log 701) and model
 * 3 (log 702).
 */
package kd.tmc.fpm.formplugin.inspection;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class InspectionLogListTest {

    private static final String LOGS = "'fpm_inspection_log':[{'id':701,'bodysys':{'$entity':'fpm_bodysysmanage','id':2},"
            + "'inspection_config':{'$entity':'fpm_inspection_config','id':801}},{'id':702,'bodysys':3}]";

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run(FpmListInput.list(LOGS, "kd.tmc.fpm.formplugin.inspection.InspectionLogList",
                "'formId':'fpm_inspection_log','filterColumns':['bodysys.id'],'selected':[701],"
                        + "'params':{'INSPECTION_CONFIG_MODEL_CACHE_KEY':'[2, 1]'}", actions));
    }

    @Test
    public void modelPassedFromConfigListIsPreselected() throws Exception {
        // The first model in the parameter, 2, becomes the default of the model filter column.
        assertTrue(run("").contains("filter column bodysys.id default=2 items=[1:Model A, 2:Model B]"));
    }

    @Test
    public void logsAreRestrictedToAuthorisedModels() throws Exception {
        List<String> out = run("{'do':'filter'}");
        // Log 702 is left out because model 3 is not among the authorised [1, 2].
        assertTrue(out.contains("filter [bodysys.id in [1, 2]]"));
        assertTrue(out.contains("filter rows [701]"));
    }

    @Test
    public void configLinkOpensConfigReadOnlyInNewTab() throws Exception {
        List<String> out = run("{'do':'link','field':'inspection_config.number','row':0}");
        // The config number link opens config 801 of row 0 read-only in a new tab.
        assertTrue(out.contains("view: showForm fpm_inspection_config status=VIEW show=MainNewTabPage pkId=801"));
    }
}
