package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Reading a drawn report sheet: which rows and columns are subtotals or remarks, and which member combinations a
 * selection covers.
 */
public class ReportHelper {

    /** Rows spanned by a subtotal row header. */
    public static IntPredicate getSummaryRowPredicate(List<ReportCalcValTreeNode> rowNodes) {
        List<int[]> ranges = new ArrayList<>();
        for (ReportCalcValTreeNode node : rowNodes) {
            if (node.isSummary()) {
                ranges.add(new int[]{node.getCalcVal().getStartRow(), node.getCalcVal().getEndRow()});
            }
        }
        return row -> ranges.stream().anyMatch(range -> row >= range[0] && row <= range[1]);
    }

    /** Columns spanned by a subtotal column header. */
    public static IntPredicate getSummaryColPredicate(List<ReportCalcValTreeNode> colNodes) {
        List<int[]> ranges = new ArrayList<>();
        for (ReportCalcValTreeNode node : colNodes) {
            if (node.isSummary()) {
                ranges.add(new int[]{node.getCol(), node.getColEnd()});
            }
        }
        return col -> ranges.stream().anyMatch(range -> col >= range[0] && col <= range[1]);
    }

    /** Columns spanned by a remark column header. */
    public static IntPredicate getRemarkColPredicate(List<ReportCalcValTreeNode> colNodes) {
        List<int[]> ranges = new ArrayList<>();
        for (ReportCalcValTreeNode node : colNodes) {
            if (node.isRemark()) {
                ranges.add(new int[]{node.getCol(), node.getColEnd()});
            }
        }
        return col -> ranges.stream().anyMatch(range -> col >= range[0] && col <= range[1]);
    }

    /** The column of the subject dimension's header, -1 when the columns hold none. */
    public static int getSubjectColIfNeedUpdateSubjectFlow(ReportTemplate reportTemplate, ReportCalcTree colDimTree) {
        for (ReportCalcValTreeNode node : colDimTree.getRoot().getAllChildren()) {
            if (node.getCalcVal() != null && node.getCalcVal().getDimType() == DimensionType.SUBJECTS) {
                return node.getCol();
            }
        }
        return -1;
    }

    /**
     * The member combinations of the selected data cells: per cell, the page members, then the members of the row
     * headers over its row and of the column headers over its column (outer first). Cells outside the data block are
     * left out.
     *
     * @param pageDimFields page dimension fields of the page; the sheet's page members come from the drawn layout
     */
    public static List<ReportData> getFixReportSelectedDimCombinationData(CacheCellMeta meta, DynamicObject dataEntity,
                                                                          SpreadSelector selector, List<String> pageDimFields) {
        List<ReportData> dataList = new ArrayList<>();
        if (meta == null) {
            return dataList;
        }
        for (int row = Math.max(selector.getStartRow(), meta.getRowOffSet()); row <= Math.min(selector.getEndRow(), meta.getMaxRow()); row++) {
            for (int col = Math.max(selector.getStartCol(), meta.getColOffSet()); col <= Math.min(selector.getEndCol(), meta.getMaxCol()); col++) {
                ReportData data = new ReportData();
                for (ReportCalcVal page : meta.getPageCalcValList()) {
                    add(data, page);
                }
                for (ReportCalcValTreeNode node : path(meta.getRowDimTree(), row, true)) {
                    add(data, node.getCalcVal());
                }
                for (ReportCalcValTreeNode node : path(meta.getColDimTree(), col, false)) {
                    add(data, node.getCalcVal());
                }
                dataList.add(data);
            }
        }
        return dataList;
    }

    private static void add(ReportData data, ReportCalcVal val) {
        if (val == null || val.getValue() == null) {
            return;
        }
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(val.getDimensionId());
        dim.setDimensionName(val.getDimensionName());
        dim.setDimType(val.getDimType());
        data.getDimList().add(dim);
        data.getDimValList().add(val.getValue());
    }

    /** The headers from the outermost down that span the row (or column). */
    private static List<ReportCalcValTreeNode> path(ReportCalcTree tree, int index, boolean rowAxis) {
        List<ReportCalcValTreeNode> path = new ArrayList<>();
        List<ReportCalcValTreeNode> level = tree == null ? new ArrayList<>() : tree.getRoot().getChildren();
        while (!level.isEmpty()) {
            ReportCalcValTreeNode found = null;
            for (ReportCalcValTreeNode node : level) {
                ReportCalcVal val = node.getCalcVal();
                int start = rowAxis ? val.getStartRow() : val.getStartCol();
                int end = rowAxis ? val.getEndRow() : val.getEndCol();
                if (index >= start && index <= end) {
                    found = node;
                    break;
                }
            }
            if (Objects.isNull(found)) {
                break;
            }
            path.add(found);
            level = found.getChildren();
        }
        return path;
    }

    /**
     * For each data row of a drawn detail sheet, the members its row header cells hold, left to right.
     */
    public static Map<Integer, List<Long>> createDetailReportPerRowMainDimValMap(Book book) {
        Map<Integer, List<Long>> rowMembers = new TreeMap<>();
        List<Cell> cells = new ArrayList<>(book.getSheet().getCellList());
        cells.sort(Comparator.comparingInt(Cell::getCol));
        for (Cell cell : cells) {
            if (cell.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                rowMembers.computeIfAbsent(cell.getRow(), row -> new ArrayList<>());
            }
        }
        for (Cell cell : cells) {
            if (cell.getCellDimType() == null && cell.getValue() instanceof Long && rowMembers.containsKey(cell.getRow())) {
                rowMembers.get(cell.getRow()).add((Long) cell.getValue());
            }
        }
        return rowMembers;
    }
}
