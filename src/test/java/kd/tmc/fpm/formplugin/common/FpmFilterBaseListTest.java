/*
 * Checks the filter panel behaviour shared by the fpm list plugins, using InnerCancelRecordList on
 * fpm_innercancelrecord with system, org and currency columns. FpmListInput.list supplies user 1
 * with org 100 and two models. Each model has org members tied to source orgs 100 or 101, and
 * model 1 also has a currency member.
 */
package kd.tmc.fpm.formplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class FpmFilterBaseListTest {

    private static final String PLUGIN = "kd.tmc.fpm.formplugin.innercancelrecord.InnerCancelRecordList";
    private static final String FORM = "'formId':'fpm_innercancelrecord','filterColumns':['systemid.id','orgid.id','currency.id'],"
            + "'fields':{'orgid':'fpm_member','currency':'fpm_member'}";

    @Test
    public void panelShowsAuthorisedModelsWithStoredDefaultAndItsOrgsAndCurrencies() throws Exception {
        // The stored default system 2 for user 1 selects Model B. Its only org member is 13, with
        // source 100, and it has no currency member, hence the empty list.
        List<String> out = HostRunner.run(FpmListInput.list("'fpm_default_system':[{'id':9,'user':1,'defaultsystemid':2}]", PLUGIN, FORM, ""));
        assertTrue(out.contains("filter column systemid.id default=2 items=[1:Model A, 2:Model B]"));
        assertTrue(out.contains("filter column orgid.id default= items=[13:Org 3]"));
        assertTrue(out.contains("filter column currency.id default= items=[]"));
    }

    @Test
    public void panelLookupsOfferAuthorisedEnabledMembersOfCurrentModel() throws Exception {
        // With no stored default, the lookups use model 1. Org 11 (source 100) is offered and 12
        // (source 101) is not. Currency 21 is offered.
        List<String> out = HostRunner.run(FpmListInput.list("", PLUGIN, FORM,
                "{'do':'filterf7','field':'orgid.id'},{'do':'filterf7','field':'currency.id'}"));
        assertTrue(out.contains("filterf7 orgid.id rows [11]"));
        assertTrue(out.contains("filterf7 currency.id rows [21]"));
    }

    @Test
    public void searchOnOtherModelRemembersItAndDropsOrgFilter() throws Exception {
        // Searching on model 2 with org 11, which belongs to model 1, keeps only the system filter
        // and reloads the org column from model 2.
        List<String> out = HostRunner.run(FpmListInput.list("", PLUGIN, FORM,
                "{'do':'search','values':{'systemid.id':['2'],'orgid.id':['11']}}"));
        assertTrue(out.contains("search [{FieldName=[systemid.id], Value=[2]}]"));
        assertTrue(out.contains("filter column orgid.id default= items=[13:Org 3]"));
        // Exactly one fpm_default_system row is added, for user 1 and system 2.
        assertEquals(1, out.stream().filter(l -> l.matches("  added fpm_default_system#\\d+ \\{user=1, defaultsystemid=2, .*")).count());
    }
}
