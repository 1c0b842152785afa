package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;

/**
 * Spread plugin for the summary plan report. It styles amount cells, sets up filter controls, and
 * hides rows and columns that the filter selections exclude.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {
	private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);

	//金额样式处理
	private void dealCellStyle(List<Cell> cells) {
		//拿到列上标识
		Map<String, Set<Integer>> markColMap = this.markFlagOfCol(null);
		Set<Integer> sumPlanCols = markColMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue());
		Set<Integer> adjustedAvaAmtCols = markColMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue());
		//参照取数的不需要
		cells = cells.stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
		for (Cell cell : cells) {
			CellStyleInfo styleInfo = cell.getStyleInfo();
			int col = cell.getCol();
			if (cell.getCellType() != CellTypeEnum.AMOUNT) {
				continue;
			}
			Object value = cell.getValue();
			// Empty or zero amounts get grey text and skip the column-specific styling below. Any
			// other value must parse as a decimal.
			if (EmptyUtil.isEmpty(value) || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
				styleInfo.setFrc("#999999");
				continue;
			}
			// Non-zero amounts in adjustment-amount columns get black text on a light-blue
			// background.
			if (sumPlanCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					String color = "#000000";
					BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) == 0) {
						color = "#999999";
					} else {
						styleInfo.setBkc("#DFE6FA");
					}
					styleInfo.setFrc(color);
				}
				continue;
			}
			// Negative amounts in adjusted-available-amount columns are shown in red.
			if (adjustedAvaAmtCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) < 0) {
						styleInfo.setFrc("#ef4136");
					}
				}
			}
		}
	}

	/**
	 * 标记列
	 */
	private Map<String, Set<Integer>> markFlagOfCol(Book book) {
		// Markers are rebuilt from column-header cells by matching trimmed display text against
		// the index names.
		if (EmptyUtil.isNoEmpty(book)) {
			Map<String, Set<Integer>> markMap = new HashMap<>(16);
			List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS).collect(Collectors.toList());

			//调整额
			Set<Integer> adjustAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);

			//调整后可用额度
			Set<Integer> adjustedAvaAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);

			//调整后额度
			Set<Integer> afterAdjAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);

			// Cached so that later calls without a book reuse the same column sets.
			this.getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
			return markMap;
		} else {
			// With no book this only reads what an earlier call with a book cached under
			// "cellColMarkInfo", so that call must happen first on the same page. dealCellStyle
			// always takes this path.
			return FpmSerializeUtil.deserialize(this.getView().getPageCache().get("cellColMarkInfo"), Map.class);
		}
	}

	private void filterControlInit() {
		String value = (String) getModel().getValue("cardreporttemplateid");
		// A value in cardreporttemplateid skips filter setup.
		if (StringUtils.isNotEmpty(value)) {
			return;
		}
		this.initMainTableFilter();
	}

	private void initMainTableFilter() {
		IReportDataManagerV2 reportDataManager = this.getOrCreateReportController().getManagerFromCache();
		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		Long systemId = reportTemplate.getSystemId();
		// Metric and VI dimensions never get filter controls. The rest are handled in ascending
		// level order.
		List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream().filter(item -> !item.isViDim())
				.filter(item -> item.getDimType() != DimensionType.METRIC)
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());
		for (TemplateDim templateDim : filterDimList) {
			String controlKey = "";
			if (templateDim.getLocation() == DimLocation.COL) {
				// The key is the level appended after "filter_col_0", so level 3 gives
				// "filter_col_03". The same names are read as model properties when computing
				// hidden columns.
				controlKey = String.format("filter_col_0%s", templateDim.getLevel());
			} else if (templateDim.getLocation() == DimLocation.ROW) {
				controlKey = String.format("filter_row_0%s", templateDim.getLevel());
			} else {
				// Dimensions placed neither on rows nor on columns get no filter control.
				continue;
			}
			if (!templateDim.isFilterDim()) {
				continue;
			}
			logger.info("过滤条件字段标识：{}", controlKey);
			// The control is made visible before the lookup. When the lookup finds nothing, the
			// dimension is skipped.
			this.getView().setVisible(Boolean.TRUE, new String[] { controlKey });
			BasedataEdit filterDim = this.getControl(controlKey);
			if (EmptyUtil.isEmpty(filterDim)) {
				continue;
			}
			// An empty dimension name gives an empty caption. Otherwise the name is followed by a
			// full-width colon.
			filterDim.setCaption(new LocaleString(EmptyUtil.isEmpty(templateDim.getDimensionName()) ? "" : templateDim.getDimensionName() + "："));
			// The F7 list is limited to members of this system, dimension type and dimension.
			// Period dimensions offer the periods taken from the current report; other dimensions
			// offer the template member scope.
			filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter filter = new QFilter("bodysystem", "=", systemId);
				filter.and("dimtype", "=", templateDim.getDimType().getNumber());
				filter.and("dimension", "=", templateDim.getDimensionId());
				if (templateDim.getDimType() == DimensionType.PERIOD) {
					List<Long> currenPeriodChildList = ReportPlanSumUtil.getPeriodFilterMemberList(getReport());
					filter.and("id", "in", currenPeriodChildList);
				} else {
					filter.and("id", "in", templateDim.getMemberScope());
				}
				showParameter.getListFilterParameter().setFilter(filter);
				showParameter.setShowTitle(false);
				showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
			});
		}
	}

	private Report getReport() {
		return ReportPlanSumUtil.getReport(this.getModel().getDataEntity(true));
	}

	private void rowAndColVisible(boolean showSuccess) {
		IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
		ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
		if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "hideemptyrow" });
		}
		List<Integer> needHideColList = this.getColNeedHiddenByFilter(managerFromCache);
		List<Integer> needHideRowList = this.getRowNeedHiddenByFilter(managerFromCache);
		//之前有隐藏，刚才不隐藏了，需要先展示出来之前已隐藏的行列
		this.hiddenByCache();
		//刚才要隐藏
		this.hiddenIfNeedAndRefreshCache(needHideColList, needHideRowList);
		if (showSuccess) {
			getView().showSuccessNotification(ResManager.loadKDString("查询成功", "ReportPlanSumPlugin_10", "tmc-fpm-formplugin"));
		}
	}

	private void hiddenIfNeedAndRefreshCache(List<Integer> needHideColList, List<Integer> needHideRowList) {
		// When both lists are empty, nothing is hidden and the cached HIDECOLS/HIDEROWS are left
		// as they were.
		if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
			ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
			hideSpreadCommand.execCommand();

			// Stored as JSON integer arrays, which hiddenByCache reads back on the next query.
			this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
			this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
		}
	}

	//展示时用到
	private void hiddenByCache() {
		String hideColsStr = this.getPageCache().get("HIDECOLS");
		String hideRowsStr = this.getPageCache().get("HIDEROWS");
		// Both cached lists are needed. If either is missing, nothing is shown again.
		if (EmptyUtil.isEmpty(hideColsStr) || EmptyUtil.isEmpty(hideRowsStr)) {
			return;
		}
		List<Integer> colS = new ArrayList<>(16);
		if (EmptyUtil.isNotEmpty(hideColsStr)) {
			colS = JSONArray.parseArray(hideColsStr, Integer.class);
		}
		List<Integer> rowS = new ArrayList<>(16);
		if (EmptyUtil.isNotEmpty(hideRowsStr)) {
			rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
		}
		// The last argument true shows the rows and columns; false in hiddenIfNeedAndRefreshCache
		// hides them.
		ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
		showSpreadCommand.execCommand();
	}

	//需要隐藏的行:过滤条件未选中的行成员所在的行
	private List<Integer> getRowNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
		CacheCellMeta meta = this.getCellDataSource().getMeta();
		//当前行维度的成员值
		List<ReportCalcVal> currRowDimValList  = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		//先拿到选中的维度
		List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream().filter(item -> !item.isViDim())
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Predicate<ReportCalcVal> rowFilter = null;
		for (TemplateDim templateDim : rowDimList) {
			if (!templateDim.isFilterDim()) {
				continue;
			}
			int level = templateDim.getLevel();
			String filterProp = String.format("filter_row_0%s", level);
			DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
			Set<Long> filterRowMemberIdSet = filterColDy.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
			if (EmptyUtil.isEmpty(filterRowMemberIdSet)) {
				continue;
			}
			//未被过滤条件选中的成员所在的行需要隐藏
			Predicate<ReportCalcVal> rowMemberFilter = this.getFilterMemberIdFilter(reportCalcVal -> true, filterRowMemberIdSet, templateDim);
			// Tests are OR-ed, so a row hides as soon as one filtered row dimension has an
			// unselected member in it. rowFilter stays null while no filter dimension has a
			// selection, and then nothing hides.
			rowFilter = rowFilter == null ? rowMemberFilter : rowFilter.or(rowMemberFilter);
		}
		if (rowFilter == null) {
			return Collections.emptyList();
		}
		List<ReportCalcVal> needHideList = currRowDimValList.stream().filter(rowFilter::test).collect(Collectors.toList());

		Set<Integer> needHideRowSet = new HashSet<>(needHideList.size());
		for (ReportCalcVal reportCalcVal : needHideList) {
			needHideRowSet.add(reportCalcVal.getRow());
			// A merged header cell hides every row it covers. For example, row 5 with rowSpan 3
			// hides rows 5, 6 and 7.
			for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
				needHideRowSet.add(reportCalcVal.getRow() + i);
			}
		}
		return new ArrayList<>(needHideRowSet);
	}

	//需要隐藏的列:过滤条件要处理的列的成员是否被选中，期间的上级或下级期间被选中时也认为其为选中，需要展示
	private List<Integer> getColNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
		CacheCellMeta meta = this.getCellDataSource().getMeta();
		//当前列维度的成员值
		List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		//先拿到选中的维度
		List<TemplateDim> colDimList = reportTemplate.getColDimList().stream().filter(item -> !item.isViDim())
				.filter(item -> item.getDimType() != DimensionType.METRIC)
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		//先根据未审批和是否显示(指标维度选中成员所在的列足此过滤条件，是否不选审批中是此过滤条件)确定指标列成员所在列
		//true:展示所有数据,不代表展示审批中的数据;false:不展示审批中的数据
		Predicate<ReportCalcVal> metricFilter = this.getMetricFilterByShowOrNotApproval(reportDataManager, currColDimValList);

		List<ReportCalcVal> needHideList = new ArrayList<>(16);
		for (TemplateDim templateDim : colDimList) {
			//未被选中为过滤条件，则不需要处理
			if (!templateDim.isFilterDim()) {
				continue;
			}
			int level = templateDim.getLevel();
			String filterProp = String.format("filter_col_0%s", level);
			//当前列维度的最大行高
			Integer maxRow = currColDimValList.stream().filter(item -> templateDim.getDimensionId().equals(item.getDimensionId())).map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
			DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
			Set<Long> filterColMemberIdSet = filterColDy.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				//选择折叠父期间有可能在列表中不存在，需要对应处理
				List<ReportCalcValTreeNode> selectedFilterTreeNodeList = meta.getColDimTree().getRoot().getAllChildren().stream().filter(treeNode -> filterColMemberIdSet.contains(treeNode.getValue())).collect(Collectors.toList());
				for (ReportCalcValTreeNode treeNode : selectedFilterTreeNodeList) {
					//有父期间->加入父期间到选中值
					boolean existParentPeriod = Objects.nonNull(treeNode.getParent()) && Objects.nonNull(treeNode.getParent().getCalcVal())
							&& Objects.equals(treeNode.getParent().getCalcVal().getDimensionId(), templateDim.getDimensionId());
					if (existParentPeriod) {
						// Selecting a child period keeps its parent period column visible.
						filterColMemberIdSet.add((Long) treeNode.getParent().getCalcVal().getValue());
					}
					//子节点全是期间->加入全部子期间到选中值
					boolean existDetailPeriod = !CollectionUtils.isEmpty(treeNode.getChildren()) && treeNode.getChildren().stream()
							.map(ReportCalcValTreeNode::getCalcVal)
							.allMatch(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), templateDim.getDimensionId()));
					// Selecting a collapsed parent keeps all of its child period columns visible.
					// This applies only when every child belongs to the same period dimension.
					if (existDetailPeriod) {
						treeNode.getChildren().stream()
								.map(ReportCalcValTreeNode::getCalcVal)
								.map(ReportCalcVal::getValue)
								.map(o -> (Long) o)
								.forEach(filterColMemberIdSet::add);
					}
				}
			}
			//未选择过滤成员则不需要处理
			if (EmptyUtil.isEmpty(filterColMemberIdSet)) {
				continue;
			}
			//展开的维度成员不在已选中的过滤成员中时隐藏成员所在列
			metricFilter = metricFilter.or(this.getFilterMemberIdFilter(reportCalcVal -> reportCalcVal.getRow() <= maxRow, filterColMemberIdSet, templateDim));
		}
		List<ReportCalcVal> hideList = currColDimValList.stream().filter(metricFilter::test).collect(Collectors.toList());

		if (!CollectionUtils.isEmpty(hideList)) {
			needHideList.addAll(hideList);
		}
		//隐藏的列
		Set<Integer> needHideColSet = new HashSet<>(needHideList.size());
		for (ReportCalcVal reportCalcVal : needHideList) {
			needHideColSet.add(reportCalcVal.getCol());
			// A merged header cell hides every column it covers. For example, col 4 with colSpan 2
			// hides columns 4 and 5.
			for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
				needHideColSet.add(reportCalcVal.getCol() + i);
			}
		}
		return new ArrayList<>(needHideColSet);
	}

	//先根据未审批和是否显示(指标维度选中成员所在的列足此过滤条件，是否不选审批中是此过滤条件)确定指标列成员所在列
	private Predicate<ReportCalcVal> getMetricFilterByShowOrNotApproval(IReportDataManagerV2 reportDataManager, List<ReportCalcVal> currColDimValList) {
		FundPlanSystem system = reportDataManager.getSystem();
		Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
		// When several members share a metric type, the first one is kept.
		Map<TemplateMetricType, MetricMember> metricMemberMap = metricDimension.getAllDimMemberList().stream().map(MetricMember.class::cast).collect(Collectors.toMap(MetricMember::getTemplateMetricType, Function.identity(), (a, b) -> a));

		//true:展示所有数据,不代表展示审批中的数据;false:不展示审批中的数据
		Boolean showLimit = (Boolean) this.getModel().getValue("showlimit");
		// With showlimit false, approval-related metric columns are targeted. With true, only
		// plan-amount columns are.
		Predicate<ReportCalcVal> metricColFilter = !showLimit ? this.getApprovalColFilter(metricMemberMap, metricDimension.getId()) :
				this.getFilterByTemplateMetricTypes(metricMemberMap, metricDimension.getId(),
						TemplateMetricType.PLANAMT);
		Set<Integer> metricColSet = currColDimValList.stream().filter(metricColFilter).map(ReportCalcVal::getCol).collect(Collectors.toSet());
		//指标列的最大行数
		Integer metricMaxRow = currColDimValList.stream().filter(ReportCalcVal::isMetric).map(ReportCalcVal::getRow)
				.max(Integer::compareTo).get();
		//需要隐藏的指标在指标列并且在指标列的最大行，且不是参照单元格
		Predicate<ReportCalcVal> metricFilter = reportCalcVal -> metricColSet.contains(reportCalcVal.getCol()) && (reportCalcVal.getRow() == metricMaxRow) && !reportCalcVal.isReferenceCell();
		return metricFilter;
	}

	/**
	 * Matches cells of the given dimension whose member id is not among the selected ids and that
	 * also pass the extra test.
	 */
	private Predicate<ReportCalcVal> getFilterMemberIdFilter(Predicate<ReportCalcVal> predicate, Set<Long> filterColMemberIdSet, TemplateDim templateDim) {
		return reportCalcVal -> predicate.test(reportCalcVal)
				&& Objects.equals(templateDim.getDimensionId(), reportCalcVal.getDimensionId())
				&& !filterColMemberIdSet.contains(reportCalcVal.getValue());
	}

}
