package kd.tmc.fpm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView
{
    /**
     * 导出Excel
     */
    private void exportExcel()
    {
        Long reportId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        // Templates whose header cannot be built are skipped, so templateMap may hold fewer
        // entries than attachtpl.
        Map<Long, Map<Long, AnalysisHeader>> headerMap = new HashMap<>(1);
        Map<Long, AnalysisHeader> templateMap = new HashMap<>(templates.size());
        for (DynamicObject template : templates)
        {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            Long templateId = templateDy.getLong("id");
            AnalysisHeader header = new AnalysisHeader();
            boolean isSuccess = this.getAnalysisHeader(header, templateId);
            if (!isSuccess)
            {
                continue;
            }
            templateMap.put(templateId, header);
        }
        headerMap.put(reportId, templateMap);

        SumPlanHeader sumPlanHeader = this.getReferIndex(true);
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        reportHeaderMap.put(reportId, sumPlanHeader);

        //导出Excel的汇总表的页维度
        List<Long> pageDimS = this.getPageDimMemberIds();
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);
        pageDimMemberIdMap.put(reportId, pageDimS);
        // All maps are keyed by the single current reportId that the exporter receives.
        AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(Collections.singleton(reportId), reportHeaderMap, headerMap, pageDimMemberIdMap);
        Tuple<Boolean, String> exportResult = exportExcel.export();
        // On success item2 is passed to download. On failure it is shown as the error message.
        if (exportResult.item1)
        {
            this.getView().download(exportResult.item2);
        }
        else
        {
            this.showErrMessage(Collections.singletonList(exportResult.item2));
        }
    }

    private void openFilter()
    {
        Label label = this.getView().getControl("openfilter");
        String openFilter = this.getView().getPageCache().get("open_filter");
        String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
        // The cache stores the label text itself. An empty cache or the "expand" text opens the
        // panel and switches the label to "collapse", and any other value closes it.
        if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter))
        {
            openFilter = close;
            this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
        }
        else
        {
            openFilter = open;
            this.getView().setVisible(Boolean.FALSE, "flexpanelap8");
        }
        label.setText(openFilter);
        this.getView().getPageCache().put("open_filter", openFilter);
    }

    /**
     * 刷新报表
     */
    private void refreshReport()
    {
        boolean innerStatusChangeBoolean = false;
        String innerStatusChange = this.getView().getPageCache().get("innerStatusChange");
        if (StringUtils.isNotEmpty(innerStatusChange))
        {
            innerStatusChangeBoolean = Boolean.parseBoolean(innerStatusChange);
        }
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        // Report card selected: reload only when the inner status or the approved-amount flag has
        // changed. Otherwise just restore row and column visibility.
        if (StringUtils.isEmpty(templateId))
        {
            // Boolean.valueOf on a missing cache entry yields false, so an absent flag counts as
            // unchanged.
            Boolean possibleApprovedAmtFlag = Boolean.valueOf(this.getPageCache().get("possible:approved:amount:flag"));
            if (!innerStatusChangeBoolean && !possibleApprovedAmtFlag)
            {
                rowAndColVisible(true);
                return;
            }
            String showLimitChange = this.getView().getPageCache().get("showLimitChange");

            if (!StringUtils.isEmpty(showLimitChange))
            {
                this.getModel().setValue("showlimit", Boolean.valueOf(showLimitChange));
            }
            selectReport();
            // Reset after reloading so a later refresh with no new change takes the early return.
            this.getView().getPageCache().put("innerStatusChange", "false");
        }
        else
        {
            DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(templateId), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
            this.initSpreadComponent(template);
            // Page cache state for the template branch; initCardEntryEntityAndGetDefaultReport
            // sets "Y" instead.
            this.getPageCache().put("INIT_REPORT_FIRST", "N");
            this.switchParamLoadChange("name", true);
            this.getView().getPageCache().put("innerStatusChange", "false");
        }
    }


    private void initAnalysisReportCard()
    {
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        boolean dataChanged = this.getModel().getDataChanged();
        // offsetornot true maps to "1", false to "0", for every card row.
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (DynamicObject template : templates)
        {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", templateDy.getString("name"));
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", ResManager.loadKDString("统计表", "ReportPlanSumPlugin_43", "tmc-fpm-formplugin"));
            dynamicObject.set("cardreporttemplateid", templateDy.getString("id"));
        }
        this.getModel().setDataChanged(dataChanged);
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        // Selecting card 0 assumes attachtpl produced at least one row.
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
    }

    private void showOrNotApprovalAmtColBySummaryConfig()
    {
        SumPlanRepository sumPlanRepository = new SumPlanRepository();
        Long systemId = (Long) this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) this.getModel().getDataEntity().getDynamicObject("reporttype").getPkValue();
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);
        if (EmptyUtil.isEmpty(sumPlanParamConfigList))
        {
            return;
        }
        boolean showLimit = false;
        // Only the first config returned for this system and report type is consulted.
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        Long reportOrgId = (Long) this.getModel().getDataEntity().getDynamicObject("reportorg").getPkValue();
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList)
        {
            // The first entry for the report org with SUM_AND_CHECK_MAIN_LIMIT turns the limit on.
            // Other entries cannot turn it back off.
            if (Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId))
            {
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType)
                {
                    showLimit = true;
                    break;
                }

            }
        }
        String planStatus = this.getModel().getDataEntity().getString("planstatus");
        // Effective plans default showlimit to off, but only while showLimitChange is not yet
        // cached. A cached user choice is left alone.
        if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus))
        {
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange")))
            {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", "0");
                this.getView().getPageCache().put("showlimit", "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        else
        {
            // Other plans take the config value when nothing is cached or the cached value is
            // "true". A cached "false" is kept.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange")) || Objects.equals("true", this.getView().getPageCache().get("showLimitChange")))
            {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        // Visibility is cached as "true"/"false" and follows the config only, not the current
        // showlimit value.
        getView().getPageCache().put("visible:showlimit", Boolean.valueOf(showLimit).toString());
        this.getView().setVisible(showLimit, new String[]{"showlimit"});
    }

    private void updateApprovalButton()
    {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        // Relies on a current card row. A row index of -1 would fail in get.
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        Long reportId = dynamicObject.getLong("cardreportid");
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
        this.initSpreadJSComponent(report);
    }

    private void openReportPlanSumCardLink(String prop)
    {
        String noReportSumIdStr = (String) this.getModel().getValue(prop);
        // A Set, so repeated ids open once. Parsing follows the same comma rule as the other id
        // fields.
        Set<Long> reportSumIds = StringUtils.isEmpty(noReportSumIdStr) ? Collections.emptySet() : Arrays.stream(noReportSumIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        showReportPlan(reportSumIds);
    }

    private void openReportPlanCardLink(String prop)
    {
        String reportIdStr = (String) this.getModel().getValue(prop);
        // A List, so the order and any duplicates in the field are kept.
        List<Long> reportIds = StringUtils.isEmpty(reportIdStr) ? Collections.emptyList() : Arrays.stream(reportIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        showHyperList(reportIds);
    }

    /**
     * 切换报表事件
     */
    private void switchReport()
    {
        String reportId = (String) this.getModel().getValue("cardreportid");
        if (EmptyUtil.isEmpty(reportId))
        {
            return;
        }
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        switchParamLoadChangeReport(sumPlanLoadType, true);
    }

    private boolean checkRequire()
    {
        String status = this.getModel().getDataEntity().getString("billstatus");
        // True only when billstatus equals the STAGE number. A null status gives false.
        if (!Objects.equals(status, BillStatus.STAGE.getNumber()))
        {
            return false;
        }
        return true;
    }

    private void switchReportIfTemplateIdEmpty()
    {
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        // Card rows hold either cardreportid (report cards built in
        // initCardEntryEntityAndGetDefaultReport) or cardreporttemplateid (statistics cards built
        // in initAnalysisReportCard). An empty template id therefore means a report card is
        // selected.
        if (StringUtils.isEmpty(templateId))
        {
            this.switchReport();
            this.rowAndColVisible(false);
        }
    }

    /**
     * 获取所有页维度
     *
     * @param reportTemplate 当前报表模板
     * @return 页维度和属性匹配的map
     */
    private Map<String, TemplateDim> getPropToTemplateDimMap(ReportTemplate reportTemplate)
    {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        // 添加页维度
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++)
        {
            TemplateDim templateDim = pageDimList.get(i);
            // Keys start at 1: two page dims give custompagemember1 and custompagemember2. Only 1
            // to 3 have fields hidden in initFilterVisibleFalse.
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        return mapper;
    }


    /**
     * 获取维度成员F7的选择前事件
     *
     * @param systemId 体系ID
     * @return 维度成员F7的选择前监听
     */
    private BeforeF7SelectListener getFilterBeforeF7SelectListener(Long systemId, TemplateDim templateDim)
    {
        return beforeF7SelectEvent -> {
            // 获取成员列表传参
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 只能选择当前体系下该维度类型的成员
            QFilter filter = new QFilter("bodysystem", "=", systemId);
            filter.and("dimtype", "=", templateDim.getDimType().getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
            // 设置成员弹框标题
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
        };
    }

    /**
     * 默认隐藏页维度成员和过滤字段
     */
    private void initFilterVisibleFalse()
    {
        this.getView().setVisible(Boolean.FALSE, new String[]{"custompagemember1", "custompagemember2", "custompagemember3"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_col_01", "filter_col_02", "filter_col_03",
                "filter_row_01", "filter_row_02", "filter_01", "filter_02", "showlimit"});
    }

    /**
     * 初始化汇总计划参数信息
     */
    private void initSumPlanParamInfo()
    {
        // Only a null value shows the notification. An empty string continues with an empty id
        // list.
        Optional<String> originReportIdsOP = Optional.ofNullable((String) this.getModel().getDataEntity().getString("originalreportids"));
        if (!originReportIdsOP.isPresent())
        {
            this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanSumPlugin_1", "tmc-fpm-formplugin"));
            return;
        }
        String reportIds = originReportIdsOP.get();
        // Example: "101,102" gives [101, 102]. Any blank or non-numeric part makes Long.parseLong
        // throw NumberFormatException.
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        //获取原始报表
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", selectFields, new QFilter[]{(new QFilter("id", "in", originalReportIdList))});
        DynamicObject defaultReportDy = this.initCardEntryEntityAndGetDefaultReport(reports);
        this.getPageCache().put("OLD_REPORT_ID", defaultReportDy.getPkValue().toString());
        this.getView().setVisible(Boolean.FALSE, new String[]{"detailperiod", "flexpanelap8"});
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        // A value made only of spaces counts as empty and leaves the detail period hidden.
        if (EmptyUtil.isNoEmpty(detailReportType.trim()))
        {
            this.getView().setVisible(Boolean.TRUE, new String[]{"detailperiod"});
        }
        DynamicObject template = defaultReportDy.getDynamicObject("templatebak");
        String amount = template.getString("amountunit");
        this.getView().setEnable(Boolean.FALSE, new String[]{"amountunit"});
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);
        // The sum plan is counted for every bill status except "C".
        if (!"C".equals(this.getModel().getDataEntity().getString("billstatus")))
        {
            this.getOrCreateReportController().countSumPlan((Long) this.getModel().getDataEntity().getPkValue());
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        this.initSpreadJSComponent(defaultReportDy);
    }


    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObject[] reports)
    {
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        cardEntryEntity.clear();
        // Sorting is stable, so the report whose id equals mainreportid (score 0) moves to the
        // front and the rest keep their load order. The first entry becomes the default report.
        List<DynamicObject> reportList = Arrays.stream(reports).sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
        //记录原数据修改状态
        boolean dataChanged = this.getModel().getDataChanged();
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (int i = 0; i < reportList.size(); i++)
        {
            DynamicObject report = reportList.get(i);
            DynamicObject templateDy = report.getDynamicObject("templatebak");
            boolean isMainTable = templateDy.getBoolean("ismaintable");
            // This runs once per report, so the linksearchchild visibility ends up following the
            // last report in sorted order.
            this.getView().setVisible(isMainTable, new String[]{"linksearchchild"});
            String reportType = isMainTable ? ResManager.loadKDString("主表", "ReportPlanSumPlugin_8", "tmc-fpm-formplugin") :
                    ResManager.loadKDString("子表", "ReportPlanSumPlugin_9", "tmc-fpm-formplugin");
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", reportType);
            dynamicObject.set("cardreportid", report.getString("id"));
        }
        //恢复原数据修改状态
        this.getModel().setDataChanged(dataChanged);
        // Needs at least one loaded report. An empty originalreportids string gives an empty id
        // list here, unlike null, which is stopped earlier.
        DynamicObject defaultReportDy = reportList.get(0);
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        // Put into the cache before selectCard(0), so the flag is already present when that first
        // selection is processed.
        this.getPageCache().put("INIT_REPORT_FIRST", "Y");
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
        return defaultReportDy;
    }

    private int getReportScore(DynamicObject report)
    {
        // Ids are compared as strings, so the main report scores 0 and every other report scores
        // 1.
        if (Objects.equals(report.getString("id"), this.getModel().getDataEntity().getString("mainreportid")))
        {
            return 0;
        }
        return 1;
    }

    private void clearData()
    {
        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);
    }

}
