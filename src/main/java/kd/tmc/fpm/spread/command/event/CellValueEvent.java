/*
 * Carries one cell change from the control to a plugin: the cell, the value before the change and
 * the value after it. A handler may replace the value after the change through setNewValue.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格值变更：变更的单元格（位置）及旧值、新值。
 */
public class CellValueEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private Cell cell;
    private Object oldValue;
    private Object newValue;

    public CellValueEvent() {
    }

    public CellValueEvent(Cell cell, Object oldValue, Object newValue) {
        this.cell = cell;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * The only setter. It does not touch the Cell's own value, which keeps the value the event was
     * built with.
     */
    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
