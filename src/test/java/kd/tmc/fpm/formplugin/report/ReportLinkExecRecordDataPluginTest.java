/*
 * Checks that a run in mode "1" with no actions fills the bill-sum list (reportllistap) with two
 * rows, one for each business bill, and leaves the execution-detail list (reportlistap) empty.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ReportLinkExecRecordDataPluginTest {

    @Test
    public void listsBillSumsOfTheSelectedLimitRows() throws Exception {
        List<String> out = LinkExecInput.run("1", null, "[]");
        assertTrue(out.contains("control reportllistap: rows 2"));
        // The full row fixes every column of bill PAY-7001: preoccupied 400, released 100,
        // remaining 300 (400 - 100), and PAY-7002 as its associated bill.
        assertTrue(out.contains("control reportllistap: row {exec_bizorg=Org A, exec_billbiztype=cas_paybill(cas_paybill), exec_bizbillcode=PAY-7001,"
                + " exec_bizbillcurrency=null, exec_bizbillamount=0, exec_executedate=null, exec_planexecuteop=预占写入, exec_preoccupy=400,"
                + " exec_preoccupyrelease=100, exec_remainpreoccupy=300, exec_writeamt=0, exec_releaseamt=0, exec_assocbizbillcode=PAY-7002,"
                + " exec_assocbizbillid=7002, exec_reportdataid=901, exec_bizbillid=7001, exec_realamtbase=null, exec_aclremainamt=0}"));
        // The second bill is matched by its parts: a written amount of 200 and an association back
        // to PAY-7001.
        assertEquals(1, out.stream().filter(l -> l.startsWith("control reportllistap: row {") && l.contains("exec_bizbillid=7002")
                && l.contains("exec_writeamt=200") && l.contains("exec_assocbizbillcode=PAY-7001")).count());
        assertTrue(out.contains("control reportlistap: rows 0"));
    }
}
