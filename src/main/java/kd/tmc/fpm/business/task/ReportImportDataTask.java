/*
 * Scheduled task that imports a filled-in template workbook. read loads the uploaded .xls from the
 * temp file cache into text rows per sheet. For each sheet in workbook order, importSheet finds
 * the report by bill number and rebuilds the book layout the same way the template export does. It
 * then compares each non-summary data cell with the text at the same row and column, and passes
 * only the changed cells to the data manager, saving only when it reports changes. The first
 * runtime failure stops the import and is fed back as errorMessage.
 */
package kd.tmc.fpm.business.task;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 导入填报模板（参数 reportFileUrl：上传的工作簿）：每个工作表按名称（单据编号）对应一张暂存的计划编制表，表中与报表布局
 * 同位置的可填金额单元格写入报表的计划金额并保存。结果（success，失败时 errorMessage）反馈给调度发起页面。
 */
public class ReportImportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            // Sheets are processed one at a time; a failing sheet stops the loop, and later sheets
            // are not imported.
            Map<String, List<List<String>>> sheets = read(String.valueOf(params.get("reportFileUrl")));
            for (Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()) {
                importSheet(sheet.getKey(), sheet.getValue());
            }
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("errorMessage", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    private static Map<String, List<List<String>>> read(String url) {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        // The upload is found by URL in the temp file cache, and HSSFWorkbook reads only the .xls
        // format the exports produce.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in == null) {
                throw new IllegalStateException(ResManager.loadKDString("导入文件不存在。", "ReportImportDataTask_0", "tmc-fpm-business"));
            }
            try (HSSFWorkbook workbook = new HSSFWorkbook(in)) {
                for (Sheet sheet : workbook) {
                    List<List<String>> rows = new ArrayList<>();
                    // A missing row is kept as an empty list, so row indexes stay aligned with the
                    // report layout.
                    for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                        List<String> row = new ArrayList<>();
                        Row sheetRow = sheet.getRow(r);
                        // Missing cells become empty strings, so column positions are preserved.
                        for (int c = 0; sheetRow != null && c < sheetRow.getLastCellNum(); c++) {
                            org.apache.poi.ss.usermodel.Cell cell = sheetRow.getCell(c);
                            // Numeric cells become plain text without exponent or trailing zeros,
                            // e.g. 1500.0 becomes "1500".
                            row.add(cell == null ? "" : cell.getCellType() == CellType.NUMERIC
                                    ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString() : cell.toString());
                        }
                        rows.add(row);
                    }
                    sheets.put(sheet.getSheetName(), rows);
                }
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(ResManager.loadKDString("导入文件不是有效的工作簿。", "ReportImportDataTask_1", "tmc-fpm-business"), e);
        }
        return sheets;
    }

    private static void importSheet(String billNo, List<List<String>> rows) {
        // The sheet name must equal the report's bill number.
        DynamicObject dy = QueryServiceHelper.queryOne("fpm_report", "id,bodysys.id,billstatus", new QFilter("billno", "=", billNo).toArray());
        if (dy == null) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("编制表%s不存在。", "ReportImportDataTask_2", "tmc-fpm-business"), billNo));
        }
        // A report not in status A fails the whole import at this sheet.
        if (!"A".equals(dy.getString("billstatus"))) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("编制表%s不是暂存状态，不能导入。", "ReportImportDataTask_3", "tmc-fpm-business"), billNo));
        }
        ReportRepository repository = new ReportRepository();
        FundPlanSystem system = repository.loadSystem(dy.getLong("bodysys.id"));
        Report report = repository.loadReport(dy.getLong("id"), system);
        // Built with the same arguments and page selection as the template export, so cell
        // positions match the sheets produced there.
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
        manager.selectPageMembers(null);
        FpmPageCacheService cache = new FpmPageCacheService("import-" + UUID.randomUUID());
        try {
            CellDataSource dataSource = new CellDataSource(cache);
            manager.buildBook(dataSource);
            List<Cell> edited = new ArrayList<>();
            for (CacheCell cell : dataSource.getAllCell()) {
                // Only non-summary data-dimension cells are read; cells beyond the sheet's rows or
                // columns are skipped and keep their values.
                if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.isSummary()
                        || cell.getRow() >= rows.size() || cell.getCol() >= rows.get(cell.getRow()).size()) {
                    continue;
                }
                String text = rows.get(cell.getRow()).get(cell.getCol()).trim();
                // An empty cell clears the amount; non-numeric text throws and aborts the import.
                BigDecimal value = text.isEmpty() ? null : new BigDecimal(text);
                BigDecimal old = cell.getValue() == null ? null : new BigDecimal(cell.getValue().toString());
                // Values are compared ignoring scale, so "100" against a stored 100.00 is no
                // change.
                if (!Objects.equals(value == null ? null : value.stripTrailingZeros(), old == null ? null : old.stripTrailingZeros())) {
                    Cell change = new Cell(cell.getRow(), cell.getCol(), value);
                    change.setNewValue(value);
                    edited.add(change);
                }
            }
            manager.updateData(edited, dataSource);
            // Saving happens only when the manager reports dirty data, passing the changed data
            // and the deleted ids.
            if (manager.hasDirty()) {
                repository.saveReportData(manager.getReport(), manager.getChangedData(), manager.getDeletedDataIds());
            }
        } finally {
            cache.clear();
        }
    }
}
