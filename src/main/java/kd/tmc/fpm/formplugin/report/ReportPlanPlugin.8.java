package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections4.MapUtils;

/**
 * 报表方案插件
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

    /**
     * 根据过滤条件设置行的显示与隐藏
     */
    private void detailReportRowVisible(FundPlanSystem system, ReportTemplate reportTemplate) {
        boolean enableCombine = TemplateInfoHelper.hasEnableCombine(reportTemplate);
        //获取列维度中的过滤维度（排除虚维度）
        List<TemplateDim> filterDimList = reportTemplate.getColDimList()
                .stream()
                .filter(tplDim -> !tplDim.isViDim())
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        Map<String, Set<Long>> subjectFlowMap = new HashMap<>(8, 1);
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8, 1);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1);
        Map<String, String> prop2DimTypeMap = new HashMap<>(8, 1);
        // 过滤维度数量以页面过滤控件数为上限
        for (int i = 0; i < filterDimList.size() && i < ReportPlanProp.FILTER_COL_PROP_LIST.size(); i++) {
            //拿到过滤维度对应控件的key
            String filterColProp = ReportPlanProp.FILTER_COL_PROP_LIST.get(i);
            // 用户在界面已经选择的过滤维度的值（即基础数据）
            DynamicObjectCollection filterColMemberDyColl = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(filterColProp);
            //拿到那些数据的值
            Set<Long> filterColMemberIdSet = filterColMemberDyColl
                    .stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            //拿到科目的流量对应的虚维度Id
            Set<Long> subjectFlowList = filterColMemberDyColl
                    .stream()
                    .map(item -> item.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getString("dimtype")))
                    .map(item -> item.getString("flow"))
                    .filter(Objects::nonNull)
                    .map(FlowType::getByNumber)
                    .filter(Objects::nonNull)
                    .map(FlowType::getVirtualId)
                    .collect(Collectors.toSet());
            // A filter with no selected members is left out of all four maps, so it never
            // restricts any row.
            if (!CollectionUtils.isEmpty(filterColMemberIdSet)) {
                //页面过滤数据放到prop2MemberIdMap
                prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
                //页面过滤的数据的科目的流量对应的虚维度的ID放到map
                subjectFlowMap.put(filterColProp, subjectFlowList);
                //将页面过滤维度的id放到prop2DimIdMap
                prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());
                //将页面过滤维度的type放到prop2DimTypeMap
                prop2DimTypeMap.put(filterColProp, filterDimList.get(i).getDimType().getNumber());
            }
        }

        // The four maps are filled together, so both are empty only when nothing is selected. In
        // that case every previously hidden row and column is shown again.
        if (MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)) {
            //过滤维度为空：显示全部单元格
            setRowAndColVisible(new ArrayList<>(0), new ArrayList<>(0));
            if (enableCombine) {
                //启用合计时，按全部行重新合计
                this.setTotalRowsAmount(new HashSet<>(0));
            }
            return;
        }

        // The header start row depends on whether the period type has detail periods.
        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(system);
        //获取表头起始行
        int headRow = reportTemplate.getDataStartRow(hasDetailPeriod);
        //数据起始行
        int dataStartRow = headRow + reportTemplate.getTotalRow();
        //数据截止行
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;

        //设置行可见性需要取得维度节点对应的值和列号
        Set<Long> filterColDimIdSet = new HashSet<>(prop2DimIdMap.values());
        //获取列维度树
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        //ReportCalcTree 的 getAllChildren 获取所有子节点
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        //按维度分组的过滤维度列节点，值不为空
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));
        //获取所有扩维定位列表中的扩维维度
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        Set<Integer> needHideRowList = new HashSet<>(10);

        // Indexed by absolute sheet row, so entries below dataStartRow always stay 0 and are never
        // hidden by the empty-row pass.
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = -1;
        // 遍历数据行
        for (int row = dataStartRow; row <= dataMaxRow; row++) {
            // 该行所有定位列的都为空，行不显示
            if (!isEmptyRowIfDetailReport(row, currColDimValList)) {
                // Non-empty rows are checked against every filter now; empty rows are only marked
                // and are handled after the loop.
                lastNonEmptyRow = row;
                // 隐藏行标识
                boolean isHideRow = false;
                // A row stays visible only if every filter with a selection matches: the filters
                // are combined with AND, and a single match in any of a filter's columns is enough
                // for that filter.
                for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                    if (isHideRow) {
                        break;
                    }
                    //prop2MemberIdMap和prop2DimIdMap以同一控件key关联，可一起取
                    // 判断每行该过滤维度对应的值是否在用户选择的过滤值中包含
                    boolean memberAnyMatch = false;
                    //拿到过滤维度Id
                    Long dimId = prop2DimIdEntry.getValue();
                    //从currColDimValList取该过滤维度的ReportCalcVal
                    List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);
                    //拿到控件数据里面的基础数据 过滤维度的值
                    Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());
                    for (ReportCalcVal colNode : colNodeList) {
                        Object cellVal;
                        //如果是扩维维度，直接取ReportCalcVal的值；反之从缓存取值
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            // For an expanded dimension the value comes from the column node
                            // itself, so it is the same for every row.
                            cellVal = colNode.getValue();
                        } else {
                            //获取该过滤维度的列号
                            int col = colNode.getCol();
                            //取值
                            CacheCell currDimValCell = this.getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        //如果不为空，并且匹配过滤的单元格值
                        memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);
                        if (memberAnyMatch) {
                            break;

                        }
                    }
                    isHideRow = !memberAnyMatch;
                }
                if (isHideRow) {
                    needHideRowList.add(row);
                }
            } else {
                emptyRowArr[row] = 1;
            }
        }

        if (lastNonEmptyRow >= 0) {
            // Only empty rows above the last non-empty data row are hidden, and the end of the
            // range is exclusive. Example: data rows 5 to 9, rows 6 and 9 empty, last non-empty
            // row 8: row 6 is hidden and row 9 stays visible.
            IntStream.range(0, lastNonEmptyRow)
                    .filter(row -> emptyRowArr[row] == 1)
                    .forEach(needHideRowList::add);
        }

        //启用净流量合计行时，获取科目所在列号
        OptionalInt subjectCol4ViewNetFlowRow = this.getSubjectColIfNetFlowTotalRowExist(reportTemplate, system, meta.getColDimTree());

        // 遍历表头行 行中过滤
        for (int row = headRow; row < dataStartRow; row++) {
            // 隐藏行标识,默认不隐藏
            boolean isHideRow = false;

            //遍历按钮勾选的过滤数据
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                //该行已确定隐藏，无需继续判断
                if (isHideRow) {
                    break;
                }
                //拿到现在过滤的维度类型（科目/币种）与用户选择的过滤值匹配
                String dimType = prop2DimTypeMap.get(prop2DimIdEntry.getKey());
                DimsionEnums dimensionType = DimsionEnums.getDimsionByNumber(dimType);
                // Header rows are only filtered by subject or currency filters; other filters
                // never hide a header row.
                if ((DimsionEnums.SUBJECT != dimensionType) && DimsionEnums.CURRENCY != dimensionType) {
                    //只有科目和币种才需要特殊处理，其他维度可以直接跳过
                    continue;
                }
                // 判断当前行的单元格值（某个过滤维度的值）是否在用户过滤中包含
                boolean memberAnyMatch = false;

                Long dimId = prop2DimIdEntry.getValue();

                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> flowVirtualIds = subjectFlowMap.get(prop2DimIdEntry.getKey());

                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());

                for (ReportCalcVal colNode : colNodeList) {
                    int col = colNode.getCol();
                    //匹配科目
                    if (!CollectionUtils.isEmpty(flowVirtualIds)) {
                        //取得流量单元格值
                        CacheCell currDimValCell = this.getCellDS().getCell(row, col + 1);
                        Object cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        // 如果不为空，并且匹配过滤的单元格值
                        memberAnyMatch = cellVal != null && flowVirtualIds.contains(Long.valueOf(cellVal.toString()));
                    } else if (!CollectionUtils.isEmpty(filterMemberIdSet)) {
                        Object cellVal;
                        //扩维维度直接取ReportCalcVal的值
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            cellVal = colNode.getValue();
                        } else {
                            //其他维度从缓存中取值
                            CacheCell currDimValCell = this.getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        // Header cell values are parsed from their text form, so a value that is
                        // not numeric text throws NumberFormatException.
                        memberAnyMatch = cellVal != null && filterMemberIdSet.contains(Long.valueOf(cellVal.toString()));
                    }
                    /*
                        注意：在币种维度的合计按照币种汇总时，不需要考虑筛选是否是净流入，需要按照币种汇总后显示
                     */
                    if (!memberAnyMatch) {
                        //在净流量合计行，进行虚维度流量筛选，只有行不匹配，但是是科目维度且启用净流量行合计，才需要特殊处理
                        if ((DimsionEnums.CURRENCY != dimensionType) && subjectCol4ViewNetFlowRow.isPresent()) {
                            // 取得科目位于行上的虚维度单元格值
                            CacheCell flowColCellInNetFlowRow = this.getCellDS().getCell(row, subjectCol4ViewNetFlowRow.getAsInt() + 1);
                            Object cellVal = flowColCellInNetFlowRow != null ? flowColCellInNetFlowRow.getValue() : null;
                            // 如果不为空，并且是净流入
                            memberAnyMatch = cellVal != null && Objects.equals(Long.valueOf(FlowType.NETINFLOW.getVirtualId()), Long.valueOf(cellVal.toString()));
                        }
                    }
                    if (memberAnyMatch) {
                        //数据匹配，不需要再过滤
                        break;
                    }
                }

                //如果没有匹配上，直接隐藏，不进行后续的匹配了
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                needHideRowList.add(row);
            }
        }
        //隐藏需要隐藏的行，不隐藏列
        setRowAndColVisible(new ArrayList<>(needHideRowList), new ArrayList<>(0));
        // Totals are recomputed from the visible rows only, so they follow the current filter.
        if (enableCombine) {
            //启用合计值
            this.setTotalRowsAmount(needHideRowList);
        }
    }

    /**
     * 启用净流量合计行时返回科目所在列号，否则为空
     */
    private OptionalInt getSubjectColIfNetFlowTotalRowExist(ReportTemplate reportTemplate, FundPlanSystem system,
            ReportCalcTree colDimTree) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        boolean hasEnableNetInFlowTotalRow = TemplateInfoHelper.hasEnableNetInFlowTotalRow(reportTemplate, subjectDim);
        if (!hasEnableNetInFlowTotalRow) {
            return OptionalInt.empty();
        }
        // Empty unless the template enables the net inflow total row for the main subject
        // dimension.
        return OptionalInt.of(ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, colDimTree));
    }

    /**
     * 根据未隐藏的金额单元格重新计算合计行
     *
     * @param needHideRowList 需要隐藏的行
     */
    private void setTotalRowsAmount(Set<Integer> needHideRowList) {
        // Only non-summary amount cells on visible rows feed the totals.
        CellDataSource dataSource = this.getCellDS();
        //找到未被过滤掉的非汇总金额单元格
        List<CacheCell> amountCacheCells = dataSource.getAllCell().stream()
                .filter(item -> !needHideRowList.contains(item.getRow()))
                .filter(item -> !item.isSummary())
                .filter(item -> item.getCellType() == CellTypeEnum.AMOUNT)
                .collect(Collectors.toList());
        //清除原有合计
        this.getOrCreateReportController().clearTotalRows();
        // Totals are cleared first, so if no amount cell remains visible they stay cleared.
        if (!CollectionUtils.isEmpty(amountCacheCells)) {
            //这些需要显示的单元格进行重新合计
            List<Cell> cells = amountCacheCells.stream().map(item -> (Cell) item).collect(Collectors.toList());
            this.getOrCreateReportController().updateTotalRows(cells);
        }
    }

    /**
     * 设置行、列，隐藏、显示
     */
    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        //从页面缓存取上次隐藏的行列
        String hideColsStr = this.getPageCache().get("HIDECOLS");

        String hideRowsStr = this.getPageCache().get("HIDEROWS");

        // Order matters. Rows and columns hidden last time are shown first, then the new set is
        // hidden, so rows that match again become visible.
        if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            //不为空的情况下再在缓存中取
            List<Integer> colS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                // The cache holds the JSON integer arrays written further down in this method.
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }

            List<Integer> rowS = new ArrayList<>(16);
            //行
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }

            //第一步：上次隐藏的行和列恢复显示
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);

            showSpreadCommand.execCommand();
        }

        // The cache is rewritten only when something is hidden. With two empty lists the old lists
        // stay cached and are simply shown again on the next call.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            //第二步：需要隐藏的行和列设置成隐藏
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);

            hideSpreadCommand.execCommand();

            // 把需要隐藏的列，记录在缓存
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));

            // 把需要隐藏的行，记录在缓存
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * 判断行的所有定位列都为空则行为空行
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        // Every column node is checked, not only filter columns. A row is empty only if every such
        // cell is missing or empty.
        for (ReportCalcVal colNode : colDimValLeafList) {
            int col = colNode.getCol();
            CacheCell currDimValCell = this.getCellDS().getCell(row, col);

            if (Objects.nonNull(currDimValCell) && EmptyUtil.isNoEmpty(currDimValCell.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载过滤维度列表
     */
    private List<TemplateDim> loadFilterDimList() {
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (reportDataManager == null) {
            return new ArrayList<>(0);
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        //拿到所有的过滤维度
        return reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
    }

    /**
     * 隐藏过滤列表
     */
    public void hideSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        // The container may be absent on this form, in which case nothing is done.
        if (Objects.nonNull(splitContainer)) {
            //隐藏下面过滤维度页面
            splitContainer.setCollapse("splitpanelap3", true);
        }
    }

    /**
     * 显示过滤列表
     */
    public void showSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", false);
        }
    }

    /**
     * 初始化过滤数据
     */
    private void initFilterMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }
        //从上级页面传入的过滤值
        Object filterInfo = getView().getFormShowParameter().getCustomParams().get("transParamFilterInfo");
        Map<Long, List<Object>> filterInfoMap = null;
        // 是否需要重新查询标识
        String needRequery = this.getPageCache().get("needrequery");
        // 未设置重查标识，或标识为true时，使用传入的过滤信息
        if (Objects.nonNull(filterInfo) && StringUtils.isEmpty(needRequery) ||
                Objects.nonNull(filterInfo) && StringUtils.isNotEmpty(needRequery) && Boolean.parseBoolean(needRequery)) {
            // The passed-in filter is used when no requery flag is cached or the flag parses as
            // true. Any other flag text makes the passed-in filter be ignored.
            filterInfoMap = (Map<Long, List<Object>>) filterInfo;
        }
        List<TemplateDim> filterDimList = loadFilterDimList();
        // Column and row controls are numbered separately, starting at 1.
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            //定位在列还是行
            if (templateDim.getLocation() == DimLocation.COL) {
                // Example: the third column-located filter dimension gets the key "filter_col_03".
                // From the tenth on, the zero prefix still applies, giving "filter_col_010".
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Filter dimensions located neither in a column nor in a row get no control.
                continue;
            }
            if (filterInfoMap != null) {
                //取出该维度传入的过滤成员
                List<Object> memberIds = filterInfoMap.get(templateDim.getDimensionId());
                // Dimensions with no passed-in members keep whatever value their control already
                // has.
                if (CollectionUtils.isEmpty(memberIds)) {
                    continue;
                }
                getModel().setValue(controlKey, memberIds.toArray());
            }
        }
    }

    /**
     * 根据报表期间类型判断是否含有明细期间
     */
    private boolean hasDetailPeriodByPageCache(FundPlanSystem system) {
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        // True only when the period type defines a detail period type.
        return reportPeriodType.getDetailPeriodType() != null;
    }

    /**
     * 获取期间过滤成员id
     */
    private List<Long> getPeriodFilterMemberListByPageCache(FundPlanSystem system, TemplateDim periodTplDim) {
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        Dimension periodDim = system.getMainDimensionByDimensionId(periodTplDim.getDimensionId());

        //期间成员id到成员的映射，id重复时取第一个
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        //获取模板上所有的期间成员
        List<PeriodMember> periodMemberList = periodTplDim.getMemberScope().stream().map(periodMemberMap::get).collect(Collectors.toList());

        //取第一个期间成员
        PeriodMember periodMember = periodMemberList.get(0);

        List<PeriodMember> memberList = periodMemberList;

        List<Long> rollPeriodMembers = new ArrayList<>(0);

        //滚动是否包含明细期间
        if (!reportPeriodType.isRollIncludeDetailPeriod()) {
            //不包含时只展开第一个期间，其余期间作为滚动期间
            memberList = Collections.singletonList(periodMember);
            // When rolling does not include detail periods, only the first period is expanded. The
            // remaining periods are added later as their own ids.
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId)
                    .collect(Collectors.toList());
        }
        //是否有明细期间，决定当前期间处理
        List<Long> currenPeriodChildList = Objects.isNull(reportPeriodType.getDetailPeriodType())
                //没有明细期间时取第一个期间
                ? new ArrayList<>(Collections.singletonList(periodMember.getId()))
                //有明细期间时取其所有下级期间
                : memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
        //添加滚动期间
        currenPeriodChildList.addAll(rollPeriodMembers);
        return currenPeriodChildList;
    }

    private void amtColsAutoFix() {
        //初始化数据
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        if (Objects.isNull(meta)) {
            return;
        }
        //保存需要自适应的列
        Set<Integer> amtCols = new HashSet<>(16);
        //获取列维度数据
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());

        //获取所有列需要自适应的金额列
        colDimValList.stream()
                .filter(reportCalcVal -> reportCalcVal.isMetric())
                .forEach(reportCalcVal -> {
                    // Both ends are inclusive: a metric spanning columns 4 to 6 adds 4, 5 and 6.
                    IntStream.rangeClosed(reportCalcVal.getStartCol(), reportCalcVal.getEndCol()).forEach(amtCols::add);
                });
        //金额列宽自适应
        if (!amtCols.isEmpty()) {
            // No rows are passed, so only the amount columns are auto-fitted.
            ISpreadCommand spreadCommand = new RowAndColAutoFitCmdChain(this.getSpreadCommandInvoker(), null, new ArrayList<>(amtCols), 0, 0);
            spreadCommand.execCommand();
        }

    }
}
