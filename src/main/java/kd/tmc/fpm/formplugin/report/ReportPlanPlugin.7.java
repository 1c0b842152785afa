package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

	private void afterImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) returnData;
		Object taskinfoObj = result.get("taskinfo");
		if (EmptyUtil.isEmpty(taskinfoObj)){
			return;
		}
		// 转换类型
		String taskInfoStr = (String) taskinfoObj;
		if (EmptyUtil.isEmpty(taskInfoStr)){
			return;
		}
		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		// Nothing is shown while the task is still running.
		if (taskInfo.isTaskEnd()){
			String data = taskInfo.getData();
			Map<String,Object> mapData = (Map<String,Object>) SerializationUtils.fromJsonString(data, Map.class);
			// The task data must contain "success", or unboxing fails.
			boolean success = (boolean) mapData.get("success");
			if(!success){
				String errorMessage = (String) mapData.get("errorMessage");
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行导入数据任务异常：%1$s",  "ReportPlanList_13", "tmc-fpm-formplugin"),
						errorMessage));
			}else{
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",  "ReportPlanList_14", "tmc-fpm-formplugin"));
			}

		}
	}

	private boolean checkSelectedDataBeforeLinkSearch(TemplateType templateType) {
		SpreadSelector spreadSelector = getSpreadSelector();
		int selectedStartCol = spreadSelector.getStartCol();
		int selectedEndCol = spreadSelector.getEndCol();
		int selectedStartRow = spreadSelector.getStartRow();
		int selectedEndRow = spreadSelector.getEndRow();
		CacheCellMeta cacheCellMeta = getCellDS().getMeta();
		List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
		int metricColDimStartIdx = -1;
		int metricColDimEndIdx = -1;
		// At least one metric column is required, because getAsInt throws on an empty stream.
		if (templateType == TemplateType.FIXED) {
			// 固定表模版，计划额度维度即指标维度，获取计划额度维度起止列
			metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
					.filter(ReportCalcVal::isMetric).mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
			metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
					.filter(ReportCalcVal::isMetric).mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
		} else if (templateType == TemplateType.DETAIL) {
			// 明细模版，通过计划额度维度来判断列维度
			DynamicObject dataEntity = getModel().getDataEntity(true);
			Long systemId = (Long) dataEntity.getDynamicObject("bodysys").getPkValue();
			QFilter planAmtDimFilter = new QFilter("bodysys", "=", systemId).and("detaildimtype", "=", DetailDimType.PLAN_AMOUNT.name()).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
			DynamicObject[] planAmtDimArr = TmcDataServiceHelper.load("fpm_detailplanfields", "id", planAmtDimFilter.toArray());
			// The body system needs at least one enabled plan-amount field. If there are several,
			// any one of them may be chosen.
			Long planAmtDimId = Arrays.stream(planAmtDimArr).map(dim -> dim.getLong("id")).findAny().get();
			metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0).mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
			metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0).mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
		} else {
			return false;
		}
		String tipSupplier = ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
				"ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin");
		// Rows must lie in the data block, but columns must lie inside the plan-amount span rather
		// than the whole block.
		boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet()
				&& selectedEndRow <= cacheCellMeta.getMaxRow();
		boolean colCover = selectedStartCol >= metricColDimStartIdx
				&& selectedEndCol <= metricColDimEndIdx;
		if (rowCover && colCover) {
			ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
			List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
					? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
			IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
			IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
			IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
			// Subtotal and remark checks come before the size check, so that message wins when
			// both apply.
			if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
				return false;
			}
			tipSupplier = ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
					"ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin");
			if (!validateSelectedDataCellSize(tipSupplier, 10)) {
				return false;
			}
			return true;
		} else {
			getView().showTipNotification(tipSupplier);
			return false;
		}
	}

	private List<Long> getSelectedCellSourceIds() {
		SpreadSelector spreadSelector = getSpreadSelector();
		List<Long> sourceIdList = new LinkedList<>();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				CacheCell cacheCell = getCellDS().getCell(i, j);
				// Cells with no source ids are skipped. Ids repeated across cells are kept.
				if (!CollectionUtils.isEmpty(cacheCell.getSourceIdList())) {
					sourceIdList.addAll(cacheCell.getSourceIdList());
				}
			}
		}
		return sourceIdList;
	}

	private void setReportCellLabel() {
		SpreadSelector spreadSelector = getSpreadSelector();
		StringBuilder builder = new StringBuilder();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				// Column comes first and then the row, matching cell references such as B3.
				String pos = ExcelUtils.xy2Pos(j, i);
				builder.append(pos);
				builder.append(",");
			}
		}
		// Drops the trailing comma. The builder is empty only when the selection has no cells.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		getModel().setValue("reportcell", builder.toString());
	}

	/**
	 * Checks run in order and stop at the first failure, so only one tip is shown.
	 */
	private boolean checkSelectedDataRequire() {
		String tipMsg = ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
				"ReportPlanList_17", "tmc-fpm-formplugin");
		// 1.选择数据区域
		if (!validateSelectedDataInDataBlock(tipMsg)) {
			return false;
		}
		// 2.不可选择小计行/列及备注列
		ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
		List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
				? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
		IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
		List<ReportCalcValTreeNode> colDimAllMemberList = getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
		IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
		IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
		if (!validateSelectedDataCell(tipMsg, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
			return false;
		}
		// 3.选择单元格数量
		tipMsg = ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
				"ReportPlanList_18", "tmc-fpm-formplugin");
		if (!validateSelectedDataCellSize(tipMsg, 10)) {
			return false;
		}
		return true;
	}

	private boolean validateSelectedDataInDataBlock(String message) {
		SpreadSelector spreadSelector = getSpreadSelector();
		CacheCellMeta cacheCellMeta = getCellDS().getMeta();
		boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet()
				&& spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
		boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet()
				&& spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
		if (rowCover && colCover) {
			return true;
		} else {
			getView().showTipNotification(message);
			return false;
		}
	}

	private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
		SpreadSelector spreadSelector = getSpreadSelector();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				// One cell on a subtotal row, or in a subtotal or remark column, rejects the whole
				// selection. The tip is shown once.
				if (rowPredicate.test(i) || colPredicate.test(j)) {
					getView().showTipNotification(msg);
					return false;
				}
			}
		}
		return true;
	}

	private boolean validateSelectedDataCellSize(String tipSupplier, int maxSelectedSize) {
		SpreadSelector spreadSelector = getSpreadSelector();
		// Inclusive bounds: rows 3..4 and columns 5..9 give 2 × 5 = 10 cells, which is still
		// allowed with a limit of 10.
		int selectedCellSize = ((spreadSelector.getEndRow() - spreadSelector.getStartRow()) + 1)
				* ((spreadSelector.getEndCol() - spreadSelector.getStartCol()) + 1);
		if (selectedCellSize > maxSelectedSize) {
			getView().showTipNotification(tipSupplier);
			return false;
		}
		return true;
	}

	/**
	 * 获取固定表模版，选中区域所有维度格子，用于“联查执行记录”。<br/>
	 * <p>思路是，树的叶子节点方向上的某一维度作为一个整体，同一个维度选中的值组合在一起。
	 * 先取一维度树的子结点，判断它们是否处于选择范围内，然后继续查询选择范围内的子结点，
	 * 组合为一维度的树枝节点和叶子节点，直至遍历到最后一维。</p>
	 * <p>注意：通过跨列/行小计格子，取该分组对应的兄弟结点，作为当前组合节点。</p>
	 *
	 * @param isRowDim 选中维度类型，行或者列。
	 * @return 维度对应的维度值ReportCalcVal。<br/>
	 * Map<Long ,ReportCalcVal> map中只有一个维度的值。
	 */
	private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
		SpreadSelector spreadSelector = getSpreadSelector();
		LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
		Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
		// 维度id -> 选中范围是否包含该维度的小计格子
		Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
		boolean containDetailReportType = false;

		Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
		int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
		int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
		if (isRowDim) {
			queue.addAll(meta.getRowDimTree().getRoot().getChildren());
		} else {
			queue.addAll(meta.getColDimTree().getRoot().getChildren());
		}
		while (!queue.isEmpty()) {
			int size = queue.size();
			Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
			Boolean includeSum = Boolean.FALSE;
			// Read before polling. Each pass of the outer loop handles exactly one tree depth,
			// because the loop runs over the size taken at the start.
			ReportCalcValTreeNode parentNode = queue.peek().getParent();
			for (int i = 0; i < size; i++) {
				ReportCalcValTreeNode curr = queue.poll();
				int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
				int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
				// Skip when the node's span [a1, a2] does not overlap the selection [b1, b2].
				// Children of skipped nodes are never queued.
				if ((b2 < a1) || (b1 > a2) || curr.getCalcVal().isReferenceCell()) {
					// curr不在选择范围内，或是参考单元格
					continue;
				}
				if (!CollectionUtils.isEmpty(curr.getChildren())) {
					queue.addAll(curr.getChildren());
				}
				// A subtotal node has no member value, so it only sets the flag and adds nothing
				// to the map.
				if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
					// 小计维度值
					includeSum = Boolean.TRUE;
				} else if (Objects.nonNull(curr.getCalcVal().getValue())) {
					dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
				}
			}
			// A level holding only subtotal cells stands for the whole group: all valued,
			// non-reference siblings under the first node's parent are used. Unlike putIfAbsent
			// above, toMap does not accept two siblings with the same value.
			if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
				// 说明一组选中的格子包括了分组的小计格子，则取分组的兄弟作为整体格子组合Map
				dimMemberMap = parentNode.getChildren().stream()
						.filter(node -> !node.getCalcVal().isReferenceCell())
						.filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
						.collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
			}
			if (CollectionUtils.isEmpty(dimMemberMap)) {
				// 合计、参考单元格不参与联查
				continue;
			}
			// All entries of one level are taken to share one dimension, so any entry gives the
			// dimension id.
			Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
			// The same dimension showing up again means the selection spans several groups of it.
			// Only the first group is kept, and the flag is published only for the column pass.
			if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
				// 同一维度再次出现
				containDetailReportType = true;
			} else { // 取本维度第一组
				selectedDimNodeList.add(dimMemberMap);
				// Each new dimension gets index 0 and every dimension already present moves up by
				// one. Adding A, B, C gives {A:2, B:1, C:0}. Only existing keys are overwritten,
				// so the HashMap is not structurally changed while it is iterated.
				selectedDimIdxMap.forEach((k, v) -> selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1));
				selectedDimIdxMap.put(dimensionId, 0);
			}
			// A repeated dimension overwrites its flag, so the last group seen decides.
			dimIncludeSumMap.put(dimensionId, includeSum);
		}
		// Merges with flags stored by an earlier call, so the row and column passes both reach the
		// opened form.
		Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
		if(Objects.isNull(existDimIncludeSumMap)){
			formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
		}else{
			existDimIncludeSumMap.putAll(dimIncludeSumMap);
			formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
		}
		if (!isRowDim) {
			formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
		}
		return selectedDimNodeList;
	}

	/**
	 * 针对明细表类型，按列维度取选中行中有效数据的维度值，每个列维度对应一组维度值。
	 * 非行方向时返回空列表。
	 */
	private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
		// Only the row direction yields values. The column pass gets an empty list.
		if (!isRowDim) {
			return new LinkedList<>();
		}
		SpreadSelector spreadSelector = getSpreadSelector();
		LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
		// [map1:{dimid, calcval}, map2:{dimid, calcval},...]获取某一列下的所有维度及维度值
		List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();
		for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
			if (Objects.isNull(calcValTreeNode.getCalcVal()) || (Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId()))) {
				// 维度id为空的节点跳过
				continue;
			}
			Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
			for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
				// Rows with no non-empty values are left out.
				if (EmptyUtil.isEmpty((Collection) meta.getRowNonEmptyValMap().get(i))) {
					continue;
				}
				CacheCell cacheCell = getCellDS().getCell(i, calcValTreeNode.getCol());
				// 判断维度值类型: 是long
				if (cacheCell.getValue() instanceof Long) {
					Long dimVal = (Long) cacheCell.getValue();
					ReportCalcVal reportCalcVal = new ReportCalcVal();
					reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
					reportCalcVal.setValue(dimVal);
					dimMemberMap.put(dimVal, reportCalcVal);
				}
			}
			// A map is added for every column node that has a dimension id, even when it is empty.
			selectedDimNodeList.add(dimMemberMap);
		}
		return selectedDimNodeList;
	}

	/**
	 * 取选中区域单元格对应维度组合的源单主键。
	 */
	private List<Long> getSourceIdsBySelectedDimCombination(boolean isMainTable, TemplateType templateTypeEnum) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		SourceIdQueryParam queryParam = new SourceIdQueryParam();
		Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
		queryParam.setSystemId(systemId);
		queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
		queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));
		// The report id comes from the form's own show parameter, not from the data entity.
		Long reportId = (Long) getView().getFormShowParameter().getCustomParam("report_id");
		queryParam.setReportId(reportId);
		queryParam.setMainTable(isMainTable);
		queryParam.setTemplateType(templateTypeEnum);
		List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(),
				dataEntity, getSpreadSelector(), Arrays.asList("pagedim1","pagedim2"));
		queryParam.setReportDataList(reportDataList);
		queryParam.setTemplateUseType(TemplateUseType.PLANING);

		IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
		FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
		// A failed query returns an empty list, the same result as finding no matches.
		if (operateResult.isSuccess()) {
			return operateResult.getData();
		}
		return new ArrayList<>(0);
	}

}
