/*
 * Turns a summary-plan record into the query header used to analyse it. fillHeader copies ids, the
 * offset state and the amount unit from the record. getFilterConditions gathers filter member ids,
 * either from the analysis template plus the summarised report or from the filter fields of a form
 * entity. fillMembers then sorts those ids by dimension into the header and fills any dimension
 * still empty from plan defaults, then the analysis template, then the report template. The
 * summarised report is reloaded from originalreportids on every getReport call, including inside
 * the org and period helpers, and the repository and config service are static instances shared by
 * every call.
 */
package kd.tmc.fpm.utils.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.MapUtils;

public class ReportPlanSumUtil {

    public static final Integer MAX_QUERY_ROW_COUNT = 50000;
    private static final IReportRepository repository;
    private static final ISummaryConfigService summaryConfigService;

    static {
        // Both collaborators are built once when the class loads and are shared by every static
        // method; getReport and getOrgChildren go through them.
        repository = new ReportRepository();
        summaryConfigService = new SummaryConfigServiceImpl();
    }

    /**
     * 检查汇总表中的必填列
     * 1. 表体体系
     * 2. 报表类型
     * 3. 期间
     * 4. 报表主组织
     */
    public static boolean checkRequiredField(DynamicObject sumPlan) {
        DynamicObject system = sumPlan.getDynamicObject("bodysys");
        DynamicObject reportType = sumPlan.getDynamicObject("reporttype");
        DynamicObject period = sumPlan.getDynamicObject("reportperiod");
        DynamicObject reportOrg = sumPlan.getDynamicObject("reportorg");
        // True only when all four references are set; fillHeader dereferences bodysys and
        // reporttype without null checks, so a record must pass this first.
        return system != null && reportType != null && period != null && reportOrg != null;
    }

    /**
     * 填充basicPart
     * 1. 表体体系ID
     * 2. 报表类型ID
     */
    public static void fillHeader(AnalysisHeader header, DynamicObject sumPlan) {
        // 表体体系
        DynamicObject system = sumPlan.getDynamicObject("bodysys");
        header.setBodySystemId(system.getLong("id"));
        // 报表类型
        DynamicObject reportType = sumPlan.getDynamicObject("reporttype");
        header.setReportTypeId(reportType.getLong("id"));
        // 内部状态
        header.setInternalOffsetState(sumPlan.getString("innerstatus"));

        // 确定表体体系和报表类型
        header.setBodySystemId(sumPlan.getDynamicObject("bodysys").getLong("id"));
        header.setReportTypeId(sumPlan.getDynamicObject("reporttype").getLong("id"));
        // 设置被汇总的报表ids
        String orgReportIds = sumPlan.getString("originalreportids");
        // originalreportids must hold a single numeric id: Long.valueOf throws
        // NumberFormatException on blank, null or comma-separated text, and getReport reads the
        // same field as one long.
        header.setReportSumId(Long.valueOf(orgReportIds));
        // 汇总表ID
        String recordId = sumPlan.getString("id");
        // The record's own id string is parsed the same way, so it must be numeric.
        header.setReportSumRecordId(Long.valueOf(recordId));
        // 汇总表的报表主组织
        header.setSumReportOrg(sumPlan.getLong("reportorg.id"));
        // 设置金额单位
        String amountunit = sumPlan.getString("amountunit");
        // The unit is resolved from its number string; whatever getByNumber returns for an unknown
        // number is stored unchanged.
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));
        // Always set to true here, whatever the plan holds.
        header.setContainDetailReportType(true);
    }

    /**
     * 填充维度成员
     * 1. 按过滤成员所属维度填入表头
     * 2. 为空的维度依次取汇总表默认成员、分析模板和报表模板的成员
     *
     * @param filterMemberSet  查询条件过滤成员容器
     * @param header           查询表头数据容器
     * @param reportTemplate   报表模板
     * @param analysisTemplate 分析模板
     * @param sumPlan          汇总表
     */
    public static void fillMembers(Set<Long> filterMemberSet, AnalysisHeader header, ReportTemplate reportTemplate, ReportTemplate analysisTemplate, DynamicObject sumPlan) {
        // 维度id
        List<Long> dimIds = analysisTemplate.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // 维度id和dimensionType映射关系
        Map<Long, DimensionType> dimTypeMap = analysisTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, TemplateDim::getDimType));
        // 成员id和维度的关系
        DynamicObjectCollection dimMembers = getDimMembers(filterMemberSet);
        // Groups the queried member rows by dimension id and keeps only member ids. Within a
        // group, period rows with a start date are ordered by start date ascending; other rows
        // compare as equal, so the stable sort keeps their query order. Example: period members 7
        // starting in March and 3 starting in January give [3, 7].
        Map<Long, List<Long>> dimMap = dimMembers.stream()
                .collect(Collectors.groupingBy(dy -> Long.valueOf(dy.getString("dimension.id")),
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream().sorted((o1, o2) -> {
                                    if (DimensionType.PERIOD.getNumber().equals(o1.getString("dimtype")) && Objects.nonNull(o1.get("startdate"))) {
                                        return o1.getDate("startdate").compareTo(o2.getDate("startdate"));
                                    }
                                    return 0;
                                })
                                .map(dy -> dy.getLong("id")).collect(Collectors.toList())))
                );
        // 替换
        for (Long dimId : dimIds) {
            List<Long> memberIds = dimMap.get(dimId);
            if (EmptyUtil.isEmpty(memberIds)) {
                // 为空不用设置，后续取默认成员
                continue;
            }
            DimensionType dimensionType = dimTypeMap.get(dimId);
            // Only these six types are copied; a type not listed falls through without touching
            // the header.
            switch (dimensionType) {
                case ORG:
                    header.setOrg(memberIds);
                    break;
                case PERIOD:
                    header.setPeriodId(memberIds);
                    break;
                case COMPANY:
                    header.setCompany(memberIds);
                    break;
                case CURRENCY:
                    header.setCurrency(memberIds);
                    break;
                case SUBJECTS:
                    header.setSubjects(memberIds);
                    break;
                case SETTLEMENT_TYPE:
                    header.setSettlementMethod(memberIds);
                    break;
                case CUSTOM:
                    if (!CollectionUtils.isEmpty(memberIds)) {
                        // Custom members are stored under the dimension id as a string, the same
                        // key form addTemplateMemberScopeIfEmpty uses, so that later step sees
                        // them as already filled.
                        header.getCustomDimension().put(String.valueOf(dimId), memberIds);
                    }
                    break;
            }
        }
        // 为空的维度补充默认成员
        addSumPlanDefaultMemberScopeIfEmpty(analysisTemplate, header, sumPlan);
        addTemplateMemberScopeIfEmpty(analysisTemplate, header);
        addTemplateMemberScopeIfEmpty(reportTemplate, header);
    }

    /**
     * Collects filter member ids from the analysis template's filter dimensions that are not vi
     * dimensions. The period dimension takes its ids from the summarised report; every other
     * dimension takes them from getFilterMember. Duplicates collapse in the set.
     */
    public static Set<Long> getFilterConditions(ReportTemplate analysisTemplate, DynamicObject sumPlan) {
        // Step-0 获取报表
        Report report = getReport(sumPlan);

        // Step-1 获取过滤维度的成员 filterMemberSet, TemplateDim#getDefaultFilter
        Set<Long> filterMemberSet = new HashSet<>(10);
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            if (!templateDim.isFilterDim() || templateDim.isViDim()) {
                // 不过滤的维度/不在维度库中的维度 不处理
                continue;
            }
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // A detail report template, or a period dimension not on columns, gives the
                // current period plus its detail periods; only a column period on a non-detail
                // template gives every report period.
                if (report.getTemplate().getTemplateType().isDetail()) {
                    // 明细模板取报表当前期间及当前期间所有明细期间
                    List<Long> memberList = report.getCurrentReportPeriodDetailIfHasDetail().stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                    filterMemberSet.addAll(memberList);
                } else {
                    if (templateDim.getLocation() == DimLocation.COL) {
                        // 期间维度在页签列上，则取多期间，即：报表所有期间。包括当前期间、滚动期间、以及其子期间
                        filterMemberSet.addAll(getPeriodFilterMemberList(report));
                    } else {
                        List<Long> memberList = report.getCurrentReportPeriodDetailIfHasDetail().stream()
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                        filterMemberSet.addAll(memberList);
                    }
                }
            } else {
                filterMemberSet.addAll(getFilterMember(templateDim, sumPlan));
            }
        }
        return filterMemberSet;
    }

    /**
     * Unions the ids picked in seven multi-select fields: three column filters, two row filters
     * and two dynamic header filters. Every row must carry fbasedataid, since its id is read
     * directly.
     */
    public static Set<Long> getFilterConditions(DynamicObject dataEntity) {
        // 筛选页签上的查询条件
        List<Long> firstColIdList = dataEntity.getDynamicObjectCollection("filter_col_01").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<Long> secondColIdList = dataEntity.getDynamicObjectCollection("filter_col_02").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<Long> thirdColIdList = dataEntity.getDynamicObjectCollection("filter_col_03").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<Long> firstRowIdList = dataEntity.getDynamicObjectCollection("filter_row_01").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<Long> secondRowIdList = dataEntity.getDynamicObjectCollection("filter_row_02").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 动态表头查询条件
        List<Long> filterList1 = dataEntity.getDynamicObjectCollection("filter_01").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<Long> filterList2 = dataEntity.getDynamicObjectCollection("filter_02").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Set<Long> filterMemberSet = new HashSet<>(10);
        filterMemberSet.addAll(firstColIdList);
        filterMemberSet.addAll(secondColIdList);
        filterMemberSet.addAll(thirdColIdList);
        filterMemberSet.addAll(firstRowIdList);
        filterMemberSet.addAll(secondRowIdList);
        filterMemberSet.addAll(filterList1);
        filterMemberSet.addAll(filterList2);
        return filterMemberSet;
    }

    public static Report getReport(DynamicObject sumPlan) {
        // 被汇总的报表id
        Long reportId = sumPlan.getLong("originalreportids");
        // Loads only the one report named by originalreportids, with the template, period members
        // and period type that the period and org helpers read.
        List<Report> reports = repository.loadSimpleReport(Collections.singleton(reportId), np -> {
            np.setNeedTemplate(true);
            np.setNeedPeriodMember(true);
            np.setNeedReportPeriodType(true);
        });
        // An empty result makes get(0) throw IndexOutOfBoundsException; nothing is cached, so
        // every call queries again.
        return reports.get(0);
    }

    public static int getSubjectSize(AnalysisHeader header, DynamicObject sumPlan) {
        // Step-1 过滤的科目 如果存在，以存在的科目数量为准
        DynamicObject system = sumPlan.getDynamicObject("bodysys");
        int count = 1;
        // Subjects already in the header decide the count, e.g. [4, 9] gives 2; otherwise every
        // subject member of the body system is counted, and 1 remains only if the query returns
        // null.
        if (header.getSubjects() != null && header.getSubjects().size() >= 1) {
            count = header.getSubjects().size();
        } else {
            // 没有过滤科目，取体系下的科目数量
            QFilter tQFilter = new QFilter("bodysystem", "=", system.getPkValue());
            tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
            DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
            if (Objects.nonNull(tSubjectIds)) {
                count = tSubjectIds.size();
            }
        }
        return count;
    }

    private static DynamicObjectCollection getDimMembers(Set<Long> filterMemberSet) {
        // An empty set returns an empty collection without running a query.
        if (filterMemberSet.size() < 1) {
            // 没有过滤成员，直接返回空
            return new DynamicObjectCollection();
        }
        // Resolves to "dimension.id,dimtype,startdate,id", the four columns fillMembers groups and
        // sorts on.
        String selectFields = String.join(",", String.join(".", "dimension", "id"), "dimtype", "startdate",
                "id");
        return QueryServiceHelper.query("fpm_member", selectFields, new QFilter[]{new QFilter("id", "in", filterMemberSet)});
    }

    private static void addSumPlanDefaultMemberScopeIfEmpty(ReportTemplate analysisTemplate, AnalysisHeader header, DynamicObject sumPlan) {
        // 期间
        List<Long> periodId = header.getPeriodId();
        if (EmptyUtil.isEmpty(periodId)) {
            // get() throws NoSuchElementException if the analysis template has no period
            // dimension; the lookup runs even when the detail branch ignores its location.
            TemplateDim periodDim = analysisTemplate.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType().isPeriodDim()).findFirst().get();
            Report report = ReportPlanSumUtil.getReport(sumPlan);
            // 明细模板取报表所有期间
            if (analysisTemplate.getTemplateType().isDetail()) {
                header.setPeriodId(ReportPlanSumUtil.getPeriodFilterMemberList(report));
            } else {
                DimLocation location = periodDim.getLocation();
                if (DimLocation.COL == location) {
                    // 期间维度在页签列上，则取多期间，即：报表所有期间。包括当前期间、滚动期间、以及其子期间
                    header.setPeriodId(ReportPlanSumUtil.getPeriodFilterMemberList(report));
                } else {
                    header.setPeriodId(report.getCurrentReportPeriodDetailIfHasDetail()
                            .stream().map(DimMember::getId).collect(Collectors.toList()));
                }
            }
        }
        // 组织
        List<Long> org = header.getOrg();
        if (EmptyUtil.isEmpty(org)) {
            // The analysis template must contain an ORG dimension, or get() throws
            // NoSuchElementException.
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim()
                    .stream()
                    .filter(dim -> dim.getDimType() == DimensionType.ORG)
                    .findFirst()
                    .get();
            List<Long> filterMember = getFilterMember(orgDim, sumPlan);
            // When the org filter comes back null or empty, the header falls back to the plan's
            // report org alone.
            if (CollectionUtils.isEmpty(filterMember)) {
                DynamicObject reportOrgDy = sumPlan.getDynamicObject("reportorg");
                Long reportOrgId = (Long) reportOrgDy.getPkValue();
                header.setOrg(Collections.singletonList(reportOrgId));
            } else {
                header.setOrg(filterMember);
            }
        }
    }

    public static List<Long> getFilterMember(TemplateDim templateDim, DynamicObject sumPlan) {
        List<Long> filterScope;
        // 组织维度按汇总组织及其下级过滤，其它维度取默认过滤成员
        if (templateDim.getDimType() == DimensionType.ORG) {
            // ORG is restricted to the report org's enabled subtree; every other type returns the
            // template's default filter as it stands, which may be null or empty.
            filterScope = getOrgFilterMember(templateDim, sumPlan);
        } else {
            filterScope = templateDim.getDefaultFilter();
        }
        return filterScope;
    }

    private static List<Long> getOrgFilterMember(TemplateDim templateDim, DynamicObject sumPlan) {
        DynamicObject reportOrgDy = sumPlan.getDynamicObject("reportorg");
        Long reportOrgId = (Long) reportOrgDy.getPkValue();
        // 子成员 + 当前组织
        Set<Long> orgChildren = getOrgChildren(sumPlan, reportOrgId);
        // Keeps only the children that are enabled members.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{
                new QFilter("id", "in", orgChildren),
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
        }, null, -1);
        Set<Long> orgList = new HashSet<>(orgChildren.size());
        // 添加当前组织
        orgList.add(reportOrgId);
        if (ids.size() > 0) {
            orgList.addAll(ids.stream().map(Long.class::cast).collect(Collectors.toSet()));
        }
        Set<Long> baseSet = new HashSet<>(orgList);
        // 成员范围
        if (templateDim.getScopeType() == TemplateDimMemScopeType.FIXED_MEMBER) {
            baseSet.retainAll(templateDim.getMemberScope());
        }
        // Example: report org 10 with children 11 and a disabled 12 gives orgList {10, 11}. A
        // fixed scope {11, 13} leaves baseSet {11}, and a default filter {11, 12} then returns
        // [11]. A fixed scope {20} empties baseSet, so the whole [10, 11] is returned and the
        // scope is ignored.
        if (baseSet.size() == 0) {
            // 过滤范围为空
            return new ArrayList<>(orgList);
        } else {
            if (CollectionUtils.isEmpty(templateDim.getDefaultFilter())) {
                return new ArrayList<>(baseSet);
            } else {
                HashSet<Long> defaultFilterSet = new HashSet<>(templateDim.getDefaultFilter());
                defaultFilterSet.retainAll(baseSet);
                // The default filter is cut down to the allowed set, so it can end up empty if
                // none of its members lie in the subtree.
                return new ArrayList<>(defaultFilterSet);
            }
        }
    }

    public static Set<Long> getOrgChildren(DynamicObject sumPlan, Long reportOrgId) {
        Report report = getReport(sumPlan);
        // Loads the report again so its summary parameter config can be found.
        SumPlanParamConfig sumPlanParamConfig = summaryConfigService.getSummaryParamConfig(report);
        // 当前成员的所有子成员
        SumPlanParamConfigInfo configInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(sumPlanParamConfigInfo ->
                Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId)).findFirst().get();
        List<SumPlanParamConfigInfo> allChildren = configInfo.getAllChildren();
        return allChildren.stream()
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
    }

    public static List<Long> getPeriodFilterMemberList(Report report) {
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        List<Long> rollPeriodMembers = Collections.emptyList();
        List<PeriodMember> memberList = periodMemberList;
        // The list must be non-empty; its first entry is treated as the current period.
        PeriodMember periodMember = periodMemberList.get(0);
        // When rolling periods exclude detail, only the current period is expanded into children
        // and the rolling periods are added as bare ids; otherwise every period is expanded.
        if (!report.isRollContainsDetail()) {
            memberList = Collections.singletonList(periodMember);
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size())
                    .stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
        }
        // 无明细期间类型时只取当前期间，否则取期间的所有子期间
        List<Long> currenPeriodChildList = Objects.isNull(detailPeriodType)
                ? new ArrayList<>(Collections.singletonList(periodMember.getId())) :
                memberList.stream()
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
        currenPeriodChildList.addAll(rollPeriodMembers);
        currenPeriodChildList.addAll(periodMemberList.stream()
                .map(DimMember::getId)
                .collect(Collectors.toList()));
        // distinct keeps first-seen order. Example: periods [P1, P2, P3], rolling without detail,
        // P1 children c1 and c2, gives [c1, c2, P2, P3, P1].
        return currenPeriodChildList.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 维度成员为空时补充模板的默认过滤成员和成员范围
     */
    private static void addTemplateMemberScopeIfEmpty(ReportTemplate reportTemplate, AnalysisHeader header){

        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // The list may repeat a type number when the template has several dimensions of one type;
        // each repeat resolves to the first dimension of that type.
        List<String> listNumber = allTemplateDim.stream()
                .map(e -> e.getDimType().getNumber())
                .collect(Collectors.toList());
        // Custom scopes are added only when the map is entirely empty, so one custom dimension
        // filled earlier blocks all the others. toMap throws IllegalStateException if a custom
        // dimension id repeats.
        if(MapUtils.isEmpty(header.getCustomDimension())){
            Map<String, List<Long>> cusDimMap = allTemplateDim.stream()
                    .filter(item -> item.getDimType() == DimensionType.CUSTOM)
                    .collect(Collectors.toMap(k -> k.getDimensionId().toString(), TemplateDim::getMemberScope));
            if (!MapUtils.isEmpty(cusDimMap)) {
                cusDimMap.forEach((k,v) ->{
                    if(!CollectionUtils.isEmpty(v)){
                        header.getCustomDimension().put(k,v);
                    }
                });
            }
        }
        listNumber.forEach(dimNumber -> {
            Set<Long> dfList = new HashSet<>(16);
            // The Optional is always present, because dimNumber was taken from these same
            // dimensions.
            Optional<TemplateDim> first = allTemplateDim.stream()
                    .filter(e -> dimNumber.equals(e.getDimType().getNumber()))
                    .findFirst();
            if (null != first.get().getDefaultFilter()){
                // The default filter and member scope are merged in a HashSet, so duplicates drop
                // and order is lost; e.g. filter [5] and scope [5, 6] give {5, 6}.
                dfList.addAll(first.get().getDefaultFilter());
            }
            // Types are matched by the DimsionEnums number strings, and each header list is filled
            // only when it is null or empty.
            if(DimsionEnums.ORG.getNumber().equals(dimNumber) && (header.getOrg() == null || header.getOrg().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setOrg(new ArrayList<>(dfList));
            } else if(DimsionEnums.PERIOD.getNumber().equals(dimNumber) && (null == header.getPeriodId() || header.getPeriodId().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setPeriodId(new ArrayList<>(dfList));
            } else if(DimsionEnums.COMPANY.getNumber().equals(dimNumber) && (null == header.getCompany() || header.getCompany().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setCompany(new ArrayList<>(dfList));
            } else if(DimsionEnums.CURRENCY.getNumber().equals(dimNumber) &&  (null == header.getCurrency() || header.getCurrency().size() < 1) && !CollectionUtils.isEmpty(first.get().getMemberScope())) {
                header.setCurrency(first.get().getMemberScope());
            } else if(DimsionEnums.SUBJECT.getNumber().equals(dimNumber) && (null == header.getSubjects() || header.getSubjects().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setSubjects(new ArrayList<>(dfList));
            } else if(DimsionEnums.SETLTMENT.getNumber().equals(dimNumber) && (null == header.getSettlementMethod() || header.getSettlementMethod().size() < 1)) {
                dfList.addAll(first.get().getMemberScope());
                header.setSettlementMethod(new ArrayList<>(dfList));
            }
        });

    }
}
