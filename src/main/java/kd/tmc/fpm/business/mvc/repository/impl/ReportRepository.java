/*
 * Reads and writes plan reports at three depths. getReportForVerifyRule builds flat verification
 * views from one query. loadSimpleReport adds the template, periods and report period type on
 * request, and loadReport also fills data rows and, for detail templates, detail records. Every
 * depth except the verification view uses loadSystem, which takes the system from
 * DimensionRepository, retypes metric, period and subject members and adds report period types;
 * completeTemplate resolves template dimensions against it. memberField, detailEntryField and
 * metricField map dimensions and metrics to entry fields for reading and writing. saveReportData
 * writes data rows and detail records into a freshly loaded report, saves once, then copies new
 * row ids back.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDetailData;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Plan reports (fpm_report): the header (system, org, period and its report type, template backup, statuses), the
 * report's periods (periodlist) and its data rows (maindimentry). A data row holds its member of each dimension
 * (orgmem, subjectmem, periodmem, currencymem, companymem, settletypemem, extmem1..3 by custom dimension sequence) and
 * one amount per metric (planamt, planreferenceamt, lockamt, realamt) and, on a summary report, the amount taken off by
 * internal offset (offsetamt), in its amount unit (the report's when empty).
 * The template of a report is its backup (templatebak, fpm_template_bak), else the template itself (fpm_template); the
 * row and column dimensions of a fixed template come from its layout, each offering its chosen members (all members of
 * the dimension when none are chosen).
 */
public class ReportRepository implements IReportRepository {

    public static final String REPORT = "fpm_report";
    public static final String DATA_ENTRY = "maindimentry";

    /**
     * Runs a single query and never loads the system or the template. A null or empty id
     * collection returns an empty list without querying.
     */
    @Override
    public List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds) {
        List<VerifyReport> reports = new ArrayList<>();
        if (reportIds == null || reportIds.isEmpty()) {
            return reports;
        }
        // The ids are copied into a list for the in filter, and the template type is read only
        // from the report's template backup.
        for (DynamicObject dy : QueryServiceHelper.query(REPORT,
                "id,billno,reportorg.id,reportorg.name,bodysys.id,reporttype.id,reportperiod.id,reportperiod.name,templatebak.templatetype,initflag",
                new QFilter("id", "in", new ArrayList<>(reportIds)).toArray(), "id")) {
            VerifyReport report = new VerifyReport();
            report.setReportId(dy.getLong("id"));
            report.setNumber(dy.getString("billno"));
            report.setOrgId(dy.getLong("reportorg.id"));
            report.setOrgName(dy.getString("reportorg.name"));
            report.setSystemId(dy.getLong("bodysys.id"));
            report.setReportTypeId(dy.getLong("reporttype.id"));
            report.setReportPeriodId(dy.getLong("reportperiod.id"));
            report.setReportPeriodName(dy.getString("reportperiod.name"));
            report.setTemplateType(dy.getString("templatebak.templatetype"));
            report.setInitflag(dy.getBoolean("initflag"));
            reports.add(report);
        }
        return reports;
    }

    /**
     * The consumer fills a load option whose flags all start false, so a null consumer loads
     * headers only. Reports are loaded one by one in the order of reportIds, and null ids and ids
     * with no record are skipped.
     */
    @Override
    public List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<ReportLoadOption> option) {
        ReportLoadOption loadOption = new ReportLoadOption();
        if (option != null) {
            option.accept(loadOption);
        }
        List<Report> reports = new ArrayList<>();
        for (Long reportId : reportIds) {
            DynamicObject dy = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, REPORT);
            if (dy == null) {
                continue;
            }
            Report report = toReport(dy);
            // The system is loaded anew for each report, and only when some part beyond the header
            // is wanted; all three optional parts read from it.
            FundPlanSystem system = loadOption.isNeedTemplate() || loadOption.isNeedPeriodMember()
                    || loadOption.isNeedReportPeriodType() ? loadSystem(report.getSystemId()) : null;
            if (loadOption.isNeedTemplate()) {
                report.setTemplate(loadTemplate(dy, system));
            }
            if (loadOption.isNeedPeriodMember()) {
                report.setPeriodMemberList(periodMembers(dy, system));
            }
            if (loadOption.isNeedReportPeriodType()) {
                // The period type is found by the report type id; toReport already took that id
                // from the report period when the report has none of its own.
                report.setReportPeriodType(system.getPeriodTypeByPeriodTypeId(report.getReportTypeId()));
            }
            reports.add(report);
        }
        return reports;
    }

    /**
     * @return the report with its template, periods, report period type and data rows; null when it does not exist
     */
    public Report loadReport(Long reportId, FundPlanSystem system) {
        // Unlike loadSimpleReport, this always reads the report period type from system, so a
        // system is required.
        DynamicObject dy = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        if (dy == null) {
            return null;
        }
        Report report = toReport(dy);
        report.setTemplate(loadTemplate(dy, system));
        report.setPeriodMemberList(periodMembers(dy, system));
        report.setReportPeriodType(system.getPeriodTypeByPeriodTypeId(report.getReportTypeId()));
        // The custom dimension sequences are loaded once and shared by every data row and detail
        // record conversion.
        Map<Long, Integer> customSeq = customDimSeq(report.getSystemId());
        for (DynamicObject row : dy.getDynamicObjectCollection(DATA_ENTRY)) {
            report.getReportDataList().add(toReportData(report, row, customSeq));
        }
        // Detail records are read only for detail templates; for any other template type,
        // detailDataList is left as the new Report holds it.
        if (report.getTemplate().getTemplateType() == kd.tmc.fpm.business.domain.enums.TemplateType.DETAIL) {
            for (DynamicObject row : dy.getDynamicObjectCollection(DETAIL_ENTRY)) {
                report.getDetailDataList().add(toDetailData(report, dy, row, customSeq));
            }
        }
        return report;
    }

    /**
     * The entry of detail records; each row points at its data row through maindataid.
     */
    public static final String DETAIL_ENTRY = "detaildimentry";

    /**
     * The detaildimentry field of a template column: the member field of a dimension, the detail field of a detail
     * plan field (planamt for the plan amount); null when rows hold none.
     */
    public static String detailEntryField(TemplateDim dim, Map<Long, Integer> customSeq) {
        if (!dim.isDetailDim()) {
            return memberField(dim, customSeq);
        }
        if (dim.getDetailDimType() == null) {
            return null;
        }
        switch (dim.getDetailDimType()) {
            case PLAN_AMOUNT:
                return "planamt";
            case CONNTERPARTY_TYPE:
                return "opusertype";
            case COUNTERPARTY_NAME:
                return "opusername";
            case BANK_CATE:
                return "bankcate";
            case BUSINESS_PARTNER:
                return "businesspartner";
            case CONTRACT_NO:
                return "contractno";
            case CONTRACT_NAME:
                return "contractname";
            case PLAN_DATE:
                return "plandate";
            case BANK_ACCOUNT:
                return "bankaccount";
            default:
                return null;
        }
    }

    /** A detail record: its values of the template's columns; a member it leaves empty is its data row's. */
    private static ReportDetailData toDetailData(Report report, DynamicObject dy, DynamicObject row, Map<Long, Integer> customSeq) {
        // The data row is found by maindataid; when none matches, members the record leaves empty
        // stay empty.
        ReportDetailData detail = new ReportDetailData();
        detail.setId(row.getLong("id"));
        detail.setMainDataId(row.getLong("maindataid"));
        DynamicObject mainRow = dy.getDynamicObjectCollection(DATA_ENTRY).stream()
                .filter(r -> Objects.equals(r.getLong("id"), detail.getMainDataId())).findFirst().orElse(null);
        for (TemplateDim dim : report.getTemplate().getColDimList()) {
            String field = detailEntryField(dim, customSeq);
            if (field == null) {
                continue;
            }
            Object value = row.get(field);
            // Base data values shrink to their primary key, and numbers other than planamt become
            // long, so member values compare as plain ids. planamt keeps its decimal value.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value instanceof Number && !"planamt".equals(field)) {
                value = ((Number) value).longValue();
            }
            // Only main dimension columns inherit. An empty or zero member takes the data row's
            // member, and a zero there becomes null. Example: orgmem 0 on the record and 42 on its
            // data row gives 42.
            if (!dim.isDetailDim() && (value == null || DynamicObject.toLong(value) == 0L) && mainRow != null) {
                long member = mainRow.getLong(field);
                value = member == 0L ? null : member;
            }
            detail.getValues().put(field, value);
        }
        return detail;
    }

    /**
     * Reads header fields only. The report type falls back to the report period's type when the
     * report's own is zero, and an amount unit code matching no unit becomes ONE.
     */
    private static Report toReport(DynamicObject dy) {
        Report report = new Report();
        report.setId(dy.getLong("id"));
        report.setNumber(dy.getString("billno"));
        report.setName(dy.getString("name"));
        report.setSystemId(dy.getLong("bodysys.id"));
        report.setReportOrgId(dy.getLong("reportorg.id"));
        report.setReportPeriodId(dy.getLong("reportperiod.id"));
        long reportTypeId = dy.getLong("reporttype.id");
        report.setReportTypeId(reportTypeId != 0L ? reportTypeId : dy.getLong("reportperiod.reporttype.id"));
        report.setBillStatus(dy.getString("billstatus"));
        report.setPlanStatus(dy.getString("planstatus"));
        report.setAmountUnit(unit(dy.getString("amountunit"), AmountUnit.ONE));
        return report;
    }

    /**
     * Collects the report period and every period in periodlist, drops repeats while keeping
     * first-seen order, and keeps those found in the system's period dimension. Example:
     * reportperiod 10 and periodlist 11, 10, 12 look up 10, 11 and 12. A null system, or one
     * without a period dimension, yields an empty list.
     */
    private static List<PeriodMember> periodMembers(DynamicObject dy, FundPlanSystem system) {
        Dimension periodDim = system == null ? null : system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> members = new ArrayList<>();
        if (periodDim == null) {
            return members;
        }
        List<Long> ids = new ArrayList<>();
        ids.add(dy.getLong("reportperiod.id"));
        for (DynamicObject row : dy.getDynamicObjectCollection("periodlist")) {
            ids.add(row.getLong("fbasedataid.id"));
        }
        for (Long id : ids.stream().distinct().collect(Collectors.toList())) {
            PeriodMember member = periodDim.getDimMemberByDimId(PeriodMember.class, id);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * @return the system with its dimensions; metric, period and subject members carry their own kind of data
     */
    public FundPlanSystem loadSystem(Long systemId) {
        // Each call builds a new system with its own queries; nothing is cached between calls.
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        for (Dimension dimension : system.getDimList()) {
            // Only these three types are retyped; other main dimensions and every detail dimension
            // keep the members DimensionRepository gave them.
            if (dimension.getDimType() == DimensionType.METRIC || dimension.getDimType() == DimensionType.PERIOD
                    || dimension.getDimType() == DimensionType.SUBJECTS) {
                dimension.setMemberList(typedMembers(dimension));
            }
        }
        // The system's report period types are read in id order; getPeriodTypeByPeriodTypeId is
        // later called with a report type id to find one.
        for (DynamicObject type : QueryServiceHelper.query("fpm_orgreporttype", "id,orgreportcycle,detailperiodtype,rollincludedetail",
                new QFilter("bodysys", "=", systemId).toArray(), "id")) {
            ReportPeriodType periodType = new ReportPeriodType();
            periodType.setId(type.getLong("id"));
            periodType.setPeriodType(PeriodType.getByNumber(type.getString("orgreportcycle")));
            periodType.setDetailPeriodType(PeriodType.getByNumber(type.getString("detailperiodtype")));
            periodType.setRollIncludeDetailPeriod(type.getBoolean("rollincludedetail"));
            system.getPeriodTypeList().add(periodType);
        }
        return system;
    }

    /**
     * Rebuilds a dimension's members as typed members. Subject members read flow and the
     * begin-or-end mark from fpm_membersubject; metric and period members read the metric type or
     * their dates from fpm_member. A member with no matching row keeps null typed fields. Member
     * order follows the dimension's list, and a repeated id keeps the last member built.
     */
    private static List<DimMember> typedMembers(Dimension dimension) {
        String entity = dimension.getDimType() == DimensionType.SUBJECTS ? "fpm_membersubject" : "fpm_member";
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,metricpresettype,startdate,enddate,flow,beginorendmark",
                new QFilter("dimension", "=", dimension.getId()).toArray(), "id")) {
            rows.put(row.getLong("id"), row);
        }
        Map<Long, DimMember> members = new LinkedHashMap<>();
        for (DimMember plain : dimension.getMemberList()) {
            DynamicObject row = rows.get(plain.getId());
            DimMember member;
            if (dimension.getDimType() == DimensionType.METRIC) {
                MetricMember metric = new MetricMember();
                metric.setMetricType(row == null ? null : ITypeEnum.getByNumber(row.getString("metricpresettype"), TemplateMetricType.class));
                member = metric;
            } else if (dimension.getDimType() == DimensionType.PERIOD) {
                PeriodMember period = new PeriodMember();
                period.setStartDate(row == null ? null : row.getDate("startdate"));
                period.setEndDate(row == null ? null : row.getDate("enddate"));
                member = period;
            } else {
                AccountMember account = new AccountMember();
                account.setFlowType(row == null ? null : kd.tmc.fpm.business.domain.enums.FlowType.getByNumber(row.getString("flow")));
                account.setPeriodDirection(row == null ? null : ITypeEnum.getByNumber(row.getString("beginorendmark"), kd.tmc.fpm.business.domain.enums.PeriodDirection.class));
                member = account;
            }
            member.setId(plain.getId());
            member.setParentId(plain.getParentId());
            member.setNumber(plain.getNumber());
            member.setName(plain.getName());
            members.put(member.getId(), member);
        }
        // Children are linked only among the new objects, after all are built, so a parent later
        // in the list still gets its children. A member whose parent is absent stays a root, and a
        // member naming itself as parent is not made its own child.
        for (DimMember member : members.values()) {
            DimMember parent = members.get(member.getParentId());
            if (parent != null && parent != member) {
                parent.getChildMemberList().add(member);
            }
        }
        return new ArrayList<>(members.values());
    }

    /**
     * The report's template with its row and column dimensions laid out.
     */
    public ReportTemplate loadTemplate(DynamicObject reportDy, FundPlanSystem system) {
        // A template backup is used whenever the report links one; otherwise the live template is
        // loaded. If neither loads, an empty template is completed so callers always receive an
        // object.
        TemplateRepository templateRepository = new TemplateRepository();
        long bakId = reportDy.getLong("templatebak.id");
        ReportTemplate template = bakId != 0L ? templateRepository.loadBak(bakId)
                : templateRepository.load(reportDy.getLong("template.id"));
        if (template == null) {
            template = new ReportTemplate();
        }
        if (template.getSystemId() == null) {
            template.setSystemId(reportDy.getLong("bodysys.id"));
        }
        completeTemplate(template, system);
        return template;
    }

    /**
     * Fills the names, types and member scopes of the template's dimensions from the system, and lays out the row and
     * column dimensions of the template's layout.
     */
    public static void completeTemplate(ReportTemplate template, FundPlanSystem system) {
        for (TemplateDim dim : template.getAllTemplateDim()) {
            fillDim(dim, system);
        }
        for (kd.tmc.fpm.business.domain.model.template.TemplateReportType type : template.getReportTypeList()) {
            for (DynamicObject field : QueryServiceHelper.query("fpm_auxiliaryfields", "id,name,usetype",
                    new QFilter("id", "in", type.getAuxiliaryFieldIds()).toArray(), "id")) {
                kd.tmc.fpm.business.domain.model.template.AuxiliaryField auxiliaryField = new kd.tmc.fpm.business.domain.model.template.AuxiliaryField();
                auxiliaryField.setId(field.getLong("id"));
                auxiliaryField.setName(field.getString("name"));
                auxiliaryField.setUseType(kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum.EXEC_DEVIATION_ANALYSIS.getValue().equals(field.getString("usetype"))
                        ? kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS : null);
                type.getAuxiliaryFieldList().add(auxiliaryField);
            }
        }
        if (template.getDimLayout() == null) {
            return;
        }
        // A copy is sorted so the stored layout keeps its order; the stable sort leaves infos of
        // equal level in stored order.
        List<TemplateLayout.LayoutInfo> infos = new ArrayList<>(template.getDimLayout().getDimLayoutInfoList());
        infos.sort(Comparator.comparingInt(TemplateLayout.LayoutInfo::getLevel));
        // This is decided once, before the loop. A template with no row and no column dimensions
        // builds them from the layout; otherwise existing dimensions only take the filter flag,
        // default filter and level. A second call on the same template therefore takes the update
        // path and adds no duplicates.
        boolean fixedLayout = template.getRowDimList().isEmpty() && template.getColDimList().isEmpty();
        for (TemplateLayout.LayoutInfo info : infos) {
            // Page dimensions and infos without a location are skipped on both paths.
            if (info.getDimLocation() == null || info.getDimLocation() == DimLocation.PAGE) {
                continue;
            }
            if (!fixedLayout) {
                template.getAllTemplateDim().stream().filter(dim -> Objects.equals(dim.getDimensionId(), info.getDimensionId()))
                        .forEach(dim -> {
                            dim.setFilterDim(info.isFilterDim());
                            // The default filter is copied, so later edits to the dimension do not
                            // change the layout info.
                            dim.setDefaultFilter(new ArrayList<>(info.getDefaultFilter()));
                            dim.setLevel(info.getLevel());
                        });
                continue;
            }
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(info.getDimensionId());
            dim.setLocation(info.getDimLocation());
            dim.setLevel(info.getLevel());
            // The sequence copies the level, so the built row and column dimensions are ordered by
            // level.
            dim.setSequence(info.getLevel());
            dim.setVisible(info.isVisible());
            dim.setFilterDim(info.isFilterDim());
            dim.setDefaultFilter(new ArrayList<>(info.getDefaultFilter()));
            dim.setScopeType(info.getScopeType());
            dim.setExpand(info.isExpand());
            // When the layout lists no expanded members, fillDim widens the scope to all members
            // of the dimension.
            dim.setMemberScope(new ArrayList<>(info.getExpandMembers()));
            // fillDim runs before the dimension is added, and the location picks the row list or
            // the column list.
            fillDim(dim, system);
            (info.getDimLocation() == DimLocation.ROW ? template.getRowDimList() : template.getColDimList()).add(dim);
        }
    }

    /**
     * Detail dimensions are matched by id among the system's detail dimensions, and main ones by
     * dimension id. A null system or an unknown dimension leaves the template dimension untouched.
     * Detail type and base data type are always overwritten, name and type only when missing, and
     * member scope only when null or empty.
     */
    private static void fillDim(TemplateDim dim, FundPlanSystem system) {
        Dimension dimension = system == null ? null : dim.isDetailDim()
                ? system.getDetailDimList().stream().filter(d -> Objects.equals(d.getId(), dim.getDimensionId())).findFirst().orElse(null)
                : system.getMainDimensionByDimensionId(dim.getDimensionId());
        if (dimension == null) {
            return;
        }
        if (dim.isDetailDim()) {
            dim.setDetailDimType(dimension.getDetailDimType());
            dim.setBaseDataType(dimension.getBaseDataType());
        }
        if (dim.getDimensionName() == null) {
            dim.setDimensionName(dimension.getName());
        }
        if (dim.getDimType() == null) {
            dim.setDimType(dimension.getDimType());
        }
        if (dim.getMemberScope() == null || dim.getMemberScope().isEmpty()) {
            dim.setMemberScope(dimension.getMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
        }
    }

    /**
     * Maps each custom dimension id to the sequence number that names its extmem field.
     */
    public Map<Long, Integer> customDimSeq(Long systemId) {
        return FpmServiceFactory.getBizService(ICustomDimSeqService.class).loadCustomDimSeqMap(systemId);
    }

    /**
     * @return the data row field holding the member of the dimension, null when rows hold none (metrics)
     */
    public static String memberField(TemplateDim dim, Map<Long, Integer> customSeq) {
        // Example: a custom dimension with sequence 2 maps to extmem2. A custom dimension without
        // a sequence, a metric and an untyped dimension all map to null, and callers skip them.
        if (dim.getDimType() == null) {
            return null;
        }
        switch (dim.getDimType()) {
            case ORG:
                return "orgmem";
            case SUBJECTS:
                return "subjectmem";
            case PERIOD:
                return "periodmem";
            case CURRENCY:
                return "currencymem";
            case COMPANY:
                return "companymem";
            case SETTLEMENT_TYPE:
                return "settletypemem";
            case CUSTOM:
                Integer seq = customSeq.get(dim.getDimensionId());
                return seq == null ? null : "extmem" + seq;
            default:
                return null;
        }
    }

    /** The data row field of a metric's amount. */
    public static String metricField(TemplateMetricType metricType, boolean smartVersion) {
        // A missing metric type counts as the plan amount, and smartVersion switches it to the
        // reference amount field.
        if (metricType == null || metricType == TemplateMetricType.PLANAMT) {
            return smartVersion ? "planreferenceamt" : "planamt";
        }
        switch (metricType) {
            case LOCKAMT:
                return "lockamt";
            case ACTMAT:
                return "realamt";
            default:
                // Any other metric type uses its own code as the field name.
                return metricType.getCode();
        }
    }

    /**
     * Every data row that is read puts these five keys into its metric amount map.
     */
    private static final List<String> AMOUNT_FIELDS = java.util.Arrays.asList("planamt", "planreferenceamt", "lockamt", "realamt", "offsetamt");

    private ReportData toReportData(Report report, DynamicObject row, Map<Long, Integer> customSeq) {
        ReportData data = new ReportData();
        data.setId(row.getLong("id"));
        data.setReportId(report.getId());
        for (TemplateDim dim : report.getTemplate().getAllTemplateDim()) {
            String field = memberField(dim, customSeq);
            // Each dimension id is read once, taking the first template dimension with that id, so
            // dimList and dimValList stay parallel with one entry per dimension.
            if (field == null || data.getDimList().stream().anyMatch(d -> Objects.equals(d.getDimensionId(), dim.getDimensionId()))) {
                continue;
            }
            long member = row.getLong(field);
            data.getDimList().add(dim);
            // A zero member is stored as null.
            data.getDimValList().add(member == 0L ? null : member);
        }
        // A row with no recognized amount unit takes the report's unit.
        data.setAmountUnit(unit(row.getString("amountunit"), report.getAmountUnit()));
        data.setReportPlanAmt(row.getBigDecimal("planamt"));
        for (String field : AMOUNT_FIELDS) {
            data.getMetricAmtMap().put(field, row.getBigDecimal(field));
        }
        return data;
    }

    /**
     * Writes the rows' members, plan amounts and reference amounts (when they have one): a row with an id updates its stored row, one without is added and gets
     * the new row's id. Rows whose ids are given in deletedIds are removed.
     */
    public void saveReportData(Report report, Collection<ReportData> rows, Collection<Long> deletedIds) {
        // The report is reloaded, so the write starts from the stored rows. If the report is gone,
        // nothing is written and no ids are set.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(report.getId(), REPORT);
        if (dy == null) {
            return;
        }
        Map<Long, Integer> customSeq = customDimSeq(report.getSystemId());
        DynamicObjectCollection entry = dy.getDynamicObjectCollection(DATA_ENTRY);
        if (deletedIds != null && !deletedIds.isEmpty()) {
            // Deleted rows are removed before the given rows are matched by id.
            entry.removeIf(row -> deletedIds.contains(row.getLong("id")));
        }
        List<Object[]> added = new ArrayList<>();
        for (ReportData data : rows) {
            // A row with no id, or one whose id is no longer stored, is added as a new entry row.
            DynamicObject row = data.getId() == null ? null
                    : entry.stream().filter(r -> Objects.equals(r.getLong("id"), data.getId())).findFirst().orElse(null);
            if (row == null) {
                row = entry.addNew();
                added.add(new Object[]{data, row});
                // Members and the amount unit are written only on new rows; an existing row keeps
                // its stored members and unit.
                for (int i = 0; i < data.getDimList().size(); i++) {
                    String field = memberField(data.getDimList().get(i), customSeq);
                    if (field != null) {
                        row.set(field, data.getDimValList().get(i));
                    }
                }
                row.set("amountunit", report.getAmountUnit() == null ? null : report.getAmountUnit().getNumber());
            }
            // A missing plan amount is saved as zero, while a missing reference amount leaves the
            // stored one in place.
            row.set("planamt", data.getReportPlanAmt() == null ? BigDecimal.ZERO : data.getReportPlanAmt());
            if (data.getMetricAmtMap().get("planreferenceamt") != null) {
                row.set("planreferenceamt", data.getMetricAmtMap().get("planreferenceamt"));
            }
        }
        // Detail records go into the same loaded report, so one save stores data rows, detail rows
        // and the recomputed plan amounts.
        added.addAll(saveDetailData(report, dy, customSeq));
        SaveServiceHelper.save(new DynamicObject[]{dy});
        // Each pair holds the domain object and its new entry row. Ids are copied after the save
        // by reading them from the saved rows.
        for (Object[] pair : added) {
            if (pair[0] instanceof ReportDetailData) {
                ((ReportDetailData) pair[0]).setId(((DynamicObject) pair[1]).getLong("id"));
                continue;
            }
            ((ReportData) pair[0]).setId(((DynamicObject) pair[1]).getLong("id"));
        }
    }

    /**
     * Writes the edited detail records into their detaildimentry rows and removes the deleted ones; the plan amount of
     * a data row whose details changed becomes the sum of its details. A new record (typed in a blank row) is added to
     * the data row whose members it matches, else to the first data row.
     *
     * @return the new records with their added rows
     */
    private static List<Object[]> saveDetailData(Report report, DynamicObject dy, Map<Long, Integer> customSeq) {
        // Only dirty records are touched. A new record that is not deleted first gets its data row
        // from mainDataId and a new detail row, and its edited fields are then written into that
        // row. Every dirty record adds its data row id to mainIds, deleted ones included, so
        // removing details also lowers that row's total.
        DynamicObjectCollection entry = dy.getDynamicObjectCollection(DETAIL_ENTRY);
        java.util.Set<Long> mainIds = new java.util.HashSet<>();
        List<Object[]> added = new ArrayList<>();
        for (ReportDetailData detail : report.getDetailDataList()) {
            if (!detail.isDirty()) {
                continue;
            }
            if (detail.getId() == null && !detail.isDeleted()) {
                detail.setMainDataId(mainDataId(report, dy, detail, customSeq));
                DynamicObject row = entry.addNew();
                row.set("maindataid", detail.getMainDataId());
                added.add(new Object[]{detail, row});
            }
            mainIds.add(detail.getMainDataId());
            if (detail.isDeleted()) {
                // A deleted record is removed by its id; a record that was never stored has no row
                // to remove.
                entry.removeIf(r -> Objects.equals(r.getLong("id"), detail.getId()));
                continue;
            }
            // A new record's row is the pair added in this same iteration, which is last in the
            // list.
            DynamicObject row = detail.getId() == null ? (DynamicObject) added.get(added.size() - 1)[1]
                    : entry.stream().filter(r -> Objects.equals(r.getLong("id"), detail.getId())).findFirst().orElse(null);
            if (row == null) {
                continue;
            }
            // Only fields marked as edited are written, and the marks are cleared so the next save
            // does not rewrite them.
            for (String field : detail.getEditedFields()) {
                row.set(field, detail.getValues().get(field));
            }
            detail.getEditedFields().clear();
        }
        // Deleted records leave the report's list only after every row change is done.
        report.getDetailDataList().removeIf(ReportDetailData::isDeleted);
        for (DynamicObject mainRow : dy.getDynamicObjectCollection(DATA_ENTRY)) {
            if (mainIds.contains(mainRow.getLong("id"))) {
                // Each affected data row's plan amount becomes the sum of its remaining details'
                // planamt, skipping nulls. Example: 100 and 250.5 give 350.5, and a data row with
                // no details left gets 0.
                mainRow.set("planamt", entry.stream().filter(r -> Objects.equals(r.getLong("maindataid"), mainRow.getLong("id")))
                        .map(r -> r.getBigDecimal("planamt")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        return added;
    }

    /** The data row whose members the record's members all match (members it leaves empty match any), else the first. */
    private static Long mainDataId(Report report, DynamicObject dy, ReportDetailData detail, Map<Long, Integer> customSeq) {
        // Only main dimension columns with a member field are compared. Example: a record with
        // orgmem 42 and no subject matches the first data row whose orgmem is 42, whatever its
        // subject. With no match it falls back to the first data row, and a report without data
        // rows yields null.
        List<String> memberFields = report.getTemplate().getColDimList().stream().filter(dim -> !dim.isDetailDim())
                .map(dim -> memberField(dim, customSeq)).filter(Objects::nonNull).collect(Collectors.toList());
        DynamicObjectCollection rows = dy.getDynamicObjectCollection(DATA_ENTRY);
        return rows.stream().filter(r -> memberFields.stream().allMatch(field -> detail.getValues().get(field) == null
                        || DynamicObject.toLong(detail.getValues().get(field)) == r.getLong(field)))
                .findFirst().map(r -> r.getLong("id")).orElse(rows.isEmpty() ? null : rows.get(0).getLong("id"));
    }

    /** Sets the report's process status (billstatus) and, when given, its plan status. */
    public void updateStatus(Long reportId, String billStatus, String planStatus) {
        // A missing report is ignored. billStatus is always written, even when null, while a null
        // planStatus keeps the stored plan status.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        if (dy == null) {
            return;
        }
        dy.set("billstatus", billStatus);
        if (planStatus != null) {
            dy.set("planstatus", planStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
    }

    private static AmountUnit unit(String number, AmountUnit defaultUnit) {
        // A number that matches no unit gives the default unit.
        AmountUnit unit = AmountUnit.getByNumber(number);
        return unit == null ? defaultUnit : unit;
    }

    static List<Long> emptyIfNull(List<Long> ids) {
        // A null list becomes the shared immutable empty list, so callers must not add to the
        // result.
        return ids == null ? Collections.emptyList() : ids;
    }
}
