/*
 * Declares what an analysis report page asks of its controller. The controller loads a report, a
 * sum plan's sub-report or a statistics template, computes a template's statistics for a sum plan,
 * and releases cached data.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 分析报表控制器：按查询条件从计划编制数据计算分析报表，交给界面绘制。
 */
public interface IAnalysisReportManageController {

    void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header);

    /** 汇总方案下级报表（子表）查询。 */
    void loadSumPlanSubReport(AnalysisHeader header);

    /** 加载统计分析模板。 */
    void loadAnalysisTemplate(Long templateId);

    /** 按统计分析模板统计汇总方案的数据。 */
    void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader header);

    /** 释放本页缓存的分析数据。 */
    void release();
}
