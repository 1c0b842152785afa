package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;

/**
 * Takes a typed value into a cell by the cell's kind.
 */
public interface ICellValueUpdate {

    CellUpdateResult update();
}
