/*
 * A chain node that sends a batch of formula cells to one sheet.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;

/**
 * 设置单元格公式（页签为空时为当前页签）。
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {

    private final String sheetName;
    private final List<FormulaCell> formulaCells;

    public CellFormulaCmdChain(SpreadCommandInvoker invoker, String sheetName, List<FormulaCell> formulaCells) {
        super(invoker);
        this.sheetName = sheetName;
        this.formulaCells = formulaCells;
    }

    @Override
    protected void doCommand() {
        // Sends nothing for a null or empty list, so the invoker is not called at all.
        if (formulaCells != null && !formulaCells.isEmpty()) {
            invoker.setCellFormulas(sheetName, formulaCells);
        }
    }
}
