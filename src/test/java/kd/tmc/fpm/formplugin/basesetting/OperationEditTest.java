/*
 * Tests the operation-picker form. The parent passes the available operations and those already
 * chosen, the entry grid lists them, and OK sends the picked ones back to the parent.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class OperationEditTest {

    private static List<String> run(String actions) throws Exception {
        // operator_selected names audit, the third operator, so on open the grid selects and
        // focuses row index 2.
        return HostRunner.run("{'form':{'formId':'fpm_billoperation','plugins':['kd.tmc.fpm.formplugin.basesetting.OperationEdit'],"
                + "'controls':{'entryentity':'EntryGrid','btnok':'Button'},'entries':{'key':'entryentity','name':'entryentity','type':'entryentity'},"
                + "'params':{'operator':[{'key':'save','name':'保存','type':'save'},{'key':'submit','name':'提交','type':'submit'},"
                + "{'key':'audit','name':'审核','type':'audit'}],'operator_selected':['audit']}},'actions':[" + actions + "]}");
    }

    @Test
    public void operationsShownWithCurrentOnesSelected() throws Exception {
        assertTrue(run("").contains("control entryentity: selectRows [2] focus 2"));
    }

    @Test
    public void chosenOperationsReturnToParent() throws Exception {
        // OK with no rows selected only gives the tip. After rows 0 and 2 are selected, OK returns
        // their names joined by ";" and keys joined by ",", in row order, and then closes.
        List<String> out = run("{'do':'rowclick','key':'entryentity','rows':[]},{'do':'click','key':'btnok'},"
                + "{'do':'rowclick','key':'entryentity','rows':[0,2]},{'do':'click','key':'btnok'}");
        assertTrue(out.contains("view: tip 请选择要操作的记录。"));
        assertTrue(out.contains("view: returnDataToParent {name=保存;审核, key=save,audit}"));
        assertTrue(out.contains("view: close"));
    }
}
