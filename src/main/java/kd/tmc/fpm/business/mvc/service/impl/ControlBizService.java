/*
 * Answers plan balance queries from stored report rows. queryBalance walks the parameters in order
 * and loads the enabled reports of each one's system and report org. It keeps every main data row
 * that passes matches, keyed by row id, so a row found by several parameters appears once, in
 * first-found order. queryBalanceDetail reads the detail rows of one report that point at a given
 * main row. Both fill amounts through fillAmounts and dimension values through putDimValue, which
 * maps a dimension to its row field via memberField and reads it via member.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimValue;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 额度查询。参数匹配体系下编报主体已生效（planstatus）的计划编制表（fpm_report）的数据行（maindimentry）：参数的各维度成员与
 * 数据行的相同（未填的组织、期间取报表的 reportorg、reportperiod），且数据行期间（startdate..enddate）含业务日期。明细行为
 * detaildimentry 中 maindataid 指向数据行的行，未填的维度取数据行的。金额 planamt、lockamt、realamt 为行的金额单位
 * （amountunit，缺省取报表的）。
 */
public class ControlBizService implements IControlBizService {

    /** 明细维度 -> 明细行字段 */
    private static final Map<DetailDimType, String> DETAIL_FIELDS = new EnumMap<>(DetailDimType.class);

    static {
        // Detail dimension types absent here are ignored by queryBalanceDetail; PLAN_DATE is read
        // as a date, the rest as raw field values.
        DETAIL_FIELDS.put(DetailDimType.CONNTERPARTY_TYPE, "opusertype");
        DETAIL_FIELDS.put(DetailDimType.COUNTERPARTY_NAME, "opusername");
        DETAIL_FIELDS.put(DetailDimType.BANK_CATE, "bankcate");
        DETAIL_FIELDS.put(DetailDimType.BUSINESS_PARTNER, "businesspartner");
        DETAIL_FIELDS.put(DetailDimType.CONTRACT_NO, "contractno");
        DETAIL_FIELDS.put(DetailDimType.CONTRACT_NAME, "contractname");
        DETAIL_FIELDS.put(DetailDimType.PLAN_DATE, "plandate");
        DETAIL_FIELDS.put(DetailDimType.BANK_ACCOUNT, "bankaccount");
    }

    private final IControlRepository controlRepository = new ControlRepository();

    /**
     * Only configMap entries with a dimension type are filled here; detail dimension entries are
     * left unset.
     */
    @Override
    public BalanceResult queryBalance(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList,
                                      Map<String, DimensionAndDetailType> configMap) {
        Map<Long, BalanceResultMainInfo> infoMap = new LinkedHashMap<>(16);
        // Maps a period member id to its row with startdate and enddate, shared by all parameters
        // and reports of this call. A period that yields no row is not stored and is queried
        // again.
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        for (ControlExcuteServiceLogParamDTO param : paramList) {
            // The context's map keeps each system for later parameters and for the caller; the
            // repository is asked only for a system id not yet in it.
            FundPlanSystem system = context.getSystemMap().computeIfAbsent(param.getSystemId(), new DimensionRepository()::loadSystem);
            Map<Long, Integer> customSeq = customSeq(system.getId());
            QFilter filter = new QFilter("bodysys", "=", param.getSystemId()).and("reportorg", "=", param.getReportOrgId())
                    .and("planstatus", "=", ReportStatus.ENABLE.getVal());
            Object[] reportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report", filter.toArray(), "id", -1).toArray();
            for (DynamicObject report : BusinessDataServiceHelper.load(reportIds, EntityMetadataCache.getDataEntityType("fpm_report"))) {
                for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                    // Checking the id first avoids matching again a row already taken for an
                    // earlier parameter; the result would be the same, since toMainInfo does not
                    // use the parameter.
                    if (!infoMap.containsKey(row.getLong("id")) && matches(param, system, customSeq, report, row, periods)) {
                        infoMap.put(row.getLong("id"), toMainInfo(system, customSeq, report, row, configMap));
                    }
                }
            }
        }
        // When no row matches any parameter, an empty parameter list included, the result is a
        // failure rather than an empty success.
        if (infoMap.isEmpty()) {
            return BalanceResult.fail(ResManager.loadKDString("单据没有匹配到已生效的计划额度。", "ControlBizService_0", "tmc-fpm-business"));
        }
        return BalanceResult.success(new ArrayList<>(infoMap.values()));
    }

    @Override
    public BalanceResult queryBalanceDetail(QueryDetailParam param) {
        // A null report id and a report without that data row both end in the same failure.
        DynamicObject report = param.getReportId() == null ? null : BusinessDataServiceHelper.loadSingle(param.getReportId(), "fpm_report");
        DynamicObject mainRow = report == null ? null : report.getDynamicObjectCollection("maindimentry").stream()
                .filter(row -> Objects.equals(row.getLong("id"), param.getReportDataId())).findFirst().orElse(null);
        if (mainRow == null) {
            return BalanceResult.fail(ResManager.loadKDString("计划数据不存在，请刷新后重试。", "ControlBizService_1", "tmc-fpm-business"));
        }
        FundPlanSystem system = new DimensionRepository().loadSystem(param.getSystemId());
        Map<Long, Integer> customSeq = customSeq(param.getSystemId());
        List<BalanceResultInfo> infoList = new ArrayList<>(16);
        for (DynamicObject row : report.getDynamicObjectCollection("detaildimentry")) {
            // Detail rows link to their main row through maindataid. When none link to it, the
            // result is a success with an empty list.
            if (!Objects.equals(row.getLong("maindataid"), param.getReportDataId())) {
                continue;
            }
            BalanceResultInfo info = new BalanceResultInfo();
            // Amounts and reportDataId come from the detail row itself, so reportDataId here is
            // the detail row's id.
            fillAmounts(info, report, row);
            for (Map.Entry<String, DimensionAndDetailType> config : param.getConfigMap().entrySet()) {
                DimensionAndDetailType type = config.getValue();
                if (type.getDimensionType() != null) {
                    // The detail row's own member wins when non-zero. Otherwise the caller's value
                    // for this dimension from dimensionValMap is used. Failing that, the main
                    // row's member is taken, where an empty org or period falls back to the
                    // report's.
                    putDimValue(info, config.getKey(), type.getDimensionType(), system, customSeq, field -> {
                        if (row.getLong(field) != 0L) {
                            return row.getLong(field);
                        }
                        Object mainVal = param.getDimensionValMap() == null ? null : param.getDimensionValMap().get(type);
                        return mainVal != null ? Long.valueOf(DynamicObject.toLong(mainVal)) : member(report, mainRow, field);
                    });
                } else if (DETAIL_FIELDS.containsKey(type.getDetailDimType())) {
                    String field = DETAIL_FIELDS.get(type.getDetailDimType());
                    Object value = type.getDetailDimType() == DetailDimType.PLAN_DATE ? row.getDate(field) : row.get(field);
                    // An empty detail field skips only this config entry; the row is still added
                    // with its other values.
                    if (value == null) {
                        continue;
                    }
                    // Base data values are replaced by their primary key; text or dates are stored
                    // as read.
                    info.getDimensionValueMap().put(config.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    // The display name comes from the system's first detail dimension of the same
                    // type; without one, no name is stored.
                    system.getDetailDimList().stream().filter(dim -> dim.getDetailDimType() == type.getDetailDimType()).findFirst()
                            .ifPresent(dim -> info.getDimensionNameMap().put(config.getKey(), dim.getName()));
                }
            }
            infoList.add(info);
        }
        return BalanceResult.success(infoList);
    }

    /**
     * A row matches when each parameter member equals the row's member in that dimension's field,
     * and the business date lies within the row's period. A parameter dimension with no main
     * dimension in the system gives a null field and is not checked.
     */
    private boolean matches(ControlExcuteServiceLogParamDTO param, FundPlanSystem system, Map<Long, Integer> customSeq,
                            DynamicObject report, DynamicObject row, Map<Long, DynamicObject> periods) {
        for (Map.Entry<Long, Long> entry : param.getMemberMap().entrySet()) {
            String field = memberField(system.getMainDimensionByDimensionId(entry.getKey()), customSeq);
            // member returns null for an empty field, so an expected null matches an empty field,
            // while any expected id against an empty field fails.
            if (field != null && !Objects.equals(member(report, row, field), entry.getValue())) {
                return false;
            }
        }
        // The row's period, or the report's period when the row leaves it empty.
        Long periodId = member(report, row, "periodmem");
        DynamicObject period = periodId == null ? null : periods.computeIfAbsent(periodId, id -> QueryServiceHelper.queryOne("fpm_member",
                "id,startdate,enddate", new QFilter("id", "=", id).toArray()));
        Date start = period == null ? null : period.getDate("startdate");
        Date end = period == null ? null : period.getDate("enddate");
        // A missing period, or a missing start or end date, never matches. Both ends are inclusive
        // through !before and !after, so a bizDate equal to startdate or enddate still matches.
        return start != null && end != null && !param.getBizDate().before(start) && !param.getBizDate().after(end);
    }

    private BalanceResultMainInfo toMainInfo(FundPlanSystem system, Map<Long, Integer> customSeq, DynamicObject report,
                                             DynamicObject row, Map<String, DimensionAndDetailType> configMap) {
        BalanceResultMainInfo info = new BalanceResultMainInfo();
        fillAmounts(info, report, row);
        info.setSystemId(system.getId());
        // The row's unit wins; the report's unit is used only when the row's getString returns
        // null.
        info.setAmtUnit(row.getString("amountunit") == null ? report.getString("amountunit") : row.getString("amountunit"));
        // The control way config is chosen by system, the report's report type and the row's org
        // member, which falls back to the report org.
        DynamicObject config = controlRepository.loadControlWayConfig(system.getId(), report.getLong("reporttype"),
                member(report, row, "orgmem"));
        if (config != null) {
            info.setPeriodControlStrategy(config.getString("periodstrategy"));
            Long subjectId = member(report, row, "subjectmem");
            // Only the first subject entry equal to the row's subject member sets the control
            // fields. A row without a subject member matches none, since null never equals the
            // entry's value.
            config.getDynamicObjectCollection("treeentryentity").stream()
                    .filter(subject -> Objects.equals(subject.getLong("entry_subjectnumber"), subjectId)).findFirst()
                    .ifPresent(subject -> {
                        info.setControlIntensity(subject.getString("entry_controlintensity"));
                        info.setControlCoefficient(subject.getBigDecimal("entry_controlcoefficient"));
                        info.setDetailControlBasis(subject.getString("entry_detailcontrolbasis"));
                    });
        }
        for (Map.Entry<String, DimensionAndDetailType> entry : configMap.entrySet()) {
            if (entry.getValue().getDimensionType() != null) {
                putDimValue(info, entry.getKey(), entry.getValue().getDimensionType(), system, customSeq, field -> member(report, row, field));
            }
        }
        return info;
    }

    /**
     * The member of the field's dimension (a custom dimension by the sequence the field name ends with), with the
     * dimension's name; nothing when the system lacks the dimension or the member is empty.
     */
    private static void putDimValue(BalanceResultInfo info, String fieldName, DimensionType dimType, FundPlanSystem system,
                                    Map<Long, Integer> customSeq, Function<String, Long> memberOfField) {
        // A custom dimension cannot be picked by type alone, so it is found by sequence from the
        // digits of the field name. For example, a field named x2 keeps "2" and selects the
        // dimension whose sequence is 2, while a name without digits matches none.
        Dimension dimension = system.getMainDimensionByDimType(dimType);
        if (dimType == DimensionType.CUSTOM) {
            String seq = fieldName.replaceAll("\\D", "");
            dimension = customSeq.entrySet().stream().filter(e -> String.valueOf(e.getValue()).equals(seq)).findFirst()
                    .map(e -> system.getMainDimensionByDimensionId(e.getKey())).orElse(null);
        }
        String field = memberField(dimension, customSeq);
        Long member = field == null ? null : memberOfField.apply(field);
        // A null or zero member adds nothing, so fields without a value are absent from the map
        // rather than present as empty.
        if (member != null && member != 0L) {
            info.getDimensionValueMap().put(fieldName, new DimValue(member, dimension.getName()));
        }
    }

    /**
     * A throwaway TemplateDim carrying only id and type lets ReportRepository.memberField resolve
     * the row field name; a null dimension yields null without that call.
     */
    private static String memberField(Dimension dimension, Map<Long, Integer> customSeq) {
        if (dimension == null) {
            return null;
        }
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(dimension.getId());
        dim.setDimType(dimension.getDimType());
        return ReportRepository.memberField(dim, customSeq);
    }

    /** The row's member in the field; an empty org or period is the report's. */
    private static Long member(DynamicObject report, DynamicObject row, String field) {
        // getLong gives 0 for an empty field. Only orgmem and periodmem fall back to the report
        // header, and a remaining 0 is returned as null.
        long member = row.getLong(field);
        if (member == 0L && "orgmem".equals(field)) {
            member = report.getLong("reportorg");
        } else if (member == 0L && "periodmem".equals(field)) {
            member = report.getLong("reportperiod");
        }
        return member == 0L ? null : member;
    }

    /**
     * realamt goes to the fact amount; all three amounts are copied as read, in the row's own
     * amount unit.
     */
    private static void fillAmounts(BalanceResultInfo info, DynamicObject report, DynamicObject row) {
        info.setReportId(report.getLong("id"));
        info.setReportDataId(row.getLong("id"));
        info.setPlanAmt(row.getBigDecimal("planamt"));
        info.setLockAmt(row.getBigDecimal("lockamt"));
        info.setFactAmt(row.getBigDecimal("realamt"));
    }

    /**
     * Maps dimension id to custom dimension sequence, fetched from the service on every call with
     * no caching here.
     */
    private static Map<Long, Integer> customSeq(Long systemId) {
        return FpmServiceFactory.getBizService(ICustomDimSeqService.class).loadCustomDimSeqMap(systemId);
    }
}
