/*
 * Feeds rows through MemberManagerSubjectImport on the member form and checks per-row failures,
 * the saved id list and the stored record. The store holds system 10 (number SYS-001, org 100),
 * the Subjects dimension 31, subject S1 and its child S11. The import action takes rows and
 * optional options such as importtype and KeyFields.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MemberManagerSubjectImportTest {

    /**
     * Rows name the system by its number through importprop instead of by id.
     */
    static final String SYS = "'bodysystem':{'importprop':'number','number':'SYS-001'}";

    static List<String> run(String actions) throws Exception {
        String sys = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':10}";
        // The metadata maps fpm_membersubject onto the fpm_member table, and user 7 runs the
        // import.
        return HostRunner.run("{'user':{'id':7},'metadata':{'fpm_membersubject':{'table':'fpm_member'}},'store':{'fpm_bodysysmanage':[{'id':10,'number':'SYS-001','org':{'id':100}}],"
                + "'fpm_dimension':[{'id':31,'number':'Subjects','basedata':'Subjects'," + sys + "}],"
                + "'fpm_member':[{'id':3,'number':'S1','dimtype':'Subjects','isleaf':true," + sys + "},"
                + "{'id':4,'number':'S11','dimtype':'Subjects','parent':{'$entity':'fpm_member','id':3}," + sys + "}]},"
                + "'form':{'formId':'fpm_member','plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerSubjectImport'],"
                + "'fields':{'bodysystem':'fpm_bodysysmanage','bodysysmanage':'fpm_bodysysmanage','dimension':'fpm_dimension',"
                + "'parent':'fpm_member'}},'actions':[" + actions + "]}");
    }

    @Test
    public void newSubjectGetsDefaultsAndParentByNumber() throws Exception {
        List<String> out = run("{'do':'import','rows':[{" + SYS + ",'number':'S2','name':'Bank','parent':{'number':'S1'}}]}");
        assertTrue(out.contains("import saved [{id=100001}]"));
        // Parent S1 resolves to id 3, and system and dimension resolve by number. Org 100 comes
        // from the system. Defaults include enable 1, level 1, isleaf true, ways 0 and flow 3,
        // with longnumber and fullname set from S2 and Bank.
        assertTrue(out.get(out.size() - 1).matches("  added fpm_member#100001 \\{bodysystem=10\\(SYS-001\\), number=S2, name=Bank,"
                + " parent=3\\(S1\\), bodysysmanage=10\\(SYS-001\\), dimtype=Subjects, dimension=31\\(Subjects\\), org=100, serial=\\d+, status=C,"
                + " enable=1, level=1, isleaf=true, ways=0, flow=3, longnumber=S2, fullname=Bank, .*"));
    }

    @Test
    public void badRowsFail() throws Exception {
        // Four bad rows: no system, a number already used in the system, ways 2 (formula), and an
        // unknown parent S9. Each fails with its own message, and none is saved.
        List<String> out = run("{'do':'import','rows':[{'number':'S5'},{" + SYS + ",'number':'S1'},{" + SYS + ",'number':'S6','ways':'2'},"
                + "{" + SYS + ",'number':'S7','parent':{'number':'S9'}}]}");
        assertTrue(out.contains("import row 1 failed: 请填写正确的体系。"));
        assertTrue(out.contains("import row 2 failed: 导入失败，本次新增S1科目编码在体系内已存在，请确认后再次操作。"));
        assertTrue(out.contains("import row 3 failed: 不允许直接导入公式项的计划科目，请修改为手工录入后再导入，公式请在系统中进行配置"));
        assertTrue(out.contains("import row 4 failed: 导入失败，上级科目“S9”填写不正确，请确认后再次操作。"));
        assertTrue(out.contains("import saved []"));
    }

    @Test
    public void overrideUpdatesExistingSubjectAndMarksItNonLeaf() throws Exception {
        // Override keyed on bodysystem and number updates S1 in place. S8 has no stored match and
        // fails.
        List<String> out = run("{'do':'import','options':{'importtype':'override','KeyFields':'bodysystem,number'},'rows':["
                + "{" + SYS + ",'number':'S1','name':'Cash2'},{" + SYS + ",'number':'S8'}]}");
        assertTrue(out.contains("import row 2 failed: 更新的数据不存在。"));
        assertTrue(out.contains("import saved [{id=3}]"));
        // S1, stored with isleaf true and parent of S11, comes back with isleaf false and the new
        // name Cash2.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  changed fpm_member#3 {id=3, number=S1, dimtype=Subjects, isleaf=false,")
                && l.contains("name=Cash2")));
    }
}
