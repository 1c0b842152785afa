package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A typed cell value taken in: the cell with its new value, and the error message when the value was not accepted.
 */
public class CellUpdateResult {

    private final Cell cell;
    private final String errMsg;

    public CellUpdateResult(Cell cell, String errMsg) {
        this.cell = cell;
        this.errMsg = errMsg;
    }

    public Cell getCell() {
        return cell;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
