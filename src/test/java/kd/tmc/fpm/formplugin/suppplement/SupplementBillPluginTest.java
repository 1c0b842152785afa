/*
 * Opens the supplement bill form with its plugin on one fixed store and checks view commands,
 * values and lookup results. run splices each test's form options and actions into that store and
 * into a fixed set of controls, field entities and entry mappings; NEW gives a new bill the parent
 * cache a list leaves behind. Tests cover column visibility and captions taken from system 1's
 * dimensions, locking the report org once the bill is saved, lookups bound to the chosen system,
 * the plan balance query against report 801 and the custom dimension lookup filter.
 */
package kd.tmc.fpm.formplugin.suppplement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SupplementBillPluginTest {

    private static List<String> run(String form, String actions) throws Exception {
        // Only org 100 is permitted, and member 11 is the sole Org member with sourceid 100, so 11
        // is the one org the form may offer; subject 42 belongs to system 2, so a subject lookup
        // returning only 41 shows the system filter at work.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S01'}]," + SupplementBillListTest.DIMS + ","
                + "'fpm_member':[{'id':11,'number':'O1','dimtype':'Org','sourceid':100,'isleaf':'1','bodysystem':1},"
                + "{'id':12,'number':'O2','dimtype':'Org','sourceid':101,'isleaf':'1','bodysystem':1},{'id':41,'dimtype':'Subjects','bodysystem':1},"
                + "{'id':42,'dimtype':'Subjects','bodysystem':2},{'id':51,'number':'CNY','dimtype':'Currency','bodysystem':1},"
                + "{'id':61,'dimtype':'Period','bodysystem':1,'startdate':'2024-01-01','enddate':'2024-12-31'}],"
                + "'fpm_supplement_bill':[{'id':901,'billno':'SB1','billstatus':'C','system':{'$entity':'fpm_bodysysmanage','id':1},"
                + "'reportorg':{'$entity':'fpm_member','id':11},'registrantiondate':'2024-06-01','entryentity':[{'id':9011,'subject':41},{'id':9012,'subject':41,'company':77}]}],"
                + "'fpm_report':[{'id':801,'bodysys':1,'reportorg':11,'amountunit':'1000','maindimentry':[{'id':1,'subjectmem':41,'periodmem':{'$entity':'fpm_member','id':61},"
                + "'currencymem':{'$entity':'fpm_member','id':51},'planamt':10,'lockamt':2,'realamt':3},{'id':2,'subjectmem':41,'periodmem':{'$entity':'fpm_member','id':61},"
                + "'currencymem':{'$entity':'fpm_member','id':51},'planamt':8,'amountunit':'1'}]}]},"
                + "'form':{'formId':'fpm_supplement_bill','plugins':['kd.tmc.fpm.formplugin.suppplement.SupplementBillPlugin']," + form
                + "'controls':{'reportorg':'BasedataEdit','subject':'BasedataEdit','company':'BasedataEdit','settlement':'BasedataEdit','custom1':'BasedataEdit',"
                + "'custom2':'BasedataEdit','custom3':'BasedataEdit','opusername':'FieldEdit','entryentity':'EntryGrid'},'fields':{'system':'fpm_bodysysmanage',"
                + "'reportorg':'fpm_member','subject':'fpm_member','plancurrency':'fpm_member'},'entries':{'planbalance':'entryentity','plancurrency':'entryentity'}},"
                + "'actions':[" + actions + "]}");
    }

    /**
     * The org key holds both 12 and 11; the new bill is expected to end up with 11, the permitted
     * one.
     */
    private static final String NEW = "'parentCache':{'LIST_SELECTED_SYSTEM_CACHE_KEY':'1','LIST_SELECTED_ORG_CACHE_KEY':'[12, 11]'},";

    @Test
    public void newBillTakesListSystemAndPermittedOrgAndSystemColumns() throws Exception {
        List<String> out = run(NEW, "{'do':'value','field':'reportorg'}");
        // Index 0 is skipped; the next eight outputs hide settlement and every custom column, show
        // custom1 again for the single custom dimension, then caption custom1 and opusername from
        // the dimension and detail field names.
        assertEquals(Arrays.asList("view: setVisible true company", "view: setVisible false settlement", "view: setVisible false custom1,custom2,custom3",
                "view: setVisible true custom1", "control custom1: caption Region", "control custom1: displayName Region",
                "control opusername: caption Counterparty", "control opusername: displayName Counterparty"), out.subList(1, 9));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value reportorg {id=11, number=O1")));
    }

    @Test
    public void savedNewBillLocksOrg() throws Exception {
        List<String> out = run(NEW, "{'do':'operate','key':'save'}");
        // The org lock has to follow the save success directly.
        assertEquals("view: setEnable false reportorg", out.get(out.indexOf("view: operation save success ids=[100001]") + 1));
    }

    @Test
    public void memberLookupsNeedSystemAndFollowIt() throws Exception {
        // The second subject lookup runs after the system is cleared, so it must be refused.
        List<String> out = run(NEW, "{'do':'f7','field':'subject'},{'do':'f7','field':'reportorg'},{'do':'set','field':'system','value':null},"
                + "{'do':'f7','field':'subject'}");
        assertTrue(out.contains("f7 subject rows [41]"));
        assertTrue(out.contains("f7 reportorg rows [11]"));
        // The tip asks for a fund plan system to be chosen first.
        assertTrue(out.contains("view: tip 请先选择资金计划体系。"));
        assertTrue(out.contains("f7 subject cancelled"));
    }

    @Test
    public void savedBillLocksOrgAndGetsSmallestAvailablePlanBalance() throws Exception {
        // Stored bill 901 has two entry rows for subject 41, and report 801 for system 1 and org
        // 11 has two entries on that subject.
        List<String> out = run("'pkId':901,'status':'EDIT',", "{'do':'operate','key':'balancequery'},{'do':'value','field':'entryentity'}");
        assertTrue(out.contains("view: setEnable false reportorg"));
        // Row 9011 gets planbalance 8 and currency 51: entry 2 holds plan 8 at unit 1, while entry
        // 1 counts in the report's unit of 1000, and the test name takes the smaller available
        // amount; row 9012, which carries company 77, gets no balance.
        assertTrue(out.contains("value entryentity [{id=9011, subject=41, planbalance=8, plancurrency=51}, {id=9012, subject=41, company=77}]"));
    }

    @Test
    public void customDimensionLookupOffersEnabledMembersOfItsDimensionInTheSystem() throws Exception {
        List<String> out = run(NEW, "{'do':'f7','field':'custom1'}");
        // The filter binds the lookup to dimension 33 (REGION), system 1 and enabled members.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("f7 custom1: ") && l.contains("filters=[(dimension = 33 and (bodysystem = 1) and (enable = '1'))]")));
    }
}
