/*
 * Holds the drawn sheet of a page in its page cache under two keys: a map from "row,col" to cell,
 * and the layout meta. reset stores both from a new drawing. The lookups read the stored map on
 * each call, and updateCell writes a cell into it and stores the map again. The bounds check reads
 * the meta, so it answers false until reset has stored one.
 */
package kd.tmc.fpm.business.cache.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * The cells of the sheet a page shows, with its layout, kept in the page cache.
 */
public class CellDataSource {

    private static final String CELLS = "cell_data_source_cells";
    private static final String META = "cell_data_source_meta";

    private final IFpmPageCacheService cacheService;

    public CellDataSource(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    @SuppressWarnings("unchecked")
    private Map<String, CacheCell> cells() {
        Map<String, CacheCell> cells = cacheService.get(CELLS, Map.class);
        // With nothing stored yet, a new empty map is returned and not stored, so callers that
        // change it must put it back, as updateCell does.
        return cells == null ? new LinkedHashMap<>() : cells;
    }

    /**
     * Position key, e.g. row 3, col 5 gives "3,5".
     */
    private static String key(int row, int col) {
        return row + "," + col;
    }

    /** Replaces the cells and layout with those of a newly drawn sheet. */
    public void reset(Collection<CacheCell> cells, CacheCellMeta meta) {
        Map<String, CacheCell> map = new LinkedHashMap<>();
        // Cells with the same row and column overwrite earlier ones, so the last one wins.
        for (CacheCell cell : cells) {
            map.put(key(cell.getRow(), cell.getCol()), cell);
        }
        cacheService.put(CELLS, map);
        cacheService.put(META, meta);
    }

    public CacheCell getCell(int row, int col) {
        return cells().get(key(row, col));
    }

    public CacheCell getCell(Integer row, Integer col) {
        // A null row or column yields null instead of failing on unboxing.
        return row == null || col == null ? null : getCell(row.intValue(), col.intValue());
    }

    public List<CacheCell> getAllCell() {
        return new ArrayList<>(cells().values());
    }

    public CacheCellMeta getMeta() {
        return cacheService.get(META, CacheCellMeta.class);
    }

    /** Whether the position lies on the drawn sheet. */
    public boolean checkBounds(int row, int col) {
        CacheCellMeta meta = getMeta();
        // Bounds are inclusive: with maxRow 10, row 10 is on the sheet and row 11 is not.
        return meta != null && row >= 0 && col >= 0 && row <= meta.getMaxRow() && col <= meta.getMaxCol();
    }

    /** The data rows whose data cells are all empty or zero. */
    public List<Integer> getAllEmptyValRows() {
        Map<Integer, Boolean> nonEmpty = new LinkedHashMap<>();
        for (CacheCell cell : cells().values()) {
            // Only data cells count; other cells neither mark a row as filled nor add it to the
            // result.
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS) {
                continue;
            }
            boolean hasValue = !isEmpty(cell.getValue());
            // Per row, one non-empty cell turns the flag true for good. A row with cells null and
            // 0 stays false and is returned; a row with 0 and 12 is not. Rows come out in the
            // order their first data cell was met.
            nonEmpty.merge(cell.getRow(), hasValue, Boolean::logicalOr);
        }
        List<Integer> rows = new ArrayList<>();
        nonEmpty.forEach((row, hasValue) -> {
            if (!hasValue) {
                rows.add(row);
            }
        });
        return rows;
    }

    private static boolean isEmpty(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return true;
        }
        // BigDecimal is checked by sign, so 0.00 counts as zero; other numbers by their double
        // value. Non-numeric text such as "0" counts as filled.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0D;
        }
        return false;
    }

    /** Puts a changed cell back. */
    public void updateCell(CacheCell cell) {
        Map<String, CacheCell> cells = cells();
        cells.put(key(cell.getRow(), cell.getCol()), cell);
        // Storing the map again keeps the change also when cells() made a fresh map.
        cacheService.put(CELLS, cells);
    }

    public boolean hasDirty() {
        return cells().values().stream().anyMatch(CacheCell::isDirty);
    }

    /** The data cells of the row that stand for the same members as the given cell's row. */
    public List<CacheCell> getRowCells(int row) {
        List<CacheCell> rowCells = new ArrayList<>();
        for (CacheCell cell : cells().values()) {
            if (cell.getRow() == row && Objects.equals(cell.getCellDimType(), CellDimTypeEnum.DATADIMS)) {
                rowCells.add(cell);
            }
        }
        return rowCells;
    }
}
