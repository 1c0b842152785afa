/*
 * Tests GlobalConfigOperationEdit, which shows fpm_global_config rows as form fields and writes
 * them back. A row's configgroup names a container, configkey names a field inside it, and number
 * joins the two. The layout has groups conn and sync; sync reaches its switches through the nested
 * syncbox.
 */
package kd.tmc.fpm.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class GlobalConfigOperationEditTest {

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_global_config':[{'id':5,'number':'connurl','configgroup':'conn','configkey':'url','configvalue':'http://a'},"
                + "{'id':6,'number':'syncstartmutilsync','configgroup':'sync','configkey':'startmutilsync','configvalue':'true'}]},"
                + "'form':{'formId':'fpm_global_config','plugins':['kd.tmc.fpm.formplugin.config.GlobalConfigOperationEdit'],"
                + "'data':{'url':'','user':'','startmutilsync':false,'startmutilquery':false},"
                + "'controls':{'conentpanel':'Container','conn':'Container','sync':'Container','syncbox':'Container'},"
                + "'layout':{'conentpanel':['conn','sync'],'conn':['url','user','labelap'],'sync':['syncbox'],'syncbox':['startmutilsync','startmutilquery']}},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void storedSettingsAreShownAndQuerySwitchFollowsSync() throws Exception {
        // Stored values load: url from row 5 and startmutilsync true from row 6. The query switch
        // is enabled while sync is on. Turning sync off disables the switch and resets it to
        // false.
        List<String> out = run("{'do':'value'},{'do':'set','field':'startmutilquery','value':true},"
                + "{'do':'set','field':'startmutilsync','value':false},{'do':'value','field':'startmutilquery'}");
        assertTrue(out.contains("value {url=http://a, user=, startmutilsync=true, startmutilquery=false}"));
        assertTrue(out.contains("view: setEnable true startmutilquery"));
        // The disable must be the line printed just before the final value action.
        assertEquals("view: setEnable false startmutilquery", out.get(out.indexOf("> {\"do\":\"value\",\"field\":\"startmutilquery\"}") - 1));
        assertTrue(out.contains("value startmutilquery false"));
    }

    @Test
    public void saveWritesOneRowPerFieldOfEachGroup() throws Exception {
        // saveop runs twice. The store section must still hold one line per field: rows 5 and 6
        // changed in place, and new rows with fresh ids for user and startmutilquery.
        List<String> out = run("{'do':'set','field':'user','value':'admin'},{'do':'operate','key':'saveop'},{'do':'operate','key':'saveop'}");
        assertTrue(out.contains("view: success 保存成功"));
        assertTrue(out.contains("  changed fpm_global_config#5 {id=5, number=connurl, configgroup=conn, configkey=url, configvalue=http://a, status=C, enable=1}"));
        assertTrue(out.contains("  added fpm_global_config#100001 {id=100001, number=syncstartmutilquery, configgroup=sync, configkey=startmutilquery, configvalue=false, status=C, enable=1}"));
        assertTrue(out.contains("  added fpm_global_config#100002 {id=100002, number=connuser, configgroup=conn, configkey=user, configvalue=admin, status=C, enable=1}"));
        // Five lines means the store header plus the four field lines.
        assertEquals(5, out.size() - out.indexOf("store:"));
    }

    @Test
    public void connectionTestSavesScreenValuesFirst() throws Exception {
        List<String> out = run("{'do':'set','field':'url','value':'http://b'},{'do':'operate','key':'testcon'}");
        assertTrue(out.contains("view: operation testcon success"));
        assertTrue(out.contains("view: success 操作成功"));
        assertTrue(out.contains("  changed fpm_global_config#5 {id=5, number=connurl, configgroup=conn, configkey=url, configvalue=http://b, status=C, enable=1}"));
    }
}
