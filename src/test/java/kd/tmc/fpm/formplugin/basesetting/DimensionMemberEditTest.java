/*
 * Tests the dimension-member mapping editor, whose entry rows pair a record of the chosen business
 * base-data entity with a dimension member. run supplies the field display names used in messages
 * and a parent cache listing models 1 and 2. It also supplies three system-1 dimensions, two
 * members and five projects. Actions pick the header fields, fill rows through a lookup or an
 * import, and read the grid back. Header changes that would void the rows go through Yes/No
 * confirms. Imports are checked row by row against the store, the grid and earlier import rows.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class DimensionMemberEditTest {

    /** Projects 71 (parent of 72), 73 and two named 项目丁; system 1 has dimension 51 with member P1; P3 belongs to system 2. */
    static List<String> run(String actions) throws Exception {
        // Reference to system 1, shared by all three dimensions.
        String s1 = "{'$entity':'fpm_bodysysmanage','id':1}";
        // Placeholders: id, number, name and a trailing fragment. Only project 72 uses the
        // fragment, to set parent 71.
        String project = "{'id':%d,'number':'%s','name':'%s','enable':'1'%s}";
        String entry = "'entryentity'";
        // The user sees org 100, which member 11 ties to system 1 only. Projects 74 and 75 share
        // the name 项目丁, so a lookup by that name finds two records.
        return HostRunner.run("{'perm':{'orgs':[100]},'metadata':{'fpm_dimensionmember':{'fields':{'bodysysmanage':{'name':'体系'},"
                + "'bizbasedata':{'name':'业务基础资料'},'dimension':{'name':'维度'},'assistbizbasedata':{'name':'辅助业务基础资料'},"
                + "'number':{'name':'编码'},'name':{'name':'名称'}}},'bd_project':{'name':'项目'}},'store':{'fpm_bodysysmanage':[{'id':1,"
                + "'number':'S1'},{'id':2,'number':'S2'}],'fpm_dimension':[{'id':51,'basedata':'Custom','bodysystem':" + s1 + "},{'id':52,"
                + "'basedata':'Period','bodysystem':" + s1 + "},{'id':53,'basedata':'Metric','bodysystem':" + s1 + "}],'fpm_member':[{'id':11,"
                + "'dimtype':'Org','bodysystem':1,'sourceid':100},{'id':61,'number':'P1','bodysystem':1,'dimension':51},{'id':63,'number':'P3',"
                + "'bodysystem':2,'dimension':59}],'bos_entityobject':[{'id':'bd_project','number':'bd_project'},{'id':'bd_customer',"
                + "'number':'bd_customer'}],'bd_project':[" + String.format(project, 71, "PJ1", "项目甲", "") + ","
                + String.format(project, 72, "PJ2", "项目乙", ",'parent':{'$entity':'bd_project','id':71}") + ","
                + String.format(project, 73, "PJ3", "项目丙", "") + "," + String.format(project, 74, "PJ4", "项目丁", "") + ","
                + String.format(project, 75, "PJ5", "项目丁", "") + "]},'form':{'formId':'fpm_dimensionmember','plugins':["
                + "'kd.tmc.fpm.formplugin.basesetting.DimensionMemberEdit'],'parentCache':{'KEY_MODEL_ID':'[1, 2]'},'data':{'useassistbasedata':false},"
                + "'fields':{'bodysysmanage':'fpm_bodysysmanage','dimension':'fpm_dimension','bizbasedata':'bos_entityobject',"
                + "'assistbizbasedata':'bos_entityobject','dimmember':'fpm_member'},'entries':{'bizbasedatadetail':" + entry + ","
                + "'bizbasedatadetailcode':" + entry + ",'bizbasedatadetailid':" + entry + ",'bizbdrange':" + entry + ",'dimmember':" + entry
                + "},'controls':{'dimmember':'BasedataEdit','bodysysmanage':'BasedataEdit','dimension':'BasedataEdit','bizbasedata':'BasedataEdit',"
                + "'assistbizbasedata':'BasedataEdit','entryentity':'EntryGrid','assistbasedatadetail':'TextEdit','assistbasedatadetailcode':'TextEdit'}},"
                + "'actions':[" + actions + "]}");
    }

    /**
     * Picks bd_project and dimension 51, adds a row and selects it. It then opens the record
     * lookup and returns project 71 into row 0; later scenarios build on that filled row.
     */
    private static final String READY = "{'do':'set','field':'bizbasedata','value':'bd_project'},{'do':'set','field':'dimension','value':51},"
            + "{'do':'addrow','key':'entryentity'},{'do':'rowclick','key':'entryentity','row':0},{'do':'click','key':'bizbasedatadetail'},"
            + "{'do':'closed','id':'bizbasedatadetail','rows':[71]}";

    private static final String ENTRY = "{'do':'value','field':'entryentity'}";

    /**
     * With models [1, 2] in the parent cache, a new mapping starts on system 1.
     */
    @Test
    public void newMappingTakesListSystem() throws Exception {
        assertTrue(run("{'do':'value','field':'bodysysmanage'}").contains("value bodysysmanage {id=1, number=S1}"));
    }

    /**
     * Before a dimension is set the member lookup only shows a tip. With 51 set it filters on
     * system 1 and dimension 51, so member 61 is offered and P3 of system 2 is not.
     */
    @Test
    public void memberLookupNeedsTheDimensionThenKeepsToSystemAndDimension() throws Exception {
        List<String> out = run("{'do':'f7','field':'dimmember','row':0},{'do':'set','field':'dimension','value':51},{'do':'f7','field':'dimmember','row':0}");
        assertTrue(out.contains("view: tip 请选择基本信息>维度。"));
        assertTrue(out.contains("f7 dimmember: bos_listf7 status=ADDNEW show=Modal params={dimension=51, modelId=1} bill=fpm_member "
                + "filters=[(bodysystem = 1 and (dimension = 51))] custom=[]"));
        assertTrue(out.contains("f7 dimmember rows [61]"));
    }

    /**
     * The lookup offers enabled projects only. Project 71, the parent of 72, fills id, code, name
     * and range 2, while 72 and 73 get range 1 on import.
     */
    @Test
    public void pickedRecordFillsRowWithRange() throws Exception {
        List<String> out = run(READY + "," + ENTRY);
        assertTrue(out.contains("view: showForm bos_listf7 status=ADDNEW show=Modal callback=bizbasedatadetail bill=bd_project filters=[enable = '1']"));
        assertTrue(out.contains("value entryentity [{bizbasedatadetailid=71, bizbasedatadetailcode=PJ1, bizbasedatadetail=项目甲, bizbdrange=2}]"));
    }

    /**
     * Choosing bd_project as the assist entity while it is already the business entity is refused,
     * even after Yes. The assist field falls back to bd_customer.
     */
    @Test
    public void sameRecordIsRefusedForBusinessAndAssist() throws Exception {
        List<String> out = run("{'do':'set','field':'bizbasedata','value':'bd_project'},{'do':'set','field':'assistbizbasedata','value':'bd_customer'},"
                + "{'do':'set','field':'assistbizbasedata','value':'bd_project'},{'do':'confirm','id':'assistbizbasedata','result':'Yes'},"
                + "{'do':'value','field':'assistbizbasedata'}");
        assertTrue(out.contains("view: tip 业务基础资料和辅助基础资料不可重复。"));
        assertTrue(out.contains("value assistbizbasedata {id=bd_customer, number=bd_customer}"));
    }

    /**
     * Answering No to the dimension change keeps 51. Answering Yes to a new business entity blanks
     * every mapping field of the existing row.
     */
    @Test
    public void reChoosingAsksBeforeClearingMappings() throws Exception {
        List<String> out = run(READY + ",{'do':'set','field':'dimension','value':52},{'do':'confirm','id':'dimension','result':'No'},"
                + "{'do':'value','field':'dimension'},{'do':'set','field':'bizbasedata','value':'bd_customer'},"
                + "{'do':'confirm','id':'bizbasedata','result':'Yes'}," + ENTRY);
        assertTrue(out.contains("view: confirm dimension YesNo  | 重新选择维度信息将清除当前所有维度成员映射关系，是否继续？"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value dimension {id=51,")));
        assertTrue(out.get(out.size() - 2).startsWith("value entryentity [{bizbasedatadetailid=null, bizbasedatadetailcode=null, bizbasedatadetail=null, bizbdrange=null,"));
    }

    @Test
    public void assistFieldsBecomeRequired() throws Exception {
        assertTrue(run("{'do':'set','field':'useassistbasedata','value':true}").contains("control assistbasedatadetailcode: mustInput true"));
    }

    /**
     * Blanking the name clears the code, but the id and range stay.
     */
    @Test
    public void emptiedNameClearsCode() throws Exception {
        List<String> out = run(READY + ",{'do':'set','field':'bizbasedatadetail','value':'','row':0}," + ENTRY);
        assertTrue(out.contains("value entryentity [{bizbasedatadetailid=71, bizbasedatadetailcode=null, bizbasedatadetail=, bizbdrange=2}]"));
    }

    /**
     * Only system 1 is reachable. Of its dimensions only Custom 51 is offered; Period 52 and
     * Metric 53 are left out.
     */
    @Test
    public void lookupsKeepToAuthorisedSystemsAndTheirDimensions() throws Exception {
        List<String> out = run("{'do':'f7','field':'bodysysmanage'},{'do':'f7','field':'dimension'}");
        assertTrue(out.contains("f7 bodysysmanage rows [1]"));
        assertTrue(out.contains("f7 dimension rows [51]"));
    }

    /**
     * Importing before a business entity is chosen is cancelled with a tip.
     */
    @Test
    public void importNeedsHeaderFields() throws Exception {
        List<String> out = run("{'do':'importentry','key':'entryentity','rows':[]}");
        assertTrue(out.contains("view: tip 请先选择基本信息-业务基础资料。"));
        assertTrue(out.contains("operation importentry cancelled"));
    }

    /**
     * After READY, grid row 1 holds 71. Import row 1 (PJ2) resolves to 72 with member 61. Row 2
     * (项目丁) matches 74 and 75, row 3 (PJ9) matches nothing, and row 4 (项目甲) repeats grid row 1.
     * Row 5 (PJ3) resolves to 73, but P3 lies outside system 1 and dimension 51, so its member
     * stays null. Row 6 repeats row 5, leaving rows 1 and 5 at the end of the grid.
     */
    @Test
    public void importedRowsAreResolvedAndBadOnesDropped() throws Exception {
        List<String> out = run(READY + ",{'do':'importentry','key':'entryentity','rows':[{'bizbasedatadetailcode':'PJ2','dimmember':'P1'},"
                + "{'bizbasedatadetail':'项目丁'},{'bizbasedatadetailcode':'PJ9'},{'bizbasedatadetail':'项目甲'},{'bizbasedatadetailcode':'PJ3',"
                + "'dimmember':'P3'},{'bizbasedatadetailcode':'PJ3'}]}," + ENTRY);
        assertTrue(out.contains("import row 2 failed: “业务基础资料.名称=【项目丁】”，符合“项目”基础资料字段查询条件的“业务基础资料”在系统中查询到多个重复的数据。"));
        assertTrue(out.contains("import row 3 failed: “业务基础资料.编码=【PJ9】”，符合“项目”基础资料字段查询条件的“业务基础资料”在系统中不存在。"));
        assertTrue(out.contains("import row 4 failed: 与分录中的第1行数据重复。"));
        assertTrue(out.contains("import row 6 failed: 与导入数据中的第5行数据重复。"));
        assertTrue(out.get(out.size() - 2).endsWith("{bizbasedatadetailcode=PJ2, dimmember=61(P1), bizbasedatadetailid=72, bizbasedatadetail=项目乙, bizbdrange=1}, "
                + "{bizbasedatadetailcode=PJ3, dimmember=null, bizbasedatadetailid=73, bizbasedatadetail=项目丙, bizbdrange=1}]"));
    }
}
