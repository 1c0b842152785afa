/*
 * Drives DimensionF7Plugin on a member lookup list through HostRunner. HostRunner takes one
 * quoted-JSON spec of stored records, form setup and scripted actions, and returns the printed
 * trace as a list of lines. Each test builds that spec through run, replays actions such as
 * setting a field, dumping the page cache or applying the list filter, and then looks for specific
 * trace lines. All tests share the STORE records, apart from one that runs on an empty store.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class DimensionF7PluginTest {

    /**
     * The form argument is spliced in right after the controls map, so it must be empty or start
     * with a comma, as the listFilters fragment does.
     */
    static List<String> run(String store, String form, String actions) throws Exception {
        return HostRunner.run("{'store':{" + store + "},'form':{'formId':'bos_listf7','billFormId':'fpm_member','list':true,"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.DimensionF7Plugin'],'fields':{'bodysystem':'fpm_bodysysmanage'},"
                + "'controls':{'treeview':'TreeView','searchmember':'Search'}" + form + "},'actions':[" + actions + "]}");
    }

    /**
     * System 11 has the older createtime, which is why the test with no preset system expects 11
     * to be picked. Both members belong to system 10.
     */
    static final String STORE = "'fpm_bodysysmanage':[{'id':10,'createtime':'2024-01-01'},{'id':11,'createtime':'2023-01-01'}],"
            + "'fpm_member':[{'id':1,'number':'O1','name':'Head','bodysystem':{'$entity':'fpm_bodysysmanage','id':10}},"
            + "{'id':2,'number':'O2','name':'Branch','bodysystem':{'$entity':'fpm_bodysysmanage','id':10}}]";

    @Test
    public void callersSystemIsLockedAndDimensionTypeFilterDropped() throws Exception {
        // The caller passes a system condition and a dimtype exclusion. Only the system condition
        // survives into the list filter.
        List<String> out = run(STORE, ",'listFilters':[['bodysystem','=',10],['dimtype','not in',['Subjects']]]",
                "{'do':'cache'},{'do':'filter'}");
        assertTrue(out.contains("view: setEnable false bodysystem"));
        assertTrue(out.contains("cache {extSelect=true, bodysystem=10}"));
        assertTrue(out.contains("filter [bodysystem = 10]"));
    }

    @Test
    public void oldestSystemIsTakenAndAClearedSystemComesBack() throws Exception {
        List<String> out = run(STORE, "", "{'do':'set','field':'bodysystem','value':null},{'do':'value','field':'bodysystem'}");
        assertTrue(out.contains("value bodysystem {id=11, createtime=2023-01-01}"));
        // With an empty store there is no system to fall back on, so the second trace line is the
        // error asking for a system to be created first.
        assertEquals("view: error 请先创建体系。", run("", "", "").get(1));
    }

    @Test
    public void searchFiltersListByNameOrNumber() throws Exception {
        List<String> out = run(STORE, "", "{'do':'searchenter','key':'searchmember','text':'Hea'},{'do':'filter'}");
        assertTrue(out.contains("control billlistap: refresh"));
        assertTrue(out.contains("filter rows [1]"));
    }

    @Test
    public void newSystemIsCachedAndTheTreeReloadsForIt() throws Exception {
        List<String> out = run(STORE, "", "{'do':'set','field':'bodysystem','value':10},{'do':'cache'}");
        // The line right after the echoed set action must be the view refresh, which ties the
        // reload directly to the new system value.
        assertEquals("view: refresh", out.get(out.indexOf("> {\"do\":\"set\",\"field\":\"bodysystem\",\"value\":10}") + 1));
        assertTrue(out.contains("cache {extSelect=true, bodysystem=10}"));
    }
}
