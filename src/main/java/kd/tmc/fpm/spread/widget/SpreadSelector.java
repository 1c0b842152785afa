/*
 * Holds the selected rectangle with inclusive start and end rows and columns, so a single cell has
 * start equal to end. AbstractSpreadPlugin caches it as JSON, and fastjson fills it through the
 * no-argument constructor and setters.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 电子表格当前选中的矩形区域（含起止行列）。
 */
public class SpreadSelector implements Serializable {
    private static final long serialVersionUID = 1L;

    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;

    public SpreadSelector() {
    }

    /**
     * Arguments are start row, end row, start column, end column. CellArea instead takes row,
     * column and then counts.
     */
    public SpreadSelector(int startRow, int endRow, int startCol, int endCol) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
