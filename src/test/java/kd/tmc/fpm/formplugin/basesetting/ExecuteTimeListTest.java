/*
 * Drives the execution-timing list plugin through HostRunner, which takes a single-quoted JSON
 * scene of user, permitted orgs, stored rows, form and actions, and returns the output lines that
 * each test searches. The shared scene authorises systems 1 and 3 through their org members,
 * passes the opener's system list "[3, 1]" under the match-rule key, and stores one config per
 * system, with row 71 left unnumbered. The tests check the panel default, the list filter and
 * cache, the one-config-per-system guard on new, and numbering on listing.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ExecuteTimeListTest {

    private static List<String> run(String actions) throws Exception {
        // The code rule for this bill, with prefix ET, sequence length 3 and current sequence 4,
        // is what gives row 71 the number ET005 in the last test: the next sequence 5 is padded to
        // three digits.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100,300]},'store':{"
                + "'fpm_bodysysmanage':[{'id':1,'number':'S1','name':'体系一'},{'id':3,'number':'S0','name':'体系三'}],"
                + "'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,'sourceid':100},{'id':31,'dimtype':'Org','bodysystem':3,'sourceid':300}],"
                + "'fpm_executetime':[{'id':71,'bodysys':1,'number':''},{'id':73,'bodysys':3,'number':'ET009'}],"
                + "'bos_coderule':[{'id':90,'bizobject':'fpm_executetime','prefix':'ET','seqlength':3,'currentseq':4}]},"
                + "'form':{'formId':'fpm_executetime','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.ExecuteTimeList'],"
                + "'filterColumns':['bodysys.id'],'params':{'MATCH_RULE_BODY_SYS_ID_KEY':'[3, 1]'}},'actions':[" + actions + "]}");
    }

    @Test
    public void panelStartsOnFirstSystemOfOpener() throws Exception {
        assertTrue(run("").contains("filter column bodysys.id default=3 items=[3:体系三, 1:体系一]"));
    }

    @Test
    public void listKeepsToAuthorisedSystemsAndRemembersChosenOne() throws Exception {
        List<String> out = run("{'do':'filter','filters':[['bodysys.id','=','3']]},{'do':'cache'}");
        assertTrue(out.contains("filter [bodysys.id = '3', bodysys.id in [3, 1]]"));
        assertTrue(out.get(out.size() - 2).endsWith("MATCH_RULE_BODY_SYS_ID_KEY=3}"));
    }

    @Test
    public void onlyOneConfigPerSystem() throws Exception {
        // The first new runs with no system filter and gets the choose-a-system tip. The second
        // runs after filtering to system 3, which already holds config 73, and gets the
        // already-exists tip.
        List<String> out = run("{'do':'filter'},{'do':'operate','key':'new'},{'do':'filter','filters':[['bodysys.id','=','3']]},"
                + "{'do':'operate','key':'new'}");
        assertTrue(out.contains("view: tip 请先选择体系。"));
        assertTrue(out.contains("view: tip 当前体系已存在“控制执行时机配置”记录。请点击列表中对应记录的编码进行维护。"));
    }

    @Test
    public void unnumberedConfigGetsNumberWhenListed() throws Exception {
        List<String> out = run("{'do':'filter'}");
        assertTrue(out.contains("  changed fpm_executetime#71 {id=71, bodysys=1, number=ET005}"));
    }
}
