/*
 * Tests the execution bias analysis list plugin: exporting the selected records to an xls file,
 * and filtering the list by permitted orgs and by the declare start date range. FpmListInput.list
 * combines these store rows, the plugin class and the form settings with the test's actions.
 * Record 701 comes from plan summary 601, whose original reports include 801. Record 702 comes
 * from report 801 directly. The export data follows these links to report 801's rows and to the
 * approved amount that quota 71 holds for summary 601.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import kd.tmc.fpm.formplugin.common.FpmListInput;

public class ReportExecBiasAnalysListTest {

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run(FpmListInput.list("'fpm_summaryconfig':[{'id':3,'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'enable':'1',"
                + "'sumreporttype':[{'fbasedataid':{'$entity':'fpm_orgreporttype','id':5}}],"
                + "'treeentryentity':[{'sum_reportorg':{'$entity':'fpm_member','id':11},'sum_issumaudit':true,'sum_ischecksublimit':'2'}]}],"
                + "'fpm_orgreporttype':[{'id':5}],'fpm_approvedplanquota':[{'id':71,'sumplanrecordid':601,'amtentry':[{'reportdataid':1,'approvedamt':90}]}],"
                + "'fpm_report':[{'id':801,'maindimentry':[{'id':1,'orgmem':11,'subjectmem':31,'planamt':100,'realamt':80},{'id':2,'orgmem':11,'planamt':0,'realamt':5}]}],"
                + "'fpm_membersubject':[{'id':31,'name':'收入'}],'fpm_reportplansum':[{'id':601,'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'reportorg':{'$entity':'fpm_member','id':11},"
                + "'reporttype':{'$entity':'fpm_orgreporttype','id':5},'planstatus':'A','originalreportids':'801,802'}],"
                + "'fpm_execbiasanalys':[{'id':701,'billno':'EB1','sourcebilltype':'2','sourcebill':{'$entity':'fpm_reportplansum','id':601},"
                + "'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'reportorg':11},{'id':702,'billno':'EB2','sourcebilltype':'1',"
                + "'sourcebill':{'$entity':'fpm_report','id':801},'bodysys':{'$entity':'fpm_bodysysmanage','id':1},'reportorg':12}]",
                "kd.tmc.fpm.formplugin.execbiasanalys.ReportExecBiasAnalysList",
                "'formId':'fpm_execbiasanalys','filterColumns':['bodysys.id','reportorg.id'],'selected':[701,702]", actions));
    }

    /**
     * Builds the expected sheet text: " | " and then the cells, separated by tabs. Before the
     * first cell the length is still 3, so no tab goes in front of it, for example row("a", "b")
     * gives " | a\tb".
     */
    private static String row(Object... cells) {
        StringBuilder row = new StringBuilder(" | ");
        for (Object cell : cells) {
            row.append(row.length() == 3 ? "" : "\t").append(cell);
        }
        return row.toString();
    }

    @Test
    public void selectedRecordsAreExportedWithBiasAndApprovedAmounts() throws Exception {
        List<String> out = run("{'do':'operate','key':'exportexcel'}");
        String file = out.stream().filter(l -> l.startsWith("tempfile ")).findFirst().get();
        // Worked numbers: plan 100 and actual 80 give a bias of 20 and a rate of 20/100 = 0.2. The
        // approved 90 comes from quota entry reportdataid 1, which matches report row id 1.
        assertTrue(file.contains("sheet EB1" + row("编报主体", "计划科目", "计划金额", "实际金额", "偏差金额", "偏差率", "已核定金额")
                + row("Org 1", "收入", 100, 80, 20, 0.2, 90) + " | "));
        assertTrue(file.contains("sheet EB2" + row("编报主体", "计划科目", "计划金额")));
        // The file is read back from the stored temp file so that cell types can be checked: the
        // org name is text and the rate is numeric.
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(Store.get().files().get("tempfile/1/执行偏差分析.xls")))) {
            Row amounts = workbook.getSheet("EB1").getRow(1);
            assertEquals(CellType.STRING, amounts.getCell(0).getCellType());
            assertEquals(CellType.NUMERIC, amounts.getCell(5).getCellType());
        }
        assertTrue(out.contains("view: download tempfile/1/执行偏差分析.xls"));
    }

    @Test
    public void listKeepsAuthorisedOrgsAndRefusesOverAYear() throws Exception {
        // The range from 2024-01-01 to 2025-06-01 spans more than 365 days.
        List<String> out = run("{'do':'filter'},{'do':'search','values':{'declarestartdate':['2024-01-01','2025-06-01']}}");
        // The org filter allows 11 and 13, so record 702 (org 12) is left out and only 701 is
        // listed.
        assertTrue(out.contains("filter [reportorg in [11, 13]]"));
        assertTrue(out.contains("filter rows [701]"));
        assertTrue(out.contains("view: tip 申报开始日期自定义时间不能超过365天。"));
        // After the tip, the over-long range leaves the list empty.
        assertTrue(out.contains("filter rows []"));
    }

    @Test
    public void searchWithoutDeclareDateShowsTheListAgain() throws Exception {
        List<String> out = run("{'do':'filter'},{'do':'search','values':{'declarestartdate':['2024-01-01','2025-06-01']}},"
                + "{'do':'search','values':{'billno':['EB1']}}");
        // The second rows line is the empty result of the over-long date search.
        assertEquals("filter rows []", out.stream().filter(l -> l.startsWith("filter rows")).skip(1).findFirst().get());
        // The final rows line comes from the search by bill number alone, and 701 is listed again.
        assertEquals("filter rows [701]", out.stream().filter(l -> l.startsWith("filter rows")).reduce((a, b) -> b).get());
    }
}
