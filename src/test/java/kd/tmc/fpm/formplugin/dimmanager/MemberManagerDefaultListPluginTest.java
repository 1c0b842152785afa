/*
 * Checks MemberManagerDefaultListPlugin on the member list, with admin permission, two systems and
 * one member per dimension type. The tests read the list filter, the cached filter and the system
 * picker's filter from the trace.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MemberManagerDefaultListPluginTest {

    /**
     * A non-empty form fragment must begin with a comma, since it is appended after the plugins
     * entry.
     */
    static List<String> run(String form, String actions) throws Exception {
        return HostRunner.run("{'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10},{'id':11}],'fpm_member':["
                + "{'id':1,'dimtype':'Org'},{'id':2,'dimtype':'Subjects'},{'id':3,'dimtype':'Metric'},{'id':4,'dimtype':'Currency'}]},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member','list':true,'fields':{'bodysys':'fpm_bodysysmanage'},"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerDefaultListPlugin']" + form + "},'actions':[" + actions + "]}");
    }

    @Test
    public void defaultListHidesSubjectsAndMetrics() throws Exception {
        List<String> out = run("", "{'do':'filter'},{'do':'cache'}");
        // Without extSelect, rows 2 (Subjects) and 3 (Metric) are dropped, and the exclusion is
        // cached as a JSON filter under notdimtype.
        assertTrue(out.contains("filter rows [1, 4]"));
        assertTrue(out.contains("cache {notdimtype={\"p\":\"dimtype\",\"cp\":\"not in\",\"v\":[\"Subjects\",\"Metric\"],\"nests\":[]}}"));
        // With extSelect set to true in the page cache, all four rows return.
        assertTrue(run(",'cache':{'extSelect':'true'}", "{'do':'filter'}").contains("filter rows [1, 2, 3, 4]"));
    }

    @Test
    public void systemPickersOfferAuthorisedSystems() throws Exception {
        // Both stored systems are authorised for the admin user, so the picker filter lists ids 10
        // and 11.
        assertTrue(run("", "{'do':'filterf7','field':'bodysys.name'}").contains("filterf7 bodysys.name [id in [10, 11]]"));
    }
}
