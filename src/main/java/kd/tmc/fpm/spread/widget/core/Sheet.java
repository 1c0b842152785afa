/*
 * Collects cells in insertion order and keeps dense row and column index lists. Each list runs
 * from 0 up to the highest index any cell or its merge reaches, so the maximum row and column come
 * from the list sizes.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 电子表格页签：单元格及其占用的行、列序号（从0起连续）。
 */
public class Sheet implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private final List<Cell> cellList = new ArrayList<>();
    private final List<Integer> rows = new ArrayList<>();
    private final List<Integer> cols = new ArrayList<>();

    public Sheet() {
        this("Sheet1");
    }

    public Sheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 加入单元格，行、列范围扩展到覆盖其合并区域。 */
    public void addCell(Cell cell) {
        cellList.add(cell);
        // A cell at row 3 with rowSpan 2 fills rows up to 4. A span of 0 or 1 counts as one row.
        fill(rows, cell.getRow() + Math.max(cell.getRowSpan(), 1) - 1);
        fill(cols, cell.getCol() + Math.max(cell.getColSpan(), 1) - 1);
    }

    private static void fill(List<Integer> nums, int max) {
        // Appends from the current size only, so the lists never shrink and a smaller max adds
        // nothing.
        for (int i = nums.size(); i <= max; i++) {
            nums.add(i);
        }
    }

    /**
     * Returns the live list. Cells added to it directly bypass addCell and do not extend rows or
     * cols.
     */
    public List<Cell> getCellList() {
        return cellList;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public List<Integer> getCols() {
        return cols;
    }

    /**
     * 生成 0..max 的连续序号，例如 2 得到 [0, 1, 2]。
     */
    public static List<Integer> generateIntegerNumByScope(int max) {
        // A negative max gives an empty list. The capacity is clamped so it never goes below zero.
        List<Integer> nums = new ArrayList<>(Math.max(max + 1, 0));
        fill(nums, max);
        return nums;
    }

    /** 最大行号，没有单元格时为-1。 */
    public int getMaxRow() {
        return rows.size() - 1;
    }

    /** 最大列号，没有单元格时为-1。 */
    public int getMaxCol() {
        return cols.size() - 1;
    }
}
