/*
 * Builds the limit records shown when execution records are linked. loadLimitRecords first reads
 * the system's dimensions with their member fields and the flow of each subject member. It then
 * loads every enabled report of the chosen type, optionally just one report, and turns each main
 * or detail row into a record with members, converted amounts and currency. Records that fail
 * matches() are dropped, and the rest go to the view in one call.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IReportLinkExecRecordView;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 执行记录联查的额度记录：体系、编报类型下已生效（planstatus）的计划编制表（fpm_report）的数据行。按明细计划查询时取明细行
 * detaildimentry（maindataid 指向数据行，未填的维度取数据行的），否则取数据行 maindimentry。数据行的维度成员：orgmem、subjectmem、
 * periodmem、currencymem、companymem、settletypemem、extmem1..3（按体系自定义维度序号），未填的组织、期间取报表的 reportorg、
 * reportperiod；金额 planamt、lockamt、realamt（单位为行的 amountunit，缺省取报表的）。明细行的明细维度字段见 DETAIL_FIELDS。
 */
public class ReportLinkExecRecordManageController implements IReportLinkExecRecordManageController {

    /** 明细行字段 -> 明细维度 */
    private static final Map<String, DetailDimType> DETAIL_FIELDS = new java.util.LinkedHashMap<>(16);

    static {
        // Insertion order fixes the order in which detail dimensions are added to a record.
        DETAIL_FIELDS.put("opusertype", DetailDimType.CONNTERPARTY_TYPE);
        DETAIL_FIELDS.put("opusername", DetailDimType.COUNTERPARTY_NAME);
        DETAIL_FIELDS.put("bankcate", DetailDimType.BANK_CATE);
        DETAIL_FIELDS.put("businesspartner", DetailDimType.BUSINESS_PARTNER);
        DETAIL_FIELDS.put("contractno", DetailDimType.CONTRACT_NO);
        DETAIL_FIELDS.put("contractname", DetailDimType.CONTRACT_NAME);
        DETAIL_FIELDS.put("plandate", DetailDimType.PLAN_DATE);
        DETAIL_FIELDS.put("bankaccount", DetailDimType.BANK_ACCOUNT);
    }

    private final IReportLinkExecRecordView view;

    public ReportLinkExecRecordManageController(IReportLinkExecRecordView view) {
        this.view = view;
    }

    @Override
    public void loadLimitRecords(LinkExecRecordParamDTO queryParam) {
        Long systemId = queryParam.getBodySystemId();
        Map<TemplateDim, String> systemDims = loadSystemDims(systemId);
        Map<Long, String> subjectFlows = new HashMap<>(64);
        // Subject member id to flow, used by matches() for the flow test.
        for (DynamicObject subject : QueryServiceHelper.query("fpm_member", "id,flow", new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimensionType.SUBJECTS.getNumber()).toArray())) {
            subjectFlows.put(subject.getLong("id"), subject.getString("flow"));
        }
        QFilter filter = new QFilter("bodysys", "=", systemId)
                .and("reporttype", "=", queryParam.getReportTypeId())
                .and("planstatus", "=", ReportStatus.ENABLE.getVal());
        if (queryParam.getReportId() != null) {
            filter.and("id", "=", queryParam.getReportId());
        }
        boolean detail = queryParam.getPlanQueryScope() == TemplateType.DETAIL;
        List<LimitRecordDTO> records = new ArrayList<>();
        // Report ids come sorted by id, and each report is then loaded in full, one load per
        // report.
        for (DynamicObject reportRow : QueryServiceHelper.query("fpm_report", "id", filter.toArray(), "id")) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportRow.get("id"), "fpm_report");
            // Main rows indexed by id let a detail row find its parent through maindataid; an
            // unknown parent gives null, and the row is then handled without detail fields.
            Map<Long, DynamicObject> mainRows = new HashMap<>(16);
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                mainRows.put(row.getLong("id"), row);
            }
            List<DynamicObject> rows = detail ? report.getDynamicObjectCollection("detaildimentry")
                    : report.getDynamicObjectCollection("maindimentry");
            for (DynamicObject row : rows) {
                LimitRecordDTO record = toRecord(report, row, detail ? mainRows.get(row.getLong("maindataid")) : null, systemDims,
                        queryParam.getAmountUnit());
                if (matches(record, queryParam, subjectFlows)) {
                    records.add(record);
                }
            }
        }
        view.initializeLimitEntry(records, queryParam);
    }

    /**
     * The system's dimensions (fpm_dimension, basedata = dimension type), each to the data row field of its member.
     */
    private Map<TemplateDim, String> loadSystemDims(Long systemId) {
        // Dimensions come ordered by id; any for which ReportRepository.memberField returns no
        // field are left out.
        Map<Long, Integer> customSeq = FpmServiceFactory.getBizService(ICustomDimSeqService.class).loadCustomDimSeqMap(systemId);
        Map<TemplateDim, String> dims = new java.util.LinkedHashMap<>(16);
        for (DynamicObject dimension : QueryServiceHelper.query("fpm_dimension", "id,name,basedata",
                new QFilter("bodysystem", "=", systemId).toArray(), "id")) {
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(dimension.getLong("id"));
            dim.setDimensionName(dimension.getString("name"));
            dim.setDimType(DimensionType.getDimsionByNumber(dimension.getString("basedata")));
            String field = ReportRepository.memberField(dim, customSeq);
            if (field == null) {
                continue;
            }
            dims.put(dim, field);
        }
        return dims;
    }

    private LimitRecordDTO toRecord(DynamicObject report, DynamicObject row, DynamicObject mainRow, Map<TemplateDim, String> systemDims,
                                    AmountUnit queryUnit) {
        LimitRecordDTO record = new LimitRecordDTO();
        record.setId(row.getLong("id"));
        record.setReportId(report.getLong("id"));
        for (Map.Entry<TemplateDim, String> entry : systemDims.entrySet()) {
            TemplateDim dim = entry.getKey();
            // 0 is treated as unfilled; the fallback order is row, then main row, then the
            // report's org or period. A member still at 0 is stored as null.
            long member = row.getLong(entry.getValue());
            if (member == 0L && mainRow != null) {
                member = mainRow.getLong(entry.getValue());
            }
            if (member == 0L && dim.getDimType() == DimensionType.ORG) {
                member = report.getLong("reportorg.id");
            }
            if (member == 0L && dim.getDimType() == DimensionType.PERIOD) {
                member = report.getLong("reportperiod.id");
            }
            record.getDimList().add(dim);
            record.getDimValList().add(member == 0L ? null : member);
        }
        // Detail fields are added only for detail rows whose main row was found, and null fields
        // are skipped.
        if (mainRow != null) {
            for (Map.Entry<String, DetailDimType> field : DETAIL_FIELDS.entrySet()) {
                if (row.get(field.getKey()) == null) {
                    continue;
                }
                TemplateDim dim = new TemplateDim();
                dim.setDimType(DimensionType.DETAILDIM);
                dim.setDetailDimType(field.getValue());
                record.getDimList().add(dim);
                record.getDimValList().add(row.get(field.getKey()));
            }
        }
        // The row's unit wins over the report's; an unknown number falls back to ONE, and the
        // query unit, when given, is the target.
        String unitNumber = row.getString("amountunit") == null ? report.getString("amountunit") : row.getString("amountunit");
        AmountUnit unit = AmountUnit.getByNumber(unitNumber) == null ? AmountUnit.ONE : AmountUnit.getByNumber(unitNumber);
        AmountUnit target = queryUnit == null ? unit : queryUnit;
        record.setAmountUnit(target);
        record.setPlanAmt(convert(row.getBigDecimal("planamt"), unit, target));
        record.setReportPlanAmt(record.getPlanAmt());
        record.setLockAmt(convert(row.getBigDecimal("lockamt"), unit, target));
        record.setActAmt(convert(row.getBigDecimal("realamt"), unit, target));
        // Amounts are converted before subtracting, and convert turns null into 0, so this never
        // meets a null.
        record.setUseAmt(record.getPlanAmt().subtract(record.getLockAmt()).subtract(record.getActAmt()));
        Object currencyMember = record.getDimValByDimType(DimensionType.CURRENCY, null);
        if (currencyMember != null) {
            // One member query per record that has a currency member; the member's sourceid
            // becomes the limit currency.
            DynamicObject member = QueryServiceHelper.queryOne("fpm_member", "sourceid", new QFilter("id", "=", currencyMember).toArray());
            record.setLimitCurrencyId(member == null ? null : member.getLong("sourceid"));
        }
        return record;
    }

    private static BigDecimal convert(BigDecimal amount, AmountUnit from, AmountUnit to) {
        // A null amount is converted as 0. Stripping trailing zeros can give a negative scale,
        // which is reset to 0: 1E+3 becomes 1000, while 12.50 becomes 12.5.
        BigDecimal converted = AmountUtil.convert(AmountUnit.convert(from), AmountUnit.convert(to), amount == null ? BigDecimal.ZERO : amount);
        return converted.stripTrailingZeros().scale() < 0 ? converted.setScale(0) : converted.stripTrailingZeros();
    }

    /**
     * Whether the record's members are among the chosen ones: period and org always, the other dimensions when chosen;
     * its subject of the chosen flow unless NONLIMIT.
     */
    private static boolean matches(LimitRecordDTO record, LinkExecRecordParamDTO param, Map<Long, String> subjectFlows) {
        // Period and org are required: an empty chosen list rejects every record. For the other
        // dimensions an empty list means no filter.
        if (!in(record.getDimValByDimType(DimensionType.PERIOD, null), param.getPeriodIds(), true)
                || !in(record.getDimValByDimType(DimensionType.ORG, null), param.getOrgIds(), true)
                || !in(record.getDimValByDimType(DimensionType.SUBJECTS, null), param.getSubjectIds(), false)
                || !in(record.getDimValByDimType(DimensionType.CURRENCY, null), param.getCurrencyIds(), false)
                || !in(record.getDimValByDimType(DimensionType.COMPANY, null), param.getCompanyIds(), false)
                || !in(record.getDimValByDimType(DimensionType.SETTLEMENT_TYPE, null), param.getSettlementMethodIds(), false)) {
            return false;
        }
        // Every chosen custom dimension must hold the record's member.
        Map<Long, List<Long>> custom = param.getCustomDimension() == null ? Collections.emptyMap() : param.getCustomDimension();
        for (Map.Entry<Long, List<Long>> e : custom.entrySet()) {
            if (!in(record.getDimValByDimType(DimensionType.CUSTOM, e.getKey()), e.getValue(), false)) {
                return false;
            }
        }
        String flow = param.getFlow();
        Object subject = record.getDimValByDimType(DimensionType.SUBJECTS, null);
        // A null or NONLIMIT flow passes every record; otherwise the subject's flow must equal it,
        // so a record with no subject fails.
        return flow == null || FlowType.NONLIMIT.getNumber().equals(flow) || Objects.equals(flow, subjectFlows.get(subject));
    }

    /**
     * Compares by longValue, so Integer and Long members match alike; a null member never matches
     * a non-empty list.
     */
    private static boolean in(Object member, List<Long> chosen, boolean required) {
        if (chosen == null || chosen.isEmpty()) {
            return !required;
        }
        return member != null && chosen.contains(((Number) member).longValue());
    }
}
