/*
 * Builds a two-node chain that redraws a report book: the first node clears the previous area and
 * sizes the sheet, and the second writes the cell values, merges and column widths. The previous
 * area is the rows and columns held by this generator. Cells and merge areas are collected when
 * the chain is built, not when it runs.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 报表的绘制命令链：清空上次的表格区域（maxRows、maxCols），扩展到本次的行列数，写入单元格值及合并区域，
 * 自动调整列宽。
 */
public class ReportInitializationGenerator {

    private final List<Integer> maxRows;
    private final List<Integer> maxCols;

    public ReportInitializationGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxRows = maxRows;
        this.maxCols = maxCols;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        // Null entries in the sheet's cell list are dropped before anything is written.
        List<Cell> cells = book.getSheet().getCellList().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<CellArea> spans = new ArrayList<>();
        for (Cell cell : cells) {
            // Only cells that span more than one row or column become merge areas.
            if (cell.getRowSpan() > 1 || cell.getColSpan() > 1) {
                // Math.max keeps each span at least 1. For example, a cell at (2, 0) with row span
                // 1 and column span 3 gives CellArea(2, 0, 1, 3).
                spans.add(new CellArea(cell.getRow(), cell.getCol(), Math.max(cell.getRowSpan(), 1), Math.max(cell.getColSpan(), 1)));
            }
        }
        List<Integer> rows = book.getSheet().getRows();
        List<Integer> cols = book.getSheet().getCols();
        ISpreadCommand chain = new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                // Deleting the old area before appending means rows and columns left from a larger
                // earlier report do not remain.
                invoker.deleteRowCol(maxRows, maxCols);
                // Appends by count only, so the sheet grows to the new report's number of rows and
                // columns.
                invoker.appendRowCols(rows.size(), cols.size());
            }
        };
        // A second node, so values and merges are written only after the sheet has been cleared
        // and sized.
        chain.appendTailCommand(new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                invoker.updateCellValue2(cells);
                if (!spans.isEmpty()) {
                    invoker.setSpan(spans);
                }
                // Fits every column of the sheet, not only the ones that received values.
                invoker.setColsAutoFit(cols);
            }
        });
        return chain;
    }
}
