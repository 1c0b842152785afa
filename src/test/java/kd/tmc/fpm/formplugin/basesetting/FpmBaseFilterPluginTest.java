/*
 * Tests the shared body-system filter plugin on a match-rule list, and supplies the scene that the
 * other list tests reuse. STORE holds three systems, org members tying two of them to the
 * permitted orgs, a currency member and two dimensions of system 3, and user 1's saved default
 * system. runList splices a bill's rows into that scene and opens it as a list, with the opener's
 * system list under a given key. The tests cover the first panel, how a search on another system
 * changes the dependent dimension and currency columns and the saved default, and which rows each
 * panel lookup offers.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class FpmBaseFilterPluginTest {

    /** Systems 1 and 3 are authorised (orgs 100, 300), 2 is not; the user's default system is 1; system 3 has two dimensions and a currency. */
    static final String STORE = "'perm':{'orgs':[100,300]},'store':{"
            + "'fpm_bodysysmanage':[{'id':1,'number':'S1','name':'体系一'},{'id':2,'number':'S2','name':'体系二'},{'id':3,'number':'S0','name':'体系三'}],"
            + "'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,'sourceid':100},{'id':21,'dimtype':'Org','bodysystem':2,'sourceid':200},"
            + "{'id':31,'dimtype':'Org','bodysystem':3,'sourceid':300},{'id':41,'name':'人民币','dimtype':'Currency','bodysystem':3,'enable':'1'}],"
            + "'fpm_dimension':[{'id':51,'name':'币别','enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':3},'basedata':'Currency'},"
            + "{'id':52,'name':'期间','enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':3},'basedata':'Period'}],"
            + "'fpm_default_system':[{'id':61,'user':1,'defaultsystemid':1}]},'user':{'id':1}";

    /** A body-system list of the bill with rows 71..73 in systems 1..3, opened with the system param under key "[3, 1]". */
    static List<String> runList(String plugin, String bill, String key, String actions) throws Exception {
        // The replace puts the bill's rows just ahead of the 'fpm_default_system' key, so they
        // land inside the store map. It relies on that key appearing exactly once in STORE. The
        // key argument only names the params entry that holds "[3, 1]".
        return HostRunner.run("{" + STORE.replace("'fpm_default_system'", "'" + bill + "':[{'id':71,'bodysys':1},{'id':72,'bodysys':2},"
                + "{'id':73,'bodysys':3}],'fpm_default_system'") + ",'form':{'formId':'" + bill + "','list':true,'plugins':['kd.tmc.fpm.formplugin."
                + "basesetting." + plugin + "'],'filterColumns':['bodysys.id'],'params':{'" + key + "':'[3, 1]'}},'actions':[" + actions + "]}");
    }

    private static List<String> run(String actions) throws Exception {
        // Unlike runList, this scene passes no opener param and maps each of the three filter
        // columns to its entity. The panel default therefore has to come from user 1's saved
        // system, id 1.
        return HostRunner.run("{" + STORE + ",'form':{'formId':'fpm_matchrule','list':true,"
                + "'plugins':['kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin'],"
                + "'filterColumns':['bodysys.id','dimension.id','currency.id'],"
                + "'fields':{'bodysys':'fpm_bodysysmanage','dimension':'fpm_dimension','currency':'fpm_member'}},'actions':[" + actions + "]}");
    }

    @Test
    public void panelOffersAuthorisedSystemsWithUsersDefault() throws Exception {
        // System 2 is left out of the items because its only org member, org 200, is not among the
        // permitted orgs. With no search yet, the dimension column has neither a default nor
        // items.
        List<String> out = run("");
        assertTrue(out.contains("filter column bodysys.id default=1 items=[3:体系三, 1:体系一]"));
        assertTrue(out.contains("filter column dimension.id default= items=[]"));
    }

    @Test
    public void searchOnOtherSystemSavesDefaultDropsDimensionAndRebuildsCombos() throws Exception {
        // The search sets both system 3 and dimension 51, but the echoed search keeps only the
        // system value. Both dependent columns are refilled from system 3's records. The last
        // output line shows the user's default system rewritten to 3.
        List<String> out = run("{'do':'search','values':{'bodysys.id':['3'],'dimension.id':['51']}}");
        assertTrue(out.contains("search [{FieldName=[bodysys.id], Value=[3]}]"));
        assertTrue(out.contains("filter column dimension.id default= items=[51:币别, 52:期间]"));
        assertTrue(out.contains("filter column currency.id default= items=[41:人民币]"));
        assertTrue(out.get(out.size() - 1).contains("defaultsystemid=3"));
    }

    @Test
    public void panelLookupsKeepToAuthorisedSystemsAndCurrentSystem() throws Exception {
        // The search first switches to system 3. Each panel lookup is then checked: the system
        // lookup keeps to authorised systems 1 and 3, and the dimension and currency lookups keep
        // to system 3's records.
        List<String> out = run("{'do':'search','values':{'bodysys.id':['3']}},{'do':'filterf7','field':'bodysys.id'},"
                + "{'do':'filterf7','field':'dimension.id'},{'do':'filterf7','field':'currency.id'}");
        assertTrue(out.contains("filterf7 bodysys.id rows [1, 3]"));
        assertTrue(out.contains("filterf7 dimension.id rows [51, 52]"));
        assertTrue(out.contains("filterf7 currency.id rows [41]"));
    }
}
