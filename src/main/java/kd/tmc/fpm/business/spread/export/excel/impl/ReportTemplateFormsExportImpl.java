/*
 * Builds the fill-in template workbook for a list of plan reports. Each report row is queried by
 * id, then loaded with its fund plan system and laid out by a fresh data manager into a temporary
 * page cache. The first sheet of that book is stored under the report's bill number. Sheets come
 * in bill-number order because the query sorts by billno and the LinkedHashMap keeps insertion
 * order.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;

/**
 * 计划编制表的填报模板：每张报表一个工作表（以单据编号命名），内容为报表在电子表格上的布局（表头与当前金额），
 * 填好后可按同样的位置导入。
 */
public class ReportTemplateFormsExportImpl extends AbsReportFormsExportExcel {

    private final List<Long> reportIds;

    public ReportTemplateFormsExportImpl(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("资金计划填报模板", "ReportTemplateFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        ReportRepository repository = new ReportRepository();
        // Ids with no report row are skipped, since only queried rows are iterated.
        for (DynamicObject dy : QueryServiceHelper.query("fpm_report", "id,billno,bodysys.id", new QFilter("id", "in", reportIds).toArray(), "billno")) {
            FundPlanSystem system = repository.loadSystem(dy.getLong("bodysys.id"));
            Report report = repository.loadReport(dy.getLong("id"), system);
            ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
            // Page members are chosen before buildBook lays out the book, with no explicit
            // selection passed.
            manager.selectPageMembers(null);
            // Each report gets its own cache under a random key, and the finally block clears it
            // even when building fails.
            FpmPageCacheService cache = new FpmPageCacheService("export-" + UUID.randomUUID());
            try {
                // Only the first sheet of the built book is taken; a later report with the same
                // bill number would replace the earlier sheet.
                sheets.put(dy.getString("billno"), BookRows.of(manager.buildBook(new CellDataSource(cache)), null).values().iterator().next());
            } finally {
                cache.clear();
            }
        }
        return sheets;
    }
}
