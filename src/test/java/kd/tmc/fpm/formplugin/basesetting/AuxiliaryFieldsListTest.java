/*
 * Checks AuxiliaryFieldsList on the shared store from FpmBaseFilterPluginTest plus two records.
 * The list shows only records of an authorised system. A user filter on a system is combined with
 * the authorised-system condition. The chosen system id is left in the page cache.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class AuxiliaryFieldsListTest {

    @Test
    public void listKeepsToAuthorisedSystemsAndRemembersChosenOne() throws Exception {
        // Inserts the fpm_auxiliaryfields records into the shared store text just before its
        // fpm_default_system entry.
        List<String> out = HostRunner.run("{" + FpmBaseFilterPluginTest.STORE.replace("'fpm_default_system'",
                "'fpm_auxiliaryfields':[{'id':71,'bodysys':1},{'id':72,'bodysys':2}],'fpm_default_system'")
                + ",'form':{'formId':'fpm_auxiliaryfields','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.AuxiliaryFieldsList'],"
                + "'filterColumns':['bodysys.id']},'actions':[{'do':'filter'},{'do':'filter','filters':[['bodysys.id','=','1']]},{'do':'cache'}]}");
        // Only record 71, which belongs to system 1, passes the default filter.
        assertTrue(out.contains("filter rows [71]"));
        assertTrue(out.contains("filter [bodysys.id = '1', bodysys.id in [3, 1]]"));
        // The cache dump is the second-to-last line and must hold system 1.
        assertTrue(out.get(out.size() - 2), out.get(out.size() - 2).contains("AUXILIARY_LIST_MODEL_CASH_KEY=1"));
    }
}
