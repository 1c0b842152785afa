/*
 * Drives the supplement bill list plugin through HostRunner over a small store and checks the
 * lines it prints. run builds the list input from the shared DIMS fragment, two bills of system 1
 * and the list's filter and display columns, then plays the given actions. One test reads the
 * resulting column set; the other applies a filter and a cache action and checks the added org
 * restriction, the matching rows and the remembered system and org.
 */
package kd.tmc.fpm.formplugin.suppplement;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class SupplementBillListTest {

    /**
     * Single-quoted JSON fragment spliced into other stores, SupplementBillPluginTest's included:
     * system 1 has Org, Company and a custom REGION dimension named Region, plus a Counterparty
     * detail plan field.
     */
    static final String DIMS = "'fpm_dimension':[{'id':31,'number':'Org','name':'Org','basedata':'Org','bodysystem':1},"
            + "{'id':32,'number':'Company','name':'Company','basedata':'Company','bodysystem':1},"
            + "{'id':33,'number':'REGION','name':'Region','basedata':'Custom','bodysystem':1}],"
            + "'fpm_detailplanfields':[{'id':34,'bodysys':1,'name':'Counterparty','detaildimtype':'COUNTERPARTY_NAME','enable':'1'}]";

    private static List<String> run(String actions) throws Exception {
        // Bills 901 and 902 differ only in report org (11 and 12), so an org filter picks exactly
        // one; the third argument names the filter columns and the candidate list columns.
        return HostRunner.run(FpmListInput.list(DIMS + ",'fpm_supplement_bill':[{'id':901,'system':1,'reportorg':11},{'id':902,'system':1,'reportorg':12}]",
                "kd.tmc.fpm.formplugin.suppplement.SupplementBillList", "'formId':'fpm_supplement_bill','filterColumns':['system.id','reportorg.id'],"
                        + "'listColumns':['billno','company.name','settlement.name','settlement.number','custom1.name','custom2.name','opusername.name','bankcate.name']",
                actions));
    }

    @Test
    public void columnsFollowTheCurrentModelsDimensions() throws Exception {
        // Of the eight candidate columns, settlement.name, settlement.number and custom2.name are
        // left out, custom1 is captioned Region and opusername Counterparty.
        assertTrue(run("").contains("list columns [billno:billno, company.name:company.name, custom1.name:Region, "
                + "opusername.name:Counterparty, bankcate.name:bankcate.name]"));
    }

    @Test
    public void listKeepsAuthorisedOrgsAndRemembersSystemAndOrg() throws Exception {
        List<String> out = run("{'do':'filter','filters':[['system.id','=',1],['reportorg.id','=',11]]},{'do':'cache'}");
        // The plugin appends reportorg in [11, 13] to the two user filters; with org 11 asked for,
        // bill 901 is the only row left.
        assertTrue(out.contains("filter [system.id = 1, reportorg.id = 11, reportorg in [11, 13]]"));
        assertTrue(out.contains("filter rows [901]"));
        // The cache line ends with the two keys that SupplementBillPluginTest hands back as the
        // parent cache of a new bill.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("cache ") && l.endsWith("LIST_SELECTED_SYSTEM_CACHE_KEY=1, LIST_SELECTED_ORG_CACHE_KEY=11}")));
    }
}
