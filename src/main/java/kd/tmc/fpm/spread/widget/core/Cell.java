/*
 * Models one spreadsheet cell as a mutable, serializable bean. It holds its row and column, a
 * value with a separate new value, display text, merge spans, a style, an edit type, a dimension
 * type, a control value for picker and drop-down cells, a summary flag and a style mark.
 * Sheet.addCell reads the position and spans to grow its row and column ranges.
 * AbstractSpreadPlugin builds cells from change events with only position and value set.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 电子表格单元格：位置、值、合并跨度、样式及编辑类型。
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    /**
     * Kept apart from value; setting either one never changes the other.
     */
    private Object newValue;
    /**
     * Text shown in the cell, stored separately from the raw value.
     */
    private String displayValue;
    /** 合并的行数、列数，0表示不合并 */
    private int rowSpan;
    /**
     * Follows the same rule as rowSpan. Sheet.addCell treats 0 and 1 alike, as a single column.
     */
    private int colSpan;
    private CellStyleInfo styleInfo;
    private CellTypeEnum cellType;
    private CellDimTypeEnum cellDimType;
    /** 控件值：F7单元格为基础资料标识，下拉框为选项 */
    private Object widgetValue;
    /**
     * False unless set.
     */
    private boolean summary;
    private String cellStyleMark;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Cell(int row, int col, Object value) {
        // Position comes from the two-argument constructor; every other field keeps its default.
        this(row, col);
        this.value = value;
    }

    /**
     * Moves the cell but leaves its value, spans and style as they are. A Sheet it was already
     * added to keeps the row and column ranges it had.
     */
    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }
}
