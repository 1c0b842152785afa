/*
 * Drives the control-way config list plugin through scripted scenarios and checks the printed
 * output lines. Each test passes run the ids of the selected list rows and a comma-joined action
 * script. run builds one store of systems, report types, org members, a user default system and
 * three configs, and hands it to HostRunner with the list form setup. Some assertions read a line
 * at a fixed index, so they depend on how many lines each action prints.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ControlWayConfigListTest {

    /**
     * Reference to report type 81, used as the enabled entry in system 1's report-type list and as
     * the report type of every config.
     */
    private static final String M = "{'$entity':'fpm_orgreporttype','id':81}";

    /** System 1 (default, monthly type enabled) holds configs 401 (enabled, rigid) and 402 (disabled) for org 11; system 2 is not authorised. */
    static List<String> run(String selected, String actions) throws Exception {
        // Placeholders in order: config id, number, system id, enable flag, org member id and
        // control intensity. The three rows are 401 (system 1, enabled, intensity 1), 402 (system
        // 1, disabled, intensity 2) and 403 (system 2).
        String config = "{'id':%d,'number':'%s','bodysys':{'$entity':'fpm_bodysysmanage','id':%d},'enable':'%s',"
                + "'reporttype':[{'fbasedataid':" + M + "}],'entryentity':[{'entry_reportorg':{'$entity':'fpm_member','id':%d}}],"
                + "'treeentryentity':[{'entry_controlintensity':'%s'}]}";
        // The user sees orgs 100 and 300, which members 11 and 31 tie to systems 1 and 3. Member
        // 21 points at org 200, so system 2 and config 403 stay out of reach.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100,300]},'store':{'fpm_bodysysmanage':["
                + "{'id':1,'number':'S1','name':'体系一','enable':'1','applyrereportentry':[{'rerporttype':" + M + ",'rereporttypestatus':'enable'},"
                + "{'rerporttype':{'$entity':'fpm_orgreporttype','id':82},'rereporttypestatus':'disable'}]},{'id':2,'number':'S2','enable':'1'},{'id':3,'number':'S0','name':'体系三','enable':'0'}],"
                + "'fpm_orgreporttype':[{'id':81,'number':'M','name':'月报'},{'id':82,'number':'W','name':'周报'}],"
                + "'fpm_member':[{'id':11,'name':'华东','dimtype':'Org','bodysystem':1,'sourceid':100},{'id':21,'dimtype':'Org','bodysystem':2,'sourceid':200},"
                + "{'id':31,'dimtype':'Org','bodysystem':3,'sourceid':300}],'fpm_default_system':[{'id':61,'user':1,'defaultsystemid':1}],"
                + "'fpm_controlwayconfig':[" + String.format(config, 401, "C1", 1, "1", 11, "1") + "," + String.format(config, 402, "C2", 1, "0", 11, "2")
                + "," + String.format(config, 403, "C3", 2, "1", 21, "1") + "]},"
                + "'form':{'formId':'fpm_controlwayconfig','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.ControlWayConfigList'],"
                + "'controls':{'filtercontainerap':'FilterContainer'},'filterColumns':['bodysys.id','reporttype.id'],"
                + "'fields':{'bodysys':'fpm_bodysysmanage','reporttype':'fpm_orgreporttype'},'selected':[" + selected + "]},'actions':[" + actions + "]}");
    }

    /**
     * Index 5 is the system 2 filter and 8 the system 1 filter. Index 10 is the cache dump and 16
     * the search. The third line from the end is the tree-entry filter, which keeps only the
     * intensity-1 config.
     */
    @Test
    public void listKeepsToAuthorisedSystemsAndOrgsAndTreeViewToRigid() throws Exception {
        List<String> out = run("", "{'do':'filter','filters':[['bodysys.id','=','2']]},{'do':'filter','filters':[['bodysys.id','=','1']]},"
                + "{'do':'cache'},{'do':'search','values':{'bodysys.id':['1'],'reporttype.id':['81']}},{'do':'filter','entry':'treeentryentity'}");
        assertTrue(out.get(5).equals("filter rows []"));
        assertTrue(out.get(8).equals("filter rows [401, 402]"));
        assertTrue(out.get(10).contains("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY=1"));
        assertTrue(out.get(16).equals("filter rows [401, 402]"));
        assertTrue(out.get(out.size() - 3).equals("filter rows [401]"));
    }

    @Test
    public void newNeedsSystemFilter() throws Exception {
        assertTrue(run("", "{'do':'filter'},{'do':'operate','key':'new'}").contains("view: tip 请选择体系过滤条件。"));
    }

    /**
     * With row 402 selected, copy stores its id in the page cache.
     */
    @Test
    public void copyRemembersCurrentRow() throws Exception {
        assertTrue(run("402", "{'do':'operate','key':'copy'},{'do':'cache'}").get(6).endsWith("COPY_ID=402}"));
    }

    /**
     * Two selected rows are refused. Config 402 shares org 11 and report type 81 with the enabled
     * 401, so enabling it asks first. After Yes, 401 is saved disabled and 402 enabled.
     */
    @Test
    public void enablingOneConfigDisablesConflictingOneOnConfirm() throws Exception {
        assertTrue(run("401,402", "{'do':'operate','key':'enable'}").contains("view: tip 请选择一条记录进行启用。"));
        List<String> out = run("402", "{'do':'operate','key':'enable'},{'do':'confirm','id':'save','result':'Yes'}");
        assertTrue(out.contains("view: confirm save YesNo  | 编报主体【华东】编报类型【月报】已存在可用的控制策略【C1】，请确定是否继续，确定后会将历史的控制策略自动禁用"));
        assertTrue(out.get(out.size() - 2).startsWith("  changed fpm_controlwayconfig#401 {id=401, number=C1, bodysys=1(S1), enable=0,"));
        assertTrue(out.get(out.size() - 1).startsWith("  changed fpm_controlwayconfig#402 {id=402, number=C2, bodysys=1(S1), enable=1,"));
    }

    /**
     * The system column keeps disabled system 3 but not system 2, and preselects default system 1.
     * Report type 82 is disabled in system 1, so only 81 is listed.
     */
    @Test
    public void panelOffersScopedSystemsAndEnabledReportTypes() throws Exception {
        List<String> out = run("", "");
        assertTrue(out.contains("filter column bodysys.id default=1 items=[3:体系三, 1:体系一]"));
        assertTrue(out.contains("filter column reporttype.id default= items=[81:月报]"));
    }

    /**
     * Unlike the panel column, the system lookup drops disabled system 3.
     */
    @Test
    public void panelLookupsOfferEnabledAuthorisedSystemsAndEnabledReportTypes() throws Exception {
        List<String> out = run("", "{'do':'filterf7','field':'bodysys.id'},{'do':'filterf7','field':'reporttype.id'}");
        assertTrue(out.contains("filterf7 bodysys.id rows [1]"));
        assertTrue(out.contains("filterf7 reporttype.id rows [81]"));
    }
}
