/*
 * Drives BodySysManageList through HostRunner over a store with three systems, one dimension and
 * three members. It checks the list filter, backup of a single record under numbered copy codes,
 * JSON export with download, the import dialog, and the refresh after delete.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class BodySysManageListTest {

    /** System 1 (monthly type enabled) has dimension 51 and members 11 and 12 (child of 11); system 2 has its type disabled. */
    private static List<String> run(String selected, String actions) throws Exception {
        // Reference to system 1, reused by the dimension and by members 11 and 12.
        String sys = "{'$entity':'fpm_bodysysmanage','id':1}";
        // The user's org is 100, which is the source of both member 11 and member 21. System 3
        // carries the code S2_BAK2 so that backup numbering of S2 can be checked.
        return HostRunner.run("{'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1','name':'体系一',"
                + "'applyrereportentry':[{'rereporttypestatus':'enable'}]},{'id':2,'number':'S2','applyrereportentry':[{'rereporttypestatus':'disable'}]},{'id':3,'number':'S2_BAK2'}],"
                + "'fpm_dimension':[{'id':51,'bodysystem':" + sys + "}],'fpm_member':[{'id':11,'number':'ORG','dimtype':'Org','bodysystem':" + sys + ","
                + "'dimension':{'$entity':'fpm_dimension','id':51},'sourceid':100},{'id':12,'number':'ORG1','bodysystem':" + sys + ","
                + "'parent':{'$entity':'fpm_member','id':11}},{'id':21,'dimtype':'Org','bodysystem':2,'sourceid':100}]},"
                + "'form':{'formId':'fpm_bodysysmanage','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.BodySysManageList'],"
                + "'selected':[" + selected + "]},'actions':[" + actions + "]}");
    }

    @Test
    public void listShowsAuthorisedSystemsWithEnabledReportTypes() throws Exception {
        // Only system 1, the one with an enabled report type, passes the filter.
        assertTrue(run("", "{'do':'filter'}").contains("filter rows [1]"));
    }

    @Test
    public void oneSystemIsBackedUpWithItsDimensionsAndMembers() throws Exception {
        // Two selected rows give only a tip, because backup works on one record.
        assertTrue(run("1,2", "{'do':'item','key':'bar_copy'}").contains("view: tip 不支持批量备份，请选择1条数据。"));
        // Backing up S1 creates S1_BAK1 with a suffixed name and a new entry id. Member 12 is
        // copied with its parent remapped to the copy of member 11.
        List<String> out = run("1", "{'do':'item','key':'bar_copy'},{'do':'operate','key':'sys_copy'}");
        assertTrue(out.contains("view: success 体系备份成功。"));
        assertTrue(out.contains("  added fpm_bodysysmanage#100001 {id=100001, number=S1_BAK1, name=体系一(备份), applyrereportentry=[{rereporttypestatus=enable, id=100005}]}"));
        assertTrue(out.contains("  added fpm_member#100004 {id=100004, number=ORG1, bodysystem=100001(S1_BAK1), parent=100003(ORG)}"));
        // S2's backup 1 was deleted and S2_BAK2 stands: the next one is S2_BAK3
        assertTrue(run("2", "{'do':'operate','key':'sys_copy'}").stream().anyMatch(l -> l.contains(", number=S2_BAK3, ")));
    }

    @Test
    public void oneSystemIsExportedAndDownloaded() throws Exception {
        // Export with no selection shows a tip.
        assertTrue(run("", "{'do':'operate','key':'bodysys_export'}").contains("view: tip 请选择一条数据进行导出"));
        List<String> out = run("1", "{'do':'operate','key':'bodysys_export'}");
        // The export file is named after the system code and begins with the system record.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("tempfile tempfile/1/S1.json: {\"fpm_bodysysmanage\":[{\"id\":1,\"number\":\"S1\"")));
        assertTrue(out.contains("view: download tempfile/1/S1.json"));
    }

    @Test
    public void importOpensDialog() throws Exception {
        // Import opens fpm_bodysysimport as a modal new form, and its close comes back under the
        // callback bodysys_import.
        assertTrue(run("", "{'do':'operate','key':'bodysys_import'}").contains("view: showForm fpm_bodysysimport status=ADDNEW show=Modal callback=bodysys_import"));
    }

    @Test
    public void deleteRefreshesList() throws Exception {
        // After the delete operation the list is refreshed.
        assertTrue(run("", "{'do':'operate','key':'deleteop'}").contains("view: operation refresh success"));
    }
}
