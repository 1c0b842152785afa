package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    /**
     * Rows whose cells hold no value. Always returns a new list, so callers can change it without
     * touching the page cache or the cell data source.
     */
    private List<Integer> getEmptyValRows() {

        String reportId = getReportId();
        List<Integer> rows = new ArrayList<>();
        // An empty or "0" report id means the report has no stored id yet, so the rows come from
        // the page cache under "emptyRows"; a missing cache entry gives an empty list.
        if (EmptyUtil.isEmpty(reportId) || "0".equals(reportId)) {
			List<Integer> emptyRows = FpmPageCacheHelper.getCacheDatas(getView(), "emptyRows", Integer.class);
			if (EmptyUtil.isNoEmpty(emptyRows)) {
				rows.addAll(emptyRows);
			}
		} else {
            rows.addAll(getCellDataSource().getAllEmptyValRows());
        }
        return rows;
    }

    /**
     * Opens the sub-report for the selected cells in a new main tab. The selection is validated
     * before any model value is read.
     */
    public void querySubReportRecord(SpreadEvent event) {
        SpreadSelector selectedCell = getSpreadSelector();
        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(selectedCell);
        if (currentColRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格。", "ReportPlanSumPlugin_7", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        CellDataSource cellDS = getCellDataSource();
        CacheCellMeta meta = cellDS.getMeta();
        if (!checkSelectedDataBeforeQuery(meta)) {
            return;
        }

        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_plansumsubreport");

        DynamicObject reportOrgDy = (DynamicObject)this.getModel().getValue("reportorg");
        DynamicObject reportPeriodDy = (DynamicObject)this.getModel().getValue("reportperiod");
        String caption = String.format(ResManager.loadKDString("联查下级记录：%1$s（%2$s）", "ReportPlanSumPlugin_13", "tmc-fpm-formplugin", new Object[0]), reportOrgDy.getString("name"), reportPeriodDy.getString("name"));
        showParameter.setCaption(caption);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        showParameter.setCustomParam("pageDimMemberIds", getPageDimMemberIds());
        showParameter.setCustomParam("bodysys", dataEntity.getDynamicObject("bodysys").getPkValue());
        showParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        showParameter.setCustomParam("reportorg", dataEntity.getDynamicObject("reportorg").getPkValue());
        showParameter.setCustomParam("reportperiod", dataEntity.getDynamicObject("reportperiod").getPkValue());
        showParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        showParameter.setCustomParam("innerstatus", this.getModel().getDataEntity().getString("innerstatus"));
        showParameter.setCustomParam("showlimit", this.getModel().getValue("showlimit"));
        showParameter.setCustomParam("originalreportids", this.getModel().getDataEntity().getLong("originalreportids"));
        showParameter.setCustomParam("reportSumRecordId", this.getModel().getDataEntity().getLong("id"));
        //币种换算表信息
        DynamicObject exRateTableDy = (DynamicObject)this.getView().getModel().getValue("exratetable");
        // The exchange-rate table and the conversion date are passed only when set, so the target
        // form finds no key rather than a null.
        Optional.ofNullable(exRateTableDy).ifPresent(dy -> {
            showParameter.setCustomParam("exratetable", exRateTableDy.getPkValue());
        });
        //换算日期
        Date exchangeRateDate = (Date)this.getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(dy -> {
            showParameter.setCustomParam("exchangeratedate", exchangeRateDate);
        });
        // 行列选中信息
        List<Map<Long, ReportCalcVal>> selectedRowDimList = this.getSelectedDim4SubReport(meta, true, showParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = this.getSelectedDim4SubReport(meta, false, showParameter);
        showParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        showParameter.setCustomParam("selectedColDimList", selectedColDimList);


        DynamicObject reportType = dataEntity.getDynamicObject("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        // True when the report type names an org report type that is not blank.
        boolean containDetailReportType = EmptyUtil.isNoEmpty(detailReportType.trim());
        showParameter.setCustomParam("containdetailreporttype", containDetailReportType);

        // 报表整表币种
        DynamicObjectCollection currencyRangeList = dataEntity.getDynamicObjectCollection("currencyrange");
        // Primary keys of every currency in the report-wide currency range, taken from each row's
        // fbasedataid.
        List<Long> currencyRangePkList =
                currencyRangeList.stream().map(currency -> (Long) currency.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        showParameter.setCustomParam("currencyrange",currencyRangePkList);

        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();

        // Always an empty list, so the sub-report hides no dimensions.
        showParameter.setCustomParam("hideDimIds", new ArrayList(0));
        showParameter.setCustomParam("sumReportTemplateJson", FpmSerializeUtil.serialize(reportTemplate));
        this.getView().showForm(showParameter);
    }

    public void linkSearchExecRecord(SpreadEvent event) {
        if (!checkSelectedDataBeforeLinkSearch()) return;
        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_linkexecrecord");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        showParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        showParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        // Org and period are wrapped in single-element lists for the target form.
        showParameter.setCustomParam("org", Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        showParameter.setCustomParam("period", Collections.singletonList(dataEntity.getDynamicObject("reportperiod").getPkValue()));
        showParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        List<Map<Long, ReportCalcVal>> selectedRowDimList = this.getSelectedDim4SubReport(getCellDS().getMeta(), true, showParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = this.getSelectedDim4SubReport(getCellDS().getMeta(), false, showParameter);
        showParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        showParameter.setCustomParam("selectedColDimList", selectedColDimList);
        showParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        // originalreportids must hold a numeric string here, since Long.valueOf throws on anything
        // else. querySubReportRecord reads the same field with getLong instead.
        showParameter.setCustomParam("reportId", Long.valueOf(dataEntity.getString("originalreportids")));

        this.getView().showForm(showParameter);
    }

    /**
     * 联查收支计划采集
     */
    public void linkSearchInOutCollect(SpreadEvent event) {
        if (!checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }

        // Source bill ids are found from the selected dimension combination. An empty result stops
        // here with a tip.
        List<Long> inOutCollectBillPks = getSourceIdsBySelectedDimCombination();
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19","tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // 校验采集单是否存在
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", "in", inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // Cell labels are set before the side panel opens.
        setReportCellLabel();
        // 侧滑面板显示
        this.getView().setVisible(Boolean.TRUE, "flexpanelap10");
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap19");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    // 设置页面高度
                    StyleCss css =
                            Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(() -> new StyleCss());
                    css.setHeight("100%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                    return null;
                }).build())
        );
    }

    private boolean checkSelectedDataBeforeQuery(CacheCellMeta meta) {
        SpreadSelector spreadSelector = getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        int dataBlockStartCol = meta.getColOffSet();
        int dataBlockEndCol = meta.getMaxCol();
        int dataBlockStartRow = meta.getRowOffSet();
        int dataBlockEndRow = meta.getMaxRow();

        // A selection is rejected here only when it lies entirely left of or above the data block
        // (dimension headers), or entirely right of or below it. A selection that only partly
        // overlaps the data block passes this check.
        boolean inDimBlock = selectedEndCol < dataBlockStartCol || selectedEndRow < dataBlockStartRow;
        boolean outBlock = selectedStartCol > dataBlockEndCol || selectedStartRow > dataBlockEndRow;
        if (inDimBlock || outBlock) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // 不可选择【参考期间】单元格（参考期间下面的数值单元格落到数值区，在此排除掉）
        LinkedList<int[]> nonSelectedColIntervalList = new LinkedList<>();
        nonSelectedColIntervalList.add(new int[] {0, meta.getColOffSet()});
        // Sorted by start column, and on equal starts the wider range comes first, so the merge
        // loop below only ever has to widen the last range. The subtraction cannot overflow
        // because column indexes are small and non-negative.
        List<int[]> referenceColDimIdxList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isReferenceCell)
                .map(colDim -> new int[] {colDim.getStartCol(), colDim.getCol() + colDim.getColSpan()})
                .sorted((colDim1, colDim2) -> {
                    if (colDim1[0] == colDim2[0]) return colDim2[1] - colDim1[1];
                    return colDim1[0] - colDim2[0];
                }).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(referenceColDimIdxList)) {
            for (int[] curr: referenceColDimIdxList) {
                int[] last = nonSelectedColIntervalList.get(nonSelectedColIntervalList.size() - 1);
                // Ranges that overlap or touch are merged. Example: with colOffSet 3 and reference
                // ranges [5,8) and [7,10), the list becomes [0,3) and [5,10). Merging changes the
                // array already held in the list.
                if (curr[0] <= last[1]) {
                    last[1] = Math.max(curr[1], last[1]);
                } else {
                    nonSelectedColIntervalList.add(curr);
                }
            }
        }
        for (int[] interval: nonSelectedColIntervalList) {
            // Only a selection lying wholly inside one range is rejected. Columns 6..9 fall inside
            // [5,10) and are rejected, while 4..6 starts outside it and passes.
            if (selectedStartCol >= interval[0] && selectedEndCol + 1 <= interval[1]) {
                getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }

        // 不可选择【合计】列
        Predicate<ReportCalcValTreeNode> totalColPredicate = (treeNode) ->
                Objects.isNull(treeNode.getCalcVal().getValue()) && treeNode.getCalcVal().isSummary() &&
                Objects.equals(treeNode.getCalcVal().getDimensionId(), 0L);
        boolean nonInTotalCol = validateSelectRowOrColValid(DimLocation.COL, meta.getColDimTree().getRoot(), Collections.singletonList(totalColPredicate));
        if (!nonInTotalCol) {
            getView().showErrorNotification(ResManager.loadKDString("【合计】列不支持“查询下级填报记录”，请确认。", "ReportPlanSumPlugin_14", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // 不可选择【小计】行
        Predicate<ReportCalcValTreeNode> subTotalRowPredicate =
                (treeNode) -> Objects.isNull(treeNode.getCalcVal().getValue()) && treeNode.getCalcVal().isSummary();
        boolean excludeSubTotalRow = validateSelectRowOrColValid(DimLocation.ROW, meta.getRowDimTree().getRoot(), Collections.singletonList(subTotalRowPredicate));
        if (!excludeSubTotalRow) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // At most 10 rows are allowed, counted only from the first data row. Example: with the
        // data block starting at row 4, a selection of rows 2..14 counts 14-4+1 = 11 rows and is
        // rejected.
        if (selectedStartRow >= dataBlockStartRow && selectedEndRow - selectedStartRow + 1 > 10) {
            getView().showErrorNotification(ResManager.loadKDString("请确认查询范围，最多可选择10行计划额度。", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        if (selectedStartRow < dataBlockStartRow && selectedEndRow - dataBlockStartRow + 1 > 10) {
            getView().showErrorNotification(ResManager.loadKDString("请确认查询范围，最多可选择10行计划额度。", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

}
