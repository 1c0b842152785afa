/*
 * Exports the fund position analysis for the given header as one sheet named "Sheet1". The
 * analysis book is built by the controller as type POSITION and laid out by sheetRows().
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 资金头寸表导出：按查询条件计算的头寸分析表，一个工作表。
 */
public class FundPosFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;

    public FundPosFormsExportImpl(AnalysisHeader header) {
        this.header = header;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("资金头寸表", "FundPosFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Book book = AnalysisReportManageController.buildAnalysisBook(AnalysisReportType.POSITION, header);
        // A null book yields an empty map, which makes export() return its no-data failure.
        return book == null ? Collections.emptyMap() : Collections.singletonMap("Sheet1", sheetRows(book));
    }
}
