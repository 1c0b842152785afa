/*
 * Builds one sheet per execution-bias record. Each record's source is resolved to a plan report;
 * for a summary plan this is the first report it summarises. Each kept data row of that report
 * becomes one sheet row. The rows can be narrowed by the record's page-dimension members, and a
 * summary plan can add approved amounts taken from its approval record. Columns are labelled with
 * ReportPlanFormsExportImpl.headerOf, and member ids are shown as names looked up in two member
 * entities.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;

/**
 * 执行偏差分析导出：每条偏差分析记录（fpm_execbiasanalys）一个工作表（以单据编号命名），来源计划编制表（汇总计划取其被汇总的计划编制表）
 * 的每个数据行（maindimentry）一行：维度成员名称、计划金额、实际金额、偏差金额（计划 - 实际）、偏差率（偏差 / 计划，计划为 0 时空），
 * 汇总计划按表头显示已核定金额时再加核定金额列。
 */
public class ExecBiasPlanFormsExportImpl extends AbsReportFormsExportExcel {

    /**
     * These are the same nine member fields, in the same order, as in ReportPlanFormsExportImpl.
     */
    private static final List<String> MEMBER_FIELDS = Arrays.asList("orgmem", "subjectmem", "periodmem", "currencymem",
            "companymem", "settletypemem", "extmem1", "extmem2", "extmem3");

    private final Set<Long> execBiasIds;
    private final Long systemId;
    /** 偏差分析记录 -> 页面维度选中的成员，数据行须含全部这些成员；为空不限 */
    private final Map<Long, List<Long>> pageDimMemberIdMap;
    /** 汇总计划来源的偏差分析记录 -> 汇总表头 */
    private final Map<Long, SumPlanHeader> reportHeaderMap;

    public ExecBiasPlanFormsExportImpl(Set<Long> execBiasIds, Long systemId, Map<Long, List<Long>> pageDimMemberIdMap,
                                       Map<Long, SumPlanHeader> reportHeaderMap) {
        this.execBiasIds = execBiasIds;
        this.systemId = systemId;
        // A null map becomes empty, so get() returns null and no page filtering is applied.
        this.pageDimMemberIdMap = pageDimMemberIdMap == null ? new HashMap<>() : pageDimMemberIdMap;
        // This map is not null-guarded, and buildSheets() calls get() on it, so callers must pass
        // a non-null map.
        this.reportHeaderMap = reportHeaderMap;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("执行偏差分析", "ExecBiasPlanFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        // Only the requested records whose bodysys equals systemId are loaded, ordered by billno,
        // so the sheets follow bill-number order.
        QFilter filter = new QFilter("id", "in", execBiasIds).and("bodysys", "=", systemId);
        for (DynamicObject bias : BusinessDataServiceHelper.load("fpm_execbiasanalys", "id,billno,sourcebilltype,sourcebill", filter.toArray(), "billno")) {
            Long sourceId = bias.getLong("sourcebill.id");
            boolean sumPlan = SourceBillType.SUMPLAN == SourceBillType.getStatusByVal(bias.getString("sourcebilltype"));
            // For a summary plan the sheet is built from one summarised report, while approved
            // amounts are still read by the summary plan's own id.
            Long reportId = sumPlan ? reportOfSumPlan(sourceId) : sourceId;
            DynamicObject report = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
            // A record whose report cannot be resolved or loaded gets no sheet. If no record
            // yields a sheet, export() returns the failure message.
            if (report == null) {
                continue;
            }
            SumPlanHeader header = reportHeaderMap.get(bias.getLong("id"));
            // The approved-amount column appears only for summary-plan sources whose header's
            // showApprovedAmt is Boolean.TRUE. A null flag counts as off.
            Map<Long, BigDecimal> approvedAmts = sumPlan && header != null && Boolean.TRUE.equals(header.getShowApprovedAmt())
                    ? approvedAmts(sourceId) : null;
            // Sheets are keyed by bill number; a repeated bill number replaces the earlier rows
            // and keeps the first position.
            sheets.put(bias.getString("billno"), rows(report, pageDimMemberIdMap.get(bias.getLong("id")), approvedAmts));
        }
        return sheets;
    }

    private static Long reportOfSumPlan(Long sumPlanId) {
        DynamicObject sumPlan = QueryServiceHelper.queryOne("fpm_reportplansum", "originalreportids", new QFilter("id", "=", sumPlanId).toArray());
        // Only the first comma-separated id is used; for example, "101,102" gives 101. A missing
        // summary plan gives null.
        return sumPlan == null ? null : Long.valueOf(sumPlan.getString("originalreportids").split(",")[0]);
    }

    private static Map<Long, BigDecimal> approvedAmts(Long sumPlanId) {
        // Amounts are keyed by report data row id. With no approval record the map stays empty, so
        // the column is present but blank.
        Map<Long, BigDecimal> amts = new HashMap<>(16);
        ApprovedAmountRecord record = new SumPlanRepository().loadApprovedAmtBySumId(sumPlanId);
        if (record != null) {
            for (ApprovedAmountAmtInfo info : record.getAmountAmtInfoList()) {
                amts.put(info.getReportDataId(), info.getApprovedAmt());
            }
        }
        return amts;
    }

    private static List<List<Object>> rows(DynamicObject report, List<Long> pageMembers, Map<Long, BigDecimal> approvedAmts) {
        List<DynamicObject> dataRows = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            List<Long> members = new ArrayList<>();
            MEMBER_FIELDS.forEach(field -> members.add(row.getLong(field)));
            // A row is kept only when its nine member ids include every page member. For example,
            // page members [5, 9] keep a row whose members contain both 5 and 9.
            if (pageMembers == null || members.containsAll(pageMembers)) {
                dataRows.add(row);
            }
        }
        List<String> fields = new ArrayList<>();
        for (String field : MEMBER_FIELDS) {
            // A member column appears only if some kept row has a non-zero id there. Filtering can
            // therefore drop columns that the full report would show.
            if (dataRows.stream().anyMatch(row -> row.getLong(field) != 0L)) {
                fields.add(field);
            }
        }
        List<Object> memberIds = new ArrayList<>();
        // Zero ids from unset members are included; they simply find no name.
        dataRows.forEach(row -> fields.forEach(field -> memberIds.add(row.getLong(field))));
        Map<Long, String> names = new HashMap<>(16);
        for (String entity : Arrays.asList("fpm_member", "fpm_membersubject")) {
            // Both entities are queried with the same ids; when an id exists in both, the
            // fpm_membersubject name, read second, wins.
            for (DynamicObject member : QueryServiceHelper.query(entity, "id,name", new QFilter("id", "in", memberIds).toArray())) {
                names.put(member.getLong("id"), member.getString("name"));
            }
        }
        List<List<Object>> rows = new ArrayList<>();
        List<Object> header = new ArrayList<>();
        fields.forEach(field -> header.add(ReportPlanFormsExportImpl.headerOf(field)));
        header.add(ResManager.loadKDString("计划金额", "ExecBiasPlanFormsExportImpl_1", "tmc-fpm-business"));
        header.add(ResManager.loadKDString("实际金额", "ExecBiasPlanFormsExportImpl_2", "tmc-fpm-business"));
        header.add(ResManager.loadKDString("偏差金额", "ExecBiasPlanFormsExportImpl_3", "tmc-fpm-business"));
        header.add(ResManager.loadKDString("偏差率", "ExecBiasPlanFormsExportImpl_4", "tmc-fpm-business"));
        if (approvedAmts != null) {
            header.add(ResManager.loadKDString("已核定金额", "ExecBiasPlanFormsExportImpl_5", "tmc-fpm-business"));
        }
        rows.add(header);
        for (DynamicObject row : dataRows) {
            List<Object> cells = new ArrayList<>();
            // An id with no name gives null, which the base class leaves as an empty cell.
            fields.forEach(field -> cells.add(names.get(row.getLong(field))));
            BigDecimal plan = row.getBigDecimal("planamt") == null ? BigDecimal.ZERO : row.getBigDecimal("planamt");
            BigDecimal real = row.getBigDecimal("realamt") == null ? BigDecimal.ZERO : row.getBigDecimal("realamt");
            BigDecimal bias = plan.subtract(real);
            cells.add(plan);
            cells.add(real);
            cells.add(bias);
            // The bias rate is rounded to four places, HALF_UP. For plan 200 and actual 150, the
            // bias is 50 and the rate is 0.2500. A zero plan gives a blank cell instead of
            // dividing by zero.
            cells.add(plan.signum() == 0 ? null : bias.divide(plan, 4, RoundingMode.HALF_UP));
            if (approvedAmts != null) {
                // The approved amount is matched by the data row's own id; a row without one is
                // left blank.
                cells.add(approvedAmts.get(row.getLong("id")));
            }
            rows.add(cells);
        }
        return rows;
    }
}
