/*
 * Supplies the export base class with a file name and a sheet map for the linked-search analysis,
 * using the header and show parameter given at construction. The analysis book is recomputed by
 * the controller for the link-search type, and only the page caption is read from the show
 * parameter.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 联查分析导出：按查询条件计算的多维分析表，一个工作表；文件名取页面标题。
 */
public class ReportPlanSearchAnalyseFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;
    private final FormShowParameter showParameter;

    public ReportPlanSearchAnalyseFormsExportImpl(AnalysisHeader header, FormShowParameter showParameter) {
        this.header = header;
        this.showParameter = showParameter;
    }

    @Override
    protected String getFileName() {
        // A missing show parameter, or a null or empty caption, falls back to the localized
        // default name; ".xls" is appended in both cases, e.g. caption "Q3 plan" gives "Q3
        // plan.xls".
        String caption = showParameter == null ? null : showParameter.getCaption();
        return (caption == null || caption.isEmpty()
                ? ResManager.loadKDString("查询分析", "ReportPlanSearchAnalyseFormsExportImpl_0", "tmc-fpm-business") : caption) + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Book book = AnalysisReportManageController.buildAnalysisBook(AnalysisReportType.LINK_SEARCH_ANALYSE, header);
        // When the controller builds no book, an empty map is returned and the workbook has no
        // sheets; otherwise the whole book becomes one sheet named "Sheet1".
        return book == null ? Collections.emptyMap() : Collections.singletonMap("Sheet1", sheetRows(book));
    }
}
