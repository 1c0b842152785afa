/*
 * Holds a formula expression for one cell, given by row and column. It is a mutable bean with a
 * no-argument constructor and setters.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 公式单元格：行、列及公式表达式。
 */
public class FormulaCell implements Serializable {
    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private String formula;

    public FormulaCell() {
    }

    /**
     * Nothing is checked: any row, column or formula, including null, is stored as given.
     */
    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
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

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
