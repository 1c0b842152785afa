package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;

public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView,
        HyperLinkClickListener {

    // 打开联查子表页面
    private void showListOrOpenChild() {
        Long reportId = Long.valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = this.getSubReport(reportMain);
        // When the report has no sub reports, no form is opened.
        if (!Objects.isNull(ids) && ids.length != 0) {
            FormShowParameter showParameter = new FormShowParameter();
            String appId = "fpm";
            FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
            // The app id falls back to "fpm" unless the current form was opened with its own app
            // id. The same value is passed on as checkRightAppId for the permission check.
            if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }

            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            // Under the fpm app the page opens in a new main tab. Opened from any other app, it is
            // shown as a modal.
            showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ?
                    ShowType.MainNewTabPage : ShowType.Modal);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
            showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(ids).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
            showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT.getType().getName());
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            String caption = ResManager.loadKDString("单据(%s)联查子表", "ReportPlanPlugin_10",
                    "tmc-fpm-formplugin", new Object[]{reportMain.getString("billno")});
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }

    // 获取时间比较日期
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        // Periods are compared by their start date.
        return dynamicObject.getDate("startdate");
    }

    /**
     * 联查子报表过来的
     */
    private void visibaleForFromLinkChild() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // When opened from a link search, the editing and action buttons are hidden so the report
        // is read only.
        Boolean fromLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit", "audit",
                    "addattach", "moreaction", "smartplangetval"});
        }

        // 联查子表进入视为需要重查一次
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("linkSearchSub".equals(pageType)) {
            // The needrequery flag in the page cache tells later handlers to query the report data
            // again.
            this.getPageCache().put("needrequery", "true");

        }

        Boolean fromLinkSearchSubReport =
                (Boolean) formShowParameter.getCustomParam("fromLinkSearchSubReport");
        // When opened from a sub report link, the side panel and field set are also collapsed.
        // Each control is null-checked because the layout may not contain it.
        if (Objects.nonNull(fromLinkSearchSubReport) && fromLinkSearchSubReport) {
            this.getView().setVisible(false, new String[]{"save", "submit", "audit", "moreaction",
                    "smartplangetval", "addattach"});
            this.getView().setVisible(false, new String[]{"linkquery", "addattach"});

            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap");
            if (Objects.nonNull(splitContainer)) {
                splitContainer.setCollapse("splitpanelap1", true);
            }

            Container fieldContainer = (Container) this.getControl("fieldsetpanelap");
            if (Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        }

    }

    /**
     * 是否是查看进入
     */
    private void checkIfFromView() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if (FpmPageShowType.isView(pageType) || FpmPageShowType.isInReportView(pageType)) {
            this.getView().getPageCache().put("FORM_VIEW", "Y");
        }

        // This reads the cache rather than pageType, so a view flag set earlier on this page keeps
        // the buttons hidden on later calls.
        if (Objects.equals(this.getView().getPageCache().get("FORM_VIEW"), "Y")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit", "audit", "smartplangetval"});
        }

    }

    /**
     * 填充变更记录
     */
    private void fillChangeRecord() {
        //获取当前报表ID
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        // Adjustment records are found by a substring match of the report id against the stored
        // originalreportids text.
        DynamicObjectCollection changeRecordArr = QueryServiceHelper.query("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime",
                new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")});

        IDataModel model = getModel();
        // The entry is cleared before it is refilled, so calling this again does not duplicate
        // rows.
        model.deleteEntryData("changeentry");
        for (DynamicObject changeRecord : changeRecordArr) {
            int newEntryRow = model.createNewEntryRow("changeentry");
            model.setValue("changeid", changeRecord.getLong("id"), newEntryRow);
            model.setValue("changeno", changeRecord.get("billno"), newEntryRow);
            model.setValue("changecreator", changeRecord.getLong("creator"), newEntryRow);
            model.setValue("changecreatdate", changeRecord.get("modifytime"), newEntryRow);
            // An empty adjustment reason is shown as "-".
            model.setValue("changereason", StringUtils.isEmpty(changeRecord.getString("adjustreason")) ? "-" :
                    changeRecord.get("adjustreason"), newEntryRow);
        }
        getView().updateView("changeentry");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch (hyperLinkClickEvent.getFieldName()) {
            case "changeno": {
                Object changeId = getModel().getValue("changeid", rowIndex);
                // The adjustment bill opens only when the row holds a non-empty change id.
                if (!kd.bos.orm.util.StringUtils.isEmpty(changeId)) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(changeId);
                    billShowParameter.setFormId("fpm_reportplan_adjust");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    getView().showForm(billShowParameter);
                }
                break;
            }

            // The two bias analysis links differ only in which id field they read:
            // execbiasanalysid1 here, execbiasanalysid below.
            case "execbiasanalysno1": {
                Object thisExecBiasId = getModel().getValue("execbiasanalysid1", rowIndex);
                if (thisExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(thisExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            }

            case "execbiasanalysno": {
                Object lastExecBiasId = getModel().getValue("execbiasanalysid", rowIndex);
                if (lastExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(lastExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * 创建筛选控件
     */
    private void filterControlInit() {
        // Every filter control is hidden first, so only the ones claimed by the current template
        // show up again.
        ReportPlanProp.FILTER_PROP_LIST.forEach(prop -> this.getView().setVisible(Boolean.FALSE, new String[]{prop}));

        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        Long systemId = reportTemplate.getSystemId();

        List<TemplateDim> filterDimList = this.loadFilterDimList();
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                // Column and row filters are numbered separately from 1, giving keys such as
                // filter_col_01 and filter_row_01. The format puts a literal 0 before the number,
                // so a tenth filter of one kind would ask for filter_col_010.
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Dimensions placed neither in columns nor in rows get no filter control and do
                // not use up a number.
                continue;
            }

            this.getView().setVisible(true, new String[]{controlKey});
            this.getView().setVisible(true, new String[]{"queryreport"});
            // This cast assumes a base data control exists under the generated key.
            BasedataEdit filterDim = (BasedataEdit) this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            // The F7 list is limited to members of this system, dimension type and dimension.
            // Period dimensions take their members from the page cache, and all other dimensions
            // take them from the template member scope.
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("dimension", "=", templateDim.getDimensionId());
                // 期间维度按页面缓存中的期间成员过滤
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    List<Long> currentPeriodChildList = this.getPeriodFilterMemberListByPageCache(reportDataManager.getSystem(), templateDim);

                    filter.and("id", "in", currentPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                        "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
    }

    private void rowAndColVisible() {
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        // Detail templates use their own row hiding and skip the column and row filter logic
        // entirely.
        if (reportTemplate.getTemplateType().isDetail()) {
            FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
            detailReportRowVisible(fundPlanSystem, reportTemplate);
            return;
        }

        CacheCellMeta meta = this.getCellDataSource().getMeta();

        //使用列维跟行维来判断要隐藏的单元格
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

        // View dimensions are dropped and the rest are sorted by level. Their positions 0 and 1
        // are what the row filter fields are matched against below.
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream().filter(item -> !item.isViDim()).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        List<TemplateDim> filterColDimList = reportTemplate.getColDimList().stream().filter(item -> !item.isViDim()).filter(TemplateDim::isFilterDim).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());

        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");

        List<Integer> needHideColList = new ArrayList(16);
        List<Integer> needHideRowList = new ArrayList(16);

        if (!CollectionUtils.isEmpty(filterColDimList)) {
            int i = 0;
            List<Predicate<ReportCalcVal>> hideColPredicateListByFilterCol = new ArrayList<>(filterColDimList.size());

            // Each filter column dimension is paired by position with the field at the same index
            // in FIX_TEMP_COL_PROP_LIST. Dimensions past the end of that list get no predicate and
            // never hide anything.
            while (i < filterColDimList.size() && i < ReportPlanProp.FIX_TEMP_COL_PROP_LIST.size()) {
                DynamicObjectCollection currFilterMemberDyColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(ReportPlanProp.FIX_TEMP_COL_PROP_LIST.get(i));
                // 当前列过滤对应的筛选成员为空，则筛选列全部不隐藏
                Predicate<ReportCalcVal> currHideColPredicateByFilterCol = reportCalcVal -> false;

                if ((!(CollectionUtils.isEmpty(currFilterMemberDyColl)))) {
                    Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());

                    if (!CollectionUtils.isEmpty(currFilterMemberIdSet)) {

                        TemplateDim currFilterTplDim = filterColDimList.get(i);
                        Long currFilterDimId = currFilterTplDim.getDimensionId();
                        // 当前过滤列维度 行范围 最大值、最小值
                        int currFilterColDimMaxRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).max().orElse(0);
                        int currFilterColDimMinRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).min().orElse(0);

                        if (currFilterTplDim.getDimType() == DimensionType.PERIOD) {
                            boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(reportDataManager.getSystem());
                            if (hasDetailPeriod) {
                                // When detail periods exist, the parents of the chosen periods are
                                // added to the kept set. Without this, the parent period header
                                // would be hidden above its visible children. Missing parents and
                                // ids of 0 or below are skipped.
                                currFilterMemberDyColl.stream().map(item -> item.getDynamicObject("fbasedataid")).map(item -> item.getDynamicObject("parent")).filter(Objects::nonNull).map(item -> item.getLong("id")).filter(item -> item > 0).forEach(currFilterMemberIdSet::add);
                            }
                        }

                        // 当前筛选列 对应的 隐藏列谓词
                        currHideColPredicateByFilterCol = reportCalcVal -> currFilterDimId.equals(reportCalcVal.getDimensionId())
                                && !currFilterMemberIdSet.contains(reportCalcVal.getValue())
                                && currFilterColDimMinRow <= reportCalcVal.getRow() && currFilterColDimMaxRow >= reportCalcVal.getRow();

                    }
                }
                hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                i++;
            }

            // Reference cells and cells with no value are never hidden.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                    .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                    .filter(reportCalcVal -> reportCalcVal.getValue() != null)
                    .filter(reportCalcVal -> {
                                // A column is hidden as soon as any single column filter rejects
                                // it, so the filters combine by OR.
                                for (Predicate predicate : hideColPredicateListByFilterCol) {
                                    if (predicate.test(reportCalcVal)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                    )
                    .collect(Collectors.toList());

            Set<Integer> needHideColSet = new HashSet<>(16);
            // A spanned header hides every column it covers. For example, col 4 with colSpan 3
            // hides columns 4, 5 and 6. The set removes duplicates where headers overlap.
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                for (i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }
            needHideColList = new ArrayList<>(needHideColSet);
        }

        // Row hiding runs when at least one of the two row filter fields has members.
        if (!(CollectionUtils.isEmpty(firstRowIdList) && CollectionUtils.isEmpty(secondRowIdList))) {
            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            // filter_row_01 is checked against rowDimList entry 0 and filter_row_02 against entry
            // 1. An empty list disables its own test, and because of short-circuiting the matching
            // rowDimList entry is then not read. rowDimList must have a second entry whenever
            // filter_row_02 has members.
            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(reportCalcVal -> reportCalcVal.getValue() != null)
                    .filter(reportCalcVal -> (!(CollectionUtils.isEmpty(firstRowDimIdList)) && !firstRowDimIdList.contains(reportCalcVal.getValue())
                            && rowDimList.get(0).getDimensionId().equals(reportCalcVal.getDimensionId())) ||
                            (!(CollectionUtils.isEmpty(secondRowDimIdList)) && !secondRowDimIdList.contains(reportCalcVal.getValue()
                            ) && rowDimList.get(1).getDimensionId().equals(reportCalcVal.getDimensionId())))
                    .collect(Collectors.toList());
            // Rows covered by a row span are hidden with their header. For example, row 7 with
            // rowSpan 2 hides rows 7 and 8.
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());
                for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList = new ArrayList<>(needHidRowSet);
        }
        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    private ReportRuleCheckDTO initRuleCheckDTO(IReportVerifyController verifyController, Boolean commit) {
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        String reportManagerJson = this.getCache().get("reportdatamanager_cache");
        ReportRepository reportRepository = new ReportRepository();
        List<VerifyReport> verifyReports = reportRepository.getReportForVerifyRule(Collections.singletonList(reportId));
        List<ReportRuleCheckDTO> ruleChecks =
                ReportRuleCheckHelper.initRuleCheckDTO(verifyReports, verifyController, reportManagerJson, Boolean.FALSE, commit);
        // Only one report id is sent in, so only the first DTO is used. When none is built, the
        // result is null.
        return EmptyUtil.isEmpty(ruleChecks) ? null : ruleChecks.get(0);
    }
}
