/*
 * Exports the sheets a subclass builds as one .xls workbook and returns a download address for it.
 * export() calls buildSheets() and writes each map entry as a sheet, in the map's iteration order,
 * with each inner list as a row. The workbook is serialised to a byte array in memory and stored
 * in the temporary file cache under getFileName() for TIMEOUT seconds. An empty map gives a
 * failure tuple with a localised message instead. sheetRows() lays out a spread Book's cells in
 * the same row form.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;

/**
 * 报表导出为 Excel（.xls 工作簿，每个工作表一张报表），存入临时文件缓存，返回下载地址。
 */
public abstract class AbsReportFormsExportExcel implements IReportFormsExport {

    /** 下载地址的有效期（秒） */
    private static final int TIMEOUT = 3600;

    /**
     * @return 文件名
     */
    protected abstract String getFileName();

    /**
     * @return 工作表名 -> 行（每行为单元格值）
     */
    protected abstract Map<String, List<List<Object>>> buildSheets();

    @Override
    public Tuple<Boolean, String> export() {
        Map<String, List<List<Object>>> sheets = buildSheets();
        // buildSheets() must return a non-null map; an empty one returns here, before any workbook
        // or cache work.
        if (sheets.isEmpty()) {
            return new Tuple<>(false, ResManager.loadKDString("没有可导出的数据。", "AbsReportFormsExportExcel_0", "tmc-fpm-business"));
        }
        byte[] content;
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Map.Entry<String, List<List<Object>>> sheet : sheets.entrySet()) {
                // Each map key becomes a sheet name, so every key must be a name POI accepts for a
                // sheet.
                Sheet ws = workbook.createSheet(sheet.getKey());
                int r = 0;
                for (List<Object> row : sheet.getValue()) {
                    // Row indices follow list positions, so an empty inner list still takes up a
                    // blank row.
                    Row wr = ws.createRow(r++);
                    int c = 0;
                    for (Object cell : row) {
                        // Any Number, BigDecimal included, is written as a numeric double cell;
                        // other non-null values are written as their toString() text.
                        if (cell instanceof Number) {
                            wr.createCell(c).setCellValue(((Number) cell).doubleValue());
                        } else if (cell != null) {
                            wr.createCell(c).setCellValue(cell.toString());
                        }
                        // The column counter also advances past null cells, so a null leaves a
                        // blank gap and later values keep their columns.
                        c++;
                    }
                }
            }
            workbook.write(out);
            content = out.toByteArray();
        } catch (IOException e) {
            // An IOException while writing is rethrown unchecked, so the caller gets no failure
            // tuple in that case.
            throw new IllegalStateException(e);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getFileName(),
                new ByteArrayInputStream(content), TIMEOUT);
        return new Tuple<>(true, url);
    }

    /**
     * @return 分析表的行：按行、列位置排布单元格的显示值（没有时取值），空位为空
     */
    protected static List<List<Object>> sheetRows(kd.tmc.fpm.spread.widget.core.Book book) {
        // The grid grows as cells arrive, so cells may come in any order. For example, one cell at
        // row 2, column 1 yields [[], [], [null, value]]. Each row is only as long as its
        // rightmost filled cell.
        List<List<Object>> rows = new java.util.ArrayList<>();
        for (kd.tmc.fpm.spread.widget.core.Cell cell : book.getSheet().getCellList()) {
            while (rows.size() <= cell.getRow()) {
                rows.add(new java.util.ArrayList<>());
            }
            List<Object> row = rows.get(cell.getRow());
            while (row.size() <= cell.getCol()) {
                row.add(null);
            }
            row.set(cell.getCol(), cell.getDisplayValue() == null ? cell.getValue() : cell.getDisplayValue());
        }
        return rows;
    }
}
