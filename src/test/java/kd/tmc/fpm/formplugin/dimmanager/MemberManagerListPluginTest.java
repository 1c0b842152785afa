/*
 * Runs MemberManagerTreeListPlugin and MemberManagerListPlugin together on the member list of
 * system 10. Tests drive the dimension tree and list through node clicks, toolbar items,
 * closed-form callbacks, confirmations and operations. Tree node ids name a dimension as
 * root/Org#0 and a member beneath it as root/Subjects#0/Subjects#41. Most tests share run's store:
 * Org, Currency and custom D1 dimensions, an Org chain O1, O2, O3 with sort codes 1, 1!1 and
 * 1!1!1, and a custom member P9. The subject tests build their own stores. Outcomes are checked
 * through trace lines for shown forms, messages, jobs and records added, changed or removed.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MemberManagerListPluginTest {

    /**
     * The store fragment is appended inside the store map after the fpm_member list, so it must be
     * empty or open with a comma. The failure tests also close the store and add a metadata map
     * this way.
     */
    static List<String> run(String store, String actions) throws Exception {
        // The org fragment ends with 'parent':, so each use supplies the parent object right after
        // it.
        String org = "'dimtype':'Org','dimension':30,'bodysystem':{'$entity':'fpm_bodysysmanage','id':10},'enable':'1','parent':";
        // Member 2 is preselected in every list built here, and iscontainnow starts false.
        return HostRunner.run("{'user':{'id':1},'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10,'name':'Sys'}],"
                + "'fpm_dimension':[{'id':30,'number':'Org','name':'主体','basedata':'Org','bodysystem':10},"
                + "{'id':33,'number':'Currency','name':'币别','basedata':'Currency','bodysystem':10},"
                + "{'id':34,'number':'D1','name':'项目','basedata':'Custom','bodysystem':10}],'fpm_member':["
                + "{'id':1,'number':'O1','sortcode':'1'," + org + "{'id':0}},{'id':2,'number':'O2','sortcode':'1!1'," + org + "{'$entity':'fpm_member','id':1}},"
                + "{'id':3,'number':'O3','sortcode':'1!1!1'," + org + "{'$entity':'fpm_member','id':2}},"
                + "{'id':9,'number':'P9','dimtype':'Custom','dimension':34,'bodysystem':10}]" + store + "},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member','list':true,'selected':[2],"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin','kd.tmc.fpm.formplugin.dimmanager.MemberManagerListPlugin'],"
                + "'filterColumns':['bodysystem.id'],'listColumns':['number','name','reporttype.name','sortcode','flow'],"
                + "'controls':{'treeview':'TreeView','flexpanel_treebtn':'Container','splitpanelap':'Container'},"
                + "'data':{'iscontainnow':false}},'actions':[" + actions + "]}");
    }

    @Test
    public void listShowsTheFocusedDimensionsColumnsAndButtonsInSortOrder() throws Exception {
        // Focusing the Org dimension node, then applying the filter, records which columns,
        // buttons and filter the list ends up with.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'filter'}");
        // Of the five configured columns, reporttype.name and flow are dropped for the Org
        // dimension.
        assertTrue(out.contains("list columns [number:number, name:name, sortcode:sortcode]"));
        assertTrue(out.contains("view: setVisible true btn_delmember,btn_enable,btn_disable,btn_sysimport,btn_fileexport,baritemap,syncsumconfig,btn_sort"));
        // The filter narrows to system 10 and the Org dimtype and orders by sortcode, which keeps
        // parents before their children.
        assertTrue(out.contains("filter [(bodysystem = 10 and (dimtype = 'Org'))] order by sortcode"));
    }

    @Test
    public void addAndImportOpenTheDimensionsForms() throws Exception {
        // With member 2 selected under Org, three toolbar items are pressed in a row.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'item','key':'btn_addmember'},"
                + "{'do':'item','key':'btn_sysimport'},{'do':'item','key':'btn_batchadd'}");
        // The add form receives the selected id 2, the dimension's name, number and id 30, the
        // system and refreshMemberCloseBack as the callback.
        assertTrue(out.contains("view: showForm fpm_member_default status=ADDNEW show=Modal caption=主体成员 callback=refreshMemberCloseBack"
                + " params={id=2, level=1, dimensionName=主体, memberKey=Org, bodysystem=10, dimensionNumber=Org, isSysDim=0, dimensionId=30, addcontinue=0}"));
        // The import form's context carries the existing member ids 1, 2 and 3 as rightPkList.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_orgsysimport status=ADDNEW show=Modal callback=refreshMemberCloseBack")
                && l.contains("\"rightPkList\":[1,2,3]")));
        // Batch add gives the period form only the system and the dimension id, and answers on
        // batchaddperiod.
        assertTrue(out.contains("view: showForm fpm_period_batchadd status=ADDNEW show=Modal callback=batchaddperiod params={bodysystem=10, dimensionId=30}"));
    }

    @Test
    public void importedOrgsRunAsJobAndSummaryConfigIsSynced() throws Exception {
        // Org 100 comes back through refreshMemberCloseBack as a new level-1 leaf. The sync prompt
        // that follows is answered Yes.
        List<String> out = run(",'bos_org':[{'id':100,'number':'ORG100'}],'fpm_summaryconfig':[{'id':70,'name':'SC','bodysys':10,'enable':'1',"
                + "'treeentryentity':[{'id':701,'sum_reportorg':{'$entity':'fpm_member','id':1}}]}]",
                "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'closed','id':'refreshMemberCloseBack',"
                + "'type':'kd.tmc.fpm.common.result.TreeDataSelectedReturnData','data':{'rightNodeList':[{'id':'100','number':'ORG100',"
                + "'level':1,'leaf':true,'new':true}]}},{'do':'confirm','id':'syncsumconfig','result':'Yes'}");
        // The import runs as a scheduled job, and its success result is printed when the job ends.
        assertTrue(out.contains("job 系统导入调度任务 ended: {\"success\":true}"));
        assertTrue(out.contains("view: success 已同步1个汇总参数的编报主体。"));
        // The new member takes id 100002 and points caporg at org 100.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  added fpm_member#100002 {id=100002, number=ORG100,") && l.contains("caporg=100(ORG100)")));
        // Summary config 70 keeps its O1 entry and gains entries for 100002, O2 and O3. O2 hangs
        // under 701 and O3 under 100004, mirroring the O1, O2, O3 tree.
        assertTrue(out.contains("  changed fpm_summaryconfig#70 {id=70, name=SC, bodysys=10, enable=1, treeentryentity=[{id=701, sum_reportorg=1(O1)},"
                + " {id=100003, sum_reportorg=100002(ORG100)}, {id=100004, sum_reportorg=2(O2), pid=701}, {id=100005, sum_reportorg=3(O3), pid=100004}]}"));
    }

    @Test
    public void importedCurrenciesAreSavedAndSubmitted() throws Exception {
        // Importing a currency shows a save, then a submit of the new USD member, which takes id
        // 100001.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Currency#0'},{'do':'closed','id':'refreshMemberCloseBack',"
                + "'type':'kd.tmc.fpm.common.result.TreeDataSelectedReturnData','data':{'rightNodeList':[{'id':'200','number':'USD','new':true}]}}");
        assertTrue(out.contains("operate save fpm_member success ids=[100001]"));
        assertTrue(out.contains("operate submitop fpm_member success"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  added fpm_member#100001 {id=100001, number=USD,") && l.contains("dimtype=Currency")));
    }

    @Test
    public void dimensionsAreAddedEditedAndOnlyCustomOnesDeleted() throws Exception {
        // The script adds and edits a dimension, then tries deleting both Currency and the custom
        // D1 dimension, confirming each time.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Currency#0'},{'do':'click','key':'btnnew'},{'do':'click','key':'btnedit'},"
                + "{'do':'click','key':'btndel'},{'do':'confirm','id':'callBackId','result':'Yes'},"
                + "{'do':'node','key':'treeview','id':'root/D1#0'},{'do':'click','key':'btndel'},{'do':'confirm','id':'callBackId','result':'Yes'}");
        // New dimensions are opened with only the current system as a parameter.
        assertTrue(out.contains("view: showForm fpm_dimension status=ADDNEW show=Modal caption=维度-新增 callback=addDimCloseBack params={bodysystem=10}"));
        // Edit opens the focused Currency dimension, id 33.
        assertTrue(out.contains("view: showForm fpm_dimension status=EDIT show=Modal caption=维度-修改 callback=editdimclose params={bodysystem=10} pkId=33"));
        // Deleting Currency is refused even after the Yes answer.
        assertTrue(out.contains("view: error 币别为固定维度，不可删除。"));
        // Deleting D1 removes its member P9 as well as the dimension.
        assertTrue(out.contains("  removed fpm_member#9"));
        assertTrue(out.contains("  removed fpm_dimension#34"));
    }

    @Test
    public void disablingAMemberDisablesItsSubtree() throws Exception {
        // Disabling selected member 2 also disables its child 3, but not its parent 1.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'operate','key':'disable'}");
        assertTrue(out.contains("view: operation disable success ids=[2, 3]"));
    }
    @Test
    public void subjectListWarnsOfSharedOpeningSubjectAndOpensMembers() throws Exception {
        // E1 and E2 share beginorendmark 2 and both link to member 21, B1.
        String end = "'dimtype':'Subjects','bodysysmanage':10,'beginorendmark':'2','linksubject':{'$entity':'fpm_member','id':21}";
        List<String> out = HostRunner.run("{'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10}],"
                + "'fpm_dimension':[{'id':30,'number':'Org','name':'主体','basedata':'Org','bodysystem':10}],'fpm_member':["
                + "{'id':21,'number':'B1','name':'Open','dimtype':'Subjects'},{'id':22,'number':'E1','name':'A'," + end + "},"
                + "{'id':23,'number':'E2','name':'B'," + end + "}]},'form':{'formId':'bos_list','billFormId':'fpm_membersubject',"
                + "'list':true,'selected':[22],'cache':{'bodysystem':'10'},'filterColumns':['bodysystem.id'],"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerListPlugin'],"
                + "'controls':{'clicktitle_subject1':'Label','clicktitle_subject2':'Label','clicktitle_subject3':'Label'}},"
                + "'actions':[{'do':'click','key':'clicktitle_subject3'},{'do':'open','row':0},{'do':'operate','key':'dimmap'}]}");
        // Label 1 shows B1 and label 3 the clicked E2, each as number followed by name.
        assertTrue(out.contains("control clicktitle_subject1: text “B1Open”"));
        assertTrue(out.contains("control clicktitle_subject3: text “E2B”"));
        // With E1 and E2 linked to the same B1, the notify panel is shown.
        assertTrue(out.contains("view: setVisible true notifyflexpanel"));
        // Clicking label 3 opens member 23 for edit in a new tab.
        assertTrue(out.contains("view: showForm fpm_membersubject status=EDIT show=MainNewTabPage pkId=23"));
        // Opening row 0 edits the selected member 22 in a modal titled as a plan subject member.
        assertTrue(out.contains("open bill fpm_membersubject status=EDIT show=Modal caption=计划科目成员 callback=refreshMemberCloseBack pkId=22"));
        // The dimmap operation opens the fpm_dimensionmember list in a new tab with no filters.
        assertTrue(out.contains("view: showForm bos_list status=ADDNEW show=MainNewTabPage bill=fpm_dimensionmember filters=[]"));
    }

    @Test
    public void batchAddedPeriodsReportTheChildsMessage() throws Exception {
        // The batchaddperiod callback returns a Pair of a success flag and a text. The flag
        // decides the display: false shows the text as a tip, true as a success message.
        List<String> out = run("", "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'closed','id':'batchaddperiod','type':'Pair','data':[false,'跳过已存在的财年2025。']},"
                + "{'do':'closed','id':'batchaddperiod','type':'Pair','data':[true,'2026期间成员新增成功。']}");
        assertTrue(out.contains("view: tip 跳过已存在的财年2025。"));
        assertTrue(out.contains("view: success 2026期间成员新增成功。"));
    }

    @Test
    public void subjectMemberOpensInATabButNotUnderADetailSubject() throws Exception {
        // Both subjects are top level in dimension 31. S1 (40) has ways 0 and S2 (41) has ways 3.
        String sub = "'dimtype':'Subjects','dimension':31,'bodysystem':{'$entity':'fpm_bodysysmanage','id':10},'enable':'1','parent':{'id':0}";
        // The fpm_membersubject metadata is mapped onto the fpm_member table so both forms share
        // the same records.
        List<String> out = HostRunner.run("{'perm':{'admin':true},'metadata':{'fpm_membersubject':{'table':'fpm_member'}},'store':{'fpm_bodysysmanage':[{'id':10,'name':'Sys'}],"
                + "'fpm_dimension':[{'id':31,'number':'Subjects','name':'科目','basedata':'Subjects','bodysystem':10}],'fpm_member':["
                + "{'id':40,'number':'S1','name':'Cash','level':1,'ways':'0'," + sub + "},{'id':41,'number':'S2','name':'Det','ways':'3'," + sub + "}]},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member',"
                + "'list':true,'selected':[40],'filterColumns':['bodysystem.id'],'data':{'iscontainnow':false},"
                + "'controls':{'flexpanel_treebtn':'Container','splitpanelap':'Container'},"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin','kd.tmc.fpm.formplugin.dimmanager.MemberManagerListPlugin']},"
                + "'actions':[{'do':'expand','key':'treeview','id':'root/Subjects#0'},{'do':'node','key':'treeview','id':'root/Subjects#0/Subjects#41'},{'do':'item','key':'btn_addmember'},"
                + "{'do':'node','key':'treeview','id':'root/Subjects#0/Subjects#40'},{'do':'item','key':'btn_addmember'},{'do':'cache'}]}");
        // Adding under S2 is refused, because ways 3 makes it a detail subject and so already a
        // leaf.
        assertTrue(out.contains("view: error Det科目无法新增下级科目。Det科目填报方式为“明细填报”，默认已是叶子节点科目。"));
        // Adding under S1 opens the subject form in a new tab, with parent id 40 and level 2 in
        // its params.
        assertTrue(out.contains("view: showForm fpm_membersubject status=ADDNEW show=MainNewTabPage caption=科目成员 callback=refreshMemberCloseBack"
                + " params={id=40, level=2, dimensionName=科目, memberKey=Subjects, bodysystem=10, dimensionNumber=Subjects, isSysDim=0, dimensionId=31, addcontinue=0}"));
        // The cache dump, second to last in the trace, ends with member 40 cached as the subject
        // member.
        assertTrue(out.get(out.size() - 2).endsWith("cache_subjectmember_id=40}"));
    }

    @Test
    public void subjectWithChildrenIsDisabledAfterConfirmAndDeleteSyncsAndRefreshes() throws Exception {
        // S2 (41) is the child of S1 (40), and startmutilsync is set to 1 in the global config.
        String sub = "'ways':'0','dimtype':'Subjects','dimension':31,'bodysystem':{'$entity':'fpm_bodysysmanage','id':10},'enable':'1','parent':";
        List<String> out = HostRunner.run("{'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10,'name':'Sys'}],"
                + "'fpm_global_config':[{'id':1,'configkey':'startmutilsync','configvalue':'1'}],"
                + "'fpm_dimension':[{'id':31,'number':'Subjects','name':'科目','basedata':'Subjects','bodysystem':10}],'fpm_member':["
                + "{'id':40,'number':'S1','sortcode':'1'," + sub + "{'id':0}},{'id':41,'number':'S2','sortcode':'1!1'," + sub + "{'$entity':'fpm_member','id':40}}]},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member','list':true,'selected':[40],'filterColumns':['bodysystem.id'],"
                + "'data':{'iscontainnow':false},'controls':{'treeview':'TreeView','flexpanel_treebtn':'Container','splitpanelap':'Container'},"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin','kd.tmc.fpm.formplugin.dimmanager.MemberManagerListPlugin']},"
                + "'actions':[{'do':'node','key':'treeview','id':'root/Subjects#0'},{'do':'item','key':'btn_disable'},"
                + "{'do':'confirm','id':'disabledimconfirm','result':'Yes'},{'do':'item','key':'tblrefresh'},{'do':'operate','key':'delete'}]}");
        // Disabling a subject with children first asks for confirmation.
        assertTrue(out.contains("view: confirm disabledimconfirm OKCancel 确认是否禁用所选“科目”及其下级所有科目成员信息。"));
        // After Yes, both 40 and 41 are disabled.
        assertTrue(out.contains("view: operation disable success ids=[40, 41]"));
        // The line right after tblrefresh must be the tree being repopulated with nodes.
        assertTrue(out.get(out.indexOf("> {\"do\":\"item\",\"key\":\"tblrefresh\"}") + 1).startsWith("control treeview: addNodes"));
        // Deleting 40 and 41 is followed immediately by the syncdim_mdd operation on
        // fpm_dimension.
        assertTrue(out.get(out.indexOf("view: operation delete success ids=[40, 41]") + 1).equals("operate syncdim_mdd fpm_dimension success"));
        assertTrue(out.contains("  removed fpm_member#41"));
    }

    @Test
    public void failedOrgImportJobShowsItsErrors() throws Exception {
        // This store fragment closes the store map and adds metadata that makes saveorg fail for
        // number ORG100 with the given message.
        List<String> out = run(",'bos_org':[{'id':100,'number':'ORG100'}]},'metadata':{'fpm_member':{'operations':[{'key':'saveorg',"
                + "'fails':{'p':'number','cp':'=','v':'ORG100'},'message':'组织已停用'}]}",
                "{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'closed','id':'refreshMemberCloseBack',"
                + "'type':'kd.tmc.fpm.common.result.TreeDataSelectedReturnData','data':{'rightNodeList':[{'id':'100','number':'ORG100','new':true}]}}");
        // The job ends with success false and that message in errorMessages, and the same text is
        // shown to the user.
        assertTrue(out.contains("job 系统导入调度任务 ended: {\"errorMessages\":[\"组织已停用\"],\"success\":false}"));
        assertTrue(out.contains("view: message 组织已停用"));
    }

    @Test
    public void failedCompanySaveShowsItsErrors() throws Exception {
        // A Company dimension follows the same pattern: savecompany fails for NEWORG2 with a
        // message prefixed by the number.
        List<String> out = run(",'bos_org':[{'id':200,'number':'NEWORG2'}],'fpm_dimension':[{'id':35,'number':'Company','name':'公司','basedata':'Company','bodysystem':10}]},"
                + "'metadata':{'fpm_member':{'operations':[{'key':'savecompany','fails':{'p':'number','cp':'=','v':'NEWORG2'},'message':'NEWORG2: 公司已停用'}]}",
                "{'do':'node','key':'treeview','id':'root/Company#0'},{'do':'closed','id':'refreshMemberCloseBack',"
                + "'type':'kd.tmc.fpm.common.result.TreeDataSelectedReturnData','data':{'rightNodeList':[{'id':'200','number':'NEWORG2','new':true}]}}");
        // The shown message turns the prefix NEWORG2: into 【NEWORG2】 followed by the rest of the
        // text.
        assertTrue(out.contains("view: message 【NEWORG2】公司已停用"));
    }

    @Test
    public void fourthAddedDimensionIsRefused() throws Exception {
        // Three extra dimensions with dimensionrel values already exist for system 10, so btnnew
        // gives the limit tip instead of opening the form.
        List<String> out = run(",'fpm_dimension':[{'id':34,'bodysystem':10,'dimensionrel':'a'},{'id':35,'bodysystem':10,'dimensionrel':'b'},"
                + "{'id':36,'bodysystem':10,'dimensionrel':'c'}]", "{'do':'click','key':'btnnew'}");
        assertTrue(out.contains("view: tip 除了预置的编报主体、期间、币种维度，当前系统最多可新增3个维度。体系内已新增3个维度，不允许再新增维度。"));
    }

    @Test
    public void importedOrgUnderAnExistingMemberGetsThatMemberAsParent() throws Exception {
        // O1 is the only member, and its sourceid points at org 100.
        List<String> out = HostRunner.run("{'user':{'id':1},'perm':{'admin':true},'store':{'fpm_bodysysmanage':[{'id':10,'name':'Sys'}],"
                + "'fpm_dimension':[{'id':30,'number':'Org','name':'主体','basedata':'Org','bodysystem':10}],'fpm_member':[{'id':1,'number':'O1',"
                + "'sortcode':'1','sourceid':100,'dimtype':'Org','dimension':30,'bodysystem':{'$entity':'fpm_bodysysmanage','id':10},'enable':'1',"
                + "'parent':{'id':0}}],'bos_org':[{'id':100,'number':'ORG100'},{'id':101,'number':'ORG101'}]},"
                + "'form':{'formId':'bos_list','billFormId':'fpm_member','list':true,'filterColumns':['bodysystem.id'],'data':{'iscontainnow':false},"
                + "'controls':{'treeview':'TreeView','flexpanel_treebtn':'Container','splitpanelap':'Container'},"
                + "'plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberManagerTreeListPlugin','kd.tmc.fpm.formplugin.dimmanager.MemberManagerListPlugin']},"
                + "'actions':[{'do':'node','key':'treeview','id':'root/Org#0'},{'do':'closed','id':'refreshMemberCloseBack',"
                + "'type':'kd.tmc.fpm.common.result.TreeDataSelectedReturnData','data':{'rightNodeList':[{'id':'101','number':'ORG101',"
                + "'parentId':'100','level':2,'leaf':true,'new':true}]}}]}");
        assertTrue(out.contains("job 系统导入调度任务 ended: {\"success\":true}"));
        // ORG101 arrives with parentId 100. The added member stores sourceparentid 100 and parent
        // 1, the member sourced from org 100.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  added fpm_member#") && l.contains("number=ORG101") && l.endsWith("sourceparentid=100, parent=1}")));
    }
}
