package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Loads, edits, saves and moves through its statuses the plan report a page shows.
 */
public interface IReportManageController {

    /** Loads the report and shows it. */
    void loadReportByParam(BizReportQueryParam param);

    /** Reloads the open report from the store with the given page members and shows it. */
    void refreshReport(BizReportRefreshParam param);

    /** Takes edited cell values into the page's report data and shows the cells they change. */
    void updateReportData(List<Cell> cells);

    /** Takes base data picked in widget cells into the page's cells. */
    void copyDataHandle(List<Cell> cells);

    /** Removes the data rows of the event's sheet rows. */
    void deleteRows(AskExecuteEvent event);

    /** Saves the page's edited report data. */
    void saveReport();

    void submitReport();

    void unSubmit();

    void audit();

    void unAudit();

    /** Fills plan (or only reference) amounts from the smart-fetched reference amounts. */
    void smartGetVal(boolean updatePlanAmt);

    /** Clears the total rows of a detail report. */
    void clearTotalRows();

    /** Sums the given amount cells into the total rows of a detail report. */
    void updateTotalRows(List<Cell> cells);

    /** Drops what the page keeps of the report's sheet. */
    void release();
}
