/*
 * Builds the JSON inputs the host runner takes for the amount approval tests. Each input holds a
 * store of base data, dimensions, members, a template and plan reports. It also holds a form block
 * for either the approval page or the detail approval page, with its params, field types, entry
 * mapping, controls and the caller's actions. The store is one constant text whose CUR placeholder
 * each builder replaces before use. The outer JSON uses single quotes, while the JSON nested
 * inside params uses escaped double quotes.
 */
package kd.tmc.fpm.formplugin.sumplan;

/**
 * Runner input shared by the amount approval tests. Sum plan bill 500 of org 100 sums report 600 (cells 6001 for subject
 * 200, 6002 for its child 201). Sub orgs: A (101) with rows for 200 and 201 (7002 with detail record 7051), B (102) in USD with
 * a detail-input row 7101 (details 7151 with counterparty, contract and plan date, 7152), A's child A1 (103). Every row is
 * in member 450 of custom dimension Project. USD goes into CNY at 7 on rate table 80.
 */
final class EvaluateAmtInput {

    /**
     * Pairs of field id and name. The list is expanded twice below: once into fpm_detailplanfields
     * rows and once into template columns pointing at those ids. Adding a pair therefore adds
     * both.
     */
    private static final String DETAIL_FIELDS = "91:CONNTERPARTY_TYPE,92:COUNTERPARTY_NAME,93:CONTRACT_NO,94:PLAN_DATE";

    static final String STORE = "'fpm_bodysysmanage':[{'id':1}],'fpm_orgreporttype':[{'id':70}],'bos_user':[{'id':9}],'bd_exratetable':[{'id':80,'name':'RT'}],"
            + "'bd_exrate':[{'id':81,'exratetable':80,'orgcur':2,'cur':1,'excval':7}],"
            + "'fpm_dimension':[{'id':11,'name':'Org','basedata':'Org','bodysystem':1},{'id':12,'name':'Subjects','basedata':'Subjects','bodysystem':1},"
            + "{'id':13,'name':'Currency','basedata':'Currency','bodysystem':1},{'id':14,'name':'Period','basedata':'Period','bodysystem':1},{'id':15,'name':'Project','basedata':'Custom','bodysystem':1}],"
            + "'fpm_detailplanfields':[" + DETAIL_FIELDS.replaceAll("(\\d+):(\\w+)", "{'id':$1,'bodysys':1,'enable':'1','name':'$2','detaildimtype':'$2'}") + "],"
            + "'fpm_member':[{'id':100,'name':'G','longnumber':'G','dimtype':'Org','bodysystem':1},"
            + "{'id':101,'name':'A','longnumber':'G.A','dimtype':'Org','bodysystem':1,'parent':100},"
            + "{'id':102,'name':'B','longnumber':'G.B','dimtype':'Org','bodysystem':1,'parent':100},"
            + "{'id':103,'name':'A1','longnumber':'G.A.1','dimtype':'Org','bodysystem':1,'parent':101},"
            + "{'id':200,'dimtype':'Subjects','bodysystem':1},{'id':201,'dimtype':'Subjects','bodysystem':1,'parent':200},"
            + "{'id':300,'name':'CNY','sourceid':1},{'id':301,'name':'USD','sourceid':2},{'id':302,'name':'EUR','sourceid':3},{'id':400},{'id':450,'dimension':{'$entity':'fpm_dimension','id':15}}],"
            + "'fpm_template':[{'id':50,'dimsettingentry':[{'dimension':11},{'dimension':12},{'dimension':13},{'dimension':14},{'dimension':15}],'colentry':["
            + DETAIL_FIELDS.replaceAll("(\\d+):\\w+", "{'dimbd':{'\\$entity':'fpm_detailplanfields','id':$1},'dimbdtype':'fpm_detailplanfields','colselect':true}") + "]}],"
            + "'fpm_report':[{'id':600,'template':50,'maindimentry':["
            + "{'id':6001,'orgmem':100,'subjectmem':200,'currencymem':300,'periodmem':400,'extmem1':450,'planamt':280},"
            + "{'id':6002,'orgmem':100,'subjectmem':201,'currencymem':300,'periodmem':400,'extmem1':450,'planamt':60}]},"
            + report(700, 101, "{'id':7001,'orgmem':101,'subjectmem':200,'currencymem':300,'periodmem':400,'extmem1':450,'planamt':100},"
            + "{'id':7002,'orgmem':101,'subjectmem':201,'currencymem':300,'periodmem':400,'extmem1':450,'planamt':60}],"
            + "'detaildimentry':[{'id':7051,'maindataid':7002,'planamt':60}]")
            + report(710, 102, "{'id':7101,'orgmem':102,'subjectmem':200,'currencymem':301,'periodmem':400,'extmem1':450,'planamt':20,'inputtype':'3'}],"
            + "'detaildimentry':[{'id':7151,'maindataid':7101,'planamt':12,'opusertype':'bd_supplier','opusername':800,'contractno':'HT-1','plandate':'2024-03-01'},{'id':7152,'maindataid':7101,'planamt':8}]")
            + report(720, 103, "{'id':7201,'orgmem':103,'subjectmem':200,'currencymem':CUR,'periodmem':400,'extmem1':450,'planamt':40}]")
            + "],'fpm_reportplansum':[{'id':500,'billno':'HZ-001','bodysys':1,'reportorg':100,'reportperiod':400,'reporttype':70,'exratetable':80,"
            + "'summarytype':'1','originalreportids':600,'currencymapentry':[{'targetcurrency':300,'sourcecurrency':301},"
            + "{'targetcurrency':300,'sourcecurrency':302}]}]";

    /**
     * Returns one report element with a leading comma, since it follows the preceding element of
     * the fpm_report list. The billno is PR- plus the org id, so report 710 of org 102 becomes
     * PR-102.
     */
    private static String report(long id, long org, String rows) {
        return ",{'id':" + id + ",'billno':'PR-" + org + "','template':50,'reportplantype':'1','bodysys':1,'reportorg':" + org
                + ",'reportperiod':400,'reporttype':70,'amountunit':'1','maindimentry':[" + rows + "}";
    }

    /** The approval page on cells 6001 and 6002 (A1 reporting in the given currency member), with more store rows and the actions. */
    static String approval(long a1Currency, String params, String store, String actions) {
        // Empty params select a default EvaluateAmtParam for cells 6001 and 6002 of sum plan 500;
        // otherwise params replaces it whole. The store text is appended right after STORE, so it
        // must begin with a comma.
        return "{'user':{'id':9},'store':{" + STORE.replace("CUR", String.valueOf(a1Currency)) + store + "},"
                + "'form':{'formId':'fpm_fixamtevaluate','status':'EDIT','plugins':['kd.tmc.fpm.formplugin.sumplan.EvaluateAmtPlugin'],"
                + "'params':{" + (params.isEmpty() ? "'kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam':'{\"sumRecordId\":500,"
                + "\"sumReportOrgId\":100,\"systemId\":1,\"reportTypeId\":70,\"reportPeriodId\":400,\"reportDataIdList\":[\"6001\",\"6002\"],\"number\":\"HZ-001\","
                + "\"sumType\":\"1\",\"rateTableId\":80,\"rateDate\":\"2024-01-15\",\"amtUnit\":\"1\"}'" : params) + "},"
                + "'fields':{'bodysys':'fpm_bodysysmanage','sumreportorg':'fpm_member','reporttype':'fpm_orgreporttype','reportperiod':'fpm_member','ratetable':'bd_exratetable',"
                + "'subreportorg':'fpm_member','entry_summarycurrencymap':'fpm_member','entry_period':'fpm_member','entry_currency':'fpm_member',"
                + "'eval_reportorg':'fpm_member','eval_subject':'fpm_member','eval_currency':'fpm_member','eval_filluser':'bos_user',"
                + "'entry_otheroptionaldim':'fpm_member','eval_otheroptionaldim':'fpm_member'},"
                + "'entries':{'entry_*':'entryentity','eval_*':'subentryentity','subentryentity':'entryentity'},"
                + "'controls':{'entryentity':'EntryGrid','subentryentity':'SubEntryGrid','entry_otheroptionaldim':'BasedataEdit','eval_otheroptionaldim':'BasedataEdit'}},"
                + "'actions':[" + actions + "]}";
    }

    /**
     * Argument 5 fills reportAmt, evalAmt and originalEvalAmt, so all three start equal. Argument
     * 2, the org id, is reused in planReportNumber. companyId 0 is the text one detail test
     * replaces.
     */
    private static final String INFO = "{\"mainReportDataId\":%d,\"orgMemberId\":%d,\"subjectId\":%d,\"currencyId\":%d,\"companyId\":0,"
            + "\"settleTypeId\":0,\"extMem1Id\":450,\"extMem2Id\":0,\"extMem3Id\":0,\"childTemplateId\":0,\"reportAmt\":%5$d,\"evalAmt\":%5$d,"
            + "\"originalEvalAmt\":%5$d,\"planReportId\":%6$d,\"planReportNumber\":\"PR-%2$d\"}";

    /** The detail approval page on main rows 7002 of A and 7101 of B with the given summary currency, and the actions. */
    static String detail(long currency, String actions) {
        // evalAmt 240 is 100 from A plus B's 20 USD at rate 7.
        return "{'user':{'id':9},'store':{" + STORE.replace("CUR", "300") + "},"
                + "'form':{'formId':'fpm_detailamtevaluate','status':'EDIT','plugins':['kd.tmc.fpm.formplugin.sumplan.EvaluateAmtDetailPlugin'],"
                + "'params':{'kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtDetailParam':'{\"sumRecordId\":500,\"sumReportDataIdStr\":\"6001\","
                + "\"sumReportDataStoreId\":6001,\"systemId\":1,\"periodId\":400,\"currencyId\":" + currency + ",\"rateTableId\":80,"
                + "\"rateDate\":\"2024-01-15\",\"sumAmtUnit\":\"1\",\"evalAmt\":240,\"detailInfoList\":["
                + String.format(INFO, 7002, 101, 201, 300, 60, 700) + "," + String.format(INFO, 7101, 102, 200, 301, 20, 710) + "]}'},"
                + "'fields':{'currency':'fpm_member','ratetable':'bd_exratetable','main_company':'fpm_member','main_reportorg':'fpm_member','main_subject':'fpm_member',"
                + "'main_currency':'fpm_member','main_period':'fpm_member','detail_reportorg':'fpm_member','detail_subject':'fpm_member',"
                + "'detail_currency':'fpm_member','detail_period':'fpm_member','detail_filluser':'bos_user','main_extmem1id':'fpm_member','detail_extmem1id':'fpm_member'},"
                + "'entries':{'main_*':'main_entryentity','childtemplateid':'main_entryentity','detail_*':'detail_entryentity'},"
                + "'controls':{'main_entryentity':'EntryGrid','main_extmem1id':'BasedataEdit','detail_extmem1id':'BasedataEdit','detail_detailext1':'TextEdit',"
                + "'detail_detailext3':'TextEdit'}},'actions':[" + actions + "]}";
    }

    /**
     * The class holds only static members; the private constructor keeps it from being
     * instantiated.
     */
    private EvaluateAmtInput() {
    }
}
