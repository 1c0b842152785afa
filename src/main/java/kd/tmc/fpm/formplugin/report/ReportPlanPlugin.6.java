package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {




    /**
     * 数据校验结果提示
     *
     * @param args
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A non-empty operation message wins: it is shown as success and the rule check dialog is
        // not opened.
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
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
        // This writes into the interaction context's own map before it is copied into the dialog
        // parameters.
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        // Unlike the notify path after an operation, this dialog reports its close through the
        // "dataverify" callback.
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        getView().showForm(parameter);
    }

    @Override
    public void refreshFields(Map<String, Object> map) {
        // The dirty flag is captured first and restored last, so values pushed in by a refresh do
        // not leave the form marked as changed. Setting values between beginInit and endInit keeps
        // them as initialisation rather than edits.
        final boolean isChange = getModel().getDataChanged();
        getModel().beginInit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
            getView().updateView(entry.getKey());
        }
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        Long reportId = reportDataManager.getReportId();
        // zeroreport is always re-read from the stored report after the loop, which overrides any
        // zeroreport value in map.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "=", reportId).and(new QFilter("zeroreport", "=", "1"))});
        getModel().setValue("zeroreport", Boolean.valueOf(exists));
        getView().updateView("zeroreport");
        getModel().endInit();
        getModel().setDataChanged(isChange);
    }

    /**
     * 执行历史记录联查
     *
     * @param spreadEvent
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {
        final ReportDataManagerV2 reportDataManager = getReportDataManagerV2();

        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        // Stops when the selection check for this template type fails.
        if (!checkSelectedDataBeforeLinkSearch(reportTemplate.getTemplateType())) {
            return;
        }

        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        DynamicObject dataEntity = getModel().getDataEntity(true);

        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        formShowParameter.setCustomParam("reporttype", periodDy.getDynamicObject("reporttype").getPkValue());
        // Org and period are passed as single-element lists, while body system, report type and
        // unit are single values.
        formShowParameter.setCustomParam("org", Collections.singletonList((dataEntity.getDynamicObject("reportorg")).getPkValue()));
        formShowParameter.setCustomParam("period", Collections.singletonList(periodDy.getPkValue()));
        formShowParameter.setCustomParam("amountunit",
                getModel().getValue("amtunits"));
        formShowParameter.setCustomParam("pageDimMemberIds", getPageDimMemberIds());

        List<Map<Long, ReportCalcVal>> selectedRowDimList;
        List<Map<Long, ReportCalcVal>> selectedColDimList;
        // Row and column dimension combinations are read differently for fixed and detail
        // templates. Both calls also receive the target parameter.
        if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
            selectedRowDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        } else {
            selectedRowDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        }
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        // The report id comes from this form's own "report_id" parameter and is forwarded as
        // "reportId".
        Long reportId = (Long)getView().getFormShowParameter().getCustomParam("report_id");
        formShowParameter.setCustomParam("reportId", reportId);
        getView().showForm(formShowParameter);

    }

    /**
     * 收支采集联查
     *
     * @param spreadEvent
     */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {
        if(!checkSelectedDataRequire()){
            return;
        }
        final String templateTypeProp="templatebak.templatetype";
        final String isMainTableProp="templatebak.ismaintable";
        Long reportId = (Long)getView().getFormShowParameter().getCustomParam("report_id");
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", String.join(",", "id", "initflag", "templatebak.id", templateTypeProp, isMainTableProp), new QFilter[]{new QFilter("id", "=", reportId)});
        String templateType = reportDy.getString(templateTypeProp);
        final TemplateType templateTypeEnum = TemplateType.getByNumber(templateType);
        boolean isMainTable = reportDy.getBoolean(isMainTableProp);
        boolean initialFlag = reportDy.getBoolean("initflag");
        List<Long> inOutCollectBillPks = new LinkedList<>();
        // Ids from the selected dimension combinations are used for main tables or fixed
        // templates. Ids of the selected cells are added unless the report is an initial one with
        // a non-detail template. A detail sub table therefore gets only cell ids, and an initial
        // fixed report gets only combination ids. Duplicates are possible and harmless for the
        // "in" filter.
        if (isMainTable || templateTypeEnum == TemplateType.FIXED) {
            inOutCollectBillPks = getSourceIdsBySelectedDimCombination(isMainTable, templateTypeEnum);
        }
        if (!initialFlag || templateTypeEnum == TemplateType.DETAIL) {
            inOutCollectBillPks.addAll(getSelectedCellSourceIds());
        }
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }
        // This passes if at least one collected id still exists, so a partly deleted set still
        // opens the list.
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", (new QFilter("id", "in", inOutCollectBillPks)).toArray());
        if (!billExistFlag) {
            getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin"));
            return;
        }
        setReportCellLabel();
        // The outer panel is made visible before the list is embedded into flexpanelap6 inside it,
        // and then the split pane is shown.
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
        getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    // Any inline style already on the open style is kept and only the height is
                    // overridden.
                    StyleCss styleCss = (StyleCss)Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
                    styleCss.setHeight("98%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                }).build()));
        showSplitPane();
    }

    /**
     * 报表联查
     * @param spreadEvent
     */
    public void linkSearchSubReportRecord(SpreadEvent spreadEvent) {
        if(!checkSelectedDataRequire()){
            return;
        }
        String msg = "";
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<Long> dimensionIdList = reportTemplate.getAllTemplateDim().stream().filter((item) -> {
            return item.getDimType().isSubjectDim();
        }).map(TemplateDim::getDimensionId).collect(Collectors.toList());

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Both page dimensions are included in each selected combination.
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        // Keyed by account member id; two settings with the same member id make toMap throw
        // IllegalStateException.
        Map<Object, TemplateAccountSetting> subjectAccountMap = (Map)accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        // Every dimension value of every selected combination is looked up as an account member.
        // Values that are not account members are dropped, so only subject values with a setting
        // remain.
        List<TemplateAccountSetting> selectSubjectRangeAccounts = reportDataList.stream().map(ReportData::getDimValList).flatMap(Collection::stream).map(subjectAccountMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectSubjectRangeAccounts)) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            Set<Long> memberIds = TemplateInfoHelper.buildAllBySetting(selectSubjectRangeAccounts);
            Set<Long> childTemplateIdSet = TemplateInfoHelper.buildAllChildTemplateIdByAccount(memberIds, accountSettings);
            if (CollectionUtils.isEmpty(childTemplateIdSet)) {
                msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                this.getView().showTipNotification(msg);
            } else if (NumberUtils.greaterThan(childTemplateIdSet.size(), 1)) {
                msg = ResManager.loadKDString("批量联查的单元格需关联同一个子表，且数量不允许超过10个，请确认联查范围。", "ReportPlanList_21", "tmc-fpm-formplugin");
                this.getView().showTipNotification(msg);
            } else {
                // The first subject dimension becomes the key that buildFilterMap treats as the
                // subject.
                Long subjectId = dimensionIdList.get(0);
                Long reportOrgId = dataEntity.getLong("reportorg.id");
                long periodId = dataEntity.getLong(String.join(".", "reportperiod", "id"));
                // At most 20 reports are returned, all for the current report's period and org.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{new QFilter("templatebak.id", "in", childTemplateIdSet.toArray()), new QFilter("reportperiod", "=", Long.valueOf(periodId)), new QFilter("reportorg", "=", reportOrgId)}, (String)null, 20);
                if (CollectionUtils.isEmpty(ids)) {
                    msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                    this.getView().showTipNotification(msg);
                } else {
                    // Continues only when at least one of those reports has a main dimension entry
                    // row.
                    boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "in", ids.toArray()), new QFilter("maindimentry.id", ">", Long.valueOf(0L))});
                    if (!exists) {
                        msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                        this.getView().showTipNotification(msg);
                    } else {
                        this.setReportCellLabel();
                        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
                        // The set holds exactly one id at this point, because empty and multiple
                        // cases returned above.
                        Long templateId = (Long)childTemplateIdSet.iterator().next();
                        DynamicObject templateBak = QueryServiceHelper.queryOne("fpm_template_bak", "templatetype", new QFilter[]{new QFilter("id", "=", templateId)});
                        if (templateBak == null) {
                            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                            this.showErrMessage(Collections.singletonList(msg));
                        } else {
                            Map<Long, List<Object>> filterMap = null;
                            TemplateType templateType = TemplateType.getByNumber(templateBak.getString("templatetype"));
                            // The filter map is built only for detail child templates; otherwise
                            // null is passed as transParamFilterInfo.
                            if (Objects.nonNull(templateType) && templateType.isDetail()) {
                                filterMap = this.buildFilterMap(reportDataList, memberIds, subjectId);
                            }

                            FormShowParameter linkSearchFormShow = LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_reportplan").searchFormNumber("fpm_report").searchIds(ids).linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT_RECORD).linkSearch(true).extendFunction((formShowParameter) -> {
                                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                                formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                                // This uses the same close callback name as the in/out collect
                                // link, so both embedded panels close through one handler.
                                formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                                StyleCss styleCss = (StyleCss)Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
                                styleCss.setHeight("98%");
                                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                                return null;
                            }).build());
                            linkSearchFormShow.setCustomParam("transParamFilterInfo", filterMap);
                            this.getView().showForm(linkSearchFormShow);
                            this.showSplitPane();
                        }
                    }
                }
            }
        }
    }

    public ReportDataManagerV2 getReportDataManagerV2() {
        // Resolved from the page cache on each call.
        return ReportDataManagerFactoryV2.getReportDataManagerV2(getPageCache());
    }

    /**
     * 表外明细联查过滤参数构建
     * @param reportDataList
     * @param memberIds
     */
    private Map<Long, List<Object>> buildFilterMap(List<ReportData> reportDataList, Set<Long> memberIds, Long subjectId) {
        // Builds dimension id to member id list for the detail link search. The subject dimension
        // maps to memberIds as given; every other dimension collects the values seen across all
        // selected combinations. Example: subjectId 5, rows with dims [5, 7, 9] and values [s, 10,
        // 1] and [t, 11, 1] give {5: memberIds, 7: [10, 11], 9: [1]}. List order follows the
        // HashSet, not the selection.
        Map<Long, Set<Long>> filterInfoMap = new HashMap<>(8);
        Map<Long, List<Object>> finalFilterMap = new HashMap<>(filterInfoMap.size());
        filterInfoMap.put(subjectId,memberIds);
        reportDataList.forEach(item -> {
            List<TemplateDim> dimList = item.getDimList();
            List<Object> dimValList = item.getDimValList();
            // 记录当前是第几个维度
            int index = 0;
            // dimList and dimValList are read by the same position, so index must advance on every
            // dimension, including the skipped subject one. Non-subject values must be Long or the
            // cast throws.
            for (TemplateDim templateDim : dimList) {
                // 上面已经处理过科目，此处略过
                if (subjectId.equals(templateDim.getDimensionId())) {
                    index++;
                    continue;
                }

                // Both branches add the value; put is only needed the first time a dimension
                // appears, since later passes get the stored set back. The HashSet drops repeated
                // members.
                Set<Long> objects = filterInfoMap.getOrDefault(templateDim.getDimensionId(), new HashSet<>(10));
                if (filterInfoMap.containsKey(templateDim.getDimensionId())) {
                    objects.add((Long) dimValList.get(index));
                } else {
                    objects.add((Long) dimValList.get(index));
                    filterInfoMap.put(templateDim.getDimensionId(), objects);
                }
                index++;
            }

        });
        filterInfoMap.forEach((key, value) -> {
            finalFilterMap.put(key, new ArrayList<>(value));
        });
        return finalFilterMap;
    }

    private void showImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据","ReportPlanList_7","tmc-fpm-formplugin"));

        // The form config is loaded from the metadata cache and set explicitly along with the
        // import data plugin.
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        formShowParameter.setCustomParam("tipslabel",ResManager.loadKDString("注：导入数据需要基于系统最新计划编制模板，请先下载模板。","ReportPlanList_8","tmc-fpm-formplugin"));
        // Marks this import as a single-report import.
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_SINGLE.getCode());
        getView().showForm(formShowParameter);
    }

    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object backData = closedCallBackEvent.getReturnData();
        // Return data is null when the import dialog closes without submitting. Both the file url
        // and custom params are required before a job is started.
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (returnMap.containsKey("reportFileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                // The import runs as a scheduled job; its completion comes back through
                // "importDataCloseCallBack".
                JobForm.dispatch(jobFormInfo, getView());
            }
        }
    }

}
