/*
 * Background operation on plan reports, chosen by opKey; only recalculateamttask does work.
 * reportIds turns the input ids into report ids, expanding summary plans into their original
 * reports. For each enabled report, recalculateAmt sums the hold amounts of undeleted execution
 * records per data row, splitting pre-occupy writes from the rest. It converts the sums from unit
 * ONE into each row's unit and saves the report, and the ids done are fed back.
 */
package kd.tmc.fpm.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 计划表的后台操作，按参数 opKey 执行。recalculateamttask（额度重算）：所选计划编制表（entityNumber 为 fpm_report；为
 * fpm_reportplansum 时取汇总编制单据的 originalreportids）中已生效的，其数据行 maindimentry 的锁定金额 lockamt、实际金额
 * realamt 按未删除的计划执行记录（fpm_executeplan，占用分录 hold_entryentity 的 hold_reportdataid、hold_amt，元）重算：
 * 预占写入的净额为锁定金额，实占写入的净额为实际金额，换算为数据行的金额单位（缺省取报表的）。反馈重算的报表id（ids）。
 */
public class ReportAsyncOpTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> done = new ArrayList<>();
        // Any other opKey leaves done empty, so the feedback is an empty ids list.
        if ("recalculateamttask".equals(params.get("opKey"))) {
            for (Object reportId : reportIds(params)) {
                DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
                // Missing reports and reports not in the enabled status are skipped and left out
                // of ids.
                if (report != null && ReportStatus.ENABLE == ReportStatus.getByVal(report.getString("planstatus"))) {
                    recalculateAmt(report);
                    done.add(report.getLong("id"));
                }
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("ids", done);
        feedbackCustomdata(result);
    }

    private static List<Object> reportIds(Map<String, Object> params) {
        // The copy leaves the caller's list unchanged; a missing ids parameter throws here.
        List<Object> ids = new ArrayList<>((List<?>) params.get("ids"));
        if (!"fpm_reportplansum".equals(params.get("entityNumber"))) {
            return ids;
        }
        List<Object> reportIds = new ArrayList<>(ids.size());
        for (DynamicObject sum : QueryServiceHelper.query("fpm_reportplansum", "originalreportids",
                new QFilter("id", "in", ids).toArray())) {
            // the original reports are held as a comma-separated id string, e.g. "888,250"
            for (String id : String.valueOf(sum.get("originalreportids")).split(",")) {
                // Blank and non-numeric pieces are dropped, including the "null" text of a missing
                // value, e.g. "888, ,250" gives 888 and 250; a report listed by two summaries
                // appears twice and is recalculated twice.
                if (id.trim().matches("\\d+")) {
                    reportIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        return reportIds;
    }

    private static void recalculateAmt(DynamicObject report) {
        // Index 0 is the lock amount and index 1 the real amount; both start at zero, so rows with
        // no execution records are reset to zero.
        Map<Long, BigDecimal[]> amtMap = new HashMap<>(16);
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            amtMap.put(row.getLong("id"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        }
        QFilter filter = new QFilter("deleteflag", "=", "0")
                .and("hold_entryentity.hold_reportdataid", "in", new ArrayList<>(amtMap.keySet()));
        for (DynamicObject hold : QueryServiceHelper.query("fpm_executeplan",
                "planexecuteop,hold_entryentity.hold_reportdataid,hold_entryentity.hold_amt", filter.toArray())) {
            BigDecimal[] amts = amtMap.get(hold.getLong("hold_entryentity.hold_reportdataid"));
            BigDecimal amt = hold.getBigDecimal("hold_entryentity.hold_amt");
            // Record entries pointing at data rows outside this report, or having a null amount,
            // are ignored.
            if (amts == null || amt == null) {
                continue;
            }
            // Pre-occupy writes add to the lock amount, and every other op type adds to the real
            // amount; amounts are added as signed values.
            int index = PlanExecuteOpType.PRE_OCCUPY_WRITE.getValue().equals(hold.getString("planexecuteop")) ? 0 : 1;
            amts[index] = amts[index].add(amt);
        }
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            // The row's unit wins over the report's; an unknown unit number falls back to ONE,
            // which leaves the amount unconverted.
            String unitNumber = row.getString("amountunit") == null ? report.getString("amountunit") : row.getString("amountunit");
            AmountUnit unit = AmountUnit.getByNumber(unitNumber) == null ? AmountUnit.ONE : AmountUnit.getByNumber(unitNumber);
            BigDecimal[] amts = amtMap.get(row.getLong("id"));
            row.set("lockamt", toUnit(amts[0], unit));
            row.set("realamt", toUnit(amts[1], unit));
        }
        // The whole report is saved once, after all rows are set.
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    private static BigDecimal toUnit(BigDecimal amount, AmountUnit unit) {
        BigDecimal converted = AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE), AmountUnit.convert(unit), amount);
        // Zero is written as plain ZERO, and other values lose trailing zeros without keeping a
        // negative scale, e.g. 1500.00 strips to 1.5E+3 but is re-parsed from "1500" into 1500.
        return converted.signum() == 0 ? BigDecimal.ZERO : new BigDecimal(converted.stripTrailingZeros().toPlainString());
    }
}
