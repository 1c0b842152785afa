/*
 * Tests the recurring plan template edit plugin, either on stored template 300 (org 200, first
 * date 2099-01-15, repeat 1) or on a new one, and reads the model through 'value' actions. The
 * store also holds fund purposes 5 to 7, each with a direction and a creating org, and collect
 * bill 61, which was generated from template 300. The tests cover opening defaults, date and
 * amount recalculation on field changes, the fund purpose lookup, and the generated-record link.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class CronPlanTemplateEditTest {

    /**
     * pk is a JSON fragment ending in a comma that opens template 300, or "" for a new template
     * created for user 1 in org 100.
     */
    private static List<String> run(String pk, String actions) throws Exception {
        return HostRunner.run("{'user':{'id':1,'org':100},'store':{'bos_org':[{'id':100,'number':'ORG1','fisbankroll':true},"
                + "{'id':200,'number':'ORG2','fisbankroll':false}],'bos_user':[{'id':1,'number':'u1'}],"
                + "'cas_fundpurpose':[{'id':5,'direction':'C','createorg':200},{'id':6,'direction':'B','createorg':200},{'id':7,'direction':'C','createorg':100}],"
                + "'fpm_inoutcollect':[{'id':61,'crontemplateid':300}],'fpm_crontemplate':[{'id':300,'billno':'CT300','enable':true,"
                + "'applyorg':{'$entity':'bos_org','id':200},'firstexpectdate':'2099-01-15','inoutcycle':'3','repeatcycle':1}]},"
                + "'form':{'formId':'fpm_crontemplate'," + pk + "'plugins':['kd.tmc.fpm.formplugin.inoutpool.CronPlanTemplateEdit'],"
                + "'controls':{'currency':'BasedataEdit','settletype':'BasedataEdit','opusername':'BasedataEdit','fundpurpose':'BasedataEdit',"
                + "'feeproject':'BasedataEdit','project':'BasedataEdit'},'fields':{'applyorg':'bos_org','applyuser':'bos_user','fundorg':'bos_org',"
                + "'fundpurpose':'cas_fundpurpose'}},'actions':[" + actions + "]}");
    }

    @Test
    public void openFillsDefaultsAndNextThreeDates() throws Exception {
        List<String> out = run("'pkId':300,'status':'EDIT',", "{'do':'value'}");
        assertTrue(out.contains("view: setVisible false bar_save"));
        // The next three dates step one month from 2099-01-15. fundorg stays null on the stored
        // template, and cronid equals its pk.
        assertTrue(out.contains("value {id=300, billno=CT300, enable=true, applyorg=200(ORG2), firstexpectdate=2099-01-15, inoutcycle=3, repeatcycle=1, "
                + "futurethreeexpectdate=2099-02-15,2099-03-15,2099-04-15, applyuser=1(u1), fundorg=null, cronid=300}"));
        // A new template gets its apply org and fund org from the user's org 100, keeps bar_save
        // visible, and has cronid 0.
        List<String> fresh = run("", "{'do':'value'}");
        assertTrue(fresh.contains("view: setVisible true bar_save"));
        assertTrue(fresh.contains("value {applyorg=100(ORG1), applyuser=1(u1), fundorg=100(ORG1), cronid=0}"));
    }

    @Test
    public void fieldChangesKeepDatesAmountAndPurposeConsistent() throws Exception {
        // With first date 2099-02-10 and expiry 2099-04-10, only 2099-03-10 is listed, and
        // 2099-04-10, equal to the expiry, is not.
        List<String> out = run("'pkId':300,'status':'EDIT',", "{'do':'set','field':'firstexpectdate','value':'2099-02-10'},"
                + "{'do':'set','field':'expiredate','value':'2099-04-10'},{'do':'set','field':'expectcashamount','value':500},"
                + "{'do':'set','field':'fundpurpose','value':5},{'do':'set','field':'inoutdirection','value':'2'},{'do':'value'}");
        // expectdate follows the first date and currentplanamount copies the 500. Changing
        // direction clears purpose 5 even though purpose 5 matches direction '2' in the lookup
        // test.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value {") && l.contains("firstexpectdate=2099-02-10")
                && l.contains("futurethreeexpectdate=2099-03-10, ") && l.contains("expectdate=2099-02-10")
                && l.contains("currentplanamount=500") && l.contains("fundpurpose=null")));
    }

    @Test
    public void fundPurposeLookupFollowsOrgAndDirection() throws Exception {
        List<String> out = run("'pkId':300,'status':'EDIT',", "{'do':'set','field':'inoutdirection','value':'2'},{'do':'f7','field':'fundpurpose'}");
        // Only purpose 5 is both created by apply org 200 and of direction C. Purpose 6 has the
        // wrong direction and purpose 7 the wrong org.
        assertTrue(out.contains("f7 fundpurpose rows [5]"));
    }

    @Test
    public void generatedRecordsNeedSavedTemplateAndSaveReloads() throws Exception {
        // A template without a pk cannot list generated records.
        assertTrue(run("", "{'do':'operate','key':'viewgeneratedrecord'}").contains("view: tip 请先保存，再进行此操作。"));
        List<String> out = run("'pkId':300,'status':'EDIT',", "{'do':'operate','key':'viewgeneratedrecord'},{'do':'operate','key':'save'}");
        // Collect bill 61 is listed because its crontemplateid is 300, and the caption carries the
        // template number.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm fpm_linksubreport ") && l.contains("caption=模板(CT300)联查已生成记录")
                && l.contains("ENTITY_IDS=[61]")));
        assertTrue(out.contains("view: operation refresh success"));
    }
}
