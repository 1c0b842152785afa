/*
 * Turns a spread Book into a single-sheet map keyed by the sheet's name. It first builds a
 * rows-by-columns grid of nulls from the sheet's row and column lists. It then fills each cell
 * with its display value, or with its raw value when the display value is null.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 电子表格内容转为导出的行：每个单元格取显示值（没有时取值）。
 */
final class BookRows {

    private BookRows() {
    }

    /**
     * @param book 表格，null 时没有工作表
     * @param none 没有工作表时的结果
     */
    static Map<String, List<List<Object>>> of(Book book, Map<String, List<List<Object>>> none) {
        if (book == null) {
            return none;
        }
        List<List<Object>> rows = new ArrayList<>();
        // The grid size comes from the sheet's declared rows and columns, not from the cells, so
        // empty cells stay null.
        for (int r = 0; r < book.getSheet().getRows().size(); r++) {
            rows.add(new ArrayList<>(Collections.nCopies(book.getSheet().getCols().size(), null)));
        }
        for (Cell cell : book.getSheet().getCellList()) {
            // Every cell position must lie inside that grid, because ArrayList.set throws for an
            // index at or past the list's size.
            rows.get(cell.getRow()).set(cell.getCol(), cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
        }
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>(1);
        sheets.put(book.getSheet().getName(), rows);
        return sheets;
    }
}
