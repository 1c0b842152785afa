/*
 * Builds a one-node chain that writes the given cells and can auto-fit their columns.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 写入单元格的新值；autoFitCol 时再自动调整这些单元格所在列的列宽。
 */
public class DefaultCellUpdateGenerator {

    private final boolean autoFitCol;

    public DefaultCellUpdateGenerator(boolean autoFitCol) {
        this.autoFitCol = autoFitCol;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                // The list is used as passed and is read only when the command runs, so changes
                // made to it before execution are written.
                invoker.updateCellValue2(cells);
                if (autoFitCol) {
                    // Each column is fitted once, in ascending order, however many updated cells
                    // it holds.
                    invoker.setColsAutoFit(cells.stream().map(Cell::getCol).distinct().sorted().collect(Collectors.toList()));
                }
            }
        };
    }
}
