package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Loads, edits and saves the summary report a sum plan page shows, counts its subordinates and offsets its internal
 * amounts.
 */
public interface ISumPlanManageController {

    /** Loads the report of the selected card (the sum plan's first summary report at first) as the page's header asks. */
    void load(Long sumPlanId, Long systemId, SumPlanLoadType loadType);

    /** The report the page shows; an empty report before one is loaded. */
    IReportDataManagerV2 getManagerFromCache();

    void updateReportData(List<Cell> cells);

    /** Saves the page's edited report data. */
    void save();

    /** Counts the subordinate plans and summaries of the sum plan and shows the counts. */
    void countSumPlan(Long sumPlanId);

    /** Offsets the amounts the sum plan's orgs plan with each other. */
    void interiorOffset(Long sumPlanId);

    void release();
}
