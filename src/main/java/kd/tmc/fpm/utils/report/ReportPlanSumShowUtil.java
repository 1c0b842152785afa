/*
 * Opens linked-search views from a plan summary bill (fpm_reportplansum): its offset records, its
 * subordinate plan bills and summary bills, and its amount-evaluation form. For showReport, the
 * summary configuration is fetched through the bill's original report id. getAllChildren then
 * splits the child org members of the bill's report org into non-summary and summary-audit nodes.
 * Each set drives its own query, and up to two link lists open. The repository and the
 * configuration service are created once per instance and shared by the methods that need them.
 */
package kd.tmc.fpm.utils.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

public class ReportPlanSumShowUtil extends AbstractListPlugin {

    /**
     * Used only by showRecords to look up the approved amount record of a summary bill.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();
    /**
     * Supplies the summary parameter configuration that showReport uses to find child org members.
     */
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    /**
     * Scans configuration entries whose org member equals the bill's report org and walks all
     * their children. Non-summary nodes go into the returned set, and summary-audit nodes go into
     * the caller's orgSubSumPlan as a side effect. For example, children X (plain) and Y (summary)
     * give the result {X} and add Y to orgSubSumPlan.
     */
    private Set<Long> getAllChildren(DynamicObject load,Set<Long> orgSubSumPlan,SumPlanParamConfig sumPlanParamConfig){
        Set<Long> orgSubordinate = new HashSet<>(2);
        Long reportOrgId = load.getLong("reportorg.id");
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : sumPlanParamConfig.getConfigInfoList()) {
            // Both sides are Long objects, so equals compares values rather than references.
            if(!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())){
                continue;
            }
            List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
            for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                if(!paramConfigInfo.isSumAuditNode()){
                    orgSubordinate.add(paramConfigInfo.getOrgMemberId());
                    continue;
                }
                orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
            }
        }
        return orgSubordinate;
    }

    /**
     * Matches plan bills of the same body system and period for the given orgs, restricted to the
     * REPORTPLAN plan type; report type is not part of the filter.
     */
    public List<Long> getReportId(DynamicObject load,Set<Long> orgSubordinate){
        QFilter qFilter = new QFilter("bodysys", "=", load.getLong("bodysys.id"));
        qFilter.and("reportperiod", "=", load.getLong("reportperiod.id"));
        qFilter.and("reportorg", "in", orgSubordinate);
        qFilter.and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber());
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{qFilter}, null, -1);
        // Each primary key is cast to Long, so a key of any other type would throw
        // ClassCastException.
        return ids.stream().map( e -> (Long)e).collect(Collectors.toList());
    }

    /**
     * 联查 fpm_innercancelrecord
     * @param view AbstractFormPlugin中的属性
     * @param pkId 汇总单据主键
     */
    public void showRecord(IFormView view,Object[] pkId) {
        // Only pkId[0] is read; a null array returns without any notice.
        if(null == pkId){
            return;
        }
        //sumplanrecordid = 汇总单据主键
        QFilter qFilter = new QFilter("sumplanrecordid", "=", Long.valueOf(pkId[0].toString()));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_innercancelrecord", new QFilter[]{qFilter}, null, -1);
        if(ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("无关联数据", "ReportPlanSumShowUtil_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        view.showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_innercancelrecord")
                .searchFormNumber("fpm_innercancelrecord")
                .listFormId("bos_treelist")
                .searchIds(ids)
                .listForm("fpm_innercancelrecord")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_INNER_CANCEL_RECORD)
                .linkSearch(true).caption(ResManager.loadKDString("抵消记录", "ReportPlanSumShowUtil_3", "tmc-fpm-formplugin", new Object[0])).build()));
    }

    /**
     * 联查下级编制单据及下级汇总单据
     * @param view AbstractFormPlugin中的属性
     * @param pkId 汇总单据主键
     */
    public void showReport(IFormView view,Object[] pkId){
        if(null == pkId){
            return;
        }
        //id = 汇总单据主键
        QFilter qFilter = new QFilter("id", "=", pkId[0]);
        // Only the fields used later are selected; a missing bill ends the call silently.
        DynamicObject load = QueryServiceHelper.queryOne("fpm_reportplansum", "bodysys.id,reportperiod.id,reporttype.id,reportorg.id,originalreportids", qFilter.toArray());
        if(null == load){
            return;
        }
        String originalReportIdStr = load.getString("originalreportids");
        //根据原始编制表ID获取汇总配置
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(Long.valueOf(originalReportIdStr));
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            view.showTipNotification(ResManager.loadKDString("体系未存在可用的汇总参数配置记录，请确认。", "ReportPlanSumShowUtil_6", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        //汇总节点的下级
        Set<Long> orgSubSumPlan = new HashSet<>(16);
        //非汇总节点的下级
        Set<Long> orgSubordinate = getAllChildren(load, orgSubSumPlan, sumPlanParamConfig);
        List<Object> subordinate = null;
        //所有下一级的汇总单据
        if(orgSubSumPlan.size() > 0) {
            qFilter = new QFilter("bodysys", "=", load.getLong("bodysys.id"));
            qFilter.and("reportperiod", "=", load.getLong("reportperiod.id"));
            qFilter.and("reportorg", "in", orgSubSumPlan);
            // This query, unlike getReportId, does not filter by plan type.
            subordinate = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", new QFilter[]{qFilter}, null, -1);
        }
        List<Long> reportIds = getReportId(load, orgSubordinate);
        // The no-data tip shows only when neither plan reports nor lower summary bills were found.
        if (reportIds.size() == 0 && (null == subordinate || subordinate.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("无关联数据", "ReportPlanSumShowUtil_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Both lists can open in the same call, and the plan bill list opens first.
        if (reportIds.size() > 0) {
            showHyperList(view, reportIds);
        }
        if(null != subordinate){
            // The keys are cast to Long and deduplicated into a set before showReportPlan checks
            // for emptiness.
            showReportPlan(view,subordinate.stream().map(e -> (Long)e).collect(Collectors.toSet()));
        }
    }


    /**
     * 编制聚合列表
     * @param view AbstractFormPlugin中的属性
     */
    public void showHyperList(IFormView view,List<Long> reportIds ) {
        view.showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_reportplan")
                .searchFormNumber("fpm_report_process")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportIds))
                .listForm("fpm_report_process")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN_SEARCH)
                .linkSearch(true).caption(ResManager.loadKDString("联查计划编制单据", "ReportPlanSumShowUtil_1", "tmc-fpm-formplugin", new Object[0])).build()));
    }

    /**
     * 计划汇总单
     * @param view AbstractFormPlugin中的属性
     */
    public void showReportPlan(IFormView view,Set<Long> reportSumIds) {
        // An empty set opens nothing and shows no tip, unlike the no-data case in showReport.
        if (EmptyUtil.isEmpty(reportSumIds)) {
            return;
        }
        view.showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_reportplansum")
                .searchFormNumber("fpm_reportplansum")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportSumIds))
                .listForm("fpm_reportplansum")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                .linkSearch(true).caption(ResManager.loadKDString("联查下级汇总单据", "ReportPlanSumShowUtil_2", "tmc-fpm-formplugin", new Object[0])).build()));
    }

    /**
     * 编制表金额核定
     * @param view AbstractFormPlugin中的属性
     * @param pkId 汇总单据主键
     */
    public void showRecords(IFormView view,Object[] pkId) {
        if(null == pkId){
            return;
        }
        // The record is used only to check existence; the form receives just the summary id.
        ApprovedAmountRecord amountRecord = sumPlanRepository.loadApprovedAmtBySumId(Long.valueOf(pkId[0].toString()));
        if(null == amountRecord){
            view.showTipNotification(ResManager.loadKDString("无关联数据", "ReportPlanSumShowUtil_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // The parameter carries only the summary record id. It is serialized to JSON under the
        // class's name so that the opened form can find it by that key.
        EvaluateAmtParam evaluateAmtParam = new EvaluateAmtParam();
        evaluateAmtParam.setSumRecordId(Long.valueOf(pkId[0].toString()));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("编制表金额核定", "ReportPlanSumShowUtil_4", "tmc-fpm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_fixamtevaluate");
        showParameter.setCustomParam(EvaluateAmtParam.class.getName(), SerializationUtils.toJsonString(evaluateAmtParam));
        // The from flag tells fpm_fixamtevaluate that it was opened by a linked search.
        showParameter.setCustomParam("from", "linkSearch");
        // Closing the evaluation form is reported back to this plugin with the action id pageType.
        showParameter.setCloseCallBack(new CloseCallBack(this, "pageType"));
        view.showForm(showParameter);
    }
}
