/*
 * Computes, for each entry of a business bill, the smallest available amount among the plan report
 * rows it matches. It resolves the body system by number, then the Org member of that system, then
 * the bill by object type and bill number, and fails on the first one not found. It then loads the
 * reports of that system and org and scans all their data rows for every entry. matches decides
 * the dimension and period fit, and unit scales the amount.
 */
package kd.tmc.fpm.business.dataproc.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryAvailableResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 计划余额：业务单据分录行（entryentity）的科目、公司、结算方式、自定义维度与编报主体计划编制表（fpm_report）数据行（maindimentry）
 * 的 subjectmem、companymem、settletypemem、extmem1..3 相同，且数据行期间（periodmem 的 startdate..enddate）含单据登记日期
 * （registrantiondate）时匹配；可用额 = (planamt - lockamt - realamt) × 金额单位，取匹配数据行中最小者。
 */
public class BalanceQueryServiceImpl implements IBalanceQueryService {

    /**
     * Pairs of entry field and plan row field. The subject is checked apart because it must always
     * be equal, while these pairs may be skipped in non-accurate mode.
     */
    private static final String[][] DIM_FIELDS = {{"company", "companymem"}, {"settlement", "settletypemem"},
            {"custom1", "extmem1"}, {"custom2", "extmem2"}, {"custom3", "extmem3"}};

    @Override
    public FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam param) {
        DynamicObject system = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                new QFilter("number", "=", param.getBodySysNumber()).toArray());
        if (system == null) {
            return FpmOperateResult.error("体系不存在：" + param.getBodySysNumber());
        }
        DynamicObject org = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter("bodysystem", "=", system.getLong("id"))
                .and("dimtype", "=", DimensionType.ORG.getNumber()).and("number", "=", param.getReportOrgNumber()).toArray());
        if (org == null) {
            return FpmOperateResult.error("编报主体不存在：" + param.getReportOrgNumber());
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.getBizObjectNo(), "id,registrantiondate,entryentity",
                new QFilter("billno", "=", param.getBizBillNo()).toArray());
        if (bill == null) {
            return FpmOperateResult.error("业务单据不存在：" + param.getBizBillNo());
        }
        // Without a registration date the current time is used, so rows whose period contains
        // today match.
        Date date = bill.getDate("registrantiondate") == null ? new Date() : bill.getDate("registrantiondate");
        // Loaded once and reused for every entry.
        DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report", "id,amountunit,maindimentry",
                new QFilter("bodysys", "=", system.getLong("id")).and("reportorg", "=", org.getLong("id")).toArray());
        List<BalanceQueryResult> results = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // Reset for each entry; it stays null when no row matches, and the entry then gets no
            // result.
            BalanceQueryAvailableResult min = null;
            for (DynamicObject report : reports) {
                for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                    if (!matches(entry, row, date, param.isAccurate())) {
                        continue;
                    }
                    // E.g. planamt 100, lockamt 20 and realamt 30 with unit 10000 give (100 - 20 -
                    // 30) × 10000 = 500000.
                    BigDecimal available = row.getBigDecimal("planamt").subtract(row.getBigDecimal("lockamt"))
                            .subtract(row.getBigDecimal("realamt")).multiply(unit(row, report));
                    // Strict less-than keeps the first row on ties. A new object is made for each
                    // new minimum, so the currency always belongs to that row.
                    if (min == null || available.compareTo(min.getMinAvailableAmt()) < 0) {
                        min = new BalanceQueryAvailableResult();
                        min.setMinAvailableAmt(available);
                        DynamicObject currency = row.getDynamicObject("currencymem");
                        min.setCurrencyNum(currency == null ? null : currency.getString("number"));
                    }
                }
            }
            if (min != null) {
                BalanceQueryResult result = new BalanceQueryResult();
                result.setEntryId(entry.getLong("id"));
                result.getBalanceQueryAvailableResultList().add(min);
                results.add(result);
            }
        }
        return FpmOperateResult.success(results);
    }

    private static boolean matches(DynamicObject entry, DynamicObject row, Date date, boolean accurate) {
        // Required in both modes, even when the entry leaves the subject at 0.
        if (entry.getLong("subject") != row.getLong("subjectmem")) {
            return false;
        }
        for (String[] dim : DIM_FIELDS) {
            long value = entry.getLong(dim[0]);
            // In accurate mode every pair must be equal; otherwise an entry value of 0 means unset
            // and is skipped. E.g. with entry company 0, non-accurate mode matches any companymem,
            // while accurate mode matches only rows whose companymem is 0.
            if ((accurate || value != 0L) && value != row.getLong(dim[1])) {
                return false;
            }
        }
        DynamicObject period = row.getDynamicObject("periodmem");
        // Both bounds are inclusive, so a date equal to startdate or enddate matches; a row with
        // no period or a missing bound never matches.
        return period != null && period.getDate("startdate") != null && !date.before(period.getDate("startdate"))
                && period.getDate("enddate") != null && !date.after(period.getDate("enddate"));
    }

    private static BigDecimal unit(DynamicObject row, DynamicObject report) {
        // The row's unit wins over the report's. Only an all-digit code such as 10000 becomes the
        // multiplier; anything else, such as fromparent or null, scales by 1.
        String unit = row.getString("amountunit") == null ? report.getString("amountunit") : row.getString("amountunit");
        return unit != null && unit.matches("\\d+") ? new BigDecimal(unit) : BigDecimal.ONE;
    }
}
