/*
 * Bundles the record, report, rows and lookup maps with Lombok accessors; unlike the other models
 * here, it is not Serializable.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import lombok.Getter;
import lombok.Setter;

/**
 * 金额核定界面初始化所需的数据：核定记录、汇总报表、所选汇总行与下级编报主体。
 */
@Getter
@Setter
public class ApprovedAmountRecordMore {

    private ApprovedAmountRecord record;
    private Report sumPlanReport;
    /**
     * Summary rows as EvalReportData, which adds the cell's id string to ReportData.
     */
    private List<EvalReportData> reportDataList;
    /** 汇总编报主体的全部下级成员 */
    private List<Long> allSubOrgIds;
    /** 自定义维度id -> 序号 */
    private Map<Long, Integer> customDimSeqMap;
    /** 汇总币别 -> 折算进该币别的币别 */
    private Map<Long, List<Long>> currencyListMap;
}
