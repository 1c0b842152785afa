/*
 * Runs ActualReleaseAmountFieldSelectorPlugin through HostRunner against a payment bill that has
 * amount fields on both the header and an entry, then checks the output lines. The grid must list
 * only the entry's amount fields, each shown as entry name dot field name. The field passed as
 * amountField must be preselected. The OK button must return the chosen field to the parent and
 * close the view.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ActualReleaseAmountFieldSelectorPluginTest {

    /**
     * Builds one scenario: metadata for cas_paybill, the form with its plugin, grid and button,
     * and params naming the entry and the current amount field. The caller's actions are spliced
     * in at the end.
     */
    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'metadata':{'cas_paybill':{'fields':{'actpayamount':{'type':'AmountProp','name':'实付金额'}},"
                + "'entries':{'entry':{'name':'明细','fields':{'e_actamt':{'type':'AmountProp','name':'实付金额'},'e_remark':{'name':'备注'},"
                + "'e_fee':{'type':'AmountProp','name':'手续费'}}}}}},'form':{'formId':'fpm_actualamountfield',"
                + "'plugins':['kd.tmc.fpm.formplugin.basesetting.ActualReleaseAmountFieldSelectorPlugin'],'controls':{'entryentity':'EntryGrid',"
                + "'btnok':'Button'},'params':{'businessEntityType':'cas_paybill','entryName':'entry','amountField':'entry.e_fee'}},'actions':[" + actions + "]}");
    }

    @Test
    public void amountFieldsOfEntryAreListed() throws Exception {
        // e_remark has no amount type and actpayamount is on the header, so neither one is listed.
        assertTrue(run("{'do':'value','field':'entryentity'}").contains("value entryentity [{fieldcode=entry.e_actamt, fieldname=明细.实付金额}, "
                + "{fieldcode=entry.e_fee, fieldname=明细.手续费}]"));
    }

    @Test
    public void parentsFieldIsPreselected() throws Exception {
        // entry.e_fee is the second listed field, so row 1 is selected before any action runs.
        assertTrue(run("").contains("control entryentity: selectRows [1]"));
    }

    @Test
    public void chosenFieldGoesBackToParent() throws Exception {
        // The first OK, with no rows chosen, only shows a tip. After row 0 is clicked, the second
        // OK returns that row's name and key and closes the view.
        List<String> out = run("{'do':'rowclick','key':'entryentity','rows':[]},{'do':'click','key':'btnok'},"
                + "{'do':'rowclick','key':'entryentity','row':0},{'do':'click','key':'btnok'}");
        assertTrue(out.contains("view: tip 请选择要操作的记录。"));
        assertTrue(out.contains("view: returnDataToParent {name=明细.实付金额, key=entry.e_actamt}"));
        assertTrue(out.contains("view: close"));
    }
}
