/*
 * Exercises the detail-plan field editor. Each test opens the form on the user's default system 1,
 * edits the field grid and reads it back. run formats four field rows and a template 301 whose
 * column entry selects field 202. That makes 202 template-used, so several edits to it are
 * refused. The grid value is read from the third line from the end, after the output of the last
 * action.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class DetailPlanFieldsEditTest {

    /** System 1 (the user's default) has fields 201 (type), 202 (name, used by template 301) and 203 (EXTRA_1); system 3 has 204. */
    private static List<String> run(String actions) throws Exception {
        // Placeholders: id, system id, field name, detail dimension type, sort and data type.
        // Every row starts visible and enabled.
        String row = "{'id':%d,'bodysys':%d,'fieldname':'%s','detaildimtype':'%s','isshow':true,'sort':%d,'enable':'1','datatype':'%s'}";
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100,300]},'store':{"
                + "'fpm_bodysysmanage':[{'id':1,'number':'S1'},{'id':2,'number':'S2'},{'id':3,'number':'S0'}],"
                + "'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,'sourceid':100},{'id':31,'dimtype':'Org','bodysystem':3,'sourceid':300}],"
                + "'fpm_default_system':[{'id':61,'user':1,'defaultsystemid':1}],'fpm_detailplanfields':["
                + String.format(row, 201, 1, "往来单位类型", "CONNTERPARTY_TYPE", 2, "text") + ","
                + String.format(row, 202, 1, "往来单位名称", "COUNTERPARTY_NAME", 3, "basedata") + ","
                + String.format(row, 203, 1, "自定义字段1", "EXTRA_1", 4, "text") + ","
                + String.format(row, 204, 3, "自定义字段1", "EXTRA_1", 1, "text") + "],"
                + "'bos_entityobject':[{'id':'bd_supplier','number':'bd_supplier'},{'id':'fpm_member','number':'fpm_member'}],"
                + "'fpm_template':[{'id':301,'model':1,'colentry':[{'dimbd':202,'dimbdtype':'fpm_detailplanfields','colselect':true}]}]},"
                + "'form':{'formId':'fpm_detailplanfieldsedit','plugins':['kd.tmc.fpm.formplugin.basesetting.DetailPlanFieldsEdit'],"
                + "'controls':{'bodysys':'BasedataEdit','basedatatype':'BasedataEdit'},"
                + "'fields':{'bodysys':'fpm_bodysysmanage','fieldbd':'fpm_detailplanfields','basedatatype':'bos_entityobject'},"
                + "'entries':{'fieldbd':'entryentity','fieldname':'entryentity','datatype':'entryentity','option':'entryentity',"
                + "'isshow':'entryentity','detaildimtype':'entryentity','basedatatype':'entryentity'}},'actions':[" + actions + "]}");
    }

    /**
     * Only reads the entryentity grid value; nothing is saved.
     */
    private static final String SAVE = "{'do':'value','field':'entryentity'}";

    /**
     * The first read shows system 1's fields starting at 201. Choosing system 3 reloads the grid
     * with 204 and writes 3 into the user's default system record.
     */
    @Test
    public void fieldsOfDefaultThenChosenSystemAreShown() throws Exception {
        List<String> out = run(SAVE + ",{'do':'set','field':'bodysys','value':3}," + SAVE);
        String shown = String.join("\n", out);
        assertTrue(shown.contains("value entryentity [{fieldbd=201, fieldname=往来单位类型"));
        assertTrue(shown.contains("fieldbd=203, fieldname=自定义字段1"));
        assertTrue(shown.contains("value entryentity [{fieldbd=204,"));
        assertTrue(shown.contains("defaultsystemid=3"));
    }

    /**
     * Hiding row 1 (field 202) is refused because the template selects it. Hiding row 0 (field
     * 201) still turns 202 off, so the two counterparty fields stay in step.
     */
    @Test
    public void templateUsedFieldStaysShownAndCounterpartyPairFollows() throws Exception {
        List<String> out = run("{'do':'set','field':'isshow','value':false,'row':1},{'do':'set','field':'isshow','value':false,'row':0}," + SAVE);
        assertTrue(out.contains("view: tip 此字段不可设置为不可见，它已被模板引用并已被选中。"));
        assertTrue(out.get(out.size() - 3).contains("isshow=false, detaildimtype=CONNTERPARTY_TYPE"));
        assertTrue(out.get(out.size() - 3).contains("isshow=false, detaildimtype=COUNTERPARTY_NAME"));
    }

    /**
     * Row 2 is custom field 203, so the multi-class base-data type is refused there. Row 1 is 202,
     * whose data type the template locks. Both rows keep their old types.
     */
    @Test
    public void dataTypeChangesAreGuarded() throws Exception {
        List<String> out = run("{'do':'set','field':'datatype','value':'mutibasedata','row':2},"
                + "{'do':'set','field':'datatype','value':'text','row':1}," + SAVE);
        assertTrue(out.contains("view: tip 自定义字段暂不支持多类别基础资料类型。"));
        assertTrue(out.contains("view: tip 此字段已被模板关联使用，不允许修改数据类型，请确认。"));
        assertTrue(out.get(out.size() - 3).contains("fieldbd=202, fieldname=往来单位名称, datatype=basedata"));
        assertTrue(out.get(out.size() - 3).contains("fieldbd=203, fieldname=自定义字段1, datatype=text"));
    }

    /**
     * The refused change leaves row 1's base-data type null.
     */
    @Test
    public void baseDataTypeOfTemplateUsedFieldIsKept() throws Exception {
        List<String> out = run("{'do':'set','field':'basedatatype','value':'bd_supplier','row':1}," + SAVE);
        assertTrue(out.contains("view: tip 该字段已与模板关联，无法修改基础资料类型，请确认。"));
        assertTrue(out.get(out.size() - 3).contains("basedatatype=null}, {fieldbd=203"));
    }

    /**
     * The new custom field takes sort 5, one above the highest stored sort 4. It also takes number
     * 2, after the existing EXTRA_1.
     */
    @Test
    public void nextCustomFieldIsAdded() throws Exception {
        List<String> out = run("{'do':'operate','key':'newextraentry'}");
        assertTrue(out.get(out.size() - 1).contains("sort=5, "));
        assertTrue(out.get(out.size() - 1).contains("fieldname=自定义字段2, detaildimtype=EXTRA_2"));
    }

    /**
     * Orgs 100 and 300 lead through members 11 and 31 to systems 1 and 3. Of the two entity
     * objects only bd_supplier is offered, so fpm_member is left out.
     */
    @Test
    public void lookupsKeepToAuthorisedSystemsAndNonPlanBaseData() throws Exception {
        List<String> out = run("{'do':'f7','field':'bodysys'},{'do':'f7','field':'basedatatype'}");
        assertTrue(out.contains("f7 bodysys rows [1, 3]"));
        assertTrue(out.contains("f7 basedatatype rows [bd_supplier]"));
    }

    /**
     * The refused switch on row 2 keeps both the enum type and its A;B options.
     */
    @Test
    public void refusedMultiBaseDataKeepsTheEnumOptions() throws Exception {
        List<String> out = run("{'do':'set','field':'datatype','value':'enum','row':2},{'do':'set','field':'option','value':'A;B','row':2},"
                + "{'do':'set','field':'datatype','value':'mutibasedata','row':2}," + SAVE);
        assertTrue(out.contains("view: tip 自定义字段暂不支持多类别基础资料类型。"));
        assertTrue(out.get(out.size() - 3).contains("fieldbd=203, fieldname=自定义字段1, datatype=enum, option=A;B"));
    }
}
