/*
 * Reuses the report drawing chain for a query result and adds a sheet lock at its tail.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 综合查询结果的绘制命令链：清空上次的表格区域（maxRows、maxCols 为上次与本次中较大的行、列范围），
 * 扩展到本次的行列数，写入单元格值、合并区域，自动调整行高列宽，最后锁定页签（查询结果不可编辑）。
 */
public class SynthesisReportGenerator {

    private final List<Integer> maxRows;
    private final List<Integer> maxCols;

    public SynthesisReportGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxRows = maxRows;
        this.maxCols = maxCols;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        // Builds the same clear, size, write and fit nodes used for an ordinary report.
        ISpreadCommand chain = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        // The lock is appended last, so all values, merges and widths are written before the sheet
        // becomes read-only.
        chain.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList(book.getSheet().getName()), true));
        return chain;
    }
}
