/*
 * Drives the member-manager tree list plugin through scripted HostRunner sessions and checks the
 * output lines it records: tree nodes added and focused, list filters and rows, the sort form it
 * opens, and the saved default system. The shared run helper builds one store and appends each
 * test's actions. In that store body system 10 has Org members 1→2→3 and Period members 4→5, and
 * the periods carry report type 501, which is enabled for the system. The last test builds its own
 * lookup store. Tree node ids are paths such as root/Org#0/Org#1, where each segment is a type and
 * a member id, and the tests expand and pick nodes by these paths.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MemberManagerTreeListPluginTest {

    static List<String> run(String actions) throws Exception {
        // The fragment ends at 'parent': so that each Org member can append its own parent
        // reference. Member 1 gets id 0 (a top-level member), 2 points to 1, and 3 points to 2.
        String org = "'dimtype':'Org','dimension':30,'bodysystem':10,'enable':'1','parent':";
        // The form is a bos_list over fpm_member with bodysystem.id and enable as filter columns,
        // and it starts with iscontainnow and isshowdisabled both false.
        return HostRunner.run("{'user':{'id':1},'perm':{'admin':true},'store':{"
                + "'fpm_bodysysmanage':[{'id':10,'name':'Sys','applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':501},"
                + "'rereporttypestatus':'enable'}]}],'fpm_orgreporttype':[{'id':501,'name':'Monthly'}],"
                + "'fpm_dimension':[{'id':30,'number':'Org','name':'主体','basedata':'Org','bodysystem':10},"
                + "{'id':32,'number':'Period','name':'期间','basedata':'Period','bodysystem':10}],'fpm_member':["
                + "{'id':1,'name':'Head'," + org + "{'id':0}},{'id':2,'name':'Branch'," + org + "{'$entity':'fpm_member','id':1}},"
                + "{'id':3,'name':'Shop'," + org + "{'$entity':'fpm_member','id':2}},{'id':4,'name':'2026','dimtype':'Period','dimension':32,'bodysystem':10,"
                + "'reporttype':{'$entity':'fpm_orgreporttype','id':501},'parent':{'id':0}},{'id':5,'name':'2026-01','dimtype':'Period','dimension':32,"
                + "'bodysystem':10,'reporttype':{'$entity':'fpm_orgreporttype','id':501},'parent':{'$entity':'fpm_member','id':4}}]},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member','list':true,"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin'],'filterColumns':['bodysystem.id','enable'],"
                + "'controls':{'treeview':'TreeView','flexpanel_treebtn':'Container','splitpanelap':'Container','isshowdisabled':'FieldEdit'},"
                + "'data':{'iscontainnow':false,'isshowdisabled':false}},'actions':[" + actions + "]}");
    }

    @Test
    public void treeOpensWithSystemsDimensionsFocusedAndLabelledPanel() throws Exception {
        // Expanding the Period dimension node loads its report-type child, and picking that child
        // filters the list by report type.
        List<String> out = run("{'do':'expand','key':'treeview','id':'root/Period#0'},"
                + "{'do':'node','key':'treeview','id':'root/Period#0/reporttype#501'},{'do':'filter'}");
        // System 10 is the only system and the filter column's default. The two dimensions appear
        // as root nodes in the store's order, and the Org node is focused first.
        assertTrue(out.contains("filter column bodysystem.id default=10 items=[10:Sys]"));
        assertTrue(out.contains("control treeview: addNodes [root/Org#0 主体, root/Period#0 期间]"));
        assertTrue(out.contains("control treeview: focusNode root/Org#0"));
        assertTrue(out.contains("view: setVisible false searchap"));
        assertTrue(out.contains("control treeview: addNodes [root/Period#0/reporttype#501 Monthly]"));
        // Only members 4 and 5 carry report type 501, so the Org members 1 to 3 are left out of
        // the list.
        assertTrue(out.contains("filter rows [4, 5]"));
    }

    @Test
    public void nodesLoadTheirChildrenAndFilterTheListBySubtree() throws Exception {
        // The same Head node is picked twice, first with iscontainnow false and then with it true,
        // so the two list results can be compared.
        List<String> out = run("{'do':'expand','key':'treeview','id':'root/Org#0'},{'do':'node','key':'treeview','id':'root/Org#0'},"
                + "{'do':'filter'},{'do':'expand','key':'treeview','id':'root/Org#0/Org#1'},"
                + "{'do':'node','key':'treeview','id':'root/Org#0/Org#1'},{'do':'filter'},{'do':'set','field':'iscontainnow','value':true},"
                + "{'do':'node','key':'treeview','id':'root/Org#0/Org#1'},{'do':'filter'}");
        assertTrue(out.contains("control treeview: addNodes [root/Org#0/Org#1 Head]"));
        // Picking the Org dimension node lists every Org member: 1, 2 and 3.
        assertTrue(out.contains("filter rows [1, 2, 3]"));
        assertTrue(out.contains("control treeview: addNodes [root/Org#0/Org#1/Org#2 Branch]"));
        // With iscontainnow false, Head (1) lists only its descendants, 2 and 3.
        assertTrue(out.contains("filter rows [2, 3]"));
        // Expanding Head loads its children with a parent = 1 condition inside system 10 and
        // dimtype Org, which yields only Branch (2).
        assertTrue(out.contains("tree filter [(bodysystem = 10 and (bodysystem = 10) and (dimtype = 'Org') and (parent = 1))]"));
        // With iscontainnow true, the query takes members whose parent lies in the subtree {1, 2,
        // 3}, or'ed with the picked node's own id 1.
        assertTrue(out.contains("control billlistap: queryFilter [(dimtype = 'Org' and (parent in [1, 2, 3]) or (id = 1))]"));
        // The Org root already produced [1, 2, 3] before [2, 3]. A later occurrence therefore
        // shows that the third pick, with iscontainnow true, brings member 1 back.
        assertTrue(out.lastIndexOf("filter rows [1, 2, 3]") > out.indexOf("filter rows [2, 3]"));
    }

    @Test
    public void sortOpensForFocusedMemberAndSavedOrderRefreshesTree() throws Exception {
        List<String> out = run("{'do':'expand','key':'treeview','id':'root/Org#0'},{'do':'node','key':'treeview','id':'root/Org#0/Org#1'},"
                + "{'do':'operate','key':'sort'},{'do':'closed','id':'memberSortClosedCallBack','data':'save'}");
        // The modal sort form receives the focused member as parent=1, together with its dimension
        // 30 and system 10.
        assertTrue(out.contains("view: showForm fpm_membersort status=ADDNEW show=Modal caption=维度排序 callback=memberSortClosedCallBack"
                + " params={parent=1, dimensionid=30, system=10}"));
        // The rebuilt root list sits third from the end, which places the tree refresh after the
        // 'save' close callback.
        assertTrue(out.get(out.size() - 3).equals("control treeview: addNodes [root/Org#0 主体, root/Period#0 期间]"));
    }

    @Test
    public void searchKeepsSystemAsDefaultAndRebuildsTree() throws Exception {
        List<String> out = run("{'do':'search','values':{'bodysystem.id':['10']}}");
        // Searching by system 10 stores it as user 1's default system, in the first new record id
        // 100001.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  added fpm_default_system#100001 {user=1, defaultsystemid=10,")));
        assertTrue(out.contains("filter rows [1, 2, 3]"));
    }

    @Test
    public void sortOfAMemberWithoutChildrenIsRefusedWithATip() throws Exception {
        // The branch is expanded down to Shop (3), which has no child members, before sort is
        // pressed.
        List<String> out = run("{'do':'expand','key':'treeview','id':'root/Org#0'},{'do':'expand','key':'treeview','id':'root/Org#0/Org#1'},"
                + "{'do':'expand','key':'treeview','id':'root/Org#0/Org#1/Org#2'},{'do':'node','key':'treeview','id':'root/Org#0/Org#1/Org#2/Org#3'},"
                + "{'do':'operate','key':'sort'}");
        assertTrue(out.contains("view: tip 请从左侧节点树选择一个存在下级的维度成员。"));
        // The refusal is only a tip, and the sort form is never opened.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("view: showForm fpm_membersort")));
    }

    @Test
    public void lookupKeepsOpenersFiltersAndLeavesOutTheMembersOwnSubtree() throws Exception {
        String org = "'dimtype':'Org','dimension':30,'bodysystem':10,'enable':'1','parent':";
        // Here the list is a bos_listf7 lookup whose opener filters are system 10, dimtype Org and
        // id != 2. Other (4) is added as a second child of Head.
        List<String> out = HostRunner.run("{'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10,'name':'Sys'}],"
                + "'fpm_dimension':[{'id':30,'number':'Org','name':'主体','basedata':'Org','bodysystem':10},"
                + "{'id':31,'number':'Subjects','name':'科目','basedata':'Subjects','bodysystem':10}],'fpm_member':["
                + "{'id':1,'name':'Head'," + org + "{'id':0}},{'id':2,'name':'Branch'," + org + "{'$entity':'fpm_member','id':1}},"
                + "{'id':3,'name':'Shop'," + org + "{'$entity':'fpm_member','id':2}},{'id':4,'name':'Other'," + org + "{'$entity':'fpm_member','id':1}}]},"
                + "'form':{'formId':'bos_listf7','billFormId':'fpm_member','list':true,'listFilters':[['bodysystem','=',10],['dimtype','=','Org'],['id','!=',2]],"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin'],'filterColumns':['bodysystem.id'],"
                + "'controls':{'treeview':'TreeView','flexpanel_treebtn':'Container','splitpanelap':'Container'},'data':{'iscontainnow':false}},"
                + "'actions':[{'do':'expand','key':'treeview','id':'root/Org#0'},{'do':'expand','key':'treeview','id':'root/Org#0/Org#1'}]}");
        // The Subjects dimension 31 is in the store but gets no root node, because the opener's
        // dimtype Org filter applies.
        assertTrue(out.contains("control treeview: addNodes [root/Org#0 主体]"));
        // Head's expansion yields Other (4), and Branch (2), which the opener excluded by id, is
        // not added.
        assertTrue(out.contains("control treeview: addNodes [root/Org#0/Org#1/Org#4 Other]"));
    }
}
