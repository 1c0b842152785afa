/*
 * Checks the inner cancellation record list plugin through FpmListInput.list, which packs store
 * rows, the plugin class, list options and actions into HostRunner input. Records 501 to 503 point
 * at sum plan 601 (status B) or 602 (status A). Each test checks the filter the plugin finally
 * builds and the rows that pass it.
 */
package kd.tmc.fpm.formplugin.innercancelrecord;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class InnerCancelRecordListTest {

    private static final String PLUGIN = "kd.tmc.fpm.formplugin.innercancelrecord.InnerCancelRecordList";
    /**
     * 501 has org 11, plan 601 and currency 21. 502 has org 11 and plan 602. 503 has org 12 and
     * plan 601.
     */
    private static final String RECORDS = "'fpm_reportplansum':[{'id':601,'planstatus':'B'},{'id':602,'planstatus':'A'}],"
            + "'fpm_innercancelrecord':[{'id':501,'currency':21,'orgid':{'$entity':'fpm_member','id':11},'sumplanrecordid':{'$entity':'fpm_reportplansum','id':601}},"
            + "{'id':502,'orgid':{'$entity':'fpm_member','id':11},'sumplanrecordid':{'$entity':'fpm_reportplansum','id':602}},"
            + "{'id':503,'orgid':{'$entity':'fpm_member','id':12},'sumplanrecordid':{'$entity':'fpm_reportplansum','id':601}}]";

    @Test
    public void listShowsEnabledSumPlanRecordsOfAuthorisedOrgs() throws Exception {
        List<String> out = HostRunner.run(FpmListInput.list(RECORDS, PLUGIN, "'formId':'fpm_innercancelrecord','filterColumns':['systemid.id']",
                "{'do':'filter','filters':[['currency','=',21]]}"));
        // The plugin appends plan status 'B' and the authorised orgs [11, 13] to the user's
        // currency filter. 502 fails on status A and 503 fails on org 12, which leaves only 501.
        assertTrue(out.contains("filter [currency = 21, sumplanrecordid.planstatus = 'B', orgid in [11, 13]]"));
        assertTrue(out.contains("filter rows [501]"));
    }

    @Test
    public void linkSearchShowsPlainListKeepingOnlyCallersFilters() throws Exception {
        // The link-search parameter makes the list a plain child view, and the caller's
        // listFilters select plan 602.
        List<String> out = HostRunner.run(FpmListInput.list(RECORDS, PLUGIN, "'formId':'fpm_innercancelrecord',"
                + "'filterColumns':['systemid.id'],'params':{'param_from_link_search_child':true},'listFilters':[['sumplanrecordid','=',602]],"
                + "'controls':{'splitcontainerap':'SplitContainer'}", "{'do':'filter','filters':[['currency','=',21]]}"));
        assertTrue(out.contains("view: setVisible false filtercontainerap,submit,audit,baritemap"));
        assertTrue(out.contains("control splitcontainerap: hidePanel left true"));
        // The user's currency filter and the status condition are both absent, and only the
        // caller's filter and the org restriction remain, so 502 (plan status A) shows.
        assertTrue(out.contains("filter [sumplanrecordid = 602, orgid in [11, 13]]"));
        assertTrue(out.contains("filter rows [502]"));
    }

    @Test
    public void declareDateRangeOverAYearIsTipped() throws Exception {
        // 2024 is a leap year, so 2024-01-01 to 2025-01-01 spans 366 days and is tipped, while the
        // range ending 2024-12-31 spans 365 days and is not, which gives exactly one tip.
        List<String> out = HostRunner.run(FpmListInput.list(RECORDS, PLUGIN, "'formId':'fpm_innercancelrecord'",
                "{'do':'search','values':{'declarestartdate':['2024-01-01','2025-01-01']}},"
                        + "{'do':'search','values':{'declarestartdate':['2024-01-01','2024-12-31']}}"));
        assertTrue(out.stream().filter(l -> l.equals("view: tip 申报开始日期自定义时间不能超过365天。")).count() == 1);
    }
}
