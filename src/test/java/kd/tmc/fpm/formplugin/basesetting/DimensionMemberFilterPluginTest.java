/*
 * Searching system 3 in the shared store must leave the dimension column of the filter panel with
 * only dimension 51. The Period and Metric dimensions are not offered, and no default is set.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class DimensionMemberFilterPluginTest {

    @Test
    public void dimensionComboLeavesOutPeriodAndMetric() throws Exception {
        List<String> out = HostRunner.run("{" + FpmBaseFilterPluginTest.STORE + ",'form':{'formId':'fpm_dimensionmember','list':true,"
                + "'plugins':['kd.tmc.fpm.formplugin.basesetting.DimensionMemberFilterPlugin'],'filterColumns':['bodysysmanage.id','dimension.id']},"
                + "'actions':[{'do':'search','values':{'bodysysmanage.id':['3']}}]}");
        assertTrue(out.contains("filter column dimension.id default= items=[51:币别]"));
    }
}
