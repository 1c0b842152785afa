package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;

/**
 * Form plugin for the sum plan record. It drives the spreadsheet, the filter panel and the linked
 * searches for the view interfaces it implements.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    private final ITemplateRepository templateRepository = new TemplateRepository();

    /**
     * 设置filter默认值
     */
    private void setDefFilter() {
        // The filter map comes from the page cache, keyed by field name, with the template
        // dimension as the value.
        String filters = this.getPageCache().get("filter");
        Map<String, TemplateDim> deserialize = FpmSerializeUtil.deserialize(filters, Map.class);
        String org = this.getPageCache().get("org");
        DynamicObject sumPlanRecord = this.getModel().getDataEntity();
        // Only dimensions whose default filter has members are filled in this pass.
        deserialize.entrySet().stream().filter(e -> EmptyUtil.isNoEmpty(e.getValue().getDefaultFilter().size()))
                .forEach(e -> {
                    //页面缓存中有机构时默认该机构
                    if (StringUtils.isNotEmpty(org) && e.getValue().getDimType() == DimensionType.ORG) {
                        // An organization left in the page cache takes precedence over the
                        // dimension's default filter. It is removed so that it applies only once.
                        this.getModel().setValue(e.getKey(), new Object[]{Long.valueOf(org)});
                        this.getPageCache().remove("org");
                    } else {
                        TemplateDim templateDim = e.getValue();
                        List<Long> defaultFilter = ReportPlanSumUtil.getFilterMember(templateDim, sumPlanRecord);
                        // A null member list becomes an empty array, which clears the field.
                        defaultFilter = Objects.isNull(defaultFilter) ? Collections.emptyList() : defaultFilter;
                        this.getModel().setValue(e.getKey(), defaultFilter.toArray());
                    }
                });
        //机构维度没有默认过滤成员时按单据取成员
        deserialize.entrySet().stream()
                .filter(e -> e.getValue().getDimType() == DimensionType.ORG)
                .filter(e -> EmptyUtil.isEmpty((Collection) e.getValue().getDefaultFilter())).forEach(e -> {
                    List<Long> defaultFilter = ReportPlanSumUtil.getFilterMember(e.getValue(), sumPlanRecord);
                    this.getModel().setValue(e.getKey(), defaultFilter.toArray());
                });
        //期间特殊处理
        Report report = this.getReport();
        TemplateType templateType = report.getTemplate().getTemplateType();
        // Periods are handled last, so any value set above for a period dimension is overwritten
        // here.
        for (Map.Entry<String, TemplateDim> entry : deserialize.entrySet()) {
            TemplateDim value = entry.getValue();
            if (value.getDimType() == DimensionType.PERIOD) {
                // Detail templates always take the detail members of the current report period.
                // Other templates depend on where the period dimension sits.
                if (templateType.isDetail()) {
                    this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                } else {
                    //如果列上是期间,取当前期间
                    DimLocation location = value.getLocation();
                    // With the period on the columns, the period filter list is used. Otherwise
                    // the current period's sub-periods are used.
                    if (DimLocation.COL == location) {
                        this.getModel().setValue(entry.getKey(), ReportPlanSumUtil.getPeriodFilterMemberList(this.getReport()).toArray());
                    } else {
                        //取下级
                        this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                    }
                }
            }
        }
        // Refreshes the panel so the values set above are shown.
        this.getView().updateView("splitpanelap1");
    }

    /**
     * 根据界面过滤条件信息更新分析上下文对象封装过滤得到的维度成员信息
     */
    private boolean getAnalysisHeader(AnalysisHeader header, Long analysisTemplateId) {
        // Returning false stops the search. The error has already been shown to the user.
        if (!ReportPlanSumUtil.checkRequiredField(this.getModel().getDataEntity())) {
            String err = ResManager.loadKDString("请填写必录项。", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }
        DynamicObject sumPlan = this.getModel().getDataEntity();
        ReportPlanSumUtil.fillHeader(header, sumPlan);
        ReportTemplate analysisTemplate = this.templateRepository.loadTemplateBak(analysisTemplateId);
        // 过滤条件面板所选模板与单据模板一致，则以单据为准，其余以模板为准
        String currentTemplateId = (String) this.getModel().getValue("cardreporttemplateid");
        Set<Long> filterMemberSet;
        // The form's own filter conditions apply only when the chosen analysis template is the one
        // on the selected card. Any other template takes its conditions from the analysis
        // template.
        if (EmptyUtil.isNoEmpty(currentTemplateId) && Objects.equals(analysisTemplateId, Long.valueOf(currentTemplateId))) {
            filterMemberSet = ReportPlanSumUtil.getFilterConditions(sumPlan);
        } else {
            filterMemberSet = ReportPlanSumUtil.getFilterConditions(analysisTemplate, sumPlan);
        }
        ReportTemplate reportTemplate = getOrCreateReportController().getManagerFromCache().getReportTemplate();
        ReportPlanSumUtil.fillMembers(filterMemberSet, header, reportTemplate, analysisTemplate, sumPlan);
        DynamicObject org = sumPlan.getDynamicObject("reportorg");
        // With no organization in the header, the form's reporting organization is used instead.
        // Its id is also put in the page cache under "org", and setDefFilter later reads that key
        // and removes it after one use.
        if (CollectionUtils.isEmpty(header.getOrg())) {
            this.getPageCache().put("org", String.valueOf(org.getLong("id")));
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }
        int subjectSize = ReportPlanSumUtil.getSubjectSize(header, sumPlan);
        // The query size is organization count times subject count. For example, 50 organizations
        // and 200 subjects give 10000 rows. That product must not exceed
        // ReportPlanSumUtil.MAX_QUERY_ROW_COUNT, or the search is refused with an error.
        if (header.getOrg().size() * subjectSize > ReportPlanSumUtil.MAX_QUERY_ROW_COUNT) {
            String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。", "FundPositionTableReportPlugin_6", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(String.format(err, ReportPlanSumUtil.MAX_QUERY_ROW_COUNT)));
            return false;
        }
        return true;
    }

    /**
     * 搜索
     */
    private void search() {
        // Nothing is searched until a card template is selected.
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (EmptyUtil.isEmpty(templateId)) {
            return;
        }
        AnalysisHeader header = new AnalysisHeader();
        boolean isSuccess = this.getAnalysisHeader(header, Long.parseLong(templateId));
        if (!isSuccess) {
            return;
        }
        // Runs only after the header has passed the required-field and row-count checks.
        getOrCreateReportManageController().loadSumPlanAnalysisReport(Long.parseLong(templateId), header);
    }

    /**
     * 获取选中卡片的模板ID
     *
     * @return 模板ID
     */
    private String getReportTemplateId() {
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        // With no selection, "0" is returned instead of null. Only the first selected row is read.
        if (selectRows == null || selectRows.length == 0) {
            return "0";
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        String reportTemplateId = entryEntity.get(selectRows[0]).getString("cardreporttemplateid");
        String currentTemplateId = this.getPageCache().get("OLD_REPORT_TEMPLATE_ID");
        // The page cache is written only when the selected template changes.
        if (!Objects.equals(reportTemplateId, currentTemplateId)) {
            this.getPageCache().put("OLD_REPORT_TEMPLATE_ID", reportTemplateId);
        }
        return reportTemplateId;
    }

    /**
     * 获取选中卡片的编报ID
     *
     * @return reportMainId
     */
    private String getReportId() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        // Same rule as for the template id: "0" when nothing is selected, otherwise the first
        // selected row.
        if (selectRows == null || selectRows.length == 0) {
            return "0";
        }
        String reportId = entryEntity.get(selectRows[0]).getString("cardreportid");
        String currentReportId = this.getPageCache().get("OLD_REPORT_ID");
        if (!Objects.equals(reportId, currentReportId)) {
            this.getPageCache().put("OLD_REPORT_ID", reportId);
        }
        return reportId;
    }

    private Long getSystemId() {
        DynamicObject systemDyObj = (DynamicObject) this.getModel().getValue("bodysys");
        return systemDyObj.getLong("id");
    }

    /**
     * 获取页面选中的外部维值
     */
    private List<Long> getPageDimMemberIds() {
        // 最多三个页面维成员
        List<Long> pageDimS = new ArrayList<>(2);
        // Page members are collected in the fixed order 1, 2, 3. Missing ones are skipped, so the
        // list holds between zero and three ids.
        Long pageMember1 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember1")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember1)) {
            pageDimS.add(pageMember1);
        }
        Long pageMember2 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember2")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember2)) {
            pageDimS.add(pageMember2);
        }
        Long pageMember3 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember3")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember3)) {
            pageDimS.add(pageMember3);
        }
        return pageDimS;
    }

    /**
     * 查看汇总单据
     */
    private void showReportPlan(Set<Long> reportSumIds) {
        // An empty or null set opens no form.
        if (EmptyUtil.isEmpty(reportSumIds)) {
            return;
        }
        // Opens the sum plan list filtered to the given ids, in linked-search mode.
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_reportplansum")
                .searchFormNumber("fpm_reportplansum")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportSumIds))
                .listForm("fpm_reportplansum")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                .linkSearch(true)
                .caption(ResManager.loadKDString("联查下级汇总单据", "ReportPlanSumPlugin_44", "tmc-fpm-formplugin", new Object[0]))
                .build()));
    }


    /**
     * 超链接查询报表
     */
    private void showHyperList(List<Long> reportIds) {
        // An empty or null list opens no form.
        if (EmptyUtil.isEmpty(reportIds)) {
            return;
        }
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_report_process")
                .searchFormNumber("fpm_report_process")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportIds))
                .listForm("fpm_report_process")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                .linkSearch(true)
                .caption(ResManager.loadKDString("联查计划编制单据", "ReportPlanSumPlugin_3", "tmc-fpm-formplugin", new Object[0]))
                .build()));

    }

    /**
     * 初始化表头，隐藏过滤行
     *
     * @param report 报表
     */
    private void initSpreadJSComponent(DynamicObject report) {
        // The filter fields are hidden and also cleared, so no stale values stay behind the hidden
        // controls.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "filter_01", "filter_02"});
        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);
        String visibleShowLimit = this.getView().getPageCache().get("visible:showlimit");
        // The limit control is shown only when the cache flag reads "true". A missing flag parses
        // as false.
        if (Boolean.parseBoolean(visibleShowLimit)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"showlimit"});
        }
        // 报表过程中可用右键菜单
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("templatebak");
        String templateType = templateDy.getString("templatetype");
        // Detail templates additionally get delete-rows and comment editing in the context menu.
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        // 审批金额加载
        initApprovedAmountButtonIfNeed(extraMenuItems);
        // 默认显示联查下级编报
        extraMenuItems.add(ContextMenuItemsEnum.QUERYSUBREPORTRECORD);

        String planStatus = report.getString("planstatus");
        Boolean isMainTable = templateDy.getBoolean("ismaintable");
        // Linking to execution records needs both an effective plan and a main-table template.
        if (EmptyUtil.isNoEmpty(planStatus) && ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
            // The Boolean is checked before unboxing, so a null value skips the item.
            if (EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
                extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
            }
        }

        // 主表可联查收支汇总
        if (EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        }


        // 单据非暂存状态时隐藏粘贴、删除行、清除内容
        ReportProcessStatus statusByVal = ReportProcessStatus.getStatusByVal(getModel().getDataEntity().getString("billstatus"));
        ISpreadCommand spreadCommand;
        // Paste, delete-rows and clear-contents are hidden only when the bill status is recognised
        // and is not the saved state. An unrecognised or null status hides nothing.
        if (Objects.nonNull(statusByVal) && !ReportProcessStatus.isSave(statusByVal)) {
            List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
            hideItems.add(ContextMenuItemsEnum.PASTEALL);
            hideItems.add(ContextMenuItemsEnum.DELETEROWS);
            hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems)
                    .generatorChain(this.getSpreadCommandInvoker());
        } else {
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                    .generatorChain(this.getSpreadCommandInvoker());
        }
        // The menu and toolbar take effect only once the command runs.
        spreadCommand.execCommand();
    }

    /**
     * 按模板初始化右键菜单
     *
     * @param template 模板
     */
    private void initSpreadComponent(DynamicObject template) {
        // Unlike initSpreadJSComponent, this uses only the template type. Nothing is hidden and
        // nothing is added by status.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        String templateType = template.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                .generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    private void initApprovedAmountButtonIfNeed(List<ContextMenuItemsEnum> extraMenuItems) {

        // The approved-amount item is offered only while the bill is in the staging status, and
        // never in view mode.
        if (!Objects.equals(this.getModel().getValue("billstatus"), BillStatusEnum.STAGE.getCode())) {
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter) && formShowParameter.getStatus() == OperationStatus.VIEW) {
            return;
        }

        DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");

        // The report type is matched through a multi-valued base-data property, hence the "in"
        // filter.
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid");
        String selectFields = String.join(",", "name", String.join(".", "treeentryentity", "sum_reportorg"), String.join(".", "treeentryentity", "sum_ischecksublimit"));

        // Only an enabled summary configuration for this body system and report type is loaded.
        DynamicObject summaryConfig = TmcDataServiceHelper.loadSingle("fpm_summaryconfig", selectFields,
                new QFilter[]{
                        new QFilter("bodysys", "=", bodySys.getPkValue())
                                .and(reportTypeProp, "in", Collections.singletonList(reportType.getPkValue()))
                                .and("enable", "=", "1")
                });

        // Without a configuration the user is told why and the approved-amount item is not added.
        if (EmptyUtil.isEmpty(summaryConfig)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】没有可用的汇总参数配置，请确认。",
                    "ReportPlanSumPlugin_16", "tmc-fpm-formplugin", new Object[0]),
                    bodySys.getString("name"), reportType.getString("name")));
            return;
        }

        DynamicObjectCollection sumTreeEntity = summaryConfig.getDynamicObjectCollection("treeentryentity");
        // Only the first tree entry whose summary organization equals the bill's reporting
        // organization counts.
        Optional<DynamicObject> first = sumTreeEntity.stream()
                .filter(dy -> Objects.equals(dy.getDynamicObject("sum_reportorg").getPkValue(), reportOrg.getPkValue()))
                .findFirst();

        if (!first.isPresent()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】的汇总参数配置【%3$s】中没有汇总编报主体【%4$s】的配置项，请确认。",
                    "ReportPlanSumPlugin_17", "tmc-fpm-formplugin", new Object[0]),
                    bodySys.getString("name"), reportType.getString("name"), summaryConfig.getString("name"), reportOrg.getString("name")));
            return;
        }

        DynamicObject dynamicObject = first.get();
        String checkSubLimit = dynamicObject.getString("sum_ischecksublimit");
        // When sub-limit checking is set to ONLY_SUM_AUDIT, the approved-amount item is not
        // offered.
        if (Objects.equals(checkSubLimit, SummaryConfigCheckSubLimitEnum.ONLY_SUM_AUDIT.getValue())) {
            return;
        }

        extraMenuItems.add(ContextMenuItemsEnum.APPROVEDAMOUNT);
    }

}
