/*
 * Builds HostRunner input for the execution-record link page, with two report plugins bound to
 * list controls reportllistap and reportlistap beside the page plugin. Helpers write dimensions,
 * members and execution records in the store's JSON form. run adds the multi-select filter fields,
 * the initial data with the caller's show type, and either a parent page context or the caller's
 * own params.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.List;

import kd.bos.runner.HostRunner;

/**
 * Runner input of the execution record link-up page (fpm_linkexecrecord): a system with org, subject, period, currency
 * and one custom dimension; effective report 9 with data rows 901 (pay subject) and 902; three execution records of
 * bills 7001 (pre-occupy 400, release 100) and 7002 (write 200, linked with 301) on row 901.
 */
final class LinkExecInput {

    /**
     * Body-system reference put on every dimension and member.
     */
    private static final String S = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':1}";
    /**
     * Bill type shared by every execution record.
     */
    private static final String TYPE = "'billbizetype':{'$entity':'bos_entityobject','id':'cas_paybill'}";

    private static String dim(int id, String type) {
        return "{'id':" + id + ",'name':'" + type + " dim','basedata':'" + type + "'," + S + "}";
    }

    /**
     * more is appended as is after the dimension, so it must be empty or start with a comma.
     */
    private static String mem(int id, int dim, String type, String more) {
        return "{'id':" + id + ",'dimtype':'" + type + "'," + S + ",'dimension':{'$entity':'fpm_dimension','id':" + dim + "}" + more + "}";
    }

    /**
     * billno is 'EX' plus the id, and the single hold row's id is the id with a 1 appended, so 301
     * gives 3011. The hold amount equals realamt and always points at row 901. more follows the
     * hold entry and must start with a comma when used.
     */
    private static String plan(int id, String op, int bill, int amt, String more) {
        return "{'id':" + id + ",'billno':'EX" + id + "','deleteflag':'0','bodysys':{'$entity':'fpm_bodysysmanage','id':1},'planexecuteop':'" + op
                + "','bizbillid':" + bill + ",'bizbillcode':'PAY-" + bill + "'," + TYPE + ",'bizorg':'Org A','realamt':" + amt
                + ",'hold_entryentity':[{'id':" + id + "1,'hold_reportdataid':901,'hold_amt':" + amt + "}]" + more + "}";
    }

    /** Opens the page from a parent (period 61, org 41, subject 51 from the selected row dims) unless params is given, then the actions. */
    static List<String> run(String showType, String params, String actions) throws Exception {
        // Each of these fields gets a MulBasedataEdit control and the fpm_member entity, subjects
        // included.
        String mul = "period,org,subjects,currency,company,settlement,custom1,custom2,custom3";
        StringBuilder controls = new StringBuilder("'limit_entry':'EntryGrid'");
        StringBuilder fields = new StringBuilder("'bodysystem':'fpm_bodysysmanage','reporttype':'fpm_orgreporttype',"
                + "'limit_billno':'fpm_report','exec_billbiztype':'bos_entityobject','detail_billbiztype':'bos_entityobject'");
        for (String f : mul.split(",")) {
            controls.append(",'").append(f).append("':'MulBasedataEdit'");
            fields.append(",'").append(f).append("':'fpm_member'");
        }
        // showType goes into the data as a quoted string. Subject 51 has flow '2' and subject 52
        // has flow '1'. With params null, the input also gets parentPageId 'parent-1' and page
        // members 71 and 81. Given params text replaces that whole block, parent id included.
        return HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1}],'fpm_orgreporttype':[{'id':2,'orgreportcycle':'month'}],"
                + "'fpm_dimension':[" + dim(31, "Org") + "," + dim(32, "Subjects") + "," + dim(33, "Period") + "," + dim(34, "Currency") + ","
                + dim(35, "Custom") + "],'fpm_member':[" + mem(41, 31, "Org", "") + "," + mem(51, 32, "Subjects", ",'flow':'2'") + ","
                + mem(52, 32, "Subjects", ",'flow':'1'") + "," + mem(61, 33, "Period", ",'reporttype':2,'periodtype':'month'") + ","
                + mem(71, 34, "Currency", ",'sourceid':1") + "," + mem(81, 35, "Custom", "") + "],"
                + "'bos_entityobject':[{'id':'cas_paybill','number':'cas_paybill'}],"
                + "'fpm_report':[{'id':9,'billno':'RP9','reportplantype':'1','planstatus':'B','bodysys':{'$entity':'fpm_bodysysmanage','id':1},"
                + "'reporttype':{'$entity':'fpm_orgreporttype','id':2},'reportorg':{'$entity':'fpm_member','id':41},"
                + "'reportperiod':{'$entity':'fpm_member','id':61},'maindimentry':["
                + "{'id':901,'subjectmem':51,'currencymem':71,'extmem1':81,'planamt':1000,'lockamt':300,'realamt':200},"
                + "{'id':902,'subjectmem':52,'currencymem':71,'planamt':500}]}],"
                + "'fpm_executeplan':[" + plan(301, "2", 7001, 400, "") + "," + plan(302, "2", 7001, -100, "") + ","
                + plan(303, "1", 7002, 200, ",'originalrecordid':301") + "]},"
                + "'form':{'formId':'fpm_linkexecrecord','plugins':['kd.tmc.fpm.formplugin.report.ReportLinkExecRecordPlugin'],"
                + "'reports':{'reportllistap':'kd.tmc.fpm.formplugin.report.ReportLinkExecRecordDataPlugin',"
                + "'reportlistap':'kd.tmc.fpm.formplugin.report.ReportLinkExecDetailRecordDataPlugin'},"
                + "'controls':{" + controls + "},'fields':{" + fields + "},'entries':{'limit_*':'limit_entry'},"
                + "'data':{'bodysystem':1,'reporttype':2,'showtype':'" + showType + "','queryexecrecord':false,'flow':'0','amountunit':'1'},"
                + (params == null ? "'parentPageId':'parent-1','params':{'bodysystem':1,'reporttype':2,'period':[61],'org':[41],"
                + "'selectedRowDimList':[{'r':{'dimensionId':32,'value':51}}],'selectedColDimList':[],'pageDimMemberIds':[71,81]}"
                : "'params':" + params) + "},'actions':" + actions + "}");
    }

    private LinkExecInput() {
    }
}
