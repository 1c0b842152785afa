/*
 * Checks the lock taken when the execution-timing form opens. The lock's system comes from the
 * parent cache, where the first entry, 5, names the lock fpm_executetime/5. The stored row's
 * system 7 is not used.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MatchRuleMutexPluginTest {

    private static List<String> run(String locks) throws Exception {
        return HostRunner.run("{'store':{'fpm_executetime':[{'id':9,'bodysys':7}]},'locks':{" + locks + "},"
                + "'form':{'formId':'fpm_executetime','plugins':['kd.tmc.fpm.formplugin.basesetting.MatchRuleMutexPlugin'],"
                + "'parentCache':{'MATCH_RULE_BODY_SYS_ID_KEY':'[5, 6]'}},'actions':[{'do':'confirm','id':'mutxCallBack','result':'OK'}]}");
    }

    @Test
    public void secondUserOfOneSystemIsClosedOut() throws Exception {
        assertTrue(run("").contains("mutex fpm_executetime/5 locked by page-fpm_executetime"));
        // This second run presets that lock as held by another page. The plugin then shows the
        // confirm, and after it is answered OK the view closes.
        List<String> out = run("'fpm_executetime/5':'page-other'");
        assertTrue(out.contains("view: confirm mutxCallBack OK 当前有用户正在新建执行时机配置，页面将关闭。"));
        assertTrue(out.contains("view: close"));
    }
}
