/*
 * Exercises ControlWayConfigEdit, which edits a control-way config for one system. A config holds
 * report types, report orgs in one entry, and a subject tree with per-subject control settings.
 * The run helper builds a store with system 1 and its subjects, dimensions, detail fields, org
 * members and an enabled config 401. Each test passes its own form settings and actions, then
 * reads the output lines. The tests cover defaults for new and copied configs, locking of a saved
 * enabled config, reload on system change, period strategy options, tree expand and collapse,
 * batch set and clean, disabling a conflicting config on save, and lookup filters.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ControlWayConfigEditTest {

    /**
     * Builds a basedata reference to one record of the given entity.
     */
    private static String ref(String entity, int id) {
        return "{'$entity':'" + entity + "','id':" + id + "}";
    }

    /**
     * System 1: subjects 301 (root), 302 (formula) and 303 (balance) under it; a custom dimension, a counterparty detail field;
     * enabled config 401 (monthly type, org 11).
     */
    static List<String> run(String form, String actions) throws Exception {
        // Reference to system 1, used by the dimensions and by config 401.
        String s1 = ref("fpm_bodysysmanage", 1);
        // Template for one subject: id, number, level, flow, ways and sortcode, then an optional
        // trailing parent reference.
        String subject = "{'id':%d,'number':'%s','bodysysmanage':1,'dimtype':'Subjects','enable':'1','level':%d,'flow':'%s','ways':'%s','sortcode':'%s'%s}";
        // Makes a subject a child of subject 301.
        String parent = ",'parent':" + ref("fpm_membersubject", 301);
        // Types 81 (with an orgreporttype) and 82 (empty) are enabled on system 1. Dimension 51 is
        // Custom and 52 is Org. Field 201 is shown and 202 is not. Subject 302 has ways 2 and
        // subject 303 has flow 3. Member 11 has source 100 and member 12 has 200. Config 401 ties
        // type 81 to org 11.
        return HostRunner.run("{'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1','enable':'1','applyrereportentry':["
                + "{'rerporttype':" + ref("fpm_orgreporttype", 81) + ",'rereporttypestatus':'enable'},{'rerporttype':" + ref("fpm_orgreporttype", 82)
                + ",'rereporttypestatus':'enable'}]},{'id':2,'number':'S2','enable':'1'}],'fpm_orgreporttype':[{'id':81,'number':'M','name':'月报',"
                + "'enable':'1','orgreporttype':'1'},{'id':82,'number':'W','enable':'1','orgreporttype':''}],'fpm_dimension':[{'id':51,'name':'项目',"
                + "'basedata':'Custom','bodysystem':" + s1 + "},{'id':52,'basedata':'Org','bodysystem':" + s1 + "}],'fpm_detailplanfields':[{'id':201,"
                + "'bodysys':1,'enable':'1','isshow':true,'name':'往来单位','detaildimtype':'COUNTERPARTY_NAME','datatype':'basedata'},{'id':202,'bodysys':1,"
                + "'enable':'1','name':'金额','detaildimtype':'PLAN_AMOUNT','datatype':'amount'}],'fpm_membersubject':["
                + String.format(subject, 301, "A", 1, "1", "0", "01", "") + "," + String.format(subject, 302, "A1", 2, "1", "2", "0101", parent) + ","
                + String.format(subject, 303, "A2", 2, "3", "0", "0102", parent) + "],'fpm_member':[{'id':11,'name':'华东','dimtype':'Org','bodysystem':1,"
                + "'enable':'1','sourceid':100},{'id':12,'dimtype':'Org','bodysystem':1,'enable':'1','sourceid':200}],'fpm_controlwayconfig':[{'id':401,"
                + "'number':'C1','enable':'1','bodysys':" + s1 + ",'reporttype':[{'fbasedataid':" + ref("fpm_orgreporttype", 81) + "}],"
                + "'entryentity':[{'entry_reportorg':" + ref("fpm_member", 11) + "}],'treeentryentity':[{'entry_subjectnumber':" + ref("fpm_membersubject", 301)
                + ",'entry_controlintensity':'1'},{'entry_subjectnumber':" + ref("fpm_membersubject", 302) + "},{'entry_subjectnumber':"
                + ref("fpm_membersubject", 303) + "}]}]},'form':{'formId':'fpm_controlwayconfig','plugins':['kd.tmc.fpm.formplugin.basesetting."
                + "ControlWayConfigEdit'],'fields':{'bodysys':'fpm_bodysysmanage','reporttype':'fpm_orgreporttype','entry_reportorg':'fpm_member',"
                + "'entry_subjectnumber':'fpm_membersubject'},'entries':{'entry_reportorg':'entryentity','entry_subjectnumber':'treeentryentity',"
                + "'entry_subjectflow':'treeentryentity','entry_controlintensity':'treeentryentity','entry_controlcoefficient':'treeentryentity',"
                + "'entry_detailcontrol':'treeentryentity','entry_detailcontrolbasis':'treeentryentity'},'controls':{'treeentryentity':'TreeEntryGrid',"
                + "'periodstrategy':'ComboEdit','entry_detailcontrolbasis':'ComboEdit','bodysys':'BasedataEdit','reporttype':'BasedataEdit',"
                + "'entry_reportorg':'BasedataEdit'}," + form + "},'actions':[" + actions + "]}");
    }

    /**
     * A new config C2 whose parent list cached systems 1 and 2; the form is expected to take
     * system 1.
     */
    private static final String NEW = "'data':{'number':'C2','enable':'1'},'parentCache':{'CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY':'[1, 2]'}";

    /**
     * Action that prints the subject tree entries.
     */
    private static final String TREE = "{'do':'value','field':'treeentryentity'}";

    @Test
    public void newConfigTakesListSystemWithItsSubjectTree() throws Exception {
        List<String> out = run(NEW, TREE + ",{'do':'cache'}");
        // The detail basis options are the Custom dimension 51 and the shown field 201. The Org
        // dimension and the unshown field 202 are left out.
        assertTrue(out.contains("control entry_detailcontrolbasis: comboItems [Custom#51:项目, COUNTERPARTY_NAME#201:往来单位]"));
        // The tree has 301 as root and 302 and 303 as its children, each carrying its subject's
        // flow, with new ids and pid links.
        assertTrue(out.contains("value treeentryentity [{entry_subjectnumber=301(A), entry_subjectflow=1, id=100004}, {id=100005, pid=100004, "
                + "entry_subjectnumber=302(A1), entry_subjectflow=1}, {id=100006, pid=100004, entry_subjectnumber=303(A2), entry_subjectflow=3}]"));
        // Row 1, subject 302, cannot take a control intensity.
        assertTrue(out.contains("view: setEnable false row 1 entry_controlintensity"));
        // The page cache records subjects 301 and 302 under FORMULA_SUBJECT.
        assertTrue(out.contains("cache {FORMULA_SUBJECT=301,302}"));
    }

    @Test
    public void copyTakesSourceValues() throws Exception {
        // With COPY_ID 401 in the parent cache, the new config takes 401's intensity on subject
        // 301 and its report type 81.
        List<String> out = run(NEW + ",'parentCache':{'CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY':'1','COPY_ID':'401'}", TREE + ",{'do':'value','field':'reporttype'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value treeentryentity [{entry_subjectnumber=301(A), entry_subjectflow=1, id=100004, entry_controlintensity=1")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value reporttype [{fbasedataid=81(M)")));
    }

    @Test
    public void enabledSavedConfigIsLocked() throws Exception {
        // Opening enabled config 401 for editing offers both period strategies. It disables batch
        // set and clean, and hides the save button.
        List<String> out = run("'status':'EDIT','pkId':401", "");
        assertTrue(out.contains("control periodstrategy: comboItems [1:当前期间管控, 2:明细期间管控]"));
        assertTrue(out.contains("view: setEnable false row 1 entry_controlintensity"));
        assertTrue(out.contains("view: setEnable false batchset,clean"));
        assertTrue(out.contains("view: setVisible false bar_save"));
    }

    @Test
    public void systemChangeReloadsSubjects() throws Exception {
        // Clearing the system gives a tip. Choosing system 2, which has no subjects, empties the
        // tree.
        List<String> out = run(NEW, "{'do':'set','field':'bodysys','value':null},{'do':'set','field':'bodysys','value':2}," + TREE);
        assertTrue(out.contains("view: tip 请选择基本信息>体系。"));
        assertTrue(out.contains("value treeentryentity []"));
    }

    @Test
    public void detailPeriodControlOnlyForTypesWithOrgReportType() throws Exception {
        // Type 82, whose org report type is empty, allows only current-period control. Type 81
        // adds detail-period control.
        List<String> out = run(NEW, "{'do':'set','field':'reporttype','value':[82]},{'do':'set','field':'reporttype','value':[81]}");
        assertTrue(out.contains("control periodstrategy: comboItems [1:当前期间管控]"));
        assertTrue(out.contains("control periodstrategy: comboItems [1:当前期间管控, 2:明细期间管控]"));
    }

    @Test
    public void subjectTreeExpandsAndCollapses() throws Exception {
        // Expand all uncollapses the tree and close all collapses it again.
        List<String> out = run(NEW, "{'do':'click','key':'expandall'},{'do':'click','key':'closeall'}");
        assertTrue(out.contains("control treeentryentity: collapse false"));
        assertTrue(out.contains("control treeentryentity: collapse true"));
    }

    @Test
    public void batchSetSkipsBalanceSubjects() throws Exception {
        // Batch set with nothing selected gives a tip. With rows 1 and 2 selected it opens
        // fpm_batchset for system 1, and the returned settings land on subject 302 only.
        List<String> out = run(NEW, "{'do':'operate','key':'batchset'},{'do':'rowclick','key':'treeentryentity','rows':[1,2]},"
                + "{'do':'operate','key':'batchset'},{'do':'closed','id':'batchset','data':'{\"controlintensity\":\"1\",\"controlcoefficient\":90,"
                + "\"detailcontrol\":true,\"detailcontrolbasis\":\"Custom#51\"}'}," + TREE);
        assertTrue(out.contains("view: tip 请选择要批量设置的记录。"));
        assertTrue(out.contains("view: showForm fpm_batchset status=ADDNEW show=Modal callback=batchset params={bodysys=1}"));
        assertTrue(out.contains("value treeentryentity [{entry_subjectnumber=301(A), entry_subjectflow=1, id=100004}, {id=100005, pid=100004, "
                + "entry_subjectnumber=302(A1), entry_subjectflow=1, entry_controlintensity=1, entry_detailcontrolbasis=Custom#51, "
                + "entry_controlcoefficient=90, entry_detailcontrol=true}, {id=100006, pid=100004, entry_subjectnumber=303(A2), entry_subjectflow=3}]"));
    }

    @Test
    public void cleanResetsSelectedRowsOnConfirm() throws Exception {
        // Clean needs a selection and then a confirmation. On Yes, row 2 gets its intensity,
        // detail control and basis reset to empty or false.
        List<String> out = run(NEW, "{'do':'operate','key':'clean'},{'do':'rowclick','key':'treeentryentity','row':2},{'do':'operate','key':'clean'},"
                + "{'do':'confirm','id':'clean','result':'Yes'}," + TREE);
        assertTrue(out.contains("view: tip 请选择要清除的记录。"));
        assertTrue(out.contains("view: confirm clean YesNo  | 请确认是否需要清除所选记录的控制策略相关设置项，恢复到初始默认状态。"));
        assertTrue(out.get(out.size() - 2).endsWith("entry_subjectflow=3, entry_controlintensity=, entry_detailcontrol=false, entry_detailcontrolbasis=}]"));
    }

    @Test
    public void conflictingEnabledConfigIsDisabledOnSave() throws Exception {
        // Saving org 11 with type 81 clashes with the enabled config C1. After confirmation, C1 is
        // saved with enable 0 before the new config is added.
        List<String> out = run(NEW, "{'do':'set','field':'reporttype','value':[81]},{'do':'addrow','key':'entryentity'},"
                + "{'do':'set','field':'entry_reportorg','value':11,'row':0},{'do':'item','key':'bar_save'},{'do':'confirm','id':'bar_save','result':'Yes'}");
        assertTrue(out.contains("view: confirm bar_save YesNo  | 编报主体【华东】编报类型【月报】已存在可用的控制策略【C1】，请确定是否继续，确定后会将历史的控制策略自动禁用"));
        assertTrue(out.get(out.size() - 2).startsWith("  changed fpm_controlwayconfig#401 {id=401, number=C1, enable=0,"));
        assertTrue(out.get(out.size() - 1).startsWith("  added fpm_controlwayconfig#"));
    }

    @Test
    public void lookupsKeepToSystemAuthorisedOrgsAndEnabledTypes() throws Exception {
        // The org lookup offers only member 11, since member 12's source 200 is outside the user's
        // orgs. The type lookup offers 81 and 82, and the system lookup offers only system 1.
        List<String> out = run(NEW, "{'do':'f7','field':'entry_reportorg'},{'do':'f7','field':'reporttype'},{'do':'f7','field':'bodysys'}");
        assertTrue(out.contains("f7 entry_reportorg rows [11]"));
        assertTrue(out.contains("f7 reporttype rows [81, 82]"));
        assertTrue(out.contains("f7 bodysys rows [1]"));
        // With no new data and no parent cache, the report type lookup is cancelled.
        assertTrue(run("", "{'do':'f7','field':'reporttype'}").contains("f7 reporttype cancelled"));
    }
}
