/*
 * Runs the dimension-member list plugin through the shared list runner and checks its system
 * filter, its cache entry and its guards on new and import.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DimensionMemberListTest {

    private static List<String> run(String actions) throws Exception {
        // The shared action strings name the system column bodysys.id, but this list's column is
        // bodysysmanage.id, so the key is renamed first.
        return FpmBaseFilterPluginTest.runList("DimensionMemberList", "fpm_dimensionmember", "-", actions.replace("bodysys.id", "bodysysmanage.id"));
    }

    /**
     * The chosen system 3 filter gains a condition limiting rows to the authorised models 3 and 1.
     * The choice is cached as KEY_MODEL_ID.
     */
    @Test
    public void listKeepsToAuthorisedModelsAndRemembersChosenSystem() throws Exception {
        List<String> out = run("{'do':'filter','filters':[['bodysys.id','=','3']]},{'do':'cache'}");
        assertTrue(out.contains("filter [bodysysmanage.id = '3', bodysysmanage.id in [3, 1]]"));
        assertTrue(out.get(out.size() - 2).endsWith("KEY_MODEL_ID=3}"));
    }

    @Test
    public void newNeedsSystemFilter() throws Exception {
        List<String> out = run("{'do':'filter'},{'do':'operate','key':'new'}");
        assertTrue(out.contains("view: tip 请选择体系过滤条件。"));
        assertTrue(out.contains("view: operation new cancelled"));
    }

    /**
     * Base-data import is cancelled with a tip pointing to the entry grid's own import.
     */
    @Test
    public void baseDataImportIsRefused() throws Exception {
        List<String> out = run("{'do':'operate','key':'importdata'}");
        assertTrue(out.contains("view: tip 请使用标准的单据体【导入】操作功能进行维度成员映射关系的导入。"));
        assertTrue(out.contains("view: operation importdata cancelled"));
    }
}
