/*
 * Maps approved-amount records between the domain model and the fpm_approvedplanquota entity, and
 * builds summary parameter configs with their org trees from fpm_summaryconfig and the system's
 * members. Loading and saving both find the stored record by its sum plan record id through
 * loadApprovedDy, so they work on the same stored record. Saving merges into what is stored:
 * header fields are written only when given, and cells and detail rows are matched by key and then
 * updated in place or appended. Loading converts each cell's approved amount into the header unit,
 * while detail rows keep their own unit.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 金额核定记录存于 fpm_approvedplanquota：表头、汇总单元格分录 amtentry（核定金额及其金额单位）与其子分录 detailentry（下级报表数据的核定金额）。
 */
public class SumPlanRepository implements ISumPlanRepository {

    private static final String APPROVED_ENTITY = "fpm_approvedplanquota";

    /**
     * Returns null when no record exists for the sum record id. Header and cell amounts come back
     * in the header's amount unit; a missing or unknown unit number reads as AmountUnit.ONE.
     */
    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumRecordId) {
        DynamicObject dy = loadApprovedDy(sumRecordId);
        if (dy == null) {
            return null;
        }
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSumPlanRecordId(dy.getLong("sumplanrecordid"));
        record.setSystemId(dy.getLong("bodysys"));
        record.setMember(dy.getLong("reportorg"));
        record.setOrgReportType(dy.getLong("reporttype"));
        record.setOrgReportPeriod(dy.getLong("reportperiod"));
        record.setSummaryt(ITypeEnum.getByNumber(dy.getString("summarytype"), SumPlanSumType.class));
        record.setNumber(dy.getString("billno"));
        record.setExRateTable(dy.getLong("ratetable"));
        record.setExRateDate(dy.getDate("ratedate"));
        record.setAmountUnit(unit(dy.getString("amountunit")));
        List<ApprovedAmountAmtInfo> infoList = new ArrayList<>();
        for (DynamicObject cell : dy.getDynamicObjectCollection("amtentry")) {
            ApprovedAmountAmtInfo info = new ApprovedAmountAmtInfo();
            info.setReportDataId(cell.getLong("reportdataid"));
            info.setReportDataIdStr(cell.getString("reportdataidstr"));
            // The cell stores the unit it was saved in, which can differ from a header unit kept
            // from an earlier save, so the amount is converted from the cell unit to the header
            // unit here.
            info.setApprovedAmt(AmountUtil.convert(AmountUnit.convert(unit(cell.getString("amountunit"))),
                    AmountUnit.convert(record.getAmountUnit()), cell.getBigDecimal("approvedamt")));
            List<ApprovedAmountAmtDetailInfo> detailList = new ArrayList<>();
            for (DynamicObject row : cell.getDynamicObjectCollection("detailentry")) {
                ApprovedAmountAmtDetailInfo detail = new ApprovedAmountAmtDetailInfo();
                detail.setReportDataId(row.getLong("reportdataid"));
                detail.setReportId(row.getLong("reportid"));
                detail.setPlanReportNumber(row.getString("planreportnumber"));
                // Detail amounts are not converted; each row carries its own unit, set just below.
                detail.setApprovedAmt(row.getBigDecimal("approvedamt"));
                detail.setOriginalApprovedAmt(row.getBigDecimal("originalapprovedamt"));
                detail.setAmountUnit(unit(row.getString("amountunit")));
                detail.setEvalAdjustReason(row.getString("evaladjustreason"));
                detail.setFillUser(row.getLong("filluser"));
                detail.setEvalDetail(row.getBoolean("evaldetail"));
                detail.setApproved(row.getBoolean("approved"));
                detailList.add(detail);
            }
            info.setAmtDetailInfoList(detailList);
            infoList.add(info);
        }
        record.setAmountAmtInfoList(infoList);
        return record;
    }

    /**
     * Merges the record into the stored one, creating it when absent, and saves it in one call.
     * Cells and detail rows that the record does not mention are left as they are.
     */
    @Override
    public void saveApprovedAmt(ApprovedAmountRecord record) {
        DynamicObject dy = loadApprovedDy(record.getSumPlanRecordId());
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject(APPROVED_ENTITY);
            dy.set("sumplanrecordid", record.getSumPlanRecordId());
            // A new record takes its header from the sum plan; the header the record gives below wins.
            DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(record.getSumPlanRecordId(), "fpm_reportplansum");
            // Reference fields are read through their .id, and a zero id is skipped by setIfGiven,
            // so an empty reference on the sum plan leaves the field unset.
            for (String field : new String[]{"bodysys", "reportorg", "reporttype", "reportperiod"}) {
                setIfGiven(dy, field, sumPlan.getLong(field + ".id"));
            }
            setIfGiven(dy, "summarytype", sumPlan.getString("summarytype"));
            setIfGiven(dy, "billno", sumPlan.getString("billno"));
            setIfGiven(dy, "ratetable", sumPlan.getLong("exratetable.id"));
            setIfGiven(dy, "ratedate", sumPlan.getDate("exchangeratedate"));
        }
        setIfGiven(dy, "bodysys", record.getSystemId());
        setIfGiven(dy, "reportorg", record.getMember());
        setIfGiven(dy, "reporttype", record.getOrgReportType());
        setIfGiven(dy, "reportperiod", record.getOrgReportPeriod());
        setIfGiven(dy, "summarytype", record.getSummaryt() == null ? null : record.getSummaryt().getNumber());
        setIfGiven(dy, "billno", record.getNumber());
        setIfGiven(dy, "ratetable", record.getExRateTable());
        setIfGiven(dy, "ratedate", record.getExRateDate());
        // The header unit is written only when the stored record has none, so an existing header
        // unit stays. Cells below are still written in the record's unit (ONE when it gives none),
        // and loading converts them back to the header unit.
        String unit = record.getAmountUnit() == null ? AmountUnit.ONE.getNumber() : record.getAmountUnit().getNumber();
        if (dy.getString("amountunit") == null) {
            dy.set("amountunit", unit);
        }
        DynamicObjectCollection cells = dy.getDynamicObjectCollection("amtentry");
        for (ApprovedAmountAmtInfo info : record.getAmountAmtInfoList()) {
            // Cells are keyed by report data id: the first stored cell with the same id is
            // updated, otherwise a new one is appended, so saving the same record twice does not
            // duplicate cells.
            DynamicObject cell = cells.stream().filter(c -> Objects.equals(c.getLong("reportdataid"), info.getReportDataId()))
                    .findFirst().orElseGet(cells::addNew);
            cell.set("reportdataid", info.getReportDataId());
            cell.set("reportdataidstr", info.getReportDataIdStr());
            cell.set("approvedamt", info.getApprovedAmt());
            cell.set("amountunit", unit);
            DynamicObjectCollection rows = cell.getDynamicObjectCollection("detailentry");
            for (ApprovedAmountAmtDetailInfo detail : info.getAmtDetailInfoList()) {
                // Detail rows are keyed by report data id plus the evaldetail flag, so one report
                // data id can hold one evaluated and one non-evaluated row side by side.
                DynamicObject row = rows.stream().filter(r -> Objects.equals(r.getLong("reportdataid"), detail.getReportDataId())
                        && r.getBoolean("evaldetail") == detail.isEvalDetail()).findFirst().orElseGet(rows::addNew);
                row.set("reportdataid", detail.getReportDataId());
                row.set("reportid", detail.getReportId());
                row.set("planreportnumber", detail.getPlanReportNumber());
                row.set("approvedamt", detail.getApprovedAmt());
                row.set("originalapprovedamt", detail.getOriginalApprovedAmt());
                // A row without its own unit takes the unit written to the cell.
                row.set("amountunit", detail.getAmountUnit() == null ? unit : detail.getAmountUnit().getNumber());
                row.set("evaladjustreason", detail.getEvalAdjustReason());
                row.set("filluser", detail.getFillUser());
                row.set("evaldetail", detail.isEvalDetail());
                row.set("approved", detail.isApproved());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
    }

    /**
     * Queries only ids first, then loads the full object with its entries for the first match;
     * returns null when nothing matches.
     */
    private DynamicObject loadApprovedDy(Long sumRecordId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(APPROVED_ENTITY, "id",
                new QFilter("sumplanrecordid", "=", sumRecordId).toArray());
        return rows.length == 0 ? null : BusinessDataServiceHelper.loadSingle(rows[0].getPkValue(), APPROVED_ENTITY);
    }

    /**
     * Skips null and a Long of zero, so an unset id never overwrites a stored value. For example,
     * setIfGiven(dy, "reportorg", 0L) leaves reportorg as it was, while a non-Long zero or an
     * empty string is still written.
     */
    private static void setIfGiven(DynamicObject dy, String field, Object value) {
        if (value != null && !(value instanceof Long && (Long) value == 0L)) {
            dy.set(field, value);
        }
    }

    /**
     * Falls back to ONE for a null or unrecognised unit number, so callers always get a unit.
     */
    private static AmountUnit unit(String number) {
        AmountUnit unit = AmountUnit.getByNumber(number);
        return unit == null ? AmountUnit.ONE : unit;
    }

    /**
     * @return the enabled summary parameter configs of the system, in number order
     */
    public List<SumPlanParamConfig> loadSumConfigBySystem(long systemId) {
        return loadSumConfigBySystem(systemId, null, true);
    }

    /**
     * @param systemId      the system
     * @param reportTypeIds only configs serving one of these report types (null: any)
     * @param onlyEnabled   only enabled configs
     * @return the configs, each with its org tree: an org's parent is its nearest ancestor member in the config
     */
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Set<Long> reportTypeIds, boolean onlyEnabled) {
        QFilter filter = new QFilter("bodysys", "=", systemId);
        if (onlyEnabled) {
            filter.and("enable", "=", "1");
        }
        List<SumPlanParamConfig> configs = new ArrayList<>();
        for (DynamicObject dy : BusinessDataServiceHelper.load("fpm_summaryconfig",
                "id,allowsubmit,sumreporttype,treeentryentity.sum_reportorg,treeentryentity.sum_issumaudit,treeentryentity.sum_ischecksublimit",
                filter.toArray())) {
            SumPlanParamConfig config = new SumPlanParamConfig();
            config.setId(dy.getLong("id"));
            config.setSystemId(systemId);
            config.setAllowSubmit(dy.getBoolean("allowsubmit"));
            for (DynamicObject type : dy.getDynamicObjectCollection("sumreporttype")) {
                config.getReportPeriodTypeIdS().add(type.getLong("fbasedataid.id"));
            }
            // With a type filter, a config is dropped unless one of its report types is in the
            // set. An empty set therefore drops every config, and so does a config with no report
            // types.
            if (reportTypeIds != null && config.getReportPeriodTypeIdS().stream().noneMatch(reportTypeIds::contains)) {
                continue;
            }
            // Keeps entry order for the trees and lists built below; a repeated org member
            // replaces the earlier row's info but keeps that row's position.
            Map<Long, SumPlanParamConfigInfo> infoMap = new LinkedHashMap<>();
            for (DynamicObject row : dy.getDynamicObjectCollection("treeentryentity")) {
                SumPlanParamConfigInfo info = new SumPlanParamConfigInfo();
                info.setOrgMemberId(row.getLong("sum_reportorg.id"));
                info.setSumAuditNode(row.getBoolean("sum_issumaudit"));
                info.setCheckSubLimitType(CheckSubLimitType.getByNumber(row.getString("sum_ischecksublimit")));
                infoMap.put(info.getOrgMemberId(), info);
            }
            Map<Long, Long> parentMap = new HashMap<>();
            // Parents of every member in the system, queried again for each config, used to climb
            // past members that this config does not hold.
            for (DynamicObject member : QueryServiceHelper.query("fpm_member", "id,parent",
                    new QFilter("bodysystem", "=", systemId).toArray())) {
                parentMap.put(member.getLong("id"), member.getLong("parent"));
            }
            List<SumPlanParamConfigInfo> roots = new ArrayList<>();
            for (SumPlanParamConfigInfo info : infoMap.values()) {
                Long parent = parentMap.get(info.getOrgMemberId());
                // Climbs until an ancestor is in this config or the chain ends at null or 0.
                // Example: C's parent is B, B's parent is A, and the config holds only A and C; B
                // is skipped and C becomes a child of A.
                while (parent != null && parent != 0L && !infoMap.containsKey(parent)) {
                    parent = parentMap.get(parent);
                }
                // With no ancestor in the config, the info becomes a root.
                if (parent == null || parent == 0L) {
                    roots.add(info);
                } else {
                    infoMap.get(parent).getChildren().add(info);
                }
            }
            // Each root is followed by its descendants in the order getAllChildren returns them,
            // so the flat list keeps each tree together.
            for (SumPlanParamConfigInfo root : roots) {
                root.setLevel(1);
                config.getConfigInfoList().add(root);
                for (SumPlanParamConfigInfo child : root.getAllChildren()) {
                    config.getConfigInfoList().add(child);
                }
            }
            // Levels are set after the flat list is built; the list holds the same objects, so it
            // sees these levels too.
            for (SumPlanParamConfigInfo root : roots) {
                setLevels(root);
            }
            configs.add(config);
        }
        return configs;
    }

    /**
     * Gives each child its parent's level plus one, recursively, so a root at level 1 has children
     * at 2 and grandchildren at 3.
     */
    private static void setLevels(SumPlanParamConfigInfo info) {
        for (SumPlanParamConfigInfo child : info.getChildren()) {
            child.setLevel(info.getLevel() + 1);
            setLevels(child);
        }
    }
}
