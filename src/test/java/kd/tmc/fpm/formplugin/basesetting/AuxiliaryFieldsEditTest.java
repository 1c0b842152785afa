/*
 * Checks AuxiliaryFieldsEdit in two scenarios. A new record saved from a list whose cache holds
 * system ids takes the first id as its system. Opening an enabled record for editing disables four
 * fields, and the view does nothing else.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class AuxiliaryFieldsEditTest {

    /**
     * Shared form spec in which bodysys refers to the fpm_bodysysmanage store.
     */
    private static final String FORM = "'formId':'fpm_auxiliaryfields','plugins':['kd.tmc.fpm.formplugin.basesetting.AuxiliaryFieldsEdit'],"
            + "'fields':{'bodysys':'fpm_bodysysmanage'}";

    @Test
    public void newFieldTakesFirstSystemOfListFilter() throws Exception {
        // The parent cache lists systems 12 and 34, in that order, and the saved record is
        // expected to point at 12.
        List<String> out = HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':12,'number':'S12'}]},'form':{" + FORM
                + ",'parentCache':{'AUXILIARY_LIST_MODEL_CASH_KEY':'[12, 34]'}},'actions':[{'do':'operate','key':'save'}]}");
        // The last output line is the saved record; it also serves as the failure message.
        assertTrue(out.get(out.size() - 1), out.get(out.size() - 1).contains("bodysys=12(S12)"));
    }

    @Test
    public void enabledFieldIsLockedWhenEdited() throws Exception {
        List<String> out = HostRunner.run("{'store':{'fpm_auxiliaryfields':[{'id':3,'enable':'1'}]},'form':{" + FORM
                + ",'status':'EDIT','pkId':3}}");
        // Keeping only view lines shows that the four setEnable calls are the only view actions,
        // and in this order.
        assertEquals("[view: setEnable false name, view: setEnable false comment, view: setEnable false number, view: setEnable false usetype]",
                out.stream().filter(l -> l.startsWith("view:")).collect(Collectors.toList()).toString());
    }
}
