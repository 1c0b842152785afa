/*
 * Checks on a bare fpm_plansumsubreport form that filter text is rewritten with dimension names
 * taken from the page cache.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanSumSubReportPluginTest {

    @Test
    public void filterKeysShowDimensionNames() throws Exception {
        // The cache maps main_dim_member to Org and custompagemember1 to Currency, and the
        // expected text shows their display names; filter_row_01 has no cache entry and keeps its
        // key.
        List<String> out = HostRunner.run("{'form':{'formId':'fpm_plansumsubreport',"
                + "'plugins':['kd.tmc.fpm.formplugin.report.ReportPlanSumSubReportPlugin'],"
                + "'cache':{'main_dim_member':'Org','custompagemember1':'Currency'}},"
                + "'actions':[{'do':'formatfilter','text':'main_dim_member: A01; custompagemember1: CNY; filter_row_01: X'}]}");
        assertTrue(out.toString(), out.contains("filter text: 编报主体: A01; 汇总币种: CNY; filter_row_01: X"));
    }
}
