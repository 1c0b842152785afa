/*
 * Exercises MemberEditPlugin on the member edit form against one fixed store. The store holds
 * system 10 tied to org 100, an Org member tree under O1, subjects S1, S2 and S0, a template that
 * uses S1, and a report on O6. A real SQL table mirrors the sort codes of members 2 and 7, so
 * re-coding after a move can be read back through Store. Each test passes a form status, primary
 * key or params plus a script of set, operate, confirm, f7 or click actions. Several tests compare
 * neighbouring trace lines to pin down the order of operations.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;

public class MemberEditPluginTest {

    /**
     * The form fragment is appended after the controls map inside form, so callers pass entries
     * with no leading comma and the run adds it.
     */
    static List<String> run(String form, String actions) throws Exception {
        String sys = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':10}";
        // The org and subject fragments give each member its dimtype, its dimension id (30 or 31)
        // and system 10.
        String org = "'dimtype':'Org','dimension':{'id':30}," + sys;
        String subject = "'dimtype':'Subjects','dimension':{'id':31}," + sys;
        // S2's formula names Cash while its formulavalue refers to 3, the id of S1. The rename
        // test relies on this to expect [Funds]+1 afterwards. Member 6 is a summary member
        // referenced by report 80.
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':10,'org':{'$entity':'bos_org','id':100}}],"
                + "'bos_org':[{'id':100,'number':'O1'}],'fpm_member':["
                + "{'id':1,'number':'O1','parent':{'id':0}," + org + "},"
                + "{'id':2,'number':'O2','level':2,'sortcode':'0001!0001','longnumber':'O1!O2','parent':{'$entity':'fpm_member','id':1}," + org + "},"
                + "{'id':7,'number':'O7','level':3,'sortcode':'0001!0001!0001','longnumber':'O1!O2!O7','parent':{'$entity':'fpm_member','id':2}," + org + "},"
                + "{'id':6,'number':'O6','sortcode':'0002','issum':true,'parent':{'$entity':'fpm_member','id':1}," + org + "},"
                + "{'id':3,'number':'S1','name':'Cash','parent':{'id':0},'flow':'1','ways':'0'," + subject + "},"
                + "{'id':4,'number':'S2','formula':'[Cash]+1','formulavalue':'[3]+1','ways':'2'," + subject + "},"
                + "{'id':5,'number':'S0','name':'Open'," + subject + "}],"
                + "'fpm_template':[{'id':90,'model':10,'dimsettingentry':[{'plantemplatemember':[{'fbasedataid':{'$entity':'fpm_member','id':3}}]}]}],"
                + "'fpm_report':[{'id':80,'reportorg':{'$entity':'fpm_member','id':6}}]},"
                + "'sql':['create table t_fpm_member (fid bigint primary key, fsortcode varchar(200))',"
                + "\"insert into t_fpm_member values (2,'0001!0001'),(7,'0001!0001!0001')\"],"
                + "'form':{'formId':'fpm_member','plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberEditPlugin'],"
                + "'fields':{'bodysystem':'fpm_bodysysmanage','parent':'fpm_member','linksubject':'fpm_member'},"
                + "'controls':{'sumtype':'ComboEdit','relcaporg':'OrgEdit','caporg':'OrgEdit','bodysysmanage':'BasedataEdit',"
                + "'flow':'ComboEdit','ways':'ComboEdit','parent':'BasedataEdit'}," + form + "},'actions':[" + actions + "]}");
    }

    @Test
    public void newMemberFromListIsPrefilledCheckedSavedAuditedAndReturned() throws Exception {
        // The params mimic opening the form from the list for the Org dimension of system 10. Only
        // the number is typed, yet the saved record also carries the system, dimtype and dimension
        // from the params.
        List<String> out = run("'params':{'bodysystem':'10','dimensionNumber':'Org','dimensionId':'30'},'data':{'number':'O3'}",
                "{'do':'operate','key':'save'}");
        assertTrue(out.contains("control sumtype: comboItems [1:+, 2:-, 3:~]"));
        assertTrue(out.contains("control caporg: mustInput true"));
        assertTrue(out.contains("view: setVisible false sumtype"));
        // The line right after beforsave must be saveorg, so the org-specific save runs
        // immediately after the pre-save step.
        assertEquals("view: operation saveorg success", out.get(out.indexOf("view: operation beforsave success") + 1));
        assertTrue(out.contains("view: returnDataToParent CLOSE_REFESHMEMBER"));
        // The added record must be the final trace line: serial may be any digits, status is C,
        // and id is the first generated id, 100001.
        assertTrue(out.get(out.size() - 1).matches("  added fpm_member#100001 \\{number=O3, bodysystem=10, dimtype=Org, dimension=30,"
                + " serial=\\d+, status=C, id=100001}"));
    }

    @Test
    public void duplicateNumberIsRefused() throws Exception {
        // Member 6 is given number O2, which member 2 already uses in the store.
        List<String> out = run("'status':'EDIT','pkId':6", "{'do':'set','field':'number','value':'O2'},{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: error 已存在相同编码的成员信息，不可添加相同数据。"));
        // The parent field is also disabled when member 6 is loaded for edit.
        assertTrue(out.contains("view: setEnable false parent"));
    }

    @Test
    public void movedOrgMemberGetsNewSortCodesWithDescendants() throws Exception {
        // Member 2 (sort code 0001!0001) is moved under member 6 (sort code 0002). The result is
        // read from the SQL table rather than from the trace.
        run("'status':'EDIT','pkId':2", "{'do':'set','field':'parent','value':6},{'do':'operate','key':'save'}");
        List<String> codes = new ArrayList<>();
        try (ResultSet rs = Store.get().sql().createStatement().executeQuery("select fid, fsortcode from t_fpm_member order by fid")) {
            while (rs.next()) {
                codes.add(rs.getLong(1) + "=" + rs.getString(2));
            }
        }
        // The moved member becomes 0002!ZZZZ. Its child 7 keeps its last segment 0001 under the
        // new prefix, giving 0002!ZZZZ!0001.
        assertEquals("[2=0002!ZZZZ, 7=0002!ZZZZ!0001]", codes.toString());
    }

    @Test
    public void formulaSubjectNeedsFormulaAndLeavingFormulaWayClearsIt() throws Exception {
        // There are two saves. The first empties the formula while ways stays 2 and must fail. The
        // second switches ways to 0 and must succeed.
        List<String> out = run("'status':'EDIT','pkId':4", "{'do':'set','field':'formula','value':''},{'do':'operate','key':'save'},"
                + "{'do':'set','field':'ways','value':'0'},{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: error 当填报方式为公式项，公式必须指定"));
        // The last trace line is the saved record: formula and formulavalue are both null once the
        // formula way is left.
        assertTrue(out.get(out.size() - 1).contains("formula=null, formulavalue=null, ways=0,"));
        assertTrue(out.get(out.size() - 1).contains("formulavalue_tag=null"));
    }

    @Test
    public void confirmedSubjectWithoutLinkedOpeningRenamesItInOtherFormulas() throws Exception {
        // S1 is renamed to Funds and made a formula item with text [Open], linked to S0. Its
        // formulavalue_tag holds [9], not 5, the id of the linked subject.
        List<String> out = run("'status':'EDIT','pkId':3", "{'do':'set','field':'name','value':'Funds'},{'do':'set','field':'ways','value':'2'},"
                + "{'do':'set','field':'formula','value':'[Open]'},{'do':'set','field':'formulavalue_tag','value':'[9]'},"
                + "{'do':'set','field':'linksubject','value':5},{'do':'operate','key':'save'},"
                + "{'do':'confirm','id':'savesubject_callback','result':'Yes'}");
        assertTrue(out.contains("view: setEnable false parent"));
        // The confirmation names the subjects as number plus name, already using the new name
        // Funds.
        assertTrue(out.contains("view: confirm savesubject_callback YesNo “S1Funds”的公式项表达式中未含关联期初科目“S0Open”，请确认是否继续保存。"));
        // Answering Yes must trigger the savesubject operation directly: it is the line right
        // after the echoed confirm action.
        assertEquals("view: operation savesubject success", out.get(out.indexOf("> {\"do\":\"confirm\",\"id\":\"savesubject_callback\",\"result\":\"Yes\"}") + 1));
        assertTrue(out.contains("view: operation save success ids=[3]"));
        // The final line is S2 stored again, with its formula rewritten from [Cash]+1 to [Funds]+1
        // after S1's rename.
        assertTrue(out.get(out.size() - 1).contains("formula=[Funds]+1"));
    }

    @Test
    public void formulaChecksRunAgainOnTheSaveAfterAConfirmedOne() throws Exception {
        // The same confirmed save as in the previous test, followed by emptying the formula and
        // saving once more.
        List<String> out = run("'status':'EDIT','pkId':3", "{'do':'set','field':'ways','value':'2'},"
                + "{'do':'set','field':'formula','value':'[Open]'},{'do':'set','field':'formulavalue_tag','value':'[9]'},"
                + "{'do':'set','field':'linksubject','value':5},{'do':'operate','key':'save'},"
                + "{'do':'confirm','id':'savesubject_callback','result':'Yes'},{'do':'set','field':'formula','value':''},{'do':'operate','key':'save'}");
        // The formula-required error must appear after the successful save, so a confirmed save
        // does not exempt the next save from the checks.
        assertTrue(out.lastIndexOf("view: error 当填报方式为公式项，公式必须指定") > out.indexOf("view: operation save success ids=[3]"));
    }

    @Test
    public void parentLookupKeepsToTheMembersSystemAndTypeWithoutItself() throws Exception {
        List<String> out = run("'status':'EDIT','pkId':2", "{'do':'f7','field':'parent'}");
        // The lookup filter keeps system 10 and the Org dimtype and excludes member 2 itself.
        assertTrue(out.contains("f7 parent: bos_listf7 status=ADDNEW show=Modal caption=编报主体成员 bill=fpm_member "
                + "filters=[(bodysystem = 10 and (dimtype = 'Org') and (id != 2))] custom=[]"));
        // Rows 1, 7 and 6 are listed, in that order.
        assertTrue(out.contains("f7 parent rows [1, 7, 6]"));
    }

    @Test
    public void cancelClosesWithoutCallingBackTheList() throws Exception {
        // The form is opened by an fpm_member parent that registered the refreshMemberCloseBack
        // callback.
        String form = "'status':'EDIT','pkId':2,'parent':{'formId':'fpm_member','callback':'refreshMemberCloseBack'}";
        assertTrue(run(form, "{'do':'operate','key':'close'}").contains("parent closedCallBack refreshMemberCloseBack"));
        // A plain close fires the parent callback. Clicking bar_cancel before closing must close
        // the view without firing it.
        List<String> out = run(form, "{'do':'click','key':'bar_cancel'},{'do':'operate','key':'close'}");
        assertTrue(out.contains("view: close") && !out.contains("parent closedCallBack refreshMemberCloseBack"));
    }
}
