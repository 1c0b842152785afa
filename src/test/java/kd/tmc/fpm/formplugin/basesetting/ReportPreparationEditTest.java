/*
 * Tests the report preparation edit plugin in one scene: system 1 with rate table 5 and two
 * applied report types, the disabled type 82 and the enabled monthly type 81. The scene also holds
 * two closed monthly period members and enabled preparation 501 for system 1 and type 81. Each
 * test opens the form either new, with system 1 as a param and draft values, or in edit on record
 * 501. It then drives field changes, toolbar items, operations or lookup closings, and asserts
 * lookup filters, defaults, required fields, the stop-time rule, the filing preview and the queued
 * history message.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPreparationEditTest {

    /** System 1 applies the disabled weekly type 82 and the monthly type 81 (periods 601, 602 in 2099); preparation 501 is enabled for it. */
    static List<String> run(String form, String actions) throws Exception {
        // This format template is filled twice, for members 601 and 602. Both belong to system 1
        // and type 81 and have period type M, which the history-report lookup filters on.
        String period = "{'id':%d,'name':'%s','dimtype':'Period','bodysystem':1,'reporttype':81,'periodtype':'M','enable':'1','status':'C','startdate':'%s'}";
        String time = "{'type':'TimeProp'}";
        // The metadata marks the three times as time properties held as seconds of the day. For
        // example, 86399 shows as 23:59:59 in the filing preview.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'metadata':{'fpm_reportpreparation':{'fields':{'defaultstopreptime':" + time
                + ",'contrlevelstopreptime':" + time + ",'fixedfrequencyendtime':" + time + "}}},'store':{'fpm_bodysysmanage':[{'id':1,'number':'S1',"
                + "'ratetype':{'$entity':'bd_exratetable','id':5},'applyrereportentry':[{'rerporttype':{'$entity':'fpm_orgreporttype','id':82}},"
                + "{'rerporttype':{'$entity':'fpm_orgreporttype','id':81}}]},{'id':2,'number':'S2'}],'bd_exratetable':[{'id':5,'number':'RATE'}],"
                + "'fpm_orgreporttype':[{'id':81,'number':'M','name':'月报','enable':'1','orgreportcycle':'M'},{'id':82,'number':'W','enable':'0'}],"
                + "'fpm_member':[{'id':11,'dimtype':'Org','bodysystem':1,'sourceid':100}," + String.format(period, 601, "2099年2月", "2099-02-01") + ","
                + String.format(period, 602, "2099年3月", "2099-03-01") + "],'fpm_reportpreparation':[{'id':501,'number':'RP01','enable':'1',"
                + "'bodysysmanage':{'$entity':'fpm_bodysysmanage','id':1},'orgreporttype':{'$entity':'fpm_orgreporttype','id':81},"
                + "'isaccreportsubdefine':false,'fixedfrequency':false,'fixedfrequencyendtime':-1,'entryentity':[{'seq':1}]}]},"
                + "'form':{'formId':'fpm_reportpreparation','plugins':['kd.tmc.fpm.formplugin.basesetting.ReportPreparationEdit'],"
                + "'fields':{'bodysysmanage':'fpm_bodysysmanage','orgreporttype':'fpm_orgreporttype','convexratetable':'bd_exratetable'},"
                + "'controls':{'bodysysmanage':'BasedataEdit','orgreporttype':'BasedataEdit','reportsublevel':'ComboEdit','contrlevelstopreptime':'TimeEdit',"
                + "'fixedfrequencystarttype':'ComboEdit','fixedfrequencystartdate':'ComboEdit','fixedfrequencyendtype':'ComboEdit',"
                + "'fixedfrequencyenddate':'ComboEdit','fixedfrequencyendtime':'TimeEdit'}," + form + "},'actions':[" + actions + "]}");
    }

    /**
     * The draft starts all three times at 0, which the plugin replaces on load.
     * planreportbillids_tag holds ids 12 and 34 separated by ";;". The viewdetail test turns this
     * into [12, 0, 34], with the empty middle piece becoming 0.
     */
    private static final String NEW = "'params':{'bodysysmanage':'1'},'data':{'number':'RP02','enable':'1','isaccreportsubdefine':false,"
            + "'fixedfrequency':false,'planreportbillids_tag':'12;;34','defaultstopreptime':0,'contrlevelstopreptime':0,'fixedfrequencyendtime':0}";

    private static final String SAVED = "'status':'EDIT','pkId':501";

    @Test
    public void systemLookupKeepsToAuthorisedSystems() throws Exception {
        // Only system 1 has an org member, and its org 100 is permitted.
        assertTrue(run(SAVED, "{'do':'f7','field':'bodysysmanage'}").contains("f7 bodysysmanage rows [1]"));
    }

    @Test
    public void reportTypeLookupOffersTheSystemsEnabledTypes() throws Exception {
        // The filter is id in [81] because, of the system's two applied types, 82 is disabled.
        List<String> out = run(SAVED, "{'do':'f7','field':'orgreporttype'}");
        assertTrue(out.contains("f7 orgreporttype: bos_listf7 status=ADDNEW show=Modal bill=fpm_orgreporttype filters=[id in [81]] custom=[]"));
        assertTrue(out.contains("f7 orgreporttype rows [81]"));
    }

    @Test
    public void newPreparationIsDefaultedFromSystem() throws Exception {
        // On load the zero times become 86399 (23:59:59) for the default stop and the
        // fixed-frequency end, and 54000 (15:00:00) for the controlled-level stop. The rate table
        // and the first enabled type, 81, come from system 1. The generate button stays hidden.
        List<String> out = run(NEW, "{'do':'value'}");
        assertTrue(out.contains("view: setVisible false btn_genreport"));
        assertTrue(out.contains("value {number=RP02, enable=1, isaccreportsubdefine=false, fixedfrequency=false, planreportbillids_tag=12;;34, "
                + "defaultstopreptime=86399, contrlevelstopreptime=54000, fixedfrequencyendtime=86399, txtdesc=, bodysysmanage=1(S1), "
                + "convexratetable=5(RATE), orgreporttype=81(M)}"));
    }

    @Test
    public void copyAndLinkArePresented() throws Exception {
        List<String> out = run("'params':{'iscopy':true,'link':'1'}," + SAVED.replace("EDIT", "ADDNEW"), "{'do':'value','field':'entryentity'}");
        assertTrue(out.contains("view: setVisible false advconap"));
        assertTrue(out.contains("view: setEnable false bodysysmanage,orgreporttype"));
        assertTrue(out.contains("value entryentity []"));
        assertTrue(out.contains("control fixedfrequencyendtime: mustInput false"));
    }

    @Test
    public void chosenSystemDefaultsRateTableAndFirstEnabledType() throws Exception {
        // Without the param the draft has no system. Setting it to 1 fills rate table 5 and type
        // 81, as on load.
        List<String> out = run(NEW.replace("'params':{'bodysysmanage':'1'},", ""), "{'do':'set','field':'bodysysmanage','value':1},{'do':'value'}");
        assertTrue(out.get(out.size() - 2).endsWith("bodysysmanage=1(S1), convexratetable=5(RATE), orgreporttype=81(M)}"));
    }

    @Test
    public void clearedSystemClearsTypeAndRateTable() throws Exception {
        List<String> out = run(NEW, "{'do':'set','field':'bodysysmanage','value':null},{'do':'value'}");
        assertTrue(out.get(out.size() - 2).contains("bodysysmanage=null, convexratetable=null, orgreporttype=null"));
    }

    @Test
    public void subLevelFieldsBecomeRequired() throws Exception {
        List<String> out = run(NEW, "{'do':'set','field':'isaccreportsubdefine','value':true}");
        assertTrue(out.contains("control reportsublevel: mustInput true"));
        assertTrue(out.contains("control contrlevelstopreptime: mustInput true"));
    }

    @Test
    public void controlledStopTimeStaysWithinDefault() throws Exception {
        // The default stop is set to 50000 first, and then the controlled stop to 60000, which is
        // larger. The tip appears, and the final values show both times at 54000.
        List<String> out = run(NEW, "{'do':'set','field':'isaccreportsubdefine','value':true},{'do':'set','field':'defaultstopreptime','value':50000},"
                + "{'do':'set','field':'contrlevelstopreptime','value':60000},{'do':'value'}");
        assertTrue(out.contains("view: tip 受控层级停报时间应小于等于默认停报时间。"));
        assertTrue(out.get(out.size() - 2).contains("defaultstopreptime=54000, contrlevelstopreptime=54000"));
    }

    @Test
    public void fixedFrequencyFilingIsPreviewed() throws Exception {
        // Start day 5 and end day 20 give one preview line per period, joined by the platform line
        // separator. Each line dates the filing one month before its period, ending at 23:59:59.
        // Setting the start type to '2' then gives the month-order tip.
        List<String> out = run(NEW, "{'do':'set','field':'fixedfrequency','value':true},{'do':'set','field':'fixedfrequencystartdate','value':'5'},"
                + "{'do':'set','field':'fixedfrequencyenddate','value':'20'},{'do':'value','field':'txtdesc'},"
                + "{'do':'set','field':'fixedfrequencystarttype','value':'2'}");
        assertTrue(out.contains("control fixedfrequencyendtime: mustInput true"));
        assertTrue(out.contains("value txtdesc 2099年2月资金计划申报开始日为2099-01-05，申报截止时间为2099-01-20 23:59:59" + System.getProperty("line.separator")
                + "2099年3月资金计划申报开始日为2099-02-05，申报截止时间为2099-02-20 23:59:59"));
        assertTrue(out.contains("view: tip 期间填报开始月为当月，期间填报结束月不允许为上月，请修改。"));
    }

    @Test
    public void secondEnabledPreparationIsSavedDisabledOnConfirm() throws Exception {
        // RP01 is already enabled for the same system and type, so bar_save asks for confirmation
        // and the item is cancelled. On Yes, the new record is added with enable 0.
        List<String> out = run(NEW, "{'do':'item','key':'bar_save'},{'do':'confirm','id':'confirm_save_callback','result':'Yes'}");
        assertTrue(out.contains("view: confirm confirm_save_callback OKCancel 新增保存记录状态将更新为“禁用”，原因为本体系已存在可用状态下的月报所对应的编报准备记录RP01，请确认是否继续保存？"));
        assertTrue(out.contains("item bar_save cancelled"));
        assertTrue(out.get(out.size() - 1).startsWith("  added fpm_reportpreparation#100001 {number=RP02, enable=0,"));
    }

    @Test
    public void saveRevealsGenerateButtons() throws Exception {
        List<String> out = run(NEW, "{'do':'operate','key':'save'}");
        assertTrue(out.contains("view: setVisible true btn_genreport"));
        assertTrue(out.contains("view: operation refresh success"));
    }

    @Test
    public void historyReportsOfChosenPeriodsAreQueued() throws Exception {
        // The period lookup keeps to system 1, type 81 and its cycle M, and to closed, enabled
        // members. The enddate bound is not asserted. Picking 601 queues a message that names
        // preparation 501 and that period.
        List<String> out = run(SAVED, "{'do':'operate','key':'genhisreport'},{'do':'closed','id':'genhisreport','rows':[601]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: showForm bos_listf7 status=ADDNEW show=Modal callback=genhisreport bill=fpm_member "
                + "filters=[dimtype = 'Period', enable = '1', status = 'C', bodysystem = 1, reporttype = 81, periodtype in [M], enddate <= ")));
        assertTrue(out.contains("mq fpm/fpm.fpm_queue {\"businessType\":\"GEN_FIXED_FREQ_REPORT\",\"msgContent\":"
                + "\"{\\\"reportPrepareId\\\":\\\"501\\\",\\\"historyPeriodMemberIds\\\":\\\"601\\\"}\"}"));
    }

    @Test
    public void generatedReportsAreListed() throws Exception {
        assertTrue(run(NEW, "{'do':'operate','key':'viewdetail'}").contains("view: showForm bos_listf7 status=ADDNEW show=Modal caption=资金计划单据列表 "
                + "params={viewtype=f7, pageType=view, okBtnVisible=false} bill=fpm_report_process filters=[id in [12, 0, 34]]"));
    }
}
