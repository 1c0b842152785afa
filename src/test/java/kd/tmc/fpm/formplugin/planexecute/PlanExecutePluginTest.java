/*
 * Tests the form plugin of one execution record, opening record 100 in VIEW with the link-search
 * flag set. The store links three records through originalrecordid: 100 points back at 50, and 120
 * points at 100. Detail field 81 makes businesspartner a base-data dimension of bd_bizpartner. The
 * tests read the related-record grid and a field value, follow links and try a delete.
 */
package kd.tmc.fpm.formplugin.planexecute;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class PlanExecutePluginTest {

    /**
     * actions is spliced into the array as comma-separated objects; everything else in the input
     * is fixed.
     */
    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1,'number':'S01'}],'fpm_detailplanfields':[{'id':81,'bodysys':1,"
                + "'detaildimtype':'BUSINESS_PARTNER','datatype':'basedata','basedatatype':'bd_bizpartner','enable':'1'}],"
                + "'bd_bizpartner':[{'id':91,'name':'Partner One'}],'ap_paybill':[{'id':7}],'bos_entityobject':[{'id':'ap_paybill'}],"
                + "'fpm_executeplan':[{'id':100,'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'businesspartner':'91','createtime':'2024-01-02','originalrecordid':50},"
                + "{'id':50,'billno':'E050','billbizetype':{'$entity':'bos_entityobject','id':'ap_paybill'},'bizbillid':7,'planexecuteop':'1','createtime':'2024-01-01'},"
                + "{'id':120,'billno':'E120','billbizetype':{'$entity':'bos_entityobject','id':'ap_paybill'},'bizbillid':8,'planexecuteop':'2',"
                + "'createtime':'2024-01-03','originalrecordid':100}]},'form':{'formId':'fpm_executeplan','pkId':100,'status':'VIEW',"
                + "'plugins':['kd.tmc.fpm.formplugin.planexecute.PlanExecutePlugin'],'controls':{'relate_entryentity':'EntryGrid'},"
                + "'params':{'param_from_link_search_child':true}},'actions':[" + actions + "]}");
    }

    @Test
    public void relatedRecordsNewestFirstAndBaseDataDimShownByName() throws Exception {
        // Both neighbours of record 100 are listed, newest createtime first: 120 (2024-01-03)
        // before 50 (2024-01-01). Operations 2 and 1 show as their texts, and the stored id '91'
        // shows as the partner's name.
        List<String> out = run("{'do':'value','field':'relate_entryentity'},{'do':'value','field':'businesspartner'}");
        assertTrue(out.contains("view: setVisible false bar_new,bar_modify"));
        assertTrue(out.contains("value relate_entryentity [{relate_id=120, relate_billno=E120, relate_billbizetype=ap_paybill, relate_bizbillid=8, "
                + "relate_bizbillcode=null, relate_planexecuteop=预占写入, relate_createtime=2024-01-03}, {relate_id=50, relate_billno=E050, "
                + "relate_billbizetype=ap_paybill, relate_bizbillid=7, relate_bizbillcode=null, relate_planexecuteop=实占写入, relate_createtime=2024-01-01}]"));
        assertTrue(out.contains("value businesspartner Partner One"));
    }

    @Test
    public void linksOpenRecordOrBillReadOnlyOrTipWhenGone() throws Exception {
        // Row 1 is record 50: its bill number opens record 50, and its bill code opens paybill 7,
        // both read-only. Row 0 is record 120, whose bill 8 has no paybill row, so a tip appears
        // instead.
        List<String> out = run("{'do':'link','key':'relate_entryentity','field':'relate_billno','row':1},"
                + "{'do':'link','key':'relate_entryentity','field':'relate_bizbillcode','row':1},"
                + "{'do':'link','key':'relate_entryentity','field':'relate_bizbillcode','row':0}");
        assertTrue(out.contains("view: showForm fpm_executeplan status=VIEW show=MainNewTabPage caption=fpm_executeplan pkId=50"));
        assertTrue(out.contains("view: showForm ap_paybill status=VIEW show=MainNewTabPage caption=ap_paybill pkId=7"));
        assertTrue(out.contains("view: tip 业务单据已删除。"));
    }

    @Test
    public void deleteIsRefused() throws Exception {
        // The delete is cancelled, and the tip directs the user to reverse the operation from the
        // business bill.
        List<String> out = run("{'do':'operate','key':'delete'}");
        assertTrue(out.contains("view: tip 不允许删除执行记录，请从业务单据进行逆向操作。"));
        assertTrue(out.contains("view: operation delete cancelled"));
    }
}
