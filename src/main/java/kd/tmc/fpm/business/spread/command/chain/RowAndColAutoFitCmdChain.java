/*
 * A chain node that auto-fits row heights and column widths after shifting the given indexes by
 * fixed offsets.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 自动调整行高、列宽；行列号先偏移 rowOffset、colOffset，为空的一方不处理。
 */
public class RowAndColAutoFitCmdChain extends AbsSpreadCommand {

    private final List<Integer> rows;
    private final List<Integer> cols;
    private final int rowOffset;
    private final int colOffset;

    public RowAndColAutoFitCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, int rowOffset, int colOffset) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
    }

    @Override
    protected void doCommand() {
        if (rows != null && !rows.isEmpty()) {
            // Offsets are added when the command runs, and the stored lists are left unchanged.
            // For example, rows [0, 2] with rowOffset 3 are sent as [3, 5].
            invoker.setRowsAutoFit(rows.stream().map(row -> row + rowOffset).collect(Collectors.toList()));
        }
        if (cols != null && !cols.isEmpty()) {
            // Columns are shifted by colOffset alone, independently of the rows.
            invoker.setColsAutoFit(cols.stream().map(col -> col + colOffset).collect(Collectors.toList()));
        }
    }
}
