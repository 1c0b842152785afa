/*
 * Swaps the mutex plugin into the approval page input and runs it twice. With no lock held, the
 * page takes the sum plan's lock itself.
 */
package kd.tmc.fpm.formplugin.sumplan;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class EvaluateAmtMutexPluginTest {

    @Test
    public void lockedSumPlanClosesThePage() throws Exception {
        String json = EvaluateAmtInput.approval(300, "", "", "{'do':'confirm','id':'mutxCallBack','result':'OK'}")
                .replace("kd.tmc.fpm.formplugin.sumplan.EvaluateAmtPlugin", "kd.tmc.fpm.formplugin.sumplan.EvaluateAmtMutexPlugin");
        String out = String.join("\n", HostRunner.run(json));
        assertTrue(out, out.contains("mutex fpm_approvedplanquota/500 locked by"));

        // Presetting the lock for another page makes the page show the confirm message and close.
        out = String.join("\n", HostRunner.run(json.replace("{'user'", "{'locks':{'fpm_approvedplanquota/500':'page-other'},'user'")));
        assertTrue(out, out.contains("view: confirm mutxCallBack OK 当前汇总编制单据中有单元格正在进行金额核定，页面将关闭。"));
        // Closing is the last view step, followed only by the store dump.
        assertTrue(out, out.endsWith("view: close\nstore:"));
    }
}
