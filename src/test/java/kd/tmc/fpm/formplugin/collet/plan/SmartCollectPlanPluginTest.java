/*
 * Exercises SmartCollectPlanPlugin, the form that maps a source bill's fields onto the
 * fpm_inoutcollect target bill. INPUT describes the target's fields (some mustInput, one
 * multi-basedata), an ap_paybill source with a Details entry and a submit operation, and permitted
 * org 100. Tests set the source bill, link entity, expressions and sync settings, then check
 * lookups, dialog parameters, entry values and the save checks.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SmartCollectPlanPluginTest {

    /**
     * String.format fills the single %s with the actions, so no other percent sign may appear in
     * INPUT.
     */
    private static final String INPUT = "{'user':{'id':1},'perm':{'orgs':[100]},'metadata':{"
            + "'fpm_inoutcollect':{'fields':{'billno':{'name':'Bill no','mustInput':true},'currency':{'type':'BasedataProp','name':'Currency','mustInput':true},"
            + "'inoutdirection':{'type':'ComboProp','name':'Direction','items':['1','2']},'datasource':{'type':'ComboProp'},'sourcebillid':{'name':'Source id'},"
            + "'users':{'type':'MulBasedataProp','name':'Users'},'opusertype':{'name':'Partner type'},'opusername':{'type':'BasedataProp','name':'Partner'}},"
            + "'entries':{'entryentity':{}}},"
            + "'ap_paybill':{'name':'Pay bill','mainOrg':'org','fields':{'org':{'type':'MainOrgProp','orgFunc':'01','name':'Pay org'},'payamount':{'name':'Amount'}},"
            + "'entries':{'entry':{'name':'Details','fields':{'material':{'type':'BasedataProp','name':'Material'}}},'lk':{'type':'LinkEntryType'}},"
            + "'operations':[{'key':'submit','name':'Submit'}]}},"
            + "'store':{'bos_entityobject':[{'id':'fpm_inoutcollect','number':'fpm_inoutcollect'},{'id':'ap_paybill','number':'ap_paybill'}],"
            + "'bos_org':[{'id':100},{'id':101}]},'form':{'formId':'fpm_smartcollectplan','plugins':['kd.tmc.fpm.formplugin.collet.plan.SmartCollectPlanPlugin'],"
            + "'controls':{'org':'BasedataEdit','linkentity':'ComboEdit','sourcefieldsave':'ComboEdit','syncprop':'ComboEdit','entry_fieldmapping':'EntryGrid','entry_syncstrategy':'EntryGrid'},"
            + "'fields':{'targetbill':'bos_entityobject','sourcebill':'bos_entityobject','org':'bos_org'},'defaults':{'valtype':'1','sync':false,'judgeunique':false},"
            + "'entries':{'valtype':'m','sourcefieldsave':'m','getvaluedesc':'m','getvaluesave':'m','getvaluesave_tag':'m','sync':'m','syncprop':'m','judgeunique':'m',"
            + "'targetfieldprop':'m','targetfielddesc':'m','mustinput':'m','isintercept':'m','entry_strategy':'s','entry_syncopkey':'s','entry_syncopname':'s'}},"
            + "'actions':[%s]}";

    private static List<String> run(String actions) throws Exception {
        // The short codes 'm' and 's' are widened to entry_fieldmapping and entry_syncstrategy.
        // Any other quoted value written exactly 'm' or 's' would be swapped the same way.
        return HostRunner.run(String.format(INPUT, actions).replace("'m'", "'entry_fieldmapping'").replace("'s'", "'entry_syncstrategy'"));
    }

    /**
     * SOURCE picks ap_paybill and its Details entry as link entity. It ends with a comma so
     * further actions can follow it.
     */
    private static final String SOURCE = "{'do':'set','field':'sourcebill','value':'ap_paybill'},{'do':'set','field':'linkentity','value':'entry'},";

    @Test
    public void newPlanListsTargetFieldsMustInputFirstWithDefaultStrategies() throws Exception {
        List<String> out = run("{'do':'value'}");
        String value = out.stream().filter(l -> l.startsWith("value ")).findFirst().get();
        // Must-input target fields are listed first, so currency comes before inoutdirection.
        assertTrue(value.indexOf("targetfieldprop=currency") < value.indexOf("targetfieldprop=inoutdirection"));
        assertTrue(value.endsWith("targetfieldprop=opusername, syncprop=null}], entry_syncstrategy=[{entry_strategy=1}, {entry_strategy=2}]}"));
        // sourcebillid starts with judgeunique true, unlike the false form default.
        assertTrue(value.contains("judgeunique=true, mustinput=false, isintercept=false, targetfielddesc=Source id"));
        assertTrue(out.contains("view: setEnable false row 2 judgeunique"));
    }

    @Test
    public void orgLookupNeedsSourceBillAndKeepsPermittedOrgs() throws Exception {
        // The first org lookup comes before any source bill and only shows a tip. After ap_paybill
        // is set, the org lookup keeps 100 and drops 101.
        List<String> out = run("{'do':'f7','field':'org'},{'do':'set','field':'sourcebill','value':'ap_paybill'},{'do':'f7','field':'org'}");
        assertTrue(out.contains("view: tip 请选择来源业务单据。"));
        assertTrue(out.contains("control linkentity: comboItems [ap_paybill:单据头, entry:Details]"));
        assertTrue(out.contains("f7 org rows [100]"));
    }

    @Test
    public void linkEntityFillsSourceFieldsAndDialogsReturnExpressions() throws Exception {
        // Sequence: set source and link, close the apply condition dialog with an exprDesc, switch
        // row 0 to valtype 3, return a formula, print the mapping, then return a by-condition
        // result and print everything.
        List<String> out = run(SOURCE + "{'do':'click','key':'applycondition'},"
                + "{'do':'closed','id':'saveapplycondition_tag','data':'{\"exprDesc\":\"Amount > 10\"}'},"
                + "{'do':'set','field':'valtype','value':'3','row':0},{'do':'click','key':'getvaluedesc'},"
                + "{'do':'closed','id':'CALLBACK_FORMULA','data':'{\"expression\":\"payamount*2\",\"exprDesc\":\"Amount x 2\"}'},{'do':'value','field':'entry_fieldmapping'},"
                + "{'do':'closed','id':'CALLBACK_BYCONDITION','data':'{\"description\":\"by cond\"}'},{'do':'value'}");
        // Entry fields are offered as entry name plus field name, as in Details.Material. The lk
        // link entry appears in neither combo.
        assertTrue(out.contains("control sourcefieldsave: comboItems [org:Pay org, payamount:Amount, material:Details.Material]"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_abnormal_condition ") && l.contains("SELECTABLE_ENTRY_ENTITY=[ap_paybill, entry]")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm botp_formula ") && l.contains("callback=CALLBACK_FORMULA")));
        // The formula's exprDesc becomes getvaluedesc and the full JSON is kept in
        // getvaluesave_tag, while getvaluesave stays null.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value entry_fieldmapping [{valtype=3,") && l.contains("getvaluedesc=Amount x 2, getvaluesave=null, "
                + "getvaluesave_tag={\"expression\":\"payamount*2\",\"exprDesc\":\"Amount x 2\"}}")));
        String value = out.stream().filter(l -> l.startsWith("value {")).findFirst().get();
        // The by-condition result lands on the currency row, with its description shown and the
        // JSON kept in the tag.
        assertTrue(value.contains("targetfieldprop=currency, syncprop=null, sourcefieldsave=null, getvaluedesc=by cond, getvaluesave=null, "
                + "getvaluesave_tag={\"description\":\"by cond\"}"));
        assertTrue(value.contains("applycondition=Amount > 10"));
    }

    @Test
    public void syncOperationsArePickedWithinLength() throws Exception {
        // The second CALLBACK_OP returns a key of 2001 characters, one over the 2000 limit, so it
        // is rejected and row 0 keeps submit.
        List<String> out = run(SOURCE + "{'do':'rowclick','key':'entry_syncstrategy','row':0},{'do':'click','key':'entry_syncopname'},{'do':'closed','id':'CALLBACK_OP','data':{'key':'submit','name':'Submit'}},"
                + "{'do':'closed','id':'CALLBACK_OP','data':{'key':'" + new String(new char[2001]).replace('\0', 'k') + "','name':'x'}},{'do':'value','field':'entry_syncstrategy'}");
        // The operation picker is filled from the source bill's operations.
        assertTrue(out.contains("view: showForm fpm_billoperation status=ADDNEW show=Modal callback=CALLBACK_OP params={operator=[{key=submit, name=Submit}]}"));
        assertTrue(out.contains("view: error 操作数量过多，文本长度应小于等于2000。请重新选择。"));
        assertTrue(out.contains("value entry_syncstrategy [{entry_strategy=1, entry_syncopkey=submit, entry_syncopname=Submit}, {entry_strategy=2}]"));
    }

    @Test
    public void uniqueJudgeFieldsAreLimited() throws Exception {
        // Six rows are switched on in turn. The assertion below expects the field limit tip second
        // to last, so it belongs to the final switch, on row 6.
        List<String> out = run("{'do':'set','field':'judgeunique','value':true,'row':4},{'do':'set','field':'judgeunique','value':true,'row':0},"
                + "{'do':'set','field':'judgeunique','value':true,'row':1},{'do':'set','field':'judgeunique','value':true,'row':3},"
                + "{'do':'set','field':'judgeunique','value':true,'row':5},{'do':'set','field':'judgeunique','value':true,'row':6}");
        assertTrue(out.contains("view: tip 数据判断规则唯一值不支持多选基础资料类型。"));
        assertEquals("view: tip 最多只能选择5个字段作为“数据判断规则唯一值”。", out.get(out.size() - 2));
    }

    @Test
    public void invalidPlanIsNotSaved() throws Exception {
        // The first condition uses the four-level path material.name.number and fails the
        // three-level check. The second uses material.name, passes that check, then fails because
        // must-input mappings lack an expression. Both saves are cancelled.
        List<String> out = run(SOURCE + "{'do':'closed','id':'saveapplycondition_tag','data':'{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"material.name.number\"}]}}'},"
                + "{'do':'operate','key':'save'},{'do':'closed','id':'saveapplycondition_tag','data':'{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"material.name\"}]}}'},"
                + "{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: tip 保存失败，适用条件中分录属性只支持【分录.基础资料.基础属性】三级格式，请修改！"));
        assertTrue(out.contains("view: tip 必录字段未设置表达式。"));
        assertEquals(2, out.stream().filter(l -> l.equals("view: operation save cancelled")).count());
    }

    @Test
    public void planWithoutApplyConditionGoesOnToTheMappingCheck() throws Exception {
        // With no apply condition at all, the condition check passes and save stops at the mapping
        // check.
        List<String> out = run(SOURCE + "{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: tip 必录字段未设置表达式。"));
        assertTrue(out.contains("view: operation save cancelled"));
    }

    @Test
    public void syncFollowsSourceFieldAndTypeAndNewSourceBillResetsPlan() throws Exception {
        // Row 0 is the currency mapping. With sync on, syncprop copies sourcefieldsave payamount.
        // Switching valtype to 2 clears sync, syncprop and sourcefieldsave. Picking
        // fpm_inoutcollect as source reloads the link entity combo and clears link entity and
        // apply condition.
        List<String> out = run(SOURCE + "{'do':'closed','id':'saveapplycondition_tag','data':'{\"exprDesc\":\"Amount > 10\"}'},"
                + "{'do':'set','field':'sourcefieldsave','value':'payamount','row':0},{'do':'set','field':'sync','value':true,'row':0},{'do':'value','field':'entry_fieldmapping'},"
                + "{'do':'set','field':'valtype','value':'2','row':0},{'do':'value','field':'entry_fieldmapping'},"
                + "{'do':'set','field':'sourcebill','value':'fpm_inoutcollect'},{'do':'value'}");
        List<String> values = out.stream().filter(l -> l.startsWith("value ")).collect(java.util.stream.Collectors.toList());
        assertTrue(values.get(0).contains("sync=true, judgeunique=false, mustinput=true, isintercept=false, targetfielddesc=Currency, targetfieldprop=currency, syncprop=payamount"));
        assertTrue(values.get(1).contains("{valtype=2, sync=false, judgeunique=false, mustinput=true, isintercept=false, targetfielddesc=Currency, targetfieldprop=currency, syncprop=null, sourcefieldsave=null"));
        // fpm_inoutcollect's entry has no name in the metadata, so its key entryentity is shown as
        // the label.
        assertTrue(out.contains("control linkentity: comboItems [fpm_inoutcollect:单据头, entryentity:entryentity]"));
        assertTrue(values.get(2).contains("linkentity=null") && values.get(2).contains("applycondition=null") && !values.get(2).contains("Amount > 10"));
    }
}
