/*
 * Tests the approval dispose edit plugin on bill 1 opened in EDIT. The bill already holds one
 * entry for inflow collect bill 61, and the store also has outflow bills 62 and 63. After each
 * change to the entry, the plugin rewrites four labels in order: total, selected, flowin and
 * flowout. counters slices those four lines so the tests can compare them as a list.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ApprovalDisposeEditTest {

    /**
     * An empty business type stores '' on the bill, which is the case the add-detail operation
     * refuses.
     */
    private static List<String> run(String businessType, String actions) throws Exception {
        return run(businessType, actions, "");
    }

    /**
     * metadata is raw JSON text ending in a comma, placed before 'store'. Pass "" when none is
     * needed.
     */
    private static List<String> run(String businessType, String actions, String metadata) throws Exception {
        return HostRunner.run("{" + metadata + "'store':{'bos_org':[{'id':100,'number':'ORG1'}],'fpm_inoutcollect':[{'id':61,'billno':'IC61','inoutdirection':'1'},"
                + "{'id':62,'billno':'IC62','inoutdirection':'2'},{'id':63,'billno':'IC63','inoutdirection':'2'}],"
                + "'fpm_approvaldispose':[{'id':1,'billno':'AD1','businesstype':'" + businessType + "','applyorg':{'$entity':'bos_org','id':100},"
                + "'entryentity':[{'id':71,'entry_applyinfoid':61,'entry_billno':'IC61','entry_inoutdirection':'1'}]}]},"
                + "'form':{'formId':'fpm_approvaldispose','pkId':1,'status':'EDIT','plugins':['kd.tmc.fpm.formplugin.inoutpool.ApprovalDisposeEdit'],"
                + "'controls':{'entryentity':'EntryGrid','total':'Label','selected':'Label','flowin':'Label','flowout':'Label'}},"
                + "'actions':[" + actions + "]}");
    }

    /**
     * Assumes the four label lines are consecutive starting at from. subList throws if fewer than
     * four lines follow.
     */
    private static List<String> counters(List<String> out, int from) {
        return out.subList(from, from + 4);
    }

    @Test
    public void pendingCollectBillsAreAddedOnceWithCounters() throws Exception {
        assertTrue(run("", "{'do':'operate','key':'adddetailplan'}").contains("view: tip 请填写业务类型。"));
        List<String> out = run("A", "{'do':'operate','key':'adddetailplan'},{'do':'closed','id':'adddetailplan',"
                + "'type':'kd.bos.entity.datamodel.ListSelectedRowCollection','data':[{'primaryKeyValue':61,'billNo':'IC61'},"
                + "{'primaryKeyValue':62,'billNo':'IC62'},{'primaryKeyValue':63,'billNo':'IC63'}]},{'do':'rowclick','key':'entryentity','row':1}");
        // Index 1 holds the counters printed on open: one row, for bill 61, which is inflow.
        assertEquals(Arrays.asList("control total: text 1", "control selected: text 0", "control flowin: text 1", "control flowout: text 0"), counters(out, 1));
        // The lookup offers only collect bills of the same business type and apply org, with
        // approval status '0' and not abandoned.
        assertTrue(out.contains("view: showForm bos_listf7 status=ADDNEW show=Modal caption=请选择明细计划 callback=adddetailplan bill=fpm_inoutcollect "
                + "filters=[(businesstype = 'A' and (applyorg = 100) and (approvalstatus = '0') and (abandonstatus != '1'))]"));
        // Returning 61, 62 and 63 tips on 61 because it is already in the entry, and adds the two
        // outflow bills, so total becomes 3, flowin 1 and flowout 2.
        int tip = out.indexOf("view: tip 单据“IC61”已存在分录。");
        assertEquals(Arrays.asList("control total: text 3", "control selected: text 0", "control flowin: text 1", "control flowout: text 2"), counters(out, tip + 1));
        // The second set of counters starts five lines after the first, and the row click raises
        // selected to 1.
        assertEquals(Arrays.asList("control total: text 3", "control selected: text 1", "control flowin: text 1", "control flowout: text 2"), counters(out, tip + 6));
    }

    @Test
    public void rowLinkOpensSourceBillAndSubmitSavesFirstAndDeleteCloses() throws Exception {
        // The link opens source bill 61 read-only. Submit saves first. Delete closes the form,
        // which leaves the store removal as the last four output lines.
        List<String> out = run("A", "{'do':'link','key':'entryentity','field':'entry_billno','row':0},{'do':'operate','key':'submit'},"
                + "{'do':'operate','key':'delete'}");
        assertTrue(out.contains("view: showForm fpm_inoutcollect status=VIEW show=Modal pkId=61"));
        assertEquals("view: operation submit success ids=[1]", out.get(out.indexOf("view: operation save success ids=[1]") + 1));
        assertEquals(Arrays.asList("view: operation delete success ids=[1]", "view: close", "store:", "  removed fpm_approvaldispose#1"),
                out.subList(out.size() - 4, out.size()));
    }

    @Test
    public void deletingARowRecountsTheEntry() throws Exception {
        // The metadata declares deleteentry as a row operation on entryentity. Adding 62 gives two
        // rows, clicking row 1 selects 62, and deleting it brings the counts back to one inflow
        // row with nothing selected.
        List<String> out = run("A", "{'do':'closed','id':'adddetailplan','type':'kd.bos.entity.datamodel.ListSelectedRowCollection',"
                + "'data':[{'primaryKeyValue':62,'billNo':'IC62'}]},{'do':'rowclick','key':'entryentity','row':1},{'do':'operate','key':'deleteentry'}",
                "'metadata':{'fpm_approvaldispose':{'operations':[{'key':'deleteentry','name':'Delete row','entry':'entryentity'}]}},");
        assertEquals(Arrays.asList("control total: text 1", "control selected: text 0", "control flowin: text 1", "control flowout: text 0"),
                counters(out, out.indexOf("view: operation deleteentry success") + 1));
    }
}
