/*
 * Drives the report list fpm_report with the ReportTreeList plugin through HostRunner, and builds
 * the whole store inline. The store holds one body system, one monthly report type, periods 61 and
 * 62 under member 60, Orgs A and B, and reports 5, 6 and 7. Tree node ids chain type, year,
 * period, org and leaf. Tests expand and click these nodes, search, filter, refresh, export and
 * follow links, then read the printed lines.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportTreeListTest {

    /** Reports 5 (main table) and 6 of Org A in 2024-01, 7 of Org B in 2024-02; the user may use Org A's org only. */
    private static List<String> run(String params, String selected, String actions) throws Exception {
        // s and type are JSON fragments shared by the members that belong to system 1 and report
        // type 2.
        String s = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':1}";
        String type = "'reporttype':{'$entity':'fpm_orgreporttype','id':2}";
        // perm orgs [100] matches Org A's sourceid 100; Org B's sourceid is 101.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1}],"
                + "'fpm_orgreporttype':[{'id':2,'name':'Monthly','orgreportcycle':'month','createtime':'2023-01-01'}],"
                + "'fpm_template':[{'id':8,'ismaintable':true},{'id':9}],'bos_user':[{'id':1}],"
                + "'fpm_default_system':[{'id':1,'user':{'$entity':'bos_user','id':1},'defaultsystemid':1}],"
                + "'fpm_member':[{'id':60," + s + "," + type + ",'startdate':'2024-01-01','parent':0},"
                + "{'id':61,'name':'2024-01','parent':60," + s + "," + type + ",'startdate':'2024-01-01'},{'id':62,'name':'2024-02','parent':60,"
                + s + "," + type + ",'startdate':'2024-02-01'},{'id':41,'name':'Org A','dimtype':'Org','sourceid':100," + s + "},"
                + "{'id':42,'name':'Org B','dimtype':'Org','sourceid':101," + s + "},{'id':51,'name':'Pay'}],"
                + "'fpm_report':[" + report(5, 41, 61, 8) + "," + report(6, 41, 61, 9) + "," + report(7, 42, 62, 9) + "]},"
                + "'form':{'list':true,'formId':'fpm_report','plugins':['kd.tmc.fpm.formplugin.report.ReportTreeList'],'params':" + params
                + ",'selected':" + selected + ",'controls':{'splitcontainerap':'SplitContainer'}},'actions':" + actions + "}");
    }

    /**
     * Builds one report record. Its single main-dimension entry id is the report id with a 1
     * appended, so report 5 gets 51, and the entry carries plan 100, lock 10 and real 5 for
     * subject 51.
     */
    private static String report(int id, int org, int period, int template) {
        return "{'id':" + id + ",'billno':'R" + id + "','name':'Report " + id + "','bodysys':{'$entity':'fpm_bodysysmanage','id':1},"
                + "'reportplantype':'reportplan','reportorg':{'$entity':'fpm_member','id':" + org + "},'reportperiod':{'$entity':'fpm_member','id':"
                + period + "},'templatebak':{'$entity':'fpm_template','id':" + template + "},"
                + "'maindimentry':[{'id':" + id + "1,'orgmem':" + org + ",'subjectmem':51,'planamt':100,'lockamt':10,'realamt':5}]}";
    }

    /** The node of 2024 under the report type, then the node of period 61 and of Org A under it. */
    private static String[] nodes() throws Exception {
        // The year node id ends with the epoch milliseconds of 2024-01-01, parsed by
        // SimpleDateFormat in the JVM's default time zone.
        String year = "root/yearType#2/reportPeriodType#" + new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01").getTime();
        // Index 0 is the year, index 1 is period 61 under it, and index 2 is Org A (member 41)
        // under that period.
        return new String[]{year, year + "/periodOrg#61", year + "/periodOrg#61/reportType#41"};
    }

    private static String expand(String id) {
        return "{'do':'expand','key':'treeview','id':'" + id + "'}";
    }

    @Test
    public void pageAdaptsToHowItWasOpened() throws Exception {
        // okBtnVisible false hides the OK button; param_from_link_search_child hides filters and
        // bar items and collapses the left tree panel.
        assertTrue(run("{'okBtnVisible':false}", "[]", "[]").contains("view: setVisible false btnok"));
        List<String> out = run("{'param_from_link_search_child':true}", "[]", "[]");
        assertTrue(out.contains("view: setVisible false filtercontainerap,submit,audit,baritemap,baritemap3"));
        assertTrue(out.contains("control splitcontainerap: hidePanel left true"));
    }

    @Test
    public void treeBrowsesTypeYearPeriodOrgAndReports() throws Exception {
        String[] n = nodes();
        // Parents are expanded before children, and each node id extends the one above it.
        List<String> out = run("{}", "[]", "[" + expand("root/yearType#2") + "," + expand(n[0]) + "," + expand(n[1]) + "," + expand(n[2]) + "]");
        assertTrue(out.contains("control treeview: addNodes [root/yearType#2 Monthly]"));
        assertTrue(out.contains("control treeview: addNodes [" + n[0] + " 2024年]"));
        // Under the year, 2024-02 (62) is listed before 2024-01 (61).
        assertTrue(out.contains("control treeview: addNodes [" + n[0] + "/periodOrg#62 2024-02, " + n[1] + " 2024-01]"));
        // Only Org A sits under period 61; report 7 of Org B is in period 62.
        assertTrue(out.contains("control treeview: addNodes [" + n[2] + " Org A]"));
        // Leaf ids append leafNode# and the report id, giving reports 5 and 6.
        assertTrue(out.contains("control treeview: addNodes [" + n[2] + "/leafNode#5 Report 5, " + n[2] + "/leafNode#6 Report 6]"));
        // With pageType write, only 2024-01 appears under the year; that is the period whose
        // reports belong to Org A.
        out = run("{'pageType':'write'}", "[]", "[" + expand("root/yearType#2") + "," + expand(n[0]) + "]");
        assertTrue(out.contains("control treeview: addNodes [" + n[1] + " 2024-01]"));
    }

    @Test
    public void clickedNodeFiltersTheList() throws Exception {
        String[] n = nodes();
        List<String> out = run("{}", "[]", "[" + expand("root/yearType#2") + "," + expand(n[0]) + "," + expand(n[1]) + ","
                + "{'do':'node','key':'treeview','id':'" + n[2] + "'},{'do':'filter'}]");
        // Clicking the Org A node under period 61 gives a period-and-org filter plus the plan-type
        // filter, and rows 5 and 6 match it.
        assertTrue(out.contains("filter [(reportperiod.id = 61 and (reportorg.id = 41)), reportplantype = 'reportplan']"));
        assertTrue(out.contains("filter rows [5, 6]"));
    }

    @Test
    public void searchRebuildsTheTreeForTheChosenSystem() throws Exception {
        List<String> out = run("{}", "[]", "[{'do':'search','values':{'bodysys.id':[1]}}]");
        // Only lines after the search are checked; indexOf gives -1 if the search line is missing,
        // and subList then throws.
        List<String> after = out.subList(out.indexOf("search [{FieldName=[bodysys.id], Value=[1]}]"), out.size());
        assertTrue(after.contains("control treeview: addNodes [root/yearType#2 Monthly]"));
        assertTrue(after.contains("filter [bodysys.id = 1, reportplantype = 'reportplan']"));
    }

    @Test
    public void linkViewDropsTheSourceFilters() throws Exception {
        List<String> out = run("{'param_from_link_search_child':true}", "[]", "[{'do':'filter','filters':[['bodysys.id','=',1]]}]");
        // In link view, the passed bodysys filter is dropped, leaving only the plan-type filter.
        assertTrue(out.contains("filter [reportplantype = 'reportplan']"));
    }

    @Test
    public void refreshRebuildsTreeAndReloadsList() throws Exception {
        List<String> out = run("{}", "[]", "[{'do':'operate','key':'refresh'}]");
        // The third-from-last line is the rebuilt tree and the second-from-last is the list
        // refresh.
        assertEquals("control treeview: addNodes [root/yearType#2 Monthly]", out.get(out.size() - 3));
        assertEquals("view: refresh", out.get(out.size() - 2));
    }

    @Test
    public void declareTimeChangeOpensDialogThenRefreshes() throws Exception {
        // With reports 5 and 6 selected, the dialog opens modally; closing it with data 'success'
        // puts the success message on the second-from-last line.
        List<String> out = run("{}", "[5,6]", "[{'do':'operate','key':'changedeclaretime'},"
                + "{'do':'closed','id':'closecallback_decalre_time','data':'success'}]");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_modifydeclaretime status=EDIT show=Modal callback=closecallback_decalre_time")));
        assertEquals("view: success 更新成功", out.get(out.size() - 2));
    }

    @Test
    public void exportWritesSelectedReportsOfOnePeriod() throws Exception {
        // Reports 5 and 6 share period 61 and export into one file that includes a sheet R6;
        // reports 5 and 7 span two periods and are refused.
        List<String> out = run("{}", "[5,6]", "[{'do':'operate','key':'exportexcel'}]");
        assertTrue(out.contains("view: download tempfile/1/资金计划表.xls"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("tempfile ") && l.contains(" | sheet R6 | 编报主体\t")));
        out = run("{}", "[5,7]", "[{'do':'operate','key':'exportexcel'}]");
        assertTrue(out.contains("view: error 数据导出失败。仅支持同一编报期间的资金计划表批量导出，请再次确认所需导出的范围。"));
    }

    @Test
    public void hyperlinkOpensTheReportInANewTab() throws Exception {
        // Row 0's bill number opens report 5 in a new tab and passes pageType write on.
        List<String> out = run("{'pageType':'write'}", "[5]", "[{'do':'link','field':'billno','row':0}]");
        assertTrue(out.contains("view: showForm fpm_reportplan status=EDIT show=MainNewTabPage params={report_id=5, pageType=write}"));
    }
}
