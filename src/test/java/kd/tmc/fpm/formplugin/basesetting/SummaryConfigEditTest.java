/*
 * Tests SummaryConfigEdit, which builds a tree of a system's org members for a summary config and
 * edits currency mapping and audit flags per row. run takes a form fragment and the actions. NEW
 * gives a new config whose parent cache lists systems [1, 2], and ENTRY prints the tree entry. New
 * entry rows get ids from 100001 upward, and the expected tree lines depend on that.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SummaryConfigEditTest {

    /** System 1 has enabled org members 11 (root), 12 and 13 (leaves under 11) and a disabled leaf 14; config 90 is saved and enabled. */
    static List<String> run(String form, String actions) throws Exception {
        // The fields are id, number, enable, sortcode, isleaf and an optional parent fragment.
        // Member 13 is stored before 12, yet the expected tree lists 12 first.
        String member = "{'id':%d,'number':'%s','dimtype':'Org','bodysystem':1,'enable':'%s','sortcode':'%s','isleaf':%b%s}";
        String parent = ",'parent':{'$entity':'fpm_member','id':11}";
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1','applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':81},"
                + "'rereporttypestatus':'enable'},{'rerporttype':{'$entity':'fpm_orgreporttype','id':82},'rereporttypestatus':'disable'}]}],"
                + "'fpm_orgreporttype':[{'id':81},{'id':82}],'fpm_summaryconfig':[{'id':90,'number':'SC9','enable':'1','bodysys':{'$entity':'fpm_bodysysmanage','id':1}}],'fpm_member':["
                + String.format(member, 11, "ORG", "1", "01", false, "") + "," + String.format(member, 13, "ORG2", "1", "0102", true, parent) + ","
                + String.format(member, 12, "ORG1", "1", "0101", true, parent) + "," + String.format(member, 14, "ORG3", "0", "0103", true, parent) + "]},"
                + "'form':{'formId':'fpm_summaryconfig','plugins':['kd.tmc.fpm.formplugin.basesetting.SummaryConfigEdit'],"
                + "'controls':{'treeentryentity':'TreeEntryGrid','sumreporttype':'BasedataEdit','sum_currencymapcase':'BasedataEdit'},"
                + "'fields':{'bodysys':'fpm_bodysysmanage','sum_reportorg':'fpm_member','sumreporttype':'fpm_orgreporttype'},"
                + "'entries':{'sum_reportorg':'treeentryentity','sum_currencymapcase':'treeentryentity','sum_currencymapcasereal_tag':'treeentryentity',"
                + "'sum_issumaudit':'treeentryentity','sum_ischecksublimit':'treeentryentity'}," + form + "},'actions':[" + actions + "]}");
    }

    /**
     * The form takes the first cached system, 1, when a new config opens.
     */
    private static final String NEW = "'data':{'number':'SC01'},'parentCache':{'SUMMARY_CONFIG_BODY_SYS_ID_KEY':'[1, 2]'}";

    private static final String ENTRY = "{'do':'value','field':'treeentryentity'}";

    @Test
    public void newConfigTakesListSystemAndItsEnabledOrgTree() throws Exception {
        List<String> out = run(NEW, ENTRY);
        // Member 14 is left out because its enable is '0'. Members 12 and 13 point to 11 through
        // pid.
        assertTrue(out.contains("value treeentryentity [{sum_reportorg=11(ORG), id=100001}, {id=100002, pid=100001, sum_reportorg=12(ORG1)}, "
                + "{id=100003, pid=100001, sum_reportorg=13(ORG2)}]"));
    }

    @Test
    public void enabledSavedConfigIsLocked() throws Exception {
        // Config 90 is saved and enabled, so needlock reads true.
        assertTrue(run("'status':'EDIT','pkId':90", "{'do':'value','field':'needlock'}").contains("value needlock true"));
    }

    @Test
    public void treeExpandsAndCollapses() throws Exception {
        List<String> out = run(NEW, "{'do':'click','key':'expandall'},{'do':'click','key':'closeall'}");
        assertTrue(out.contains("control treeentryentity: collapse false"));
        assertTrue(out.contains("control treeentryentity: collapse true"));
        // After collapse, the second-to-last line hides both the closeall button and its
        // description.
        assertTrue(out.get(out.size() - 2).equals("view: setVisible false closeall,closealldes"));
    }

    @Test
    public void currencyMapCaseIsEditedOnTheRow() throws Exception {
        // With the empty form fragment no system is set, so the click only shows the tip and opens
        // nothing.
        assertTrue(run("", "{'do':'click','key':'sum_currencymapcase'}").contains("view: tip 请选择基本信息>体系。"));
        // The closed data is the dialog's JSON. The row keeps it whole in the _tag field and shows
        // number:name in the visible field.
        List<String> out = run(NEW, "{'do':'click','key':'sum_currencymapcase'},{'do':'closed','id':'sum_currencymapcase',"
                + "'data':'{\"bodySysId\":1,\"number\":\"C01\",\"name\":\"默认\"}'}," + ENTRY);
        assertTrue(out.contains("view: showForm fpm_currencymapconfig status=ADDNEW show=Modal callback=sum_currencymapcase params={CURRENCY_MAP_CONFIG={\"bodySysId\":1}}"));
        assertTrue(out.contains("value treeentryentity [{sum_reportorg=11(ORG), id=100001, sum_currencymapcase=C01:默认, "
                + "sum_currencymapcasereal_tag={\"bodySysId\":1,\"number\":\"C01\",\"name\":\"默认\"}}, {id=100002, pid=100001, sum_reportorg=12(ORG1)}, "
                + "{id=100003, pid=100001, sum_reportorg=13(ORG2)}]"));
    }

    @Test
    public void currencyMapCaseIsClearedWithItsTextOrSummaryAudit() throws Exception {
        // On row 0, setting the visible field back to empty clears the tag as well. On row 1,
        // turning sum_issumaudit off clears the currency case and leaves it null.
        List<String> out = run(NEW, "{'do':'set','field':'sum_currencymapcasereal_tag','value':'{}','row':0},{'do':'set','field':'sum_currencymapcase',"
                + "'value':'C01:默认','row':0},{'do':'set','field':'sum_currencymapcase','value':'','row':0}," + ENTRY
                + ",{'do':'set','field':'sum_currencymapcase','value':'C01:默认','row':1},{'do':'set','field':'sum_issumaudit','value':false,'row':1}," + ENTRY);
        // Index 8 is the first ENTRY print, taken after the three row-0 edits.
        assertTrue(out.get(8).startsWith("value treeentryentity [{sum_reportorg=11(ORG), id=100001, sum_currencymapcasereal_tag=, sum_currencymapcase=}"));
        assertTrue(out.get(out.size() - 2).contains("{id=100002, pid=100001, sum_reportorg=12(ORG1), sum_currencymapcase=null, sum_issumaudit=false}"));
    }

    @Test
    public void batchSetFillsSelectedNonLeafRows() throws Exception {
        // The first batchset has no selection and only shows a tip. Once rows 0 and 1 are clicked,
        // the dialog opens with bodysysid 1.
        List<String> out = run(NEW, "{'do':'operate','key':'batchset'},{'do':'rowclick','key':'treeentryentity','rows':[0,1]},"
                + "{'do':'operate','key':'batchset'},{'do':'closed','id':'batchset','data':'{\"issumaudit\":true,\"ischecksublimit\":true}'}," + ENTRY);
        assertTrue(out.contains("view: tip 请选择要批量设置的记录。"));
        assertTrue(out.contains("view: showForm fpm_summaryconfigbatchset status=ADDNEW show=Modal callback=batchset params={bodysysid=1}"));
        // Only row 0, the non-leaf member 11, gets the returned flags. Row 1 is leaf 12 and stays
        // as it was.
        assertTrue(out.get(out.size() - 2).startsWith("value treeentryentity [{sum_reportorg=11(ORG), id=100001, sum_issumaudit=true, "
                + "sum_ischecksublimit=true}, {id=100002, pid=100001, sum_reportorg=12(ORG1)}"));
    }

    @Test
    public void saveRefreshes() throws Exception {
        assertTrue(run(NEW, "{'do':'operate','key':'save'}").contains("view: operation refresh success"));
    }

    @Test
    public void lookupsKeepToSystemsEnabledTypesAndCases() throws Exception {
        // Type 82 is left out of the report type lookup because its rereporttypestatus is disable.
        // The currency case lookup is filtered to bodysystem 1.
        List<String> out = run(NEW, "{'do':'f7','field':'sumreporttype'},{'do':'f7','field':'sum_currencymapcase'}");
        assertTrue(out.contains("f7 sumreporttype rows [81]"));
        assertTrue(out.get(out.size() - 3).endsWith("custom=[bodysystem = 1]"));
        // Without a system, the report type lookup stops at a tip.
        assertTrue(run("", "{'do':'f7','field':'sumreporttype'}").contains("view: tip 请选择基本信息>体系。"));
    }
}
