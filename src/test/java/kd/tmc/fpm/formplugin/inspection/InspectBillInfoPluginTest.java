/*
 * Tests the plugin that lists bills that failed inspection, taken from the billInfo parameter,
 * which maps each entity type to bill ids and failure reasons. Only bills that still have store
 * rows appear, so ap_paybill 1 and 3 are listed while 2 and the ar_recbill bill are not. INPUT has
 * a %s slot for the actions JSON.
 */
package kd.tmc.fpm.formplugin.inspection;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class InspectBillInfoPluginTest {

    private static final String INPUT = "{'store':{'ap_paybill':[{'id':1,'billno':'P001'},{'id':3,'billno':'P003'}]},"
            + "'form':{'formId':'fpm_inspectbillinfo','plugins':['kd.tmc.fpm.formplugin.inspection.InspectBillInfoPlugin'],"
            + "'controls':{'entryentity':'EntryGrid'},'params':{'billInfo':[{'entityType':'ap_paybill',"
            + "'billFailedMap':{'1':'no rule','2':'gone','3':'no plan'}},{'entityType':'ar_recbill','billFailedMap':{'5':'x'}}]}},"
            + "'actions':[%s]}";

    @Test
    public void listsFailedBillsThatStillExist() throws Exception {
        List<String> out = HostRunner.run(String.format(INPUT, "{'do':'value','field':'entryentity'}"));
        assertTrue(out.contains("value entryentity [{entitytype=ap_paybill(ap_paybill), bizbillno=P001, bizbillid=1, failedreason=no rule}, "
                + "{entitytype=ap_paybill(ap_paybill), bizbillno=P003, bizbillid=3, failedreason=no plan}]"));
    }

    @Test
    public void linkOpensTheBillReadOnly() throws Exception {
        List<String> out = HostRunner.run(String.format(INPUT, "{'do':'link','key':'entryentity','field':'bizbillno','row':1}"));
        // Row 1 is bill 3, so the link opens ap_paybill 3 in view mode.
        assertTrue(out.contains("view: showForm ap_paybill status=VIEW show=Modal pkId=3"));
    }
}
