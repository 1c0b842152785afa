/*
 * Tests the balance query form. It opens on one bill, given by PARAM_PK_VALUE and
 * PARAM_ENTITY_NUMBER, matches it through a fetch rule to rows of effective plan reports, lists
 * their amounts in entry_entryentity and shows detail rows in detail_entryentity. Small helpers
 * build the dimensions, rule lines and bills, and run assembles the store and form around a chosen
 * bill id and action array. The tests read grid values, captions, hidden columns and tips.
 */
package kd.tmc.fpm.formplugin.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

/**
 * Bill 5001 (org 100, 2024-01-15, rows subject 51 + project 81 twice, subject 52) matched by rule 11 against system 1;
 * effective report 9 has rows 901 (51/81), 902 (52) and 903 (51, no project); report 8 is not effective. Bill 5002 is
 * dated before org 41 is enabled, bill 5003 after period 61.
 */
public class QueryBalancePluginEditTest {

    /**
     * Body-system reference shared by every dimension that dim builds.
     */
    private static final String S = "'bodysystem':1";

    /**
     * The name '<type> dim' becomes the caption asserted later, for example 'Subjects dim'.
     */
    private static String dim(int id, String type) {
        return "{'id':" + id + ",'name':'" + type + " dim','basedata':'" + type + "'," + S + "}";
    }

    /**
     * entry.subject and entry.project match keys of the bill's entry rows, while org, bizdate and
     * currency match keys of the bill header.
     */
    private static String rule(int dim, String field) {
        return "{'entry_dimensiontype':'fpm_dimension','entry_dimensiondetail':" + dim + ",'entry_businessbillfield':'" + field + "'}";
    }

    /**
     * Every bill shares org 100 and currency 1; only the date and the entry rows vary.
     */
    private static String bill(int id, String date, String rows) {
        return "{'id':" + id + ",'org':100,'bizdate':'" + date + "','currency':1,'entry':[" + rows + "]}";
    }

    /**
     * Unlike the other runners, actions here is a whole JSON array, not a fragment.
     */
    static List<String> run(int billId, String actions) throws Exception {
        StringBuilder fields = new StringBuilder("'entry_bodysys':'fpm_bodysysmanage'");
        StringBuilder controls = new StringBuilder("'entry_entryentity':'EntryGrid','detail_detailext1':'TextEdit','detail_detailext3':'TextEdit'");
        // Each name gets a BasedataEdit control. Names ending in subjectmem map to
        // fpm_membersubject and the rest to fpm_member, so entry_subjectmem and detail_subjectmem
        // use fpm_membersubject.
        for (String f : "entry_orgmem,entry_currencymem,entry_periodmem,entry_subjectmem,detail_subjectmem,detail_extmem1".split(",")) {
            fields.append(",'").append(f).append(f.endsWith("subjectmem") ? "':'fpm_membersubject'" : "':'fpm_member'");
            controls.append(",'").append(f).append("':'BasedataEdit'");
        }
        // Control config 21 lists only subject 51, and row 902 carries its own amount unit of
        // 10000.
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1,'number':'SYS'}],'fpm_dimension':[" + dim(31, "Org") + ","
                + dim(32, "Subjects") + "," + dim(33, "Period") + "," + dim(34, "Currency") + "," + dim(35, "Custom") + "],"
                + "'fpm_member':[{'id':41,'dimension':31,'sourceid':100,'enabledate':'2024-01-01'},"
                + "{'id':61,'dimension':33,'startdate':'2024-01-01','enddate':'2024-01-31'},{'id':71,'dimension':34,'sourceid':1},{'id':81,'dimension':35}],"
                + "'fpm_membersubject':[{'id':51,'dimension':32},{'id':52,'dimension':32}],"
                + "'fpm_detailplanfields':[{'id':91,'bodysys':1,'enable':'1','detaildimtype':'PLAN_DATE','name':'Pay date'}],"
                + "'fpm_matchrule':[{'id':11,'bodysys':1,'businessbill':'cas_paybill','enable':'1','fetchpurpose':'2','linkentity':'entry',"
                + "'entryentity':[" + rule(31, "org") + "," + rule(32, "entry.subject") + "," + rule(33, "bizdate") + "," + rule(34, "currency")
                + "," + rule(35, "entry.project") + "]}],'cas_paybill':[" + bill(5001, "2024-01-15", "{'id':1,'subject':51,'project':81},"
                + "{'id':2,'subject':51,'project':81},{'id':3,'subject':52}") + "," + bill(5002, "2023-12-15", "{'id':4,'subject':52}") + ","
                + bill(5003, "2024-02-10", "{'id':5,'subject':52}") + "],"
                + "'fpm_report':[{'id':9,'bodysys':1,'reportorg':41,'reportperiod':61,'reporttype':2,'planstatus':'B','amountunit':'1','maindimentry':["
                + "{'id':901,'subjectmem':51,'currencymem':71,'extmem1':81,'planamt':1000,'lockamt':300,'realamt':200},"
                + "{'id':902,'subjectmem':52,'currencymem':71,'planamt':50,'lockamt':5,'amountunit':'10000'},{'id':903,'subjectmem':51,'currencymem':71,'planamt':70}],"
                + "'detaildimentry':[{'id':9011,'maindataid':901,'opusername':'ACME','plandate':'2024-01-20','planamt':600,'lockamt':300},"
                + "{'id':9012,'maindataid':901,'planamt':400,'realamt':200}]},{'id':8,'bodysys':1,'reportorg':41,'planstatus':'A',"
                + "'maindimentry':[{'id':801,'subjectmem':51,'currencymem':71,'periodmem':61,'extmem1':81,'planamt':9}]}],"
                + "'fpm_controlwayconfig':[{'id':21,'bodysys':1,'enable':'1','periodstrategy':'1','reporttype':[{'fbasedataid':2}],"
                + "'treeentryentity':[{'entry_subjectnumber':51,'entry_controlintensity':'1','entry_controlcoefficient':100,'entry_detailcontrolbasis':'D'}]}]},"
                + "'form':{'formId':'fpm_querybalance','plugins':['kd.tmc.fpm.formplugin.query.QueryBalancePluginEdit'],'status':'VIEW',"
                + "'params':{'PARAM_PK_VALUE':" + billId + ",'PARAM_ENTITY_NUMBER':'cas_paybill'},"
                + "'entries':{'entry_*':'entry_entryentity','detail_*':'detail_entryentity'},'fields':{" + fields + "},'controls':{" + controls + "}},"
                + "'actions':" + actions + "}");
    }

    @Test
    public void showsBalanceOfEachEffectivePlanRowTheBillMatchesAndRefreshes() throws Exception {
        // Available = plan − lock − real: 901 gives 1000 − 300 − 200 = 500, and 902 gives 50 − 5 −
        // 0 = 45. The control columns are filled only for 901, because config 21 covers subject 51
        // alone, and 902 shows its own unit of 10000. 901 appears once even though two bill rows
        // match it, and 903, which has no project, is absent.
        String rows = "value entry_entryentity [{entry_dataid=901, entry_reportid=9, entry_bodysys=1(SYS), entry_periodstrategy=1,"
                + " entry_controlintensity=1, entry_controlcoefficient=100, entry_detailcontrolbasis=D, entry_amtunit=1, entry_planamt=1000,"
                + " entry_lockamt=300, entry_realamt=200, entry_availableamt=500, entry_periodmem=61, entry_orgmem=41, entry_currencymem=71,"
                + " entry_subjectmem=51}, {entry_dataid=902, entry_reportid=9, entry_bodysys=1(SYS), entry_periodstrategy=1,"
                + " entry_controlintensity=null, entry_controlcoefficient=null, entry_detailcontrolbasis=null, entry_amtunit=10000,"
                + " entry_planamt=50, entry_lockamt=5, entry_realamt=0, entry_availableamt=45, entry_periodmem=61, entry_orgmem=41,"
                + " entry_currencymem=71, entry_subjectmem=52}]";
        List<String> out = run(5001, "[{'do':'operate','key':'refresh'},{'do':'value','field':'entry_entryentity'}]");
        // The grid's value line is expected second from the end of the output.
        assertEquals(rows, out.get(out.size() - 2));
        assertTrue(out.contains("control entry_subjectmem: caption Subjects dim"));
        // 5002 is dated before org member 41's enable date of 2024-01-01, so no system or org
        // matches and an error is raised. 5003 falls after period 61 (January), so only a tip says
        // no effective quota matched.
        assertTrue(run(5002, "[]").contains("view: error 单据无法匹配到可用的资金计划体系及编报主体，请检查单据录入信息或前往“资金计划”>“计划体系”>“业务取数规则”进行相关设置。"));
        assertTrue(run(5003, "[]").contains("view: tip 单据没有匹配到已生效的计划额度。"));
    }

    @Test
    public void rowClickShowsItsDetailRowsWithEmptyColumnsHiddenOrATip() throws Exception {
        // The detail grid is read before any click and already shows 901's rows. Clicking row 1
        // (902, which has no details) empties it. Row 0's data id is then set to 999, so that
        // click finds no plan data.
        List<String> out = run(5001, "[{'do':'value','field':'detail_entryentity'},{'do':'rowclick','key':'entry_entryentity','row':1},"
                + "{'do':'value','field':'detail_entryentity'},{'do':'set','field':'entry_dataid','value':999,'row':0},"
                + "{'do':'rowclick','key':'entry_entryentity','row':0}]");
        // Available = plan − lock − real for each detail row: 600 − 300 = 300 and 400 − 0 − 200 =
        // 200. 9011's plan date is also copied into detail_detailext3, whose caption comes from
        // detail field 91.
        assertTrue(out.contains("value detail_entryentity [{detail_dataid=9011, detail_reportid=9, detail_planamt=600, detail_lockamt=300,"
                + " detail_realamt=0, detail_availableamt=300, detail_subjectmem=51, detail_extmem1=81, detail_opusertype=null,"
                + " detail_opusername=ACME, detail_detailext3=2024-01-20, detail_plandate=2024-01-20 00:00:00}, {detail_dataid=9012,"
                + " detail_reportid=9, detail_planamt=400, detail_lockamt=0, detail_realamt=200, detail_availableamt=200, detail_subjectmem=51,"
                + " detail_extmem1=81}]"));
        assertTrue(out.contains("control detail_detailext3: caption Pay date"));
        // Columns with no value in any detail row are hidden.
        assertTrue(out.contains("view: setVisible false detail_companymem,detail_bankaccount,detail_extmem3,detail_extmem2,detail_opusertype,"
                + "detail_bankcate,detail_settletypemem,detail_businesspartner,detail_contractname,detail_contractno"));
        assertTrue(out.contains("value detail_entryentity []"));
        // The missing-data tip is the penultimate line, after the detail rows were cleared.
        assertEquals("view: tip 计划数据不存在，请刷新后重试。", out.get(out.size() - 2));
    }
}
