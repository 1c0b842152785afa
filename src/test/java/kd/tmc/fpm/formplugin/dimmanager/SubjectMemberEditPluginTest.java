/*
 * Exercises SubjectMemberEditPlugin on fpm_membersubject, which the metadata stores in the
 * fpm_member table. System 10 belongs to org 100. Subject 5 is not a leaf and has flow 1, and
 * subject 6 is an opening subject (beginorendmark 1). OPENER's parent cache supplies the system id
 * 10 and parent subject 5. The tests check what a new subject inherits, the refusal to open
 * without a system, the link lookup, the ways combo for a non-leaf subject, and the parent cache
 * after save.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SubjectMemberEditPluginTest {

    /**
     * The form fragment is spliced before the closing brace of the form spec, so it can set
     * parentCache, data, status or pkId.
     */
    static List<String> run(String form, String actions) throws Exception {
        return HostRunner.run("{'metadata':{'fpm_membersubject':{'table':'fpm_member'}},'store':{'fpm_bodysysmanage':[{'id':10,'number':'SYS-001','org':{'$entity':'bos_org','id':100}}],"
                + "'bos_org':[{'id':100,'number':'O1'}],"
                + "'fpm_member':[{'id':5,'number':'S05','isleaf':false,'flow':'1','dimtype':'Subjects','bodysystem':{'$entity':'fpm_bodysysmanage','id':10}},"
                + "{'id':6,'number':'S06','flow':'3','beginorendmark':'1','dimtype':'Subjects','bodysystem':{'$entity':'fpm_bodysysmanage','id':10}}]},"
                + "'form':{'formId':'fpm_membersubject','plugins':['kd.tmc.fpm.formplugin.dimmanager.SubjectMemberEditPlugin'],"
                + "'fields':{'bodysystem':'fpm_bodysysmanage','bodysysmanage':'fpm_bodysysmanage','org':'bos_org',"
                + "'parent':'fpm_member','linksubject':'fpm_member'},'controls':{'linksubject':'BasedataEdit','ways':'ComboEdit'},"
                + form + "},'actions':[" + actions + "]}");
    }

    static final String OPENER = "'parentCache':{'cache_subjectmember_bodysysmanager':'10','cache_subjectmember_id':'5'},'data':{'number':'S07'}";

    @Test
    public void newSubjectTakesOpenersSystemOrgParentAndEditedFormula() throws Exception {
        // The formula is edited before saving, so the saved row carries both the inherited fields
        // and the callback's expressions.
        List<String> out = run(OPENER, "{'do':'click','key':'formula'},{'do':'closed','id':'close_formulaedit',"
                + "'data':{'expressiondesc':'[S05]+1','expression':'m5+1'}},{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: showForm fpm_subjectformula status=ADDNEW show=Modal callback=close_formulaedit"
                + " params={expressDesc=null, model=10, express=null, id=null}"));
        // System 10 fills both bodysystem and bodysysmanage, org 100 comes from the system record,
        // and parent 5 and flow 1 come from the cached subject.
        assertTrue(out.contains("  added fpm_member#100001 {number=S07, bodysystem=10(SYS-001), bodysysmanage=10(SYS-001),"
                + " org=100(O1), parent=5(S05), flow=1, formula=[S05]+1, formulavalue=m5+1, formulavalue_tag=m5+1, id=100001}"));
    }

    @Test
    public void newSubjectWithoutSystemIsRefused() throws Exception {
        // With an empty form and no parent cache, the error is raised on open, because no actions
        // are run.
        assertTrue(run("'data':{}", "").contains("view: error 请选择对应的体系。"));
    }

    @Test
    public void linkSubjectLookupOffersOpeningBalanceSubjectsOfTheSystem() throws Exception {
        // Subject 6 is the only opening-balance subject in system 10, so it is the only row
        // offered.
        assertTrue(run(OPENER, "{'do':'f7','field':'linksubject'}").contains("f7 linksubject rows [6]"));
    }

    @Test
    public void nonLeafSubjectCannotChooseDetailedReport() throws Exception {
        // Subject 5 is not a leaf and is opened for edit, and the ways combo then shows the three
        // items listed.
        assertTrue(run("'status':'EDIT','pkId':5", "").contains("control ways: comboItems [0:手工录入, 1:汇总项, 2:公式项]"));
    }

    @Test
    public void parentOfSavedSubjectIsKeptForTheNextNewOne() throws Exception {
        List<String> out = run(OPENER, "{'do':'operate','key':'save'},{'do':'cache'},{'do':'operate','key':'new'},{'do':'cache'}");
        // Saving leaves parent id 5 in the cache under the upid key, and new clears it.
        assertTrue(out.contains("cache {cache_subjectmember_upid=5}"));
        assertTrue(out.contains("cache {}"));
    }
}
