package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The plan report page as the report controller drives it.
 */
public interface IReportManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /** Draws the whole sheet; null when there is nothing to draw. */
    void refreshBook(Book book);

    void updateCell(List<Cell> cells);

    void cleanCell(List<Cell> cells);

    void cellFormulaUpdate(List<FormulaCell> formulaCells);

    /** Shows the members chosen for the page dimensions; isChange sets them without change events. */
    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /** Shows the buttons that fit the report's status. */
    void refreshPageControl();

    /** Sets header fields (field key to value). */
    void refreshFields(Map<String, Object> map);

    void showWarnMessage(String warnMessage);
}
