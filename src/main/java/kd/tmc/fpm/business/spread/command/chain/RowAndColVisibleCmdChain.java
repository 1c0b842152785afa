/*
 * A chain node that shows or hides the given rows and columns with a single visibility flag.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 显示或隐藏行、列；为空的一方不处理。
 */
public class RowAndColVisibleCmdChain extends AbsSpreadCommand {

    private final List<Integer> rows;
    private final List<Integer> cols;
    private final boolean visible;

    public RowAndColVisibleCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, boolean visible) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.visible = visible;
    }

    @Override
    protected void doCommand() {
        if (rows != null && !rows.isEmpty()) {
            // Rows and columns share the same flag, so one node cannot show rows and hide columns.
            invoker.setRowsVisible(rows, visible);
        }
        if (cols != null && !cols.isEmpty()) {
            invoker.setColsVisible(cols, visible);
        }
    }
}
