/*
 * Backs the list page for execution bias analysis records and exports the selected records to an
 * Excel file. After a successful export operation, it loads each selected record and builds a
 * summary plan header for those that come from a summary plan. It then passes the ids, the body
 * system and the headers to the Excel exporter. The search step checks the length of any custom
 * declare start date range and stores a tipFlag in the page cache. setFilter reads that flag and,
 * when it is set, forces an empty result, so it must run after the search step.
 */
package kd.tmc.fpm.formplugin.execbiasanalys;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ExecBiasPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;

public class ReportExecBiasAnalysList extends FpmFilterBaseList implements IReportVerifyView {
    
    private static final Log logger = LogFactory.getLog(ReportExecBiasAnalysList.class);

    @Override
    protected String getAuthEntityName() {
        return "fpm_execbiasanalys";
    }

    /**
     * Exports only when the operation is "exportexcel" and its result is present and successful;
     * other keys and failed results do nothing beyond the base handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case "exportexcel":
                    exportSumPlanData();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 导出选中执行偏差分析数据
     */
    private void exportSumPlanData() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The primary keys are cast to Long, so the list's key type must be Long.
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        // 选中的执行偏差分析数据
        DynamicObject[] execBiasAnalyS = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_execbiasanalys"));
        // Keyed by the analysis record id. Only records whose source bill type is SUMPLAN get an
        // entry, so other source types reach the exporter without a header.
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        Long systemId = null;
        for (DynamicObject execBiasAnaly : execBiasAnalyS) {
            String sourceBillTypeVal = execBiasAnaly.getString("sourcebilltype");
            SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
            if (SourceBillType.SUMPLAN == sourceBillType) {
                // Reads the id of the linked source bill and loads it as a fpm_reportplansum to
                // derive its header.
                Long reportId = execBiasAnaly.getLong(String.join(".", "sourcebill", "id"));
                DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(reportId, "fpm_reportplansum");
                SumPlanHeader sumPlanHeader = getSumPlanHeader(sumPlan);
                reportHeaderMap.put(execBiasAnaly.getLong("id"), sumPlanHeader);
            }
            // systemId is overwritten on each pass, so the exporter receives the body system of
            // the last loaded record.
            systemId = (Long) execBiasAnaly.getDynamicObject("bodysys").getPkValue();

        }
        
        try {
            // The third constructor argument is passed as null. The selected ids go in as a set,
            // so duplicate ids collapse into one.
            AbsReportFormsExportExcel exportExcel = new ExecBiasPlanFormsExportImpl(new HashSet<>(selectedIdList), systemId, null, reportHeaderMap);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag; item2 is passed to download on success and shown as the
            // error text otherwise.
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                this.getView().showErrorNotification(exportResult.item2);
            }
        }catch (Exception e) {
            // Any exception from building or running the export is logged and shown to the user
            // instead of being thrown.
            logger.error(e.getMessage(),e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }
    
    /**
     * Decides whether the export shows the approved amount for one summary plan. It finds enabled
     * fpm_summaryconfig rows for the plan's body system, and for its report type when one is set.
     * It turns on the flag only if the first config has an entry for the plan's reporting org with
     * type SUM_AND_CHECK_MAIN_LIMIT.
     */
    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan) {
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        sumPlanHeader.setDataStatus(SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE);
        // 获取汇总方案配置
        Long reportTypeId = (Long) sumPlan.getDynamicObject("reporttype").getPkValue();
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", QCP.equals, systemId);
        // Without a report type, the report type condition is dropped and configs of any type in
        // the body system can match.
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, QCP.equals, reportTypeId);
        }
        qFilter = qFilter.and("enable", QCP.equals, "1");
        DynamicObjectCollection loads = QueryServiceHelper.query("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        // Only ids are queried; the converter is expected to fill in the config details, including
        // the info list used below.
        List<SumPlanParamConfig> sumPlanParamConfigList = ConverterUtils.convert(SumPlanParamConfig.class, loads, true, "fpm_summaryconfig");

        boolean showlimit = false;
        if (!EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            // When several configs match, only the first one returned is used.
            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                // Entries for other orgs are skipped; the first matching entry with the required
                // type ends the loop.
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                // 申报组织配置为汇总并校验主表额度时，显示已审批金额
                if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType) {
                    showlimit = true;
                    break;

                }
            }
            // 若计划状态为已生效，则不显示已审批金额
            String planStatus = sumPlan.getString("planstatus");
            // An effective plan never shows the approved amount, even when the org's config would
            // allow it. This check only runs when at least one config was found.
            if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }

    
    public void showErrMessage(List<String> list) {

    }

    public void showSuccessMessage(String s) {

    }

    /**
     * Opens the fpm_reportrulechecknotify form as a modal dialog, with the given map copied into
     * its custom parameters.
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    /**
     * For a declarestartdate filter with at least two values, the first two values are parsed as
     * yyyy-MM-dd start and end dates. If DateUtils.getDiffDays reports more than 365, a tip is
     * shown, tipFlag is set to "true" and the remaining filters are not checked. A span of exactly
     * 365 passes.
     */
    @Override
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        super.customSearchClickFilter(customFilterList);
        IPageCache pageCache = this.getPageCache();
        // The flag is reset on every search.
        pageCache.put("tipFlag", "false");
        for (Map<String, List<Object>> map : customFilterList) {
            // A filter entry with an empty FieldName list becomes "", which matches no prefix
            // check.
            String fieldName = map.get("FieldName").size() > 0 ?  map.get("FieldName").get(0).toString() : "";
            List<Object> selectValue = map.get("Value");
            if (fieldName.startsWith("declarestartdate")) {
                // A single value is not treated as a range and is not checked.
                if (selectValue.size() > 1) {
                    Object startDateStr = selectValue.get(0);
                    Object endDateStr = selectValue.get(1);
                    Date startDate = DateUtils.stringToDate((String)startDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtils.stringToDate((String)endDateStr, "yyyy-MM-dd");
                    int diffDays = DateUtils.getDiffDays(startDate,endDate);
                    if (diffDays > 365) {
                        this.getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fpm-formplugin", new Object[0]));
                        pageCache.put("tipFlag", "true");
                        return;
                    }
                }
            }
        }
       
    }

    @Override
    protected boolean authSystemManager() {
        return true;
    }

    /**
     * Always limits rows to reporting orgs the user is authorized for. When the last search set
     * tipFlag, it also adds "1" not equal to 1, which matches no rows, so an over-long date range
     * shows an empty list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        List<Long> authMemberOrgIds = getAuthMemberOrgIds();
        qFilters.add(new QFilter("reportorg", QCP.in, authMemberOrgIds));
        if (getPageCache().get("tipFlag") != null && "true".equals(getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", QCP.not_equals,1));
        }
    }
}
