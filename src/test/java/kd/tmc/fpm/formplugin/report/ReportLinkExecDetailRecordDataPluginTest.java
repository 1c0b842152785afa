/*
 * Checks that a scripted run of the link-execution page in mode "2" with no actions sends the
 * three execution records of the selected limit rows to the execution-detail list (reportlistap)
 * and leaves the bill-sum list (reportllistap) empty.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ReportLinkExecDetailRecordDataPluginTest {

    @Test
    public void listsExecutionRecordsOfTheSelectedLimitRows() throws Exception {
        List<String> out = LinkExecInput.run("2", null, "[]");
        assertTrue(out.contains("control reportllistap: rows 0"));
        assertTrue(out.contains("control reportlistap: rows 3"));
        // Row lines are picked out by prefix so that index 0 and index 2 below refer to the first
        // and third record in output order.
        List<String> rows = out.stream().filter(l -> l.startsWith("control reportlistap: row {")).collect(Collectors.toList());
        assertTrue(rows.get(0), rows.get(0).startsWith("control reportlistap: row {detail_billno=EX301, detail_planexecuteop=2, detail_bodysys=1,"));
        assertTrue(rows.get(2), rows.get(2).contains("detail_realamt=200, detail_bizbillcode=PAY-7002, detail_billbiztype=cas_paybill(cas_paybill)"));
        // The regex requires each row to end with an execution plan id from 300 to 309 and a
        // business bill id from 7000 to 7009, and all three rows must match.
        assertEquals(3, rows.stream().filter(r -> r.matches(".*detail_execplanid=30\\d, detail_bizbillid=700\\d}")).count());
    }
}
