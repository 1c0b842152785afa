/*
 * Runs the sum plan list fixture twice with both drill operations on the selected sum record 700.
 * The first run has no rows linked to it, and the second has one offset record and one approved
 * quota tied to it.
 */
package kd.tmc.fpm.utils.report;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.HostRunner;

/** Drills of the sum plan list (report/reportplansum.json) to offset records and the approved-amount evaluation. */
public class ReportPlanSumShowUtilTest {

    /**
     * Each call reloads the fixture, keeping its key order, so runs share nothing. The given
     * entity lists are merged into its store, replacing any list of the same name, and the
     * fixture's actions are swapped for the two drills.
     */
    private static List<String> run(String store) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/report/reportplansum.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        in.getJSONObject("form").put("selected", JSON.parseArray("[700]"));
        in.getJSONObject("store").putAll(JSON.parseObject(store));
        in.put("actions", JSON.parseArray("[{'do':'operate','key':'offsetrecord'},{'do':'operate','key':'records'}]"));
        return HostRunner.run(in.toJSONString());
    }

    @Test
    public void offsetRecordsAndEvaluationOpenOrTipWhenNone() throws Exception {
        List<String> out = run("{}");
        // Exactly two tips, one for each drill, when neither entity holds a row for record 700.
        assertTrue(out.stream().filter(l -> l.equals("view: tip 无关联数据")).count() == 2);
        out = run("{'fpm_innercancelrecord':[{'id':501,'sumplanrecordid':700}],'fpm_approvedplanquota':[{'id':801,'sumplanrecordid':700}]}");
        // The offset drill opens the linked report captioned as offset records with record 501;
        // the records drill opens the amount evaluation form read-only in a new main tab, carrying
        // sumRecordId 700.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport") && l.contains("caption=抵消记录") && l.contains("[501]")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_fixamtevaluate status=VIEW show=MainNewTabPage caption=编制表金额核定")
                && l.contains("\"sumRecordId\":700") && l.contains("from=linkSearch")));
    }
}
