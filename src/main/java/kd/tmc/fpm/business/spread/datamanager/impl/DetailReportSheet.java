/*
 * Lays out and edits the sheet of a detail template on behalf of ReportDataManagerV2. buildBook
 * reads the visible column dimensions, the report's detail records and the system's custom
 * dimension order. It fills the header, total and record cells and stores them in the
 * CellDataSource, together with their layout: offsets, the last row and column, the total rows and
 * the filled columns of each row. updateData and deleteRows read that stored layout to turn a
 * sheet row into a record index, change the records, and end with refreshTotals, which adds the
 * amount columns up again from the records.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDetailData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * The sheet of a detail report: the template's shown columns head row 0, a total row follows when a column adds up
 * totals, then one row per detail record, and blank rows up to the template's maximum line count where new records are
 * typed (editing one adds a record). A dimension column holds the record's member and a base data column its
 * base data id, both picked through a lookup on the entity the cell names (its widget value); the plan amount column
 * is edited as an amount and added up in the total row; other detail columns are plain text.
 */
final class DetailReportSheet {

    /**
     * No instance is created; the class only holds static helpers.
     */
    private DetailReportSheet() {
    }

    /**
     * Hidden column dimensions get no column, so a sheet column index is an index into this list
     * in buildBook, updateData and refreshTotals alike.
     */
    static List<TemplateDim> columns(ReportTemplate template) {
        return template.getColDimList().stream().filter(TemplateDim::isVisible).collect(Collectors.toList());
    }

    /**
     * Read anew on each call from the repository by the report's system id, then handed to
     * detailEntryField to name the record field that a column reads and writes.
     */
    private static Map<Long, Integer> customSeq(ReportDataManagerV2 manager) {
        return new ReportRepository().customDimSeq(manager.getReport().getSystemId());
    }

    static Book buildBook(ReportDataManagerV2 manager, CellDataSource dataSource) {
        ReportTemplate template = manager.getReportTemplate();
        List<TemplateDim> columns = columns(template);
        List<ReportDetailData> records = manager.getReport().getDetailDataList();
        Map<Long, Integer> customSeq = customSeq(manager);
        // The total row sits at the template's first data row. Records start after the template's
        // total row count plus one row for each adjust data type column. Example: data start 1,
        // one total row and one adjust column put the total at row 1 and the first record at row
        // 3.
        int totalRow = template.getDataStartRow(false);
        // the adjust page heads the columns a level lower with its reference dimension: one more row, left empty
        int dataStartRow = totalRow + template.getTotalRow()
                + (int) template.getColDimList().stream().filter(dim -> dim.getDimType() == DimensionType.ADJUSTDATATYPE).count();
        CacheCellMeta meta = new CacheCellMeta();
        meta.setRowOffSet(dataStartRow);
        meta.setColOffSet(0);
        // Records and blank entry rows together: 3 records and a maximum of 10 lines give 10 rows,
        // and 12 records give 12. The last row kept in meta covers at least one row even when both
        // counts are zero.
        int rowCount = Math.max(records.size(), template.getMaxLineCount());
        meta.setMaxRow(dataStartRow + Math.max(rowCount, 1) - 1);
        meta.setMaxCol(Math.max(columns.size(), 1) - 1);
        // A copy of the list of page values that selectPageMembers chose, so later changes to the
        // model's list leave the stored layout as it is.
        meta.setPageCalcValList(new ArrayList<>(manager.getCurrCalcModel().getPageDimValList()));
        List<CacheCell> cells = new ArrayList<>();
        // Each column becomes a direct child of the column tree root (one level, no nesting) and a
        // text header in row 0 holding the dimension name.
        for (int c = 0; c < columns.size(); c++) {
            TemplateDim dim = columns.get(c);
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimensionName(dim.getDimensionName());
            val.setDimType(dim.getDimType());
            val.setValue(dim.getDimensionId());
            val.setDisplayValue(dim.getDimensionName());
            val.setRow(0);
            val.setCol(c);
            meta.getColDimTree().getRoot().addChild(new ReportCalcValTreeNode(val));
            CacheCell header = new CacheCell(0, c, dim.getDimensionName());
            header.setDisplayValue(dim.getDimensionName());
            header.setCellType(CellTypeEnum.TEXT);
            header.setCellDimType(CellDimTypeEnum.COLDIMS);
            header.setStyleInfo(new CellStyleInfo());
            cells.add(header);
        }
        // Column 0 gets the label unless it is an amount column, amount columns get the sum of
        // their records, and other columns get no total cell. The row is registered in the total
        // row set, which refreshTotals walks later.
        if (template.getTotalRow() > 0) {
            meta.getTotalRowSet().add(totalRow);
            for (int c = 0; c < columns.size(); c++) {
                boolean amount = isAmount(columns.get(c));
                if (!amount && c > 0) {
                    continue;
                }
                // the label is only shown: a dimension column's cells hold member ids
                CacheCell total = new CacheCell(totalRow, c, amount ? sum(records, columns.get(c), customSeq) : null);
                total.setDisplayValue(amount ? null : "合计");
                total.setCellType(amount ? CellTypeEnum.AMOUNT : CellTypeEnum.TEXT);
                total.setCellDimType(CellDimTypeEnum.DATADIMS);
                total.setSummary(true);
                total.setStyleInfo(new CellStyleInfo());
                cells.add(total);
            }
        }
        // Rows past the last record use a new empty ReportDetailData so their cells come out
        // blank. That record is not added to the report's list here; updateData adds records when
        // a cell of such a row is edited.
        for (int i = 0; i < rowCount; i++) {
            ReportDetailData record = i < records.size() ? records.get(i) : new ReportDetailData();
            List<Integer> nonEmptyCols = new ArrayList<>();
            for (int c = 0; c < columns.size(); c++) {
                CacheCell cell = recordCell(manager, columns.get(c), record, dataStartRow + i, c, customSeq);
                // An empty string also counts as empty. Each row's list of filled columns goes
                // into the non-empty map, keyed by sheet row.
                if (cell.getValue() != null && !"".equals(cell.getValue())) {
                    nonEmptyCols.add(c);
                }
                cells.add(cell);
            }
            meta.getRowNonEmptyValMap().put(dataStartRow + i, nonEmptyCols);
        }
        // The data source keeps the cells and layout that updateData, deleteRows and refreshTotals
        // read later; the sheet is built from the same list.
        dataSource.reset(cells, meta);
        Sheet sheet = new Sheet();
        for (CacheCell cell : cells) {
            sheet.addCell(cell);
        }
        return new Book(sheet);
    }

    /**
     * Only detail columns typed as amount are summed and edited as numbers; dimension columns
     * never are.
     */
    private static boolean isAmount(TemplateDim dim) {
        return dim.isDetailDim() && dim.getDetailDataType() == DetailDataType.AMOUNT;
    }

    /** The entity a column's values are picked from: the dimension's members, or the detail field's base data. */
    static String entity(TemplateDim dim) {
        // Dimension columns pick members: a subject dimension from the subject member entity, any
        // other dimension from the member entity.
        if (!dim.isDetailDim()) {
            return dim.getDimType() == DimensionType.SUBJECTS ? "fpm_membersubject" : "fpm_member";
        }
        // A detail column with a base data type picks from that entity. Otherwise the detail
        // type's extension value names the entity, and a null entity makes recordCell treat the
        // column as plain text.
        if (dim.getBaseDataType() != null && !dim.getBaseDataType().isEmpty()) {
            return dim.getBaseDataType();
        }
        return dim.getDetailDimType() == null ? null : dim.getDetailDimType().getExtVal();
    }

    private static CacheCell recordCell(ReportDataManagerV2 manager, TemplateDim dim, ReportDetailData record, int row, int col,
                                        Map<Long, Integer> customSeq) {
        // A null field (the column maps to no record field) leaves the cell value null.
        String field = ReportRepository.detailEntryField(dim, customSeq);
        Object value = field == null ? null : record.getValues().get(field);
        CacheCell cell = new CacheCell(row, col, value);
        cell.setStyleInfo(new CellStyleInfo());
        cell.setCellDimType(CellDimTypeEnum.DATADIMS);
        // The record id ties the cell to the record it was built from.
        cell.setDataId(record.getId());
        String entity = entity(dim);
        // The amount check comes first, so an amount detail column that also names an entity is
        // still edited as an amount. The stored value must be numeric text, because it is parsed
        // through its string form.
        if (isAmount(dim)) {
            cell.setCellType(CellTypeEnum.AMOUNT);
            cell.setValue(value == null ? null : new BigDecimal(value.toString()));
        } else if (entity != null) {
            cell.setCellType(CellTypeEnum.F7WIDGET);
            cell.setWidgetValue(entity);
            // The member map keeps the raw id under the column's dimension id; the display value
            // is the name looked up for that id.
            cell.getDimMemberMap().put(dim.getDimensionId(), value);
            cell.setDisplayValue(name(manager, dim, entity, value));
        } else {
            cell.setCellType(CellTypeEnum.TEXT);
            cell.setDisplayValue(value == null ? null : value.toString());
        }
        return cell;
    }

    /** The name of a member (from the system) or of a base data row (from its entity). */
    private static String name(ReportDataManagerV2 manager, TemplateDim dim, String entity, Object id) {
        // Only integer text is looked up as an id. Anything else is shown as it is: 'abc' shows
        // 'abc', while '1024' is looked up as id 1024.
        if (id == null || !id.toString().matches("-?\\d+")) {
            return id == null ? null : id.toString();
        }
        Long key = Long.valueOf(id.toString());
        // Members come from the system held in memory, with null when the dimension or member is
        // missing. Base data is read with one query per cell by id, giving null when no row has
        // that id.
        if (!dim.isDetailDim()) {
            Dimension dimension = manager.getSystem().getMainDimensionByDimensionId(dim.getDimensionId());
            DimMember member = dimension == null ? null
                    : dimension.getMemberList().stream().filter(m -> Objects.equals(m.getId(), key)).findFirst().orElse(null);
            return member == null ? null : member.getName();
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,name", new QFilter("id", "=", key).toArray());
        return row == null ? null : row.getString("name");
    }

    /**
     * Deleted records are skipped and blank or whitespace-only values are ignored. The result
     * stays null when no record has an amount, so an empty column shows an empty total rather than
     * zero. Example: 10, blank and 2.5 on live records plus 7 on a deleted one give 12.5.
     */
    private static BigDecimal sum(List<ReportDetailData> records, TemplateDim dim, Map<Long, Integer> customSeq) {
        String field = ReportRepository.detailEntryField(dim, customSeq);
        BigDecimal sum = null;
        for (ReportDetailData record : records) {
            Object value = field == null || record.isDeleted() ? null : record.getValues().get(field);
            if (value != null && !value.toString().trim().isEmpty()) {
                BigDecimal amount = new BigDecimal(value.toString().trim());
                sum = sum == null ? amount : sum.add(amount);
            }
        }
        return sum;
    }

    /**
     * Writes edited cells into their detail records (amounts as numbers, picked base data and members as ids) and
     * recomputes the total row.
     *
     * @return the edited amount and text cells and the totals that changed
     */
    static List<Cell> updateData(ReportDataManagerV2 manager, Collection<? extends Cell> cells, CellDataSource dataSource) {
        List<TemplateDim> columns = columns(manager.getReportTemplate());
        List<ReportDetailData> records = manager.getReport().getDetailDataList();
        Map<Long, Integer> customSeq = customSeq(manager);
        CacheCellMeta meta = dataSource.getMeta();
        List<Cell> changed = new ArrayList<>();
        for (Cell edited : cells) {
            CacheCell cell = dataSource.getCell(edited.getRow(), edited.getCol());
            // Turns the sheet row into a record index through the stored row offset. Edits outside
            // the record rows, in total cells or in columns past the visible ones are ignored.
            int index = edited.getRow() - meta.getRowOffSet();
            if (cell == null || cell.isSummary() || index < 0 || index > meta.getMaxRow() - meta.getRowOffSet()
                    || edited.getCol() >= columns.size()) {
                continue;
            }
            // a blank row below the records: the records up to it are added, saving stores those that are edited
            while (records.size() <= index) {
                // Example: with 3 records and an edit at index 5, three empty records are appended
                // (indexes 3, 4 and 5), so list index and sheet row keep matching.
                records.add(new ReportDetailData());
            }
            // Edits on a row whose record was deleted are dropped; deleteRows cleared those cells.
            if (records.get(index).isDeleted()) {
                continue;
            }
            TemplateDim dim = columns.get(edited.getCol());
            String field = ReportRepository.detailEntryField(dim, customSeq);
            if (field == null) {
                continue;
            }
            // The new value wins, otherwise the cell's value is used; trimmed text that is empty
            // clears the field to null.
            Object newValue = edited.getNewValue() != null ? edited.getNewValue() : edited.getValue();
            String text = newValue == null ? "" : newValue.toString().trim();
            Object value;
            // Converts by the cell type that recordCell set: amounts become BigDecimal, lookups
            // become a Long when the text is an integer and stay text otherwise, and text stays a
            // string.
            if (cell.getCellType() == CellTypeEnum.AMOUNT) {
                value = text.isEmpty() ? null : new BigDecimal(text);
            } else if (cell.getCellType() == CellTypeEnum.F7WIDGET) {
                value = text.isEmpty() ? null : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
            } else {
                value = text.isEmpty() ? null : text;
            }
            ReportDetailData record = records.get(index);
            record.getValues().put(field, value);
            // The field is also added to the record's edited fields, next to the new value.
            record.getEditedFields().add(field);
            cell.setValue(value);
            // Lookup cells take the display name the client sent, or look it up, and are not put
            // in the returned list. Amount and text cells are put in it: text cells show their
            // value and amount cells have no display text.
            if (cell.getCellType() == CellTypeEnum.F7WIDGET) {
                cell.getDimMemberMap().put(dim.getDimensionId(), value);
                cell.setDisplayValue(edited.getDisplayValue() != null ? edited.getDisplayValue()
                        : name(manager, dim, cell.getWidgetValue().toString(), value));
            } else {
                cell.setDisplayValue(cell.getCellType() == CellTypeEnum.TEXT ? (String) value : null);
                changed.add(cell);
            }
            // Each edited cell is marked dirty and written back before the totals are recomputed;
            // refreshTotals sums the records, not the cells.
            cell.setDirty(true);
            dataSource.updateCell(cell);
        }
        changed.addAll(refreshTotals(manager, dataSource));
        return changed;
    }

    /** Marks the detail records on the sheet rows deleted and clears their cells; gives those and the changed totals. */
    static List<Cell> deleteRows(ReportDataManagerV2 manager, Collection<Integer> sheetRows, CellDataSource dataSource) {
        List<ReportDetailData> records = manager.getReport().getDetailDataList();
        CacheCellMeta meta = dataSource.getMeta();
        List<Cell> changed = new ArrayList<>();
        for (Integer row : sheetRows) {
            // Only sheet rows that hold an existing record are touched; blank entry rows and
            // header rows are skipped. Deleted records stay in the list with the mark, so the
            // indexes of later rows do not shift.
            int index = row - meta.getRowOffSet();
            if (index < 0 || index >= records.size()) {
                continue;
            }
            records.get(index).setDeleted(true);
            // Scans every cell in the data source for this row; cells that are already empty are
            // left alone and not reported.
            for (CacheCell cell : dataSource.getAllCell()) {
                if (cell.getRow() == row && cell.getValue() != null) {
                    cell.setValue(null);
                    cell.setDisplayValue(null);
                    dataSource.updateCell(cell);
                    changed.add(cell);
                }
            }
        }
        changed.addAll(refreshTotals(manager, dataSource));
        return changed;
    }

    /** Adds up the amount columns into the total row; gives the totals that changed. */
    static List<Cell> refreshTotals(ReportDataManagerV2 manager, CellDataSource dataSource) {
        List<Cell> changed = new ArrayList<>();
        CacheCellMeta meta = dataSource.getMeta();
        // Without a stored layout there is nothing to recompute.
        if (meta == null) {
            return changed;
        }
        List<TemplateDim> columns = columns(manager.getReportTemplate());
        Map<Long, Integer> customSeq = customSeq(manager);
        // Goes through every registered total row column by column, skipping columns that have no
        // total cell or are not amount columns.
        for (Integer row : meta.getTotalRowSet()) {
            for (int c = 0; c < columns.size(); c++) {
                CacheCell total = dataSource.getCell((int) row, c);
                if (total == null || !isAmount(columns.get(c))) {
                    continue;
                }
                BigDecimal sum = sum(manager.getReport().getDetailDataList(), columns.get(c), customSeq);
                Object old = total.getValue();
                // Compared by numeric value, so 10 and 10.00 count as equal and are not reported;
                // a change between null and a number is always reported.
                if (old == null ? sum != null : sum == null || new BigDecimal(old.toString()).compareTo(sum) != 0) {
                    total.setValue(sum);
                    dataSource.updateCell(total);
                    changed.add(total);
                }
            }
        }
        return changed;
    }
}
