/*
 * Builds the execution-record link-up data for chosen report data rows. loadPlans fetches the
 * non-deleted execution records of the body system whose hold entries reference those rows, then
 * loads each one in full. groupHolds turns their matching hold entries into (record, hold) pairs,
 * sorts them and groups them by business bill and report data id. The beforeLoad methods return
 * only the key of each group or record; the load methods rebuild the same list and, when the param
 * carries last-page id lists, keep only the keys those lists name. Amounts are converted from yuan
 * into the requested unit.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.common.enums.ExecutePlanOpTypeEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 执行记录：体系（bodysys）下未删除（deleteflag 为 "0"）的计划执行记录（fpm_executeplan），其占用分录 hold_entryentity 的
 * hold_reportdataid 为所选报表数据行、hold_amt 为占用该行的金额（元，负数为释放）。表头：billno、planexecuteop（执行操作）、
 * execopstatus、execfailreason、reportorg、reporttype、subjectmem、currencymem、rate、realamtcurrency、realamt、executedate、
 * 业务单据 bizbillid、bizbillcode、billbizetype（单据表单）、billstatus、bizbillcurrency、bizbillamt、bizorg、creator、createtime，
 * 关联执行记录 originalrecordid、relaterecordid。
 */
public class ReportLinkExecRecordBizServiceImpl implements IReportLinkExecRecordBizService {

    /**
     * One key per group, taken from its first pair; all pairs in a group share the business bill
     * id and the report data id.
     */
    @Override
    public FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO param) {
        List<ExecRecordVO> keys = new ArrayList<>();
        for (List<Object[]> holds : groupHolds(param).values()) {
            ExecRecordVO vo = new ExecRecordVO();
            // Element 0 of a pair is the execution record, element 1 its hold entry row.
            DynamicObject plan = (DynamicObject) holds.get(0)[0];
            vo.setBizBillId(plan.getLong("bizbillid"));
            vo.setReportDataId(((DynamicObject) holds.get(0)[1]).getLong("hold_reportdataid"));
            keys.add(vo);
        }
        return FpmOperateResult.success(keys);
    }

    @Override
    public FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO param) {
        List<ExecRecordVO> records = new ArrayList<>();
        // The two lists are read side by side: the bill at index i and the report data at index i
        // form one key, checked in inBatch.
        List<Long> batchBills = param.getLastPageBizBillIds();
        List<Long> batchData = param.getLastPageReportDataIds();
        for (List<Object[]> holds : groupHolds(param).values()) {
            DynamicObject first = (DynamicObject) holds.get(0)[0];
            Long bizBillId = first.getLong("bizbillid");
            Long reportDataId = ((DynamicObject) holds.get(0)[1]).getLong("hold_reportdataid");
            // A missing or empty bill list means no page filter, so every group is returned.
            if (batchBills != null && !batchBills.isEmpty() && !inBatch(batchBills, batchData, bizBillId, reportDataId)) {
                continue;
            }
            ExecRecordVO vo = new ExecRecordVO();
            vo.setBizBillId(bizBillId);
            vo.setReportDataId(reportDataId);
            // bizorg may come back as a reference object or as a plain value; the name is shown
            // for the first and the raw string for the second.
            vo.setBizOrg(first.get("bizorg") instanceof DynamicObject ? first.getString("bizorg.name") : first.getString("bizorg"));
            // Header fields come from the group's first record only.
            vo.setBillBizType(idText(first.get("billbizetype")));
            vo.setBizBillCode(first.getString("bizbillcode"));
            vo.setBizBillCurrencyId(id(first.get("bizbillcurrency")));
            vo.setBizBillAmt(first.getBigDecimal("bizbillamt"));
            vo.setRealAmtCurrencyId(id(first.get("realamtcurrency")));
            // Four buckets of absolute amounts: 0 pre-occupied, 1 pre-occupation released, 2
            // written, 3 write released, matching the setters below.
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            for (Object[] hold : holds) {
                DynamicObject plan = (DynamicObject) hold[0];
                Date executeDate = plan.getDate("executedate");
                // Keeps the latest non-null execute date across the group.
                if (executeDate != null && (vo.getExecuteDate() == null || executeDate.after(vo.getExecuteDate()))) {
                    vo.setExecuteDate(executeDate);
                }
                String opName = ExecutePlanOpTypeEnum.getName(plan.getString("planexecuteop"));
                // An op code that getName cannot name is left out, and each name is listed once.
                if (opName != null && !vo.getPlanExecuteOpList().contains(opName)) {
                    vo.getPlanExecuteOpList().add(opName);
                }
                BigDecimal amt = ((DynamicObject) hold[1]).getBigDecimal("hold_amt");
                // A missing hold amount counts as zero.
                amt = amt == null ? BigDecimal.ZERO : amt;
                // The index is 0 for PRE_OCCUPY_WRITE records and 2 for any other op, plus 1 when
                // the amount is negative (a release); e.g. a hold of -300 on a non-pre-occupy
                // record goes to index 3 and adds 300.
                int index = (PlanExecuteOpType.PRE_OCCUPY_WRITE.getValue().equals(plan.getString("planexecuteop")) ? 0 : 2)
                        + (amt.signum() < 0 ? 1 : 0);
                sums[index] = sums[index].add(amt.abs());
                // Each pair adds its own trace, and every trace runs its own query.
                vo.getAssocBizBillInfoList().add(trace(plan));
            }
            vo.setPreOccupyAmt(convert(sums[0], param.getAmountUnit()));
            vo.setPreOccupyReleaseAmt(convert(sums[1], param.getAmountUnit()));
            // Computed in yuan before conversion; e.g. 1000 pre-occupied and 300 released leave
            // 700.
            vo.setRemainPreOccupyAmt(convert(sums[0].subtract(sums[1]), param.getAmountUnit()));
            vo.setWriteAmt(convert(sums[2], param.getAmountUnit()));
            vo.setReleaseAmt(convert(sums[3], param.getAmountUnit()));
            // Written minus released, in the same way as the remaining pre-occupation.
            vo.setAclRemainAmt(convert(sums[2].subtract(sums[3]), param.getAmountUnit()));
            records.add(vo);
        }
        return FpmOperateResult.success(records);
    }

    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO param) {
        List<ExecDetailRecordVO> keys = new ArrayList<>();
        // One key per loaded record, in the order loadPlans returns them.
        for (DynamicObject plan : loadPlans(param)) {
            ExecDetailRecordVO vo = new ExecDetailRecordVO();
            vo.setExecutePlanId(plan.getLong("id"));
            keys.add(vo);
        }
        return FpmOperateResult.success(keys);
    }

    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO param) {
        List<ExecDetailRecordVO> records = new ArrayList<>();
        List<Long> batch = param.getLastPageExecutePlanIds();
        for (DynamicObject plan : loadPlans(param)) {
            // Only records whose id is in the last-page list are kept; a missing or empty list
            // keeps all of them.
            if (batch != null && !batch.isEmpty() && !batch.contains(plan.getLong("id"))) {
                continue;
            }
            ExecDetailRecordVO vo = new ExecDetailRecordVO();
            vo.setExecutePlanId(plan.getLong("id"));
            vo.setBillNo(plan.getString("billno"));
            vo.setPlanExecuteOp(plan.getString("planexecuteop"));
            vo.setBodySysId(id(plan.get("bodysys")));
            vo.setExecOpStatus(plan.getString("execopstatus"));
            vo.setExecFailReason(plan.getString("execfailreason"));
            vo.setReportOrgId(id(plan.get("reportorg")));
            vo.setReportTypeId(id(plan.get("reporttype")));
            vo.setSubjectMemId(id(plan.get("subjectmem")));
            vo.setExecuteDate(plan.getDate("executedate"));
            vo.setCurrencyMemId(id(plan.get("currencymem")));
            vo.setRate(plan.getBigDecimal("rate"));
            vo.setRealAmtCurrencyId(id(plan.get("realamtcurrency")));
            // Only realAmt is converted to the requested unit; bizBillAmt is shown as stored.
            vo.setRealAmt(convert(plan.getBigDecimal("realamt"), param.getAmountUnit()));
            vo.setBizBillCode(plan.getString("bizbillcode"));
            vo.setBillBizType(idText(plan.get("billbizetype")));
            vo.setBillStatus(plan.getString("billstatus"));
            vo.setBizBillCurrencyId(id(plan.get("bizbillcurrency")));
            vo.setBizBillAmt(plan.getBigDecimal("bizbillamt"));
            vo.setCreatorId(id(plan.get("creator")));
            vo.setCreateTime(plan.getDate("createtime"));
            // billId holds the business bill id, not the record's own id, which goes to
            // executePlanId above.
            vo.setBillId(plan.getLong("bizbillid"));
            records.add(vo);
        }
        return FpmOperateResult.success(records);
    }

    /**
     * The execution records holding the chosen report data, by id.
     */
    private List<DynamicObject> loadPlans(LinkExecRecordParamDTO param) {
        List<DynamicObject> plans = new ArrayList<>();
        // With no report data chosen, an empty list is returned without querying, so callers'
        // loops simply do nothing.
        if (param.getReportDataIds() == null || param.getReportDataIds().isEmpty()) {
            return plans;
        }
        QFilter filter = new QFilter("bodysys", "=", param.getBodySystemId())
                .and("deleteflag", "=", "0")
                .and("hold_entryentity.hold_reportdataid", "in", param.getReportDataIds());
        // Only primary keys are queried, then each record is loaded in full so its hold entry
        // collection is available; that is one load per record.
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("fpm_executeplan", filter.toArray(), "id", -1)) {
            plans.add(BusinessDataServiceHelper.loadSingle(pk, "fpm_executeplan"));
        }
        return plans;
    }

    /**
     * The chosen report data's hold rows (with their execution record), by business bill and report data, ascending.
     */
    private Map<String, List<Object[]>> groupHolds(LinkExecRecordParamDTO param) {
        List<Object[]> holds = new ArrayList<>();
        for (DynamicObject plan : loadPlans(param)) {
            for (DynamicObject hold : plan.getDynamicObjectCollection("hold_entryentity")) {
                // The query matches a whole record if any of its hold rows matches, so the other
                // rows of that record are filtered out here.
                if (param.getReportDataIds().contains(hold.getLong("hold_reportdataid"))) {
                    holds.add(new Object[]{plan, hold});
                }
            }
        }
        // Sorted by business bill id, then report data id, so the LinkedHashMap groups come out in
        // that order for both the key call and the load call.
        holds.sort((a, b) -> {
            int c = Long.compare(((DynamicObject) a[0]).getLong("bizbillid"), ((DynamicObject) b[0]).getLong("bizbillid"));
            return c != 0 ? c : Long.compare(((DynamicObject) a[1]).getLong("hold_reportdataid"), ((DynamicObject) b[1]).getLong("hold_reportdataid"));
        });
        Map<String, List<Object[]>> groups = new LinkedHashMap<>(16);
        for (Object[] hold : holds) {
            // A key looks like "1001#55" for bill 1001 and report data 55; pairs from different
            // records of the same bill and data fall into one group.
            String key = ((DynamicObject) hold[0]).getLong("bizbillid") + "#" + ((DynamicObject) hold[1]).getLong("hold_reportdataid");
            groups.computeIfAbsent(key, k -> new ArrayList<>(2)).add(hold);
        }
        return groups;
    }

    /**
     * True only when some index i has the bill at i equal to billId and the data at i equal to
     * reportDataId; a bill match alone is not enough, and a null or shorter data list matches
     * nothing at the missing positions.
     */
    private static boolean inBatch(List<Long> bills, List<Long> data, Long billId, Long reportDataId) {
        for (int i = 0; i < bills.size(); i++) {
            if (Objects.equals(bills.get(i), billId) && data != null && i < data.size() && Objects.equals(data.get(i), reportDataId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The execution records linked with the record: its original and related records, and those naming it as theirs.
     */
    private static ControlTraceInfo trace(DynamicObject plan) {
        ControlTraceInfo trace = new ControlTraceInfo();
        trace.setExecuteRecordId(plan.getLong("id"));
        long planId = plan.getLong("id");
        // Matches records whose originalrecordid or relaterecordid is this record's id, plus the
        // records this one names as original or related.
        QFilter filter = new QFilter("originalrecordid", "=", planId)
                .or(new QFilter("relaterecordid", "=", planId))
                .or(new QFilter("id", "in", new Object[]{plan.getLong("originalrecordid"), plan.getLong("relaterecordid")}));
        // The two filters in the array are combined with AND, so deleted records are dropped from
        // every branch of the OR.
        Collection<DynamicObject> linked = QueryServiceHelper.query("fpm_executeplan", "id,bizbillid,bizbillcode",
                new QFilter[]{filter, new QFilter("deleteflag", "=", "0")}, "id");
        for (DynamicObject row : linked) {
            PlanExecuteRecord record = new PlanExecuteRecord();
            record.setId(row.getLong("id"));
            BillBizInfo bill = new BillBizInfo();
            bill.setBillId(row.getLong("bizbillid"));
            bill.setBillNo(row.getString("bizbillcode"));
            record.setBillBizInfo(bill);
            trace.getExecuteRecordList().add(record);
        }
        return trace;
    }

    private static Long id(Object value) {
        // Takes the primary key of a reference object or the raw value itself. Null gives null,
        // and otherwise the value's text is parsed as a Long, which throws NumberFormatException
        // for non-numeric text.
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    private static String idText(Object value) {
        // Same key extraction as id, but the key is returned as text without parsing.
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null ? null : pk.toString();
    }

    /** Amounts are kept in yuan; shown in the query's unit. */
    private static BigDecimal convert(BigDecimal amount, AmountUnit unit) {
        // A null amount or a null unit returns the amount unchanged; otherwise AmountUtil converts
        // it from AmountUnit.ONE to the requested unit.
        return amount == null || unit == null ? amount
                : AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE), AmountUnit.convert(unit), amount);
    }
}
