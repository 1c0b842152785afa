/*
 * Tests the execute-time editor, which sets for each system the bill operations used as preempt,
 * actual, release and update timings. The preempt grid entryentity lists bills with their actual
 * bills. The actual grid entryentity_actual lists actual bills with the preempt bills linked to
 * them, and several tests check that edits in one grid keep these links in step. Timing pickers
 * open dialogs whose close event carries a name and key, and some timings need an earlier one set
 * first. Deleting rows of bills with execute plans asks for a confirm.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ExecuteTimeEditTest {

    /**
     * Builds a reference to a bos_entityobject row, the type of every bill field.
     */
    private static String bill(String id) {
        return "{'$entity':'bos_entityobject','id':'" + id + "'}";
    }

    /**
     * System 1's saved config 901: preempt row ap_finapbill (actual bill cas_paybill), actual rows cas_paybill (linked, amount
     * field entry.e_actamt without name) and cas_recbill (unlinked). Rules of system 1 cover all three bills; ap_finapbill has
     * preempt records, cas_recbill write records.
     */
    static List<String> run(String form, String actions) throws Exception {
        String entries = "entry_businessbill,entry_actualbusinessbill,entry_preemptedtime,entry_preemptedtimecode,entry_unpreempted,"
                + "entry_unpreemptedcode,entry_release,entry_releasecode";
        String actual = "entry_aclbusinessbill,entry_preemptedbill,entry_acldeduction,entry_acldeductioncode,entry_unacldeduction,"
                + "entry_unacldeductioncode,entry_releaseacltime,entry_releaseacltimecode,entry_aclupdatetime,entry_aclupdatetimecode,"
                + "entry_factbackamountname,entry_factbackamountfield,entry_aclupdateamtname,entry_aclupdateamtfield";
        // Each pair is written with a leading comma. For "a,b" the builder holds
        // ,'a':'entryentity','b':'entryentity', and substring(1) below drops the first comma.
        StringBuilder entryMap = new StringBuilder();
        for (String f : entries.split(",")) {
            entryMap.append(",'").append(f).append("':'entryentity'");
        }
        for (String f : actual.split(",")) {
            entryMap.append(",'").append(f).append("':'entryentity_actual'");
        }
        // Match-rule placeholders: id, business bill and an extra fragment. Only rule 801
        // (cas_paybill) gets a link entity, mapping entry.e_actamt to detail field 202.
        String rule = "{'id':%d,'bodysys':1,'enable':'1','fetchpurpose':'2','businessbill':'%s'%s}";
        // Execute-plan placeholders: id, bill and plan operation. Plan 1 is ap_finapbill with '2',
        // plan 2 is cas_recbill with '1'.
        String plan = "{'id':%d,'bodysys':1,'billbizetype':'%s','planexecuteop':'%s','deleteflag':'0'}";
        // Metadata gives cas_paybill an entry named entry whose amount field e_actamt is named
        // 实付金额. Each bill gets its own operation list, and system 1 enables report type 81 while
        // disabling 82.
        return HostRunner.run("{'perm':{'orgs':[100]},'metadata':{'cas_paybill':{'name':'付款单','operations':[{'key':'save','name':'保存'},"
                + "{'key':'pay','name':'确认支付'},{'key':'cancelpay','name':'取消支付'}],'entries':{'entry':{'name':'明细','fields':{'e_actamt':"
                + "{'type':'AmountProp','name':'实付金额'}}}}},'cas_recbill':{'operations':[{'key':'receivingrec','name':'确认收款'},"
                + "{'key':'cancelrec','name':'取消收款'}]},'ap_finapbill':{'operations':[{'key':'save','name':'保存'},{'key':'unsave','name':'撤销'}]},"
                + "'fpm_executetime':{'operations':[{'key':'deleteentry','entry':'entryentity'},{'key':'deleteentryrow','entry':'entryentity_actual'}]}},"
                + "'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1','applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':81},"
                + "'rereporttypestatus':'enable'},{'rerporttype':{'$entity':'fpm_orgreporttype','id':82},'rereporttypestatus':'disable'}]},"
                + "{'id':2,'number':'S2'}],'fpm_orgreporttype':[{'id':81},{'id':82}],'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,"
                + "'sourceid':100}],'bos_entityobject':[{'id':'cas_paybill','number':'cas_paybill','name':'付款单'},{'id':'cas_recbill',"
                + "'number':'cas_recbill','name':'收款单'},{'id':'ap_finapbill','number':'ap_finapbill','name':'应付单'}],'fpm_detailplanfields':"
                + "[{'id':202,'bodysys':1,'detaildimtype':'PLAN_AMOUNT'}],'fpm_matchrule':[" + String.format(rule, 801, "cas_paybill",
                ",'linkentity':'entry','entryentity':[{'entry_businessbillfield':'entry.e_actamt','entry_dimensiondetail':202,"
                + "'entry_dimensiontype':'fpm_detailplanfields'}]") + "," + String.format(rule, 802, "ap_finapbill", "") + ","
                + String.format(rule, 804, "cas_recbill", "") + "],'fpm_executeplan':[" + String.format(plan, 1, "ap_finapbill", "2") + ","
                + String.format(plan, 2, "cas_recbill", "1") + "],'fpm_executetime':[{'id':901,'timelimit':10,'bodysys':{'$entity':"
                + "'fpm_bodysysmanage','id':1},'entryentity':[{'entry_businessbill':" + bill("ap_finapbill") + ",'entry_actualbusinessbill':"
                + "[{'fbasedataid':" + bill("cas_paybill") + "}],'entry_preemptedtime':'保存','entry_preemptedtimecode':'save'}],"
                + "'entryentity_actual':[{'entry_aclbusinessbill':" + bill("cas_paybill") + ",'entry_preemptedbill':[{'fbasedataid':"
                + bill("ap_finapbill") + "}],'entry_acldeduction':'确认支付','entry_acldeductioncode':'pay','entry_factbackamountfield':"
                + "'entry.e_actamt','entry_factbackamountname':''},{'entry_aclbusinessbill':" + bill("cas_recbill") + "}]}]},"
                + "'form':{'formId':'fpm_executetime','plugins':['kd.tmc.fpm.formplugin.basesetting.ExecuteTimeEdit'],"
                + "'fields':{'bodysys':'fpm_bodysysmanage','entry_businessbill':'bos_entityobject','entry_actualbusinessbill':'bos_entityobject',"
                + "'entry_aclbusinessbill':'bos_entityobject','entry_preemptedbill':'bos_entityobject','controlledreporttype':'fpm_orgreporttype'},"
                + "'entries':{" + entryMap.substring(1) + "},'controls':{'entryentity':'EntryGrid','entryentity_actual':'EntryGrid','bodysys':"
                + "'BasedataEdit','entry_businessbill':'BasedataEdit','entry_actualbusinessbill':'BasedataEdit','entry_aclbusinessbill':'BasedataEdit',"
                + "'controlledreporttype':'BasedataEdit','timelimit':'DecimalEdit'}," + form + "},'actions':[" + actions + "]}");
    }

    /**
     * Puts system 1 in the parent cache under the match-rule key, which opens that system's saved
     * config 901.
     */
    private static final String OPEN = "'parentCache':{'MATCH_RULE_BODY_SYS_ID_KEY':'[1]'}";

    private static List<String> run(String actions) throws Exception {
        return run(OPEN, actions);
    }

    private static final String ACTUAL = "{'do':'value','field':'entryentity_actual'}";

    private static final String PREEMPT = "{'do':'value','field':'entryentity'}";

    /**
     * Prefix match, since grid lines go on with fields the assertions leave open.
     */
    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * The stored release amount name is empty, yet the form shows 明细.实付金额, made from the entry
     * name and the field name in cas_paybill metadata. Without the cache key no config loads and
     * the preempt grid is empty.
     */
    @Test
    public void systemsSavedConfigIsOpenedAndShownConsistently() throws Exception {
        List<String> out = run("{'do':'value','field':'timelimit'},{'do':'value','field':'bodysys'}," + ACTUAL);
        assertTrue(out.contains("value timelimit 30"));
        assertTrue(has(out, "value bodysys {id=1,"));
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}], entry_acldeduction=确认支付, entry_acldeductioncode=pay, entry_factbackamountfield="
                + "entry.e_actamt, entry_factbackamountname=明细.实付金额}"));
        assertTrue(run("'data':{}", PREEMPT).contains("value entryentity []"));
    }

    /**
     * View mode hides the save, modify and disable buttons and both advcontoolbarap bars.
     */
    @Test
    public void viewModeHidesEditing() throws Exception {
        assertTrue(run(OPEN + ",'params':{'pageType':'view'}", "")
                .contains("view: setVisible false bar_save,bar_modify,bar_disable,advcontoolbarap,advcontoolbarap1"));
    }

    /**
     * Switching to system 2 empties the actual grid.
     */
    @Test
    public void systemChangeClearsConfiguration() throws Exception {
        assertTrue(run("{'do':'set','field':'bodysys','value':2}," + ACTUAL).contains("value entryentity_actual []"));
    }

    /**
     * The picker lists ap_finapbill's operations and preselects the row's current code, save. The
     * close event's id, entry_unpreempted, decides which name/code pair is filled, so the preempt
     * timing stays save.
     */
    @Test
    public void billOperationsArePickedForTimingField() throws Exception {
        List<String> out = run("{'do':'rowclick','key':'entryentity','row':0},{'do':'click','key':'entry_preemptedtime'},"
                + "{'do':'closed','id':'entry_unpreempted','data':{'name':'撤销','key':'unsave'}}," + PREEMPT);
        assertTrue(out.contains("view: showForm fpm_billoperation status=ADDNEW show=Modal callback=entry_preemptedtime params={operator="
                + "[{name=保存, key=save}, {name=撤销, key=unsave}], operator_selected=[save]}"));
        assertTrue(has(out, "value entryentity [{entry_businessbill=ap_finapbill(ap_finapbill), entry_actualbusinessbill=[{fbasedataid="
                + "cas_paybill(cas_paybill)}], entry_preemptedtime=保存, entry_preemptedtimecode=save, entry_unpreempted=撤销, entry_unpreemptedcode=unsave}"));
    }

    /**
     * A new preempt row has no bill, so its release picker asks for one. The cas_recbill actual
     * row lacks a deduction timing, so its undo picker is refused. On the cas_paybill row the
     * update timing from the dialog is refused, and the release picker click is cancelled.
     */
    @Test
    public void timingPrerequisitesAreEnforced() throws Exception {
        List<String> out = run("{'do':'addrow','key':'entryentity'},{'do':'rowclick','key':'entryentity','row':1},{'do':'click','key':'entry_release'},"
                + "{'do':'rowclick','key':'entryentity_actual','row':1},{'do':'click','key':'entry_unacldeduction'},"
                + "{'do':'rowclick','key':'entryentity_actual','row':0},{'do':'closed','id':'entry_aclupdatetime','data':{'name':'保存','key':'save'}},"
                + "{'do':'click','key':'entry_releaseacltime'}");
        assertTrue(out.contains("view: tip 请选择业务单据字段。"));
        assertTrue(out.contains("view: tip 请先设置业务单据“收款单”的实占操作时机。"));
        assertTrue(out.contains("view: tip 业务单据【付款单】已配置实占更新时机操作时机，请确认。"));
        assertTrue(out.contains("click entry_releaseacltime cancelled"));
    }

    /**
     * The amount picker needs the release timing first. Once pay is set, it opens with
     * cas_paybill, entry and the current field, and its close fills both the field and its name.
     */
    @Test
    public void amountFieldIsPickedForRelease() throws Exception {
        List<String> out = run("{'do':'rowclick','key':'entryentity_actual','row':0},{'do':'click','key':'entry_factbackamountname'},"
                + "{'do':'closed','id':'entry_releaseacltime','data':{'name':'确认支付','key':'pay'}},{'do':'click','key':'entry_factbackamountname'},"
                + "{'do':'closed','id':'entry_factbackamountname','data':{'name':'明细.实付金额','key':'entry.e_actamt'}}," + ACTUAL);
        assertTrue(out.contains("view: tip 请先设置业务单据【付款单】的实占返还（释放）时机"));
        assertTrue(out.contains("view: showForm fpm_actualamountfield status=ADDNEW show=Modal callback=entry_factbackamountname params="
                + "{businessEntityType=cas_paybill, entryName=entry, amountField=entry.e_actamt}"));
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}], entry_acldeduction=确认支付, entry_acldeductioncode=pay, entry_factbackamountfield=entry.e_actamt, "
                + "entry_factbackamountname=明细.实付金额, entry_releaseacltime=确认支付, entry_releaseacltimecode=pay}"));
    }

    /**
     * Setting an update timing fills the update amount field with entry.e_actamt, which rule 801
     * maps to plan-amount field 202. The display name comes from metadata.
     */
    @Test
    public void updateAmountFieldDefaultsFromMatchRule() throws Exception {
        List<String> out = run("{'do':'set','field':'entry_aclupdatetime','value':'保存','row':0}," + ACTUAL);
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}], entry_acldeduction=确认支付, entry_acldeductioncode=pay, entry_factbackamountfield=entry.e_actamt, "
                + "entry_factbackamountname=明细.实付金额, entry_aclupdatetime=保存, entry_aclupdateamtfield=entry.e_actamt, entry_aclupdateamtname=明细.实付金额}"));
    }

    /**
     * Clearing the deduction name also clears its code.
     */
    @Test
    public void emptiedOperationNameClearsItsCode() throws Exception {
        List<String> out = run("{'do':'set','field':'entry_acldeduction','value':'','row':0}," + ACTUAL);
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}], entry_acldeduction=, entry_acldeductioncode=,"));
    }

    /**
     * A new bill on row 0 empties that row's actual bills and timings. The cas_paybill actual row
     * then drops ap_finapbill from its links.
     */
    @Test
    public void changedPreemptBillResetsItsRow() throws Exception {
        List<String> out = run("{'do':'set','field':'entry_businessbill','value':'cas_recbill','row':0}," + PREEMPT + "," + ACTUAL);
        assertTrue(has(out, "value entryentity [{entry_businessbill=cas_recbill(cas_recbill), entry_actualbusinessbill=[], entry_preemptedtime=, "
                + "entry_preemptedtimecode=,"));
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[],"));
    }

    /**
     * Row 1 links ap_finapbill to both actual bills. cas_paybill, already linked through row 0,
     * still holds a single link, and cas_recbill gains one.
     */
    @Test
    public void actualRowsFollowPreemptRowsActualBills() throws Exception {
        List<String> out = run("{'do':'addrow','key':'entryentity'},{'do':'rowclick','key':'entryentity','row':1},"
                + "{'do':'set','field':'entry_businessbill','value':'ap_finapbill','row':1},{'do':'set','field':'entry_actualbusinessbill',"
                + "'value':['cas_paybill','cas_recbill'],'row':1}," + ACTUAL);
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}],"));
        assertTrue(out.get(out.size() - 2).endsWith("{entry_aclbusinessbill=cas_recbill(cas_recbill), entry_preemptedbill=[{fbasedataid="
                + "ap_finapbill(ap_finapbill)}]}]"));
    }

    /**
     * A new cas_paybill actual row gets pay and cancelpay, with their names, as deduction and undo
     * timings.
     */
    @Test
    public void knownBillsGetDefaultActualOperations() throws Exception {
        List<String> out = run("{'do':'addrow','key':'entryentity_actual'},{'do':'rowclick','key':'entryentity_actual','row':2},"
                + "{'do':'set','field':'entry_aclbusinessbill','value':'cas_paybill','row':2}," + ACTUAL);
        assertTrue(out.get(out.size() - 2).endsWith("{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_acldeduction=确认支付, "
                + "entry_acldeductioncode=pay, entry_unacldeduction=取消支付, entry_unacldeductioncode=cancelpay}]"));
    }

    /**
     * ap_finapbill has an execute plan, so deleting its row asks first. After Yes the preempt grid
     * is empty and cas_paybill loses its link.
     */
    @Test
    public void preemptRowIsDeletedAfterConfirm() throws Exception {
        List<String> out = run("{'do':'rowclick','key':'entryentity','row':0},{'do':'item','key':'btn_del'},{'do':'confirm','id':'btn_del',"
                + "'result':'Yes'}," + PREEMPT + "," + ACTUAL);
        assertTrue(out.contains("view: confirm btn_del YesNo  | 业务单据【应付单】在体系下存在预占执行记录，请确认该单据关联的所有预占记录已被释放后再执行删行操作，避免出现预占数据不准确。"));
        assertTrue(out.contains("value entryentity []"));
        assertTrue(has(out, "value entryentity_actual [{entry_aclbusinessbill=cas_paybill(cas_paybill), entry_preemptedbill=[],"));
    }

    /**
     * The cas_paybill row is still linked from a preempt row, so its deletion fails with an error.
     * cas_recbill has a plan, so its deletion asks first; after Yes only the cas_paybill row
     * remains.
     */
    @Test
    public void actualRowDeletionIsGuarded() throws Exception {
        List<String> out = run("{'do':'rowclick','key':'entryentity_actual','row':0},{'do':'item','key':'btn_delacl'},"
                + "{'do':'rowclick','key':'entryentity_actual','row':1},{'do':'item','key':'btn_delacl'},{'do':'confirm','id':'btn_delacl',"
                + "'result':'Yes'}," + ACTUAL);
        assertTrue(out.contains("view: error 无法删除业务单据“付款单”的实占时机设置记录。请先在预占时机配置中移除实占信息的关联。"));
        assertTrue(has(out, "view: confirm btn_delacl YesNo  | 业务单据【收款单】在体系下存在实占执行记录"));
        assertTrue(out.get(out.size() - 2).endsWith("entry_factbackamountname=明细.实付金额}]"));
    }

    /**
     * Turning on auto release makes the time limit required.
     */
    @Test
    public void autoReleaseRequiresTimeLimit() throws Exception {
        assertTrue(run("{'do':'set','field':'autorelease','value':true}").contains("control timelimit: mustInput true"));
    }

    @Test
    public void saveRefreshes() throws Exception {
        assertTrue(run("{'do':'operate','key':'save'}").contains("view: operation refresh success"));
    }

    /**
     * The preempt grid's bill lookups offer all three match-ruled bills. The actual grid's bill
     * lookup leaves out cas_paybill.
     */
    @Test
    public void billLookupsOfferMatchRuledBills() throws Exception {
        List<String> out = run("{'do':'f7','field':'entry_businessbill'},{'do':'f7','field':'entry_actualbusinessbill'},"
                + "{'do':'f7','field':'entry_aclbusinessbill'}");
        assertTrue(out.contains("f7 entry_businessbill rows [cas_paybill, cas_recbill, ap_finapbill]"));
        assertTrue(out.contains("f7 entry_actualbusinessbill rows [cas_paybill, cas_recbill, ap_finapbill]"));
        assertTrue(out.contains("f7 entry_aclbusinessbill rows [cas_recbill, ap_finapbill]"));
    }

    /**
     * Org 100 reaches system 1 only, and of system 1's report types only the enabled 81 is
     * offered.
     */
    @Test
    public void systemAndReportTypeLookupsAreScoped() throws Exception {
        List<String> out = run("{'do':'f7','field':'bodysys'},{'do':'f7','field':'controlledreporttype'}");
        assertTrue(out.contains("f7 bodysys rows [1]"));
        assertTrue(out.contains("f7 controlledreporttype rows [81]"));
    }
}
