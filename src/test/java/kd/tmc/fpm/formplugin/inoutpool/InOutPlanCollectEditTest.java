/*
 * Tests the in/out plan collect edit plugin on collect bill 61, which came from an 'ap_paybill'
 * source bill with id 7 (datasource '2'). It was approved through approval bill 1 and has one
 * entry row linked to plan report 901. Every run passes the link-search child parameter. The tests
 * check opening state, the link searches, how field changes are saved, copying, and the lookups.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class InOutPlanCollectEditTest {

    /**
     * open is either SAVED or copy settings, each a JSON fragment ending in a comma.
     */
    private static List<String> run(String open, String actions) throws Exception {
        return HostRunner.run("{'user':{'id':1,'org':100},'store':{'bos_org':[{'id':100,'number':'ORG1','fisbankroll':true}],"
                + "'bos_entityobject':[{'id':'ap_paybill'}],'fpm_member':[{'id':31,'number':'P2024'}],"
                + "'fpm_report':[{'id':901,'billno':'R901','reportperiod':{'$entity':'fpm_member','id':31}}],"
                + "'fpm_inoutcollect':[{'id':61,'billno':'IC61','datasource':'2','sourcebill':{'$entity':'bos_entityobject','id':'ap_paybill'},"
                + "'sourcebillid':7,'approvalstatus':'1','approvalbillid':1,'applyorg':{'$entity':'bos_org','id':100},'currency':1,'expectdate':'2020-01-01',"
                + "'entryentity':[{'id':62,'entry_relateplanreportid':901}]}]},'form':{'formId':'fpm_inoutcollect'," + open
                + "'plugins':['kd.tmc.fpm.formplugin.inoutpool.InOutPlanCollectEdit'],'params':{'param_from_link_search_child':true},"
                + "'controls':{'currency':'BasedataEdit','settletype':'BasedataEdit','opusername':'BasedataEdit','fundpurpose':'BasedataEdit',"
                + "'feeproject':'BasedataEdit','project':'BasedataEdit','entryentity':'EntryGrid','expectdate':'DateEdit','currentplandate':'DateEdit'},"
                + "'fields':{'applyorg':'bos_org','fundorg':'bos_org','entry_relatereportperiod':'fpm_member'},"
                + "'entries':{'entry_relatereportno':'entryentity','entry_relatereportperiod':'entryentity','entry_relateplanreportid':'entryentity'}},"
                + "'actions':[" + actions + "]}");
    }

    private static final String SAVED = "'pkId':61,'status':'EDIT',";

    @Test
    public void savedBillOpensWithDefaultsLockedSourceFieldsAndReportNumbers() throws Exception {
        List<String> out = run(SAVED, "{'do':'value'}");
        // The earliest allowed expect date is the bill's own stored date, 2020-01-01.
        assertTrue(out.contains("control expectdate: minDate 2020-01-01 00:00:00"));
        assertTrue(out.contains("view: setEnable false fundorg,applyorg,currency,expectdate"));
        assertTrue(out.contains("view: setVisible false baritemap"));
        // fundorg is filled from apply org 100, and the entry row gains number R901 and period 31,
        // both read from report 901.
        assertTrue(out.stream().anyMatch(l -> l.contains("fundorg=100(ORG1)") && l.contains("applyuser=1,")
                && l.contains("entryentity=[{id=62, entry_relateplanreportid=901, entry_relatereportno=R901, entry_relatereportperiod=31(P2024)}]")));
    }

    @Test
    public void upDownApprovalAndRowLinksOpenLinkSearch() throws Exception {
        List<String> out = run(SAVED, "{'do':'operate','key':'upsearch'},{'do':'operate','key':'downsearch'},"
                + "{'do':'operate','key':'approvalrecord'},{'do':'link','key':'entryentity','field':'entry_relatereportno','row':0}");
        // Up search opens the source entity ap_paybill with id 7. The next three checks show down
        // search opening report 901, the approval record opening approval bill 1, and the row link
        // opening report 901.
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=(IC61)上查") && l.contains("FORM_ENTITY_NAME=ap_paybill") && l.contains("ENTITY_IDS=[7]")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=(IC61)下查计划编制") && l.contains("ENTITY_IDS=[901]")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=(IC61)下查报批单") && l.contains("ENTITY_IDS=[1]")));
        assertTrue(out.stream().anyMatch(l -> l.contains("caption=计划编制表联查") && l.contains("ENTITY_IDS=[901]")));
    }

    @Test
    public void amountAndDirectionChangesThenSaveReloads() throws Exception {
        List<String> out = run(SAVED, "{'do':'set','field':'expectcashamount','value':300},{'do':'set','field':'fundpurpose','value':5},"
                + "{'do':'set','field':'inoutdirection','value':'1'},{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: operation refresh success"));
        // The amount is copied to currentplanamount and the direction change clears purpose 5, and
        // both values reach the store on save, which is followed by a refresh.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  changed fpm_inoutcollect#61") && l.contains("currentplanamount=300")
                && l.contains("fundpurpose=null")));
    }

    @Test
    public void copyStartsAsNewHandMadeBill() throws Exception {
        // Copying keeps the bill number but resets data source to '1' and approval status to 0. It
        // clears the source and approval links, empties the entry, and sets applystatus 0 for user
        // 1.
        List<String> out = run("'copyFrom':61,'parentCache':{'FROM_COPY':'FROM_COPY'},", "{'do':'value'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value {billno=IC61, datasource=1, sourcebill=null, sourcebillid=null, approvalstatus=0, "
                + "approvalbillid=null,") && l.contains("entryentity=[]") && l.contains("applystatus=0, applyuser=1,")));
    }

    @Test
    public void lookupsFollowTheDeclaringOrgAndNeedIt() throws Exception {
        // The project lookup is limited to items created by org 100 or by no org. After apply org
        // is cleared, the fund purpose lookup tips and is cancelled.
        List<String> out = run(SAVED, "{'do':'f7','field':'project'},{'do':'set','field':'applyorg','value':null},{'do':'f7','field':'fundpurpose'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("f7 project: ") && l.contains("custom=[(createorg = 100 or (createorg is null))]")));
        assertTrue(out.contains("view: tip 请填写申报组织。") && out.contains("f7 fundpurpose cancelled"));
    }
}
