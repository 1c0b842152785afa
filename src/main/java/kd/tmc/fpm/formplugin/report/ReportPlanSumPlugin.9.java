package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin
    implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

  private CellDataSource cellDS;

  /**
   * Walks the row or column dimension tree level by level and returns, per level, the dimension
   * members whose span overlaps the selection. Reference cells are skipped, and their children are
   * never visited.
   */
  private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(
      CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {

    SpreadSelector spreadSelector = this.getSpreadSelector();
    LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
    Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
    Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
    boolean containDetailReportType = false;
    Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
    int selStart = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
    int selEnd = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
    if (isRowDim) {
      queue.addAll(meta.getRowDimTree().getRoot().getChildren());
    } else {
      queue.addAll(meta.getColDimTree().getRoot().getChildren());
    }
    while (!queue.isEmpty()) {
      int size = queue.size();
      Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
      Boolean includeSum = Boolean.FALSE;
      // Taken from the first node of the level, so the sibling fallback below only uses that
      // node's siblings, even when the level holds children of several parents.
      ReportCalcValTreeNode parentNode = queue.peek().getParent();
      for (int i = 0; i < size; i++) {

        ReportCalcValTreeNode curr = queue.poll();
        int valStart = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
        int valEnd = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
        if (selEnd >= valStart && selStart <= valEnd) {
          if (!curr.getCalcVal().isReferenceCell()) {
            if (!CollectionUtils.isEmpty(curr.getChildren())) {
              queue.addAll(curr.getChildren());
            }
            // A summary node without a value only marks the level as including a subtotal. It adds
            // no member.
            if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
              includeSum = Boolean.TRUE;
            } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
              dimMemberMap.putIfAbsent(
                  (Long) curr.getCalcVal().getValue(), curr.getCalcVal());
            }
          }
        }
      }
      // When only a subtotal was hit, all non-reference siblings with a value stand in for it.
      // Unlike putIfAbsent above, toMap throws IllegalStateException if two siblings carry the
      // same value.
      if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
        dimMemberMap = parentNode.getChildren().stream()
            .filter(node -> !node.getCalcVal().isReferenceCell())
            .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
            .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(),
                val -> val.getCalcVal()));
      }

      if (CollectionUtils.isEmpty(dimMemberMap)) {
        continue;
      }
      // Assumes every member found on one level belongs to the same dimension.
      Long dimensionId = ((ReportCalcVal) dimMemberMap
          .values()
          .stream()
          .findAny()
          .get()).getDimensionId();
      // A dimension seen again on a deeper level is not added a second time. It only marks the
      // selection as reaching a detail report type.
      if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
        containDetailReportType = true;
      } else {
        selectedDimNodeList.add(dimMemberMap);
        // Each stored index counts the dimensions added after it. For example, after A, B and C
        // the map holds A=2, B=1, C=0.
        selectedDimIdxMap.forEach((k, v) -> {
          Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
        });
        selectedDimIdxMap.put(dimensionId, 0);
      }
      // Overwritten for a repeated dimension, so the deepest level's subtotal flag wins.
      dimIncludeSumMap.put(dimensionId, includeSum);
    }
    // Merges with the map from an earlier call on the same parameter, and this call's entries
    // replace earlier ones for the same dimension.
    Map<Long, Boolean> existDimIncludeSumMap =
        (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
    if(Objects.isNull(existDimIncludeSumMap)) {
      formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
    } else {
      existDimIncludeSumMap.putAll(dimIncludeSumMap);
      formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
    }
    // Only the column pass sets this flag.
    if (!isRowDim) {
      formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
    }
    return selectedDimNodeList;
  }


  /**
   * Each predicate describes a failing node. Any match on a non-reference node that overlaps the
   * selection returns false once the current level is finished. An empty list always passes.
   */
  private boolean validateSelectRowOrColValid(DimLocation location, ReportCalcValTreeNode root,
      List<Predicate<ReportCalcValTreeNode>> filterList) {

    SpreadSelector spreadSelector = this.getSpreadSelector();
    Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
    int selStart =
        location == DimLocation.ROW ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
    int selEnd = location == DimLocation.ROW ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
    queue.addAll(root.getChildren());

    while (!queue.isEmpty()) {
      int size = queue.size();
      boolean result = true;
      for (int i = 0; i < size; i++) {

        ReportCalcValTreeNode curr = queue.poll();
        int valStart =
            location == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
        int valEnd =
            location == DimLocation.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();

        if (selEnd >= valStart && selStart <= valEnd) {
          if (!curr.getCalcVal().isReferenceCell()) {
            if (!CollectionUtils.isEmpty(curr.getChildren())) {
              queue.addAll(curr.getChildren());
            }
            Optional<Predicate<ReportCalcValTreeNode>> nonPassFilter =
                filterList
                    .stream()
                    .filter(filter -> filter.test(curr))
                    .findAny();

            if (nonPassFilter.isPresent()) {
              result = false;
            }
          }
        }
      }
      if (!result) {
        return false;
      }
    }
    return true;
  }

  private CellDataSource getCellDS() {
    // Created once per plugin instance and backed by this page's cache.
    cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
    return cellDS;
  }

  /**
   * 是否可进行联查执行记录(校验选中区域)
   */
  private boolean checkSelectedDataBeforeLinkSearch(){
    CacheCellMeta meta = this.getCellDS().getMeta();
    SpreadSelector spreadSelector = this.getSpreadSelector();
    int selectedStartCol = spreadSelector.getStartCol();
    int selectedEndCol = spreadSelector.getEndCol();
    int selectedStartRow = spreadSelector.getStartRow();
    int selectedEndRow = spreadSelector.getEndRow();
    boolean inDataBlock = selectedStartRow >= meta.getRowOffSet() &&
            selectedEndRow <= meta.getMaxRow() &&
            selectedStartCol >= meta.getColOffSet() &&
            selectedEndCol <= meta.getMaxCol();
    //校验选中区域是否在数据区内
    if(!inDataBlock){
      this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
              "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin")));
      return false;
    }
    //获取备注列
    Optional<ReportCalcValTreeNode> remarkColNodeOpt = meta.getColDimTree().getLeafList().stream()
            .filter(calcValTreeNode -> calcValTreeNode.isRemark())
            .findAny();
    // [-1,-1] matches no column index from zero up, so without a remark column only the subtotal
    // test applies. Only the first remark leaf found is used.
    int[] remarkColInterval = remarkColNodeOpt.isPresent() ? new int[]{remarkColNodeOpt.get().getCol(), remarkColNodeOpt.get().getColEnd()} : new int[]{-1,-1};
    //校验单元格是否可联查
    for(int i = selectedStartRow; i <= selectedEndRow; i++){
      for(int j = selectedStartCol; j <= selectedEndCol; j++){
        CacheCell cacheCell = this.getCellDS().getCell(i, j);
        // Every cell is checked before the count limit, so a large selection inside the data area
        // still visits all its cells.
        if (cacheCell.isSummary() || (j >=remarkColInterval[0] && j <= remarkColInterval[1])) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                    "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin")));
            return false;
        }
      }
    }

    // 一次最多可支持选择10个单元格数值进行联查执行记录
    int selectedCellSize = (selectedEndRow - selectedStartRow + 1) * (selectedEndCol - selectedStartCol + 1);
    if(selectedCellSize > 10) {
      this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
              "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin")));
      return false;
    }
    return true;
  }
  
  /**
   * 将选中的单元格位置以逗号连接后写入报表单元格字段
   */
  private void setReportCellLabel(){
	SpreadSelector spreadSelector = this.getSpreadSelector();
	StringBuilder builder = new StringBuilder();  
	// Positions are listed row by row, left to right within each row. Note that xy2Pos takes the
	// column first.
	for(int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); ++i) {
		for(int j = spreadSelector.getStartCol() ; j <= spreadSelector.getEndCol(); ++j) {
			String pos = ExcelUtils.xy2Pos(j, i);
			builder.append(pos);
			builder.append(",");
		}
	}
	// Drops the trailing comma, so three cells give three positions joined by two commas.
	if(builder.length() > 0){
		builder.deleteCharAt(builder.length()-1);
	}
	this.getModel().setValue("reportcell", builder.toString());
  }

  private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {

    Supplier<String> tipSupplier = () -> ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
            "ReportPlanList_17", "tmc-fpm-formplugin");
    //校验是否在数据区内
    if (!validateSelectedDataInDataBlock(tipSupplier)) {
      return false;
    }

    //校验是否存在汇总单元格及备注单元格
    Predicate<CacheCell> nonSummaryAndNonRemark = cacheCell -> !cacheCell.isSummary() &&
            cacheCell.getCellDimType() == CellDimTypeEnum.DATADIMS;

    if (!validateSelectedDataCell(tipSupplier, nonSummaryAndNonRemark)) {
      return false;
    }
    // The first two checks share one message. The supplier is replaced here only for the count
    // check.
    tipSupplier = () -> ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
            "ReportPlanList_18", "tmc-fpm-formplugin");
    if (!validateSelectedDataCellSize(tipSupplier, 10)) {
      return false;
    }
    return true;

  }

  private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    CacheCellMeta cacheCellMeta = this.getCellDS().getMeta();

    boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet()
            && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
    boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet()
            && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
    if (!(rowCover && colCover)) {
      this.showErrMessage(Collections.singletonList(tipSupplier.get()));
      return false;
    }
    return true;

  }

  private boolean validateSelectedDataCell(Supplier<String> tipSupplier, Predicate<CacheCell> predicate) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
      for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
        CacheCell cacheCell = this.getCellDS().getCell(i, j);
        if (!predicate.test(cacheCell)) {
          this.showErrMessage(Collections.singletonList(tipSupplier.get()));
          return false;
        }
      }
    }
    return true;
  }

  private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    // Inclusive on both ends, so a single cell counts as 1.
    int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
    if (selectedCellSize > maxSelectedSize) {
      this.showErrMessage(Collections.singletonList(tipSupplier.get()));
      return false;
    }
    return true;
  }

  /**
   * Builds the source-id query from the header fields and the selected dimension combination, as a
   * fixed summary template.
   */
  private List<Long> getSourceIdsBySelectedDimCombination() {
    DynamicObject dataEntity = getModel().getDataEntity(true);
    SourceIdQueryParam queryParam = new SourceIdQueryParam();
    Long systemId = dataEntity.getLong(String.join(".",
            "bodysys", "id"));
    queryParam.setSystemId(systemId);
    queryParam.setReportOrgId(dataEntity.getLong(String.join(".",
            "reportorg", "id")));
    queryParam.setReportPeriodId(dataEntity.getLong(String.join(".",
            "reportperiod", "id")));
    queryParam.setReportTypeId(dataEntity.getLong(String.join(".",
            "reporttype", "id")));
    List<String> pageDimFields = Arrays.asList("custompagemember1",
            "custompagemember2",
            "custompagemember3");
    List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(),
            dataEntity, this.getSpreadSelector(), pageDimFields);
    queryParam.setReportDataList(reportDataList);
    queryParam.setTemplateUseType(TemplateUseType.SUMMARY);
    queryParam.setTemplateType(TemplateType.FIXED);
    queryParam.setReportId(dataEntity.getLong("originalreportids"));
    IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
    FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
    if (operateResult.isSuccess()) {
      return operateResult.getData();
    }
    // A failed call gives an empty list, the same as finding no sources.
    return new ArrayList<>(0);
  }
}
