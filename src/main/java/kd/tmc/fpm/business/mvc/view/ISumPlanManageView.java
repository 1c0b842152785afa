package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The sum plan page as the sum plan controller drives it.
 */
public interface ISumPlanManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /** How the summary report is to be loaded: data status, approved amounts, page members. */
    SumPlanHeader getReferIndex(boolean needApprovedAmt);

    /** Draws the summary report; null when there is nothing to draw. */
    void refreshBook(Book book);

    void updateCell(List<Cell> cells);

    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    void refreshFields(Map<String, Object> map);

    /** Shows the counts of the subordinate plans and summaries. */
    void refreshCnt(SumPlanRecordCount recordCount);

    /** Told whether the summary report loaded, with the reasons when it did not. */
    void loadCallback(boolean loadSuccess, List<String> messageList);

    void showWarnMessage(String warnMessage);
}
