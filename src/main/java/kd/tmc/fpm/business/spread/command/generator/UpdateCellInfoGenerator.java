/*
 * Builds a one-node chain that writes shifted copies of cells. The constructor flags decide
 * whether values are written, whether each cell's style is applied and whether the touched rows
 * are auto-fitted. The offsets are applied once, when the copies are made, and every later step
 * uses those copies.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 更新单元格：单元格位置偏移 rowOffset、colOffset 后，updateValue 时写入值，updateStyle 时写入单元格带的样式，
 * autoFitRow 时自动调整其所在行的行高。
 */
public class UpdateCellInfoGenerator {

    private final boolean autoFitRow;
    private final boolean updateValue;
    private final int rowOffset;
    private final int colOffset;
    /**
     * Styles are applied only to cells whose style info is not null.
     */
    private final boolean updateStyle;

    public UpdateCellInfoGenerator(boolean autoFitRow, boolean updateValue, int rowOffset, int colOffset, boolean updateStyle) {
        this.autoFitRow = autoFitRow;
        this.updateValue = updateValue;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
        this.updateStyle = updateStyle;
    }

    /**
     * Accepts lists of Cell subclasses because it reads only the row, column, value, display value
     * and style of each cell.
     */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<? extends Cell> cells) {
        // Shifted copies leave the caller's cells unchanged. For example, a cell at (1, 2) with
        // rowOffset 5 and colOffset 1 is written at (6, 3).
        List<Cell> moved = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            // Only value, display value and style are carried over; spans and other attributes of
            // the source cell are not.
            Cell copy = new Cell(cell.getRow() + rowOffset, cell.getCol() + colOffset, cell.getValue());
            copy.setDisplayValue(cell.getDisplayValue());
            copy.setStyleInfo(cell.getStyleInfo());
            moved.add(copy);
        }
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                // When updateValue is false, the copies serve only for style and row fitting.
                if (updateValue) {
                    invoker.updateCellValue2(moved);
                }
                if (updateStyle) {
                    List<AreasStyle> styles = new ArrayList<>();
                    for (Cell cell : moved) {
                        if (cell.getStyleInfo() != null) {
                            AreasStyle style = new AreasStyle();
                            List<CellArea> range = new ArrayList<>(1);
                            // Each styled cell gets its own 1×1 area, so cells with different
                            // styles never share an area.
                            range.add(new CellArea(cell.getRow(), cell.getCol(), 1, 1));
                            style.setRange(range);
                            style.setStyle(cell.getStyleInfo());
                            styles.add(style);
                        }
                    }
                    // Skips the invoker call when no copied cell has a style.
                    if (!styles.isEmpty()) {
                        invoker.setCellStyle(styles);
                    }
                }
                if (autoFitRow) {
                    // Uses the shifted row numbers, each row once and in ascending order. For
                    // example, copies in rows 6, 6 and 3 give [3, 6].
                    invoker.setRowsAutoFit(moved.stream().map(Cell::getRow).distinct().sorted().collect(Collectors.toList()));
                }
            }
        };
    }
}
