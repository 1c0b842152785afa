/*
 * Exercises the subject member edit plugin on fpm_membersubject, whose metadata maps it onto the
 * fpm_member table, so saved subjects show up in member lookups. The store has system 10 and three
 * subjects. Subject 5 is enabled with flow 1. Subject 6 is an opening subject (beginorendmark 1)
 * with flow 3 and is not a leaf. Subject 7 already links to 6. The run helper splices a form
 * fragment into the form spec: either NEW for a fresh subject under a cached parent, or a status
 * and pkId to edit a stored one. The tests cover inherited defaults, the ways combo items, the
 * formula editor round trip, flow-based lookups, the one-link rule for opening subjects and the
 * parent cache after save.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MemberSubjectEditPluginTest {

    static List<String> run(String form, String actions) throws Exception {
        // Both system fields reference system 10, so saved rows render as 10(SYS-001).
        String sys = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':10},'bodysysmanage':{'$entity':'fpm_bodysysmanage','id':10}";
        return HostRunner.run("{'metadata':{'fpm_membersubject':{'table':'fpm_member'}},'store':{'fpm_bodysysmanage':[{'id':10,'number':'SYS-001'}],"
                + "'fpm_member':[{'id':5,'number':'S05','flow':'1','enable':'1','ways':'1','dimtype':'Subjects'," + sys + "},"
                + "{'id':6,'number':'S06','name':'Opening','flow':'3','beginorendmark':'1','dimtype':'Subjects','isleaf':false," + sys + "},"
                + "{'id':7,'number':'S07','name':'Closing','linksubject':{'$entity':'fpm_member','id':6}," + sys + "}]},"
                + "'form':{'formId':'fpm_membersubject','plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberSubjectEditPlugin'],"
                + "'fields':{'bodysystem':'fpm_bodysysmanage','bodysysmanage':'fpm_bodysysmanage','parent':'fpm_member','linksubject':'fpm_member','linkendsubject':'fpm_member'},"
                + "'controls':{'linksubject':'BasedataEdit','parent':'BasedataEdit','ways':'ComboEdit'}," + form + "},"
                + "'actions':[" + actions + "]}");
    }

    /**
     * The parent cache names subject 5 while the data gives no flow or parent, so any flow or
     * parent seen after save comes from subject 5.
     */
    static final String NEW = "'parentCache':{'cache_subjectmember_id':'5'},'data':{'number':'S08','dimtype':'Subjects','enable':'1','bodysystem':10,'bodysysmanage':10}";

    @Test
    public void newSubjectStartsUnderCachedParentWithItsFlow() throws Exception {
        List<String> out = run(NEW, "{'do':'operate','key':'save'},{'do':'f7','field':'parent'}");
        // The saved row gains flow=1 and parent=5 from the cached subject, and it is the first new
        // record, id 100001.
        assertTrue(out.contains("  added fpm_member#100001 {number=S08, dimtype=Subjects, enable=1, bodysystem=10(SYS-001), bodysysmanage=10(SYS-001), flow=1, parent=5(S05), id=100001}"));
        // the subject form keeps its rows in the members' table: member lookups find the new subject
        assertTrue(out.contains("f7 parent rows [5, 100001]"));
    }

    @Test
    public void editedOpeningSubjectShowsItsClosingSubjectsAndNoDetailedReport() throws Exception {
        // Opening subject 6 is loaded in EDIT status and saved without changes.
        List<String> out = run("'status':'EDIT','pkId':6", "{'do':'operate','key':'save'}");
        assertTrue(out.contains("control ways: comboItems [0:手工录入, 1:汇总项, 2:公式项]"));
        // The last output line is the save of 6, and its linkendsubject holds subject 7, the
        // subject that links to 6.
        assertTrue(out.get(out.size() - 1).contains("linkendsubject=[{fbasedataid=7(S07)"));
    }

    @Test
    public void formulaEditorResultIsStored() throws Exception {
        // The close callback's expressiondesc and expression are what the save later records as
        // formula and as formulavalue and formulavalue_tag.
        List<String> out = run(NEW, "{'do':'click','key':'formula'},{'do':'closed','id':'close_formulaedit',"
                + "'data':{'expressiondesc':'[S05]','expression':'m5'}},{'do':'operate','key':'save'}");
        // The formula form opens with model set to the system id 10, and with id and both
        // expressions still null because the subject is unsaved.
        assertTrue(out.contains("view: showForm fpm_subjectformula status=ADDNEW show=Modal callback=close_formulaedit"
                + " params={expressDesc=null, model=10, express=null, id=null}"));
        assertTrue(out.get(out.size() - 1).contains("formula=[S05], formulavalue=m5, formulavalue_tag=m5"));
    }

    @Test
    public void lookupsFilterLinkedOpeningSubjectAndParentByFlow() throws Exception {
        List<String> out = run(NEW, "{'do':'f7','field':'linksubject'},{'do':'f7','field':'parent'}");
        // Only subject 6 is an opening subject of system 10, so it is the only link candidate.
        assertTrue(out.contains("f7 linksubject rows [6]"));
        // The parent lookup keeps subjects with the new subject's flow 1, which excludes 6 (flow
        // 3) and 7 (no flow).
        assertTrue(out.contains("f7 parent rows [5]"));
        // Without a parent cache there is no flow, and the parent lookup is refused with an error.
        assertTrue(run("'data':{'bodysystem':10}", "{'do':'f7','field':'parent'}").contains("view: error 请先选择流向"));
    }

    @Test
    public void openingSubjectLinkedElsewhereIsRefused() throws Exception {
        // Subject 6 is picked as the link even though 7 already links to it.
        List<String> out = run(NEW, "{'do':'f7','field':'linksubject','pick':[6]},{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: error 保存失败，期初科目“S06Opening”已被“S07Closing”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。"));
        // The refused link is cleared, so the saved row shows linksubject=null.
        assertTrue(out.get(out.size() - 1).contains("linksubject=null"));
    }

    @Test
    public void parentOfSavedSubjectIsRestoredOnNew() throws Exception {
        List<String> out = run(NEW, "{'do':'operate','key':'save'},{'do':'cache'},{'do':'operate','key':'new'},{'do':'cache'}");
        // After a save the cache holds the saved subject's parent id 5. After new it is empty
        // again.
        assertTrue(out.contains("cache {cache_subjectmember_upid=5}"));
        assertTrue(out.contains("cache {}"));
    }
}
