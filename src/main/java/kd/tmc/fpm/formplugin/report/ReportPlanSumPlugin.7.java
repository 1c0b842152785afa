package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    // 获取核定金额列过滤器
    private Predicate<ReportCalcVal> getApprovalColFilter(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId) {
        // A cell matches when its metric value is the report-plan-amount or original-plan-amount
        // member. If the map has neither type, the filter matches nothing.
        return getFilterByTemplateMetricTypes(metricMemberMap, metricDimId, TemplateMetricType.REPORTPLANAMT, TemplateMetricType.ORIGINALPLANAMT);
    }

    private Predicate<ReportCalcVal> getFilterByTemplateMetricTypes(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId, TemplateMetricType... templateMetricTypes) {
        // Metric types with no member in the map are dropped, so a missing type narrows the filter
        // instead of failing.
        Set<Long> metricIdSet = Arrays.stream(templateMetricTypes)
                .map(metricMemberMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // Both the dimension id and the member id must match. The same member id under another
        // dimension is rejected.
        return reportCalcVal -> Objects.equals(metricDimId, reportCalcVal.getDimensionId()) && metricIdSet.contains(reportCalcVal.getValue());
    }

    /**
     * Reference fields come back as their primary key, other fields as stored. The cast is
     * unchecked, so a wrong clazz fails only where the caller uses the result.
     */
    private <T> T getValue(Class<T> clazz, String prop) {
        Object value = getModel().getValue(prop);
        if (DynamicObject.class.isInstance(value)) {
            DynamicObject dy = (DynamicObject) value;
            return (T) dy.getPkValue();
        }
        return (T) value;
    }

    // 获取选中的行、列 列->行
    private Map<Integer, Set<Integer>> getCurrentColRows(SpreadSelector spreadSelector) {
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        int startCol = spreadSelector.getStartCol();
        int endCol = spreadSelector.getEndCol();
        // Maps each selected column to all selected rows. For example, rows 2..3 by cols 5..6
        // gives {5:{2,3}, 6:{2,3}}. If start is after end, the map is empty.
        Map<Integer, Set<Integer>> colRows = new HashMap<>(4);
        for (int i = startCol; i <= endCol; i++) {
            Set<Integer> rows = colRows.computeIfAbsent(i, key -> new HashSet<>(8));
            for (int j = startRow; j <= endRow; j++) {
                rows.add(j);
            }
        }
        return colRows;
    }

    // 获取选中的Cell
    private List<CacheCell> getRealCurrentData(Map<Integer, Set<Integer>> colRows, CellDataSource cellDataSource) {
        // Cell order follows HashMap and HashSet iteration, not sheet order. The checks below must
        // not depend on order.
        List<CacheCell> cacheCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, Set<Integer>> entry : colRows.entrySet()) {
            Set<Integer> rows = entry.getValue();
            Integer col = entry.getKey();
            cacheCellList.addAll(rows.stream()
                    .map(row -> cellDataSource.getCell(row, col))
                    .collect(Collectors.toList())
            );
        }
        return cacheCellList;
    }

    // 校验是否可以申请核定
    private boolean checkCanApproval(List<CacheCell> realCurrentData) {
        // 校验1.是否存在汇总列
        Optional<CacheCell> first = realCurrentData.stream()
                .filter(CacheCell::isSummary)
                .findFirst();
        // One summary cell anywhere in the selection rejects the whole selection.
        if (first.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中数据中的存在汇总列，请确认。", "ReportPlanSumPlugin_18", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        IReportDataManagerV2 manager = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // The template must have an ORG dimension, otherwise get() throws. Only the first one is
        // checked.
        TemplateDim templateDimOrg = allTemplateDim.stream()
                .filter(td -> td.getDimType() == DimensionType.ORG)
                .findFirst().get();
        // 维度行列位置
        DimLocation location = templateDimOrg.getLocation();
        // The report org must be filled in. Its primary key is compared with the org member ids
        // below.
        DynamicObject sumReportOrg = (DynamicObject) this.getModel().getValue("reportorg");
        // 当前行列上维度值
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 校验2.组织是不是汇总主体
        switch (location) {
            case PAGE:
                List<ReportCalcVal> currPageDimValList = meta.getPageCalcValList();
                // 校验页维的组织是否为汇总编报主体
                Set<Object> orgMemberIds = currPageDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).map(ReportCalcVal::getValue).collect(Collectors.toSet());
                // On a page layout, the whole sheet shows one org, so the check is made once and
                // not per cell.
                if (!orgMemberIds.contains(sumReportOrg.getPkValue())) {
                    FundPlanSystem system = manager.getSystem();
                    List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList();
                    // The page must carry at least one org value, or next() throws. Only that
                    // value is named in the message.
                    Object next = orgMemberIds.iterator().next();
                    DimMember dimMember = allDimMemberList.stream().filter(dm -> Objects.equals(next, dm.getId())).findFirst().get();
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，当前页面维【%s】不是汇总编报主体，请切换页面维到汇总编报主体再进行金额核定", "ReportPlanSumPlugin_19", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
                break;
            case COL:
                List<ReportCalcVal> colOrgDimList = currColDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).collect(Collectors.toList());
                Map<Integer, Object> colOrgMap = new HashMap<>(colOrgDimList.size());
                for (ReportCalcVal src : colOrgDimList) {
                    int col = src.getCol();
                    // A header spanning several columns marks each of them. Col 3 with span 2 maps
                    // cols 3 and 4 to the same member.
                    for (int i = col; i < col + src.getColSpan(); i++) {
                        colOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int col = cacheCell.getCol();
                    // A cell in a column with no org header gets null here and is rejected as not
                    // the report org.
                    Object memberId = colOrgMap.get(col);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择列维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_20", "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
            case ROW:
                List<ReportCalcVal> rowOrgDimList = currRowDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).collect(Collectors.toList());
                Map<Integer, Object> rowOrgMap = new HashMap<>(rowOrgDimList.size());
                for (ReportCalcVal src : rowOrgDimList) {
                    int row = src.getRow();
                    // Same span expansion as for columns. Row 4 with span 3 covers rows 4, 5 and
                    // 6.
                    for (int i = row; i < row + src.getRowSpan(); i++) {
                        rowOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int row = cacheCell.getRow();
                    Object memberId = rowOrgMap.get(row);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择行维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_21", "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
        }
        // The org checks must pass first. The subject and period checks below are reached only for
        // cells of the report org.
        return checkFormulaAndSummary(manager, reportTemplate, currRowDimValList, currColDimValList, realCurrentData);
    }

    /**
     * 校验 选中数据的科目为汇总或表达式
     */
    private boolean checkFormulaAndSummary(IReportDataManagerV2 manager, ReportTemplate reportTemplate, List<ReportCalcVal> currRowDimValList, List<ReportCalcVal> currColDimValList, List<CacheCell> realCurrentData) {
        TemplateType templateType = reportTemplate.getTemplateType();
        // Detail templates and templates without account settings skip all subject checks, so any
        // selection passes here.
        if (templateType == TemplateType.DETAIL) {
            return true;
        }
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        if (EmptyUtil.isEmpty(accountSettings)) {
            return true;
        }
        Map<Long, ReportInputType> inputTypeMap = new HashMap<>(32);
        // A null predicate skips nothing, so every setting in the tree is recorded.
        getAllFormulaAndSummarySubject(inputTypeMap, accountSettings, null);
        // 从当前选中维值获取科目维
        TemplateDim templateDimSubject = reportTemplate.getRowDimList().stream()
                .filter(td -> td.getDimType() == DimensionType.SUBJECTS)
                .findFirst().get();
        List<ReportCalcVal> subjectDimList = currRowDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimSubject.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> rowSubjectMap = new HashMap<>(subjectDimList.size());
        for (ReportCalcVal src : subjectDimList) {
            int row = src.getRow();
            for (int i = row; i < row + src.getRowSpan(); i++) {
                rowSubjectMap.put(i, src.getValue());
            }
        }
        TemplateDim templateDimPeriod = reportTemplate.getColDimList().stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .findFirst().get();
        List<ReportCalcVal> periodDimList = currColDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimPeriod.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> colPeriodMap = new HashMap<>(periodDimList.size());
        for (ReportCalcVal src : periodDimList) {
            int col = src.getCol();
            for (int i = col; i < col + src.getColSpan(); i++) {
                colPeriodMap.put(i, src.getValue());
            }
        }
        FundPlanSystem system = manager.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, DimMember> subjectMemberMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // Every subject member must be an AccountMember, or the cast throws. Members with no
        // period direction are not treated as beginning-of-term.
        Set<Long> beginOfTermMemberSet = dimension.getAllDimMemberList()
                .stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        Report report = getReport();
        // Periods are sorted by start date, so index 0 is the earliest period. The report must
        // have at least one period, or get(0) fails.
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (CacheCell cacheCell : realCurrentData) {
            int row = cacheCell.getRow();
            Object subjectId = rowSubjectMap.get(row);
            DimMember dimMember = subjectMemberMap.get(subjectId);
            // Beginning-of-term subjects may be approved only in the first period. A cell whose
            // column has no period header gets null and is rejected here.
            if (EmptyUtil.isNoEmpty(beginOfTermMemberSet) && beginOfTermMemberSet.contains(subjectId)) {
                // 是否是第一期期间
                Object periodId = colPeriodMap.get(cacheCell.getCol());
                if (!Objects.equals(periodId, firstPeriodMember.getId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为非第一个期间的期初科目，不能进行金额核定", "ReportPlanSumPlugin_22", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
            }
            // Subjects with no account setting have no input type and are allowed.
            ReportInputType reportInputType = inputTypeMap.get(subjectId);
            if (EmptyUtil.isNoEmpty(reportInputType)) {
                if (reportInputType == ReportInputType.SUMMARY || reportInputType == ReportInputType.FORMULA) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为汇总项或公式项，不能进行金额核定", "ReportPlanSumPlugin_23", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                } else if (reportInputType == ReportInputType.DETAIL_INPUT) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】明细填报，请切换到对应子表再进行金额核定", "ReportPlanSumPlugin_24", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the account setting tree depth first. A setting whose type the predicate accepts is
     * skipped together with all its children. A repeated account id keeps the type of the last
     * setting visited.
     */
    private void getAllFormulaAndSummarySubject(Map<Long, ReportInputType> inputTypeMap, List<TemplateAccountSetting> accountSettings, Predicate<ReportInputType> predicate) {
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        if (predicate == null) {
            predicate = t -> false;
        }
        for (TemplateAccountSetting as : accountSettings) {
            ReportInputType inputType = as.getInputType();
            if (EmptyUtil.isNoEmpty(predicate) && EmptyUtil.isNoEmpty(inputType) && predicate.test(inputType)) {
                continue;
            }
            inputTypeMap.put(as.getAccountMemId(), inputType);
            List<TemplateAccountSetting> children = as.getChildren();
            this.getAllFormulaAndSummarySubject(inputTypeMap, children, predicate);
        }
    }

    private Set<String> getReportIdStrSet(List<CacheCell> realCurrentData) {
        Set<String> reportDataIdSet = new HashSet<>(16);
        for (CacheCell cacheCell : realCurrentData) {
            Object dataId = cacheCell.getDataId();
            if (List.class.isInstance(dataId)) {
                List<Long> dataIdList = (List<Long>) dataId;
                // Ids are sorted before joining, so the same ids in any order give one key: [30,
                // 7] becomes "7,30". Cells whose data id is not a list add nothing.
                String reportDataIdStr = dataIdList.stream().sorted(Comparator.comparing(Long::longValue)).map(String::valueOf).collect(Collectors.joining(","));
                reportDataIdSet.add(reportDataIdStr);
            }
        }
        return reportDataIdSet;
    }

    /**
     * 创建封装好的规则校验对象
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(IReportVerifyController verifyController, boolean commit) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // The manager state is read from the page cache under this key. The helper gets it as a
        // string, together with this single bill.
        String managerJson = this.getCache().get("sumplanbill_reportdata_manager_cache");
        return ReportRuleCheckHelper.initRuleCheckDTOForSumPlan(Collections.singletonList(dataEntity), verifyController, managerJson, Boolean.FALSE, commit);
    }

    /**
     * 处理规则校验展示信息
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
            OperationResult operationResult = args.getOperationResult();
            // A non-empty message is shown as success and ends the method, so no check dialog
            // opens even if an interaction context exists.
            if (!StringUtils.isEmpty(operationResult.getMessage())) {
                this.showSuccessMessage(operationResult.getMessage());
                return;
            }
            InteractionContext interactionContext = operationResult.getInteractionContext();
            if (null == interactionContext) {
                return;
            }
            Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
            if (CollectionUtils.isEmpty(customShowParameter)) {
                return;
            }
            // Overwrites any fromCommit value from the operation, so the dialog always knows it
            // was not opened from a commit.
            customShowParameter.put("fromCommit", String.valueOf(false));
            FormShowParameter parameter = new FormShowParameter();
            // The check result opens as a modal form, with the context's custom parameters passed
            // through.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_reportrulechecknotify");
            parameter.getCustomParams().putAll(customShowParameter);
            this.getView().showForm(parameter);
    }
}
