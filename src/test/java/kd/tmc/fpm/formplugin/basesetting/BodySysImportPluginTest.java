/*
 * Runs BodySysImportPlugin through HostRunner on JSON export files. Uploads become temp files, and
 * the page cache keeps their names; removing an upload drops its name. The OK operation then
 * imports the files. New systems and their dimensions are re-created with fresh ids and remapped
 * references, and a system whose code already exists is skipped. The result is reported to the
 * parent when something was imported. When nothing was imported, an error is shown on the dialog
 * itself.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class BodySysImportPluginTest {

    /**
     * A file whose only system, S1, already exists in the store.
     */
    private static final String S1 = "{'name':'S1.json','content':'{\"fpm_bodysysmanage\":[{\"id\":1,\"number\":\"S1\"}]}'}";
    /**
     * A file with a new system S9 and a dimension that refers to it by id 9.
     */
    private static final String S9 = "{'name':'S9.json','content':'{\"fpm_bodysysmanage\":[{\"id\":9,\"number\":\"S9\"}],"
            + "\"fpm_dimension\":[{\"id\":90,\"bodysystem\":{\"$entity\":\"fpm_bodysysmanage\",\"id\":9}}]}'}";

    private static List<String> run(String actions) throws Exception {
        // The store starts with system S1 only.
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1'}]},'form':{'formId':'fpm_bodysysimport',"
                + "'plugins':['kd.tmc.fpm.formplugin.basesetting.BodySysImportPlugin'],'controls':{'attachmentpanelap':'AttachmentPanel'}},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void uploadedFilesAreKeptAndRemovedOnesDropped() throws Exception {
        // The uploads are expected at tempfile/1 and tempfile/2. Removing the second one leaves
        // only S1.json in the cache.
        List<String> out = run("{'do':'upload','key':'attachmentpanelap','files':[" + S1 + ",{'name':'x.json','content':'x'}]},"
                + "{'do':'remove','key':'attachmentpanelap','urls':['tempfile/2/x.json']},{'do':'cache'}");
        assertTrue(out.contains("cache {uploadFileName=[\"tempfile/1/S1.json\"]}"));
    }

    @Test
    public void importNeedsFileThenRunsInBackground() throws Exception {
        // OK before any upload gives an error. After S9 is uploaded, its system and dimension are
        // added with fresh ids, and the dimension now points at system 100001.
        List<String> out = run("{'do':'operate','key':'btnok'},{'do':'upload','key':'attachmentpanelap','files':[" + S9 + "]},"
                + "{'do':'operate','key':'btnok'}");
        assertTrue(out.contains("view: error 请先上传文件。"));
        assertTrue(out.get(out.size() - 2).startsWith("  added fpm_bodysysmanage#100001 {id=100001, number=S9}"));
        assertTrue(out.get(out.size() - 1).equals("  added fpm_dimension#100002 {id=100002, bodysystem=100001(S9)}"));
    }

    @Test
    public void outcomeGoesToListOrStaysOnFailure() throws Exception {
        // S1 and S9 together import one system, so the parent gets a tip and a refresh, and the
        // dialog closes.
        List<String> out = run("{'do':'upload','key':'attachmentpanelap','files':[" + S1 + "," + S9 + "]},{'do':'operate','key':'btnok'}");
        assertTrue(out.contains("parent view: tip 成功导入1个体系，体系编码“S1”已存在。"));
        assertTrue(out.contains("parent view: refresh"));
        assertTrue(out.contains("view: close"));
        // S1 alone imports nothing, so the same message shows as an error and the dialog stays
        // open.
        out = run("{'do':'upload','key':'attachmentpanelap','files':[" + S1 + "]},{'do':'operate','key':'btnok'}");
        assertTrue(out.contains("view: error 成功导入0个体系，体系编码“S1”已存在。"));
        assertTrue(!out.contains("view: close"));
    }
}
