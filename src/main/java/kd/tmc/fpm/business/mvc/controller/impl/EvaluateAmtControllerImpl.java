/*
 * Loads a summary plan bill, the approval record saved for it and the summary report named by the
 * first of its original report ids, and hands them to the view for amount evaluation. load turns
 * selected or saved id strings into summary cells. loadWaitApprovedAmountAmtInfo gathers, for one
 * cell, the matching rows of subordinate plan reports together with their sub-subject rows.
 * loadWaitApprovedAmountDetailInfo gathers the detail rows under given main rows, and save stores
 * the record. Shared helpers turn fpm_report objects into Report and ReportData models, convert
 * saved amounts into the unit of the data they belong to, and walk the org tree breadth first to
 * get each sub org's depth.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 汇总编制的金额核定。汇总编制单据（fpm_reportplansum）的汇总报表为 originalreportids 指向的 fpm_report；所选汇总单元格是汇总报表的
 * 数据行（maindimentry）。汇总单元格的下级数据是同体系、同编报类型、同期间的下级编报主体计划编制表（fpm_report）中，科目、期间及其余
 * 可选维度与汇总行相同、币别在汇总币别内的数据行；其下级科目的数据行为其 children。明细填报的数据行的明细在 detaildimentry（maindataid
 * 指向数据行）。汇总币别：单据分录 currencymapentry（targetcurrency 汇总的币别 -> sourcecurrency 折算进来的币别）。
 */
public class EvaluateAmtControllerImpl implements IEvaluateAmtController {

    /**
     * Every result and message goes to this view; the public methods return nothing to the caller.
     */
    private final IEvaluateView view;

    /**
     * One repository per controller, used both to read the approval record of a summary bill and
     * to save it.
     */
    private final ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    public EvaluateAmtControllerImpl(IEvaluateView view) {
        this.view = view;
    }

    /**
     * Builds the evaluation page. When the bill id is null or the bill is not found, it shows one
     * error message and stops. When no approval record is saved, an empty one in unit ONE takes
     * its place, so the view always gets a record.
     */
    @Override
    public void load(EvalLoadParamDTO param) {
        DynamicObject sumRecord = loadSumRecord(param.getSumRecordId());
        if (sumRecord == null) {
            view.showErrMessage(Collections.singletonList(sumRecordMissing()));
            return;
        }
        ApprovedAmountRecord record = sumPlanRepository.loadApprovedAmtBySumId(param.getSumRecordId());
        if (record == null) {
            record = newRecord(sumRecord);
        }
        // Caller-supplied ids take priority over the bill's own system and summary org, and each
        // one falls back to the bill on its own.
        Long systemId = param.getSystemId() == null ? sumRecord.getLong("bodysys.id") : param.getSystemId();
        Long sumOrgId = param.getSumOrgId() == null ? sumRecord.getLong("reportorg.id") : param.getSumOrgId();
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMap(systemId);
        // Only the first comma-separated id of originalreportids is used, so "101,102" loads
        // report 101. An id of 0 gives a null report, and every cell built from it is then null
        // and dropped below.
        Report sumReport = loadReport(Long.valueOf(sumRecord.getString("originalreportids").split(",")[0]), customDimSeqMap);

        // Opened from search results there are no selected cells: the cells are those of the saved record.
        List<String> idStrList = param.getReportDataIdList();
        if (idStrList == null || idStrList.isEmpty()) {
            idStrList = record.getAmountAmtInfoList().stream().map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .collect(Collectors.toList());
        }
        // Each id string may join several data ids that make up one summary cell. Strings that
        // match no row of the summary report give null and are skipped, so this list can be
        // shorter than idStrList.
        List<EvalReportData> reportDataList = new ArrayList<>(idStrList.size());
        for (String idStr : idStrList) {
            EvalReportData evalReportData = toEvalReportData(sumReport, idStr);
            if (evalReportData != null) {
                reportDataList.add(evalReportData);
            }
        }
        // The view reads a cell's approved amount in the unit of the cell's data.
        for (ApprovedAmountAmtInfo info : record.getAmountAmtInfoList()) {
            for (EvalReportData data : reportDataList) {
                if (Objects.equals(data.getApprovalReportDataId(), info.getReportDataId())) {
                    info.setApprovedAmt(convert(info.getApprovedAmt(), record.getAmountUnit(), data.getAmountUnit()));
                }
            }
        }

        ApprovedAmountRecordMore more = new ApprovedAmountRecordMore();
        more.setRecord(record);
        more.setSumPlanReport(sumReport);
        more.setReportDataList(reportDataList);
        // All org members below the summary org at any depth, in breadth-first order. Their depths
        // are not passed to the view.
        more.setAllSubOrgIds(new ArrayList<>(loadSubOrgLevels(systemId, sumOrgId).keySet()));
        more.setCustomDimSeqMap(customDimSeqMap);
        // Groups the source currencies under each target currency in entry order. For example,
        // rows (target 1, source 2), (1, 3) and (4, 5) give {1=[2, 3], 4=[5]}.
        Map<Long, List<Long>> currencyListMap = new LinkedHashMap<>(4);
        for (DynamicObject row : sumRecord.getDynamicObjectCollection("currencymapentry")) {
            currencyListMap.computeIfAbsent(row.getLong("targetcurrency"), k -> new ArrayList<>(4)).add(row.getLong("sourcecurrency"));
        }
        more.setCurrencyListMap(currencyListMap);
        view.initialize(more);
    }

    /**
     * Lists the rows of subordinate plan reports that make up one summary cell, each with its
     * sub-subject rows as children. A missing bill shows an error. A cell id string that matches
     * no row of the summary report sends an empty list to the view.
     */
    @Override
    public void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO param) {
        DynamicObject sumRecord = loadSumRecord(param.getSumRecordId());
        if (sumRecord == null) {
            view.showErrMessage(Collections.singletonList(sumRecordMissing()));
            return;
        }
        // Unlike load, the system and summary org come only from the bill here. The report query
        // below, however, filters orgs by param.getAllSubOrgId().
        Long systemId = sumRecord.getLong("bodysys.id");
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMap(systemId);
        Report sumReport = loadReport(Long.valueOf(sumRecord.getString("originalreportids").split(",")[0]), customDimSeqMap);
        EvalReportData sumData = toEvalReportData(sumReport, param.getReportDataIdStr());
        List<WaitApprovedAmountAmtInfoResultDTO> resultList = new ArrayList<>();
        if (sumData == null) {
            view.initializeSubEntry(resultList);
            return;
        }
        // Saved approvals of main rows, not detail rows, under this summary cell, keyed by row id.
        // The approval id must be the cell's approval data id for any to be found.
        Map<Long, ApprovedAmountAmtDetailInfo> savedMap = loadSavedDetails(param.getSumRecordId(), param.getApprovalId(), false);
        Map<Long, Integer> levelMap = loadSubOrgLevels(systemId, sumRecord.getLong("reportorg.id"));
        // A null or empty currency list falls back to the single currency id, so exactly one
        // currency is matched when no group is given.
        List<Long> currencyIds = param.getCurrencyIds() == null || param.getCurrencyIds().isEmpty()
                ? Collections.singletonList(param.getCurrencyId()) : param.getCurrencyIds();
        // Parent of every subject member of the system, loaded once for the whole call and used by
        // addChildren to find sub-subject rows.
        Map<Long, Long> subjectParentMap = new HashMap<>(64);
        for (DynamicObject subject : QueryServiceHelper.query("fpm_member", "id,parent", new QFilter[]{
                new QFilter("bodysystem", "=", systemId), new QFilter("dimtype", "=", DimensionType.SUBJECTS.getNumber())})) {
            subjectParentMap.put(subject.getLong("id"), subject.getLong("parent"));
        }

        // Plan-type reports of the same system, report type and period whose org is among the
        // given sub orgs. They are ordered by bill number, so results follow that order.
        QFilter filter = new QFilter("bodysys", "=", systemId)
                .and("reporttype", "=", sumRecord.getLong("reporttype.id"))
                .and("reportperiod", "=", sumRecord.getLong("reportperiod.id"))
                .and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())
                .and("reportorg", "in", param.getAllSubOrgId());
        for (DynamicObject reportDy : QueryServiceHelper.query("fpm_report", "id", filter.toArray(), "billno")) {
            // The query returns only ids, so each report is loaded in full to read its entry rows,
            // one load per report.
            DynamicObject planReportDy = BusinessDataServiceHelper.loadSingle(reportDy.get("id"), "fpm_report");
            Report report = toReport(planReportDy, customDimSeqMap);
            for (DynamicObject row : planReportDy.getDynamicObjectCollection("maindimentry")) {
                ReportData data = toReportData(report, planReportDy, row, customDimSeqMap);
                Long orgId = (Long) data.getDimValByDimType(DimensionType.ORG, null);
                // A row is kept only when its org lies below the summary org, its currency is in
                // the list, and every other dimension of the summary cell has the same member in
                // the row. Org and currency are left out of that comparison because they were
                // checked just before it.
                if (!levelMap.containsKey(orgId) || !currencyIds.contains(data.getDimValByDimType(DimensionType.CURRENCY, null))
                        || !sameDims(sumData, data, DimensionType.ORG, DimensionType.CURRENCY)) {
                    continue;
                }
                // Level is the org's depth below the summary org. Sub-subject rows of the same
                // report are attached as children and carry that same level.
                WaitApprovedAmountAmtInfoResultDTO result = toResult(report, data, row, levelMap.get(orgId), savedMap, customDimSeqMap);
                addChildren(result, report, planReportDy, subjectParentMap, levelMap.get(orgId), savedMap, customDimSeqMap);
                resultList.add(result);
            }
        }
        view.initializeSubEntry(resultList);
    }

    /**
     * Lists the detail-input rows under each given main row, applying the saved detail approvals
     * of summary cell sumReportDataId. A main row whose owning report is not found is skipped
     * without a message.
     */
    @Override
    public void loadWaitApprovedAmountDetailInfo(Long sumRecordId, Long sumReportDataId, List<EvalDetailParamDTO> paramList) {
        Map<Long, ApprovedAmountAmtDetailInfo> savedMap = loadSavedDetails(sumRecordId, sumReportDataId, true);
        List<WaitApprovedAmountAmtInfoResultDTO> resultList = new ArrayList<>();
        // Per-system caches, so rows from several reports of one system load the dimension
        // sequence map and the system only once.
        Map<Long, Map<Long, Integer>> seqBySystem = new HashMap<>(2);
        Map<Long, FundPlanSystem> systems = new HashMap<>(2);
        ReportRepository reportRepository = new ReportRepository();
        for (EvalDetailParamDTO param : paramList) {
            // Finds the report that owns the main row. Only its id is read here, and the full
            // object is loaded next.
            DynamicObject owner = QueryServiceHelper.queryOne("fpm_report", "id",
                    new QFilter("maindimentry.id", "=", param.getReportDataId()).toArray());
            if (owner == null) {
                continue;
            }
            DynamicObject reportDy = BusinessDataServiceHelper.loadSingle(owner.get("id"), "fpm_report");
            Map<Long, Integer> customDimSeqMap = seqBySystem.computeIfAbsent(reportDy.getLong("bodysys.id"), this::loadCustomDimSeqMap);
            Report report = toReport(reportDy, customDimSeqMap);
            // Detail rows also hold the detail dimensions of the report's template.
            reportRepository.loadTemplate(reportDy, systems.computeIfAbsent(reportDy.getLong("bodysys.id"), reportRepository::loadSystem))
                    .getColDimList().stream().filter(TemplateDim::isDetailDim).forEach(report.getTemplate().getColDimList()::add);
            // The main row, found by id in the loaded report, supplies the members that its detail
            // rows leave empty.
            DynamicObject mainRow = reportDy.getDynamicObjectCollection("maindimentry").stream()
                    .filter(row -> Objects.equals(row.getLong("id"), param.getReportDataId())).findFirst().orElse(null);
            for (DynamicObject detailRow : reportDy.getDynamicObjectCollection("detaildimentry")) {
                if (!Objects.equals(detailRow.getLong("maindataid"), param.getReportDataId())) {
                    continue;
                }
                // A detail row takes the main row's members for the dimensions it leaves empty.
                ReportData data = toReportData(report, reportDy, detailRow, customDimSeqMap);
                // Both rows are read with the same template dims in the same order, so index i
                // names the same dimension in both value lists.
                ReportData mainData = toReportData(report, reportDy, mainRow, customDimSeqMap);
                for (int i = 0; i < data.getDimValList().size(); i++) {
                    if (data.getDimValList().get(i) == null) {
                        data.getDimValList().set(i, mainData.getDimValList().get(i));
                    }
                }
                // Detail rows always get level 1, whatever the depth of their org.
                resultList.add(toResult(report, data, detailRow, 1, savedMap, customDimSeqMap));
            }
        }
        view.initializeSubEntry(resultList);
    }

    /**
     * Saves only while the bill still exists. Otherwise it shows the same missing-bill message and
     * stores nothing.
     */
    @Override
    public void save(ApprovedAmountRecord record) {
        if (loadSumRecord(record.getSumPlanRecordId()) == null) {
            view.showErrMessage(Collections.singletonList(sumRecordMissing()));
            return;
        }
        sumPlanRepository.saveApprovedAmt(record);
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "EvaluateAmtControllerImpl_2", "tmc-fpm-business"));
    }

    private static String sumRecordMissing() {
        return ResManager.loadKDString("汇总编制单据不存在。", "EvaluateAmtControllerImpl_1", "tmc-fpm-business");
    }

    /**
     * A null id gives null without a query, so callers treat it as a missing bill.
     */
    private DynamicObject loadSumRecord(Long sumRecordId) {
        return sumRecordId == null ? null : BusinessDataServiceHelper.loadSingle(sumRecordId, "fpm_reportplansum");
    }

    /**
     * Blank record for a bill with no saved approvals. It copies the bill's keys, sets amounts in
     * unit ONE and holds no cell infos, so load finds no cells when none are selected.
     */
    private ApprovedAmountRecord newRecord(DynamicObject sumRecord) {
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSumPlanRecordId(sumRecord.getLong("id"));
        record.setSystemId(sumRecord.getLong("bodysys.id"));
        record.setMember(sumRecord.getLong("reportorg.id"));
        record.setOrgReportType(sumRecord.getLong("reporttype.id"));
        record.setOrgReportPeriod(sumRecord.getLong("reportperiod.id"));
        record.setSummaryt(ITypeEnum.getByNumber(sumRecord.getString("summarytype"), SumPlanSumType.class));
        record.setNumber(sumRecord.getString("billno"));
        record.setAmountUnit(AmountUnit.ONE);
        record.setAmountAmtInfoList(new ArrayList<>(0));
        return record;
    }

    /**
     * Per-system map that is passed through to ReportRepository.detailEntryField, which picks the
     * row field for custom dimensions.
     */
    private Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        return FpmServiceFactory.getBizService(ICustomDimSeqService.class).loadCustomDimSeqMap(systemId);
    }

    /**
     * @return the org members under the summary org, each with its depth below it (direct children 1)
     */
    private Map<Long, Integer> loadSubOrgLevels(Long systemId, Long sumOrgId) {
        // Children of each org member, keyed by parent id and read once. Members arrive sorted by
        // id, so each child list is in id order.
        Map<Long, List<Long>> childrenMap = new HashMap<>(64);
        for (DynamicObject org : QueryServiceHelper.query("fpm_member", "id,parent", new QFilter[]{
                new QFilter("bodysystem", "=", systemId), new QFilter("dimtype", "=", DimensionType.ORG.getNumber())}, "id")) {
            childrenMap.computeIfAbsent(org.getLong("parent"), k -> new ArrayList<>(8)).add(org.getLong("id"));
        }
        Map<Long, Integer> levelMap = new LinkedHashMap<>(32);
        // Breadth-first walk from the summary org, which counts as depth 0, so each member's depth
        // is its parent's depth plus one. For example, summary org 1 with child 2 and grandchild 3
        // gives {2=1, 3=2}.
        Deque<Long> queue = new ArrayDeque<>(Collections.singletonList(sumOrgId));
        while (!queue.isEmpty()) {
            Long orgId = queue.poll();
            int level = levelMap.getOrDefault(orgId, 0) + 1;
            for (Long child : childrenMap.getOrDefault(orgId, Collections.emptyList())) {
                // Members already placed, and the summary org itself, are skipped. A member
                // reachable twice keeps its first, shallowest depth, and a link back to the root
                // cannot loop.
                if (!levelMap.containsKey(child) && !Objects.equals(child, sumOrgId)) {
                    levelMap.put(child, level);
                    queue.add(child);
                }
            }
        }
        return levelMap;
    }

    /**
     * @return the saved approvals of the summary cell's sub data (detail-input rows or main rows), by report data id
     */
    private Map<Long, ApprovedAmountAmtDetailInfo> loadSavedDetails(Long sumRecordId, Long sumReportDataId, boolean evalDetail) {
        // Keeps the infos of this summary data id, flattens their details, and keeps detail
        // entries when evalDetail is true or main-row entries when it is false. When two details
        // share a report data id, the later one wins.
        ApprovedAmountRecord record = sumPlanRepository.loadApprovedAmtBySumId(sumRecordId);
        if (record == null) {
            return Collections.emptyMap();
        }
        return record.getAmountAmtInfoList().stream()
                .filter(info -> Objects.equals(info.getReportDataId(), sumReportDataId))
                .flatMap(info -> info.getAmtDetailInfoList().stream())
                .filter(detail -> detail.isEvalDetail() == evalDetail)
                .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, detail -> detail, (a, b) -> b));
    }

    /**
     * Attaches, depth first, every row of the same report whose subject's parent is the parent
     * row's subject and whose other dimensions match, then recurses into it. The report's rows are
     * rescanned for every node. For example, subject 10 with children 11 and 12 gets the rows of
     * 11 and 12 that share its org, period and currency.
     */
    private void addChildren(WaitApprovedAmountAmtInfoResultDTO parent, Report report, DynamicObject reportDy,
                             Map<Long, Long> subjectParentMap, int level, Map<Long, ApprovedAmountAmtDetailInfo> savedMap,
                             Map<Long, Integer> customDimSeqMap) {
        ReportData parentData = parent.getReportData();
        Long parentSubjectId = (Long) parentData.getDimValByDimType(DimensionType.SUBJECTS, null);
        for (DynamicObject row : reportDy.getDynamicObjectCollection("maindimentry")) {
            ReportData data = toReportData(report, reportDy, row, customDimSeqMap);
            Long subjectId = (Long) data.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Rows with no subject member are skipped, as are rows whose subject is not a direct
            // child or whose other members differ.
            if (subjectId == null || !Objects.equals(subjectParentMap.get(subjectId), parentSubjectId)
                    || !sameDims(parentData, data, DimensionType.SUBJECTS)) {
                continue;
            }
            WaitApprovedAmountAmtInfoResultDTO child = toResult(report, data, row, level, savedMap, customDimSeqMap);
            child.setParentSubjectId(parentSubjectId);
            addChildren(child, report, reportDy, subjectParentMap, level, savedMap, customDimSeqMap);
            parent.getChildren().add(child);
        }
    }

    /**
     * Wraps one row for the view. Without a saved approval, the evaluated and original amounts
     * both start at the row's plan amount. With one, both saved amounts are converted from the
     * saved unit to the row's unit, and the reason and fill user are copied over.
     */
    private WaitApprovedAmountAmtInfoResultDTO toResult(Report report, ReportData data, DynamicObject row, int level,
                                                        Map<Long, ApprovedAmountAmtDetailInfo> savedMap, Map<Long, Integer> customDimSeqMap) {
        WaitApprovedAmountAmtInfoResultDTO result = new WaitApprovedAmountAmtInfoResultDTO();
        result.setReport(report);
        result.setReportData(data);
        result.setLevel(level);
        // A row with no input type counts as manual input, and only formula rows are flagged as
        // subFormula.
        String fillWay = row.getString("inputtype") == null ? ReportInputType.MANUAL_INPUT.getNumber() : row.getString("inputtype");
        result.setFillWay(fillWay);
        result.setSubFormula(Objects.equals(fillWay, ReportInputType.FORMULA.getNumber()));
        result.setChildTemplateId(row.getLong("childtemplate"));
        result.setCustomDimSeqMap(customDimSeqMap);
        ApprovedAmountAmtDetailInfo saved = savedMap.get(data.getId());
        if (saved == null) {
            result.setEvaluateAmt(data.getReportPlanAmt());
            result.setOriginalEvaluateAmt(data.getReportPlanAmt());
        } else {
            result.setEvaluateAmt(convert(saved.getApprovedAmt(), saved.getAmountUnit(), data.getAmountUnit()));
            result.setOriginalEvaluateAmt(convert(saved.getOriginalApprovedAmt(), saved.getAmountUnit(), data.getAmountUnit()));
            result.setEvalAdjustReason(saved.getEvalAdjustReason());
            // A fill user of 0 is treated like no user and becomes null.
            result.setFillUser(saved.getFillUser() == null || saved.getFillUser() == 0L ? null : saved.getFillUser());
        }
        return result;
    }

    /**
     * @return whether the two rows have the same members in every dimension but the given ones
     */
    private static boolean sameDims(ReportData a, ReportData b, DimensionType... except) {
        List<DimensionType> skip = Arrays.asList(except);
        // Only a's dimensions are walked, and each of a's members is compared with b's member
        // looked up by the dimension's type and id. Dimensions that a lacks are therefore never
        // compared.
        for (int i = 0; i < a.getDimList().size(); i++) {
            TemplateDim dim = a.getDimList().get(i);
            if (skip.contains(dim.getDimType())) {
                continue;
            }
            if (!Objects.equals(a.getDimValList().get(i), b.getDimValByDimType(dim.getDimType(), dim.getDimensionId()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the summary cell of the given data ids: the first row's members, the rows' amounts added up; null when the
     * summary report holds none of the ids
     */
    private EvalReportData toEvalReportData(Report sumReport, String idStr) {
        // Null report or null id string gives null, which callers treat as "no cell".
        if (sumReport == null || idStr == null) {
            return null;
        }
        // Ids are trimmed, parsed and deduplicated, so "5, 3,5" gives {3, 5}. A part that is not a
        // number makes Long.valueOf throw.
        Set<Long> ids = Arrays.stream(idStr.split(",")).map(String::trim).map(Long::valueOf).collect(Collectors.toSet());
        // Rows are sorted by ascending id, so the first row is the smallest id. That id becomes
        // the cell's id and its approval data id, and its members and unit stand for the whole
        // cell.
        List<ReportData> rows = sumReport.getReportDataList().stream().filter(data -> ids.contains(data.getId()))
                .sorted((x, y) -> Long.compare(x.getId(), y.getId())).collect(Collectors.toList());
        if (rows.isEmpty()) {
            return null;
        }
        ReportData first = rows.get(0);
        EvalReportData evalReportData = new EvalReportData();
        evalReportData.setId(first.getId());
        evalReportData.setReportId(first.getReportId());
        evalReportData.setDimList(first.getDimList());
        evalReportData.setDimValList(first.getDimValList());
        evalReportData.setAmountUnit(first.getAmountUnit());
        BigDecimal amt = BigDecimal.ZERO;
        // Each row's amount is converted into the first row's unit before adding. For example,
        // rows 3 and 5 in the same unit with 100 and 50 give 150 in that unit.
        for (ReportData row : rows) {
            amt = amt.add(convert(row.getReportPlanAmt(), row.getAmountUnit(), first.getAmountUnit()));
        }
        evalReportData.setReportPlanAmt(amt);
        evalReportData.setOriginalPlanAmt(amt);
        // The full id string is kept so a saved record can rebuild this same cell in load.
        evalReportData.setReportDataIdStr(idStr);
        evalReportData.setApprovalReportDataId(first.getId());
        return evalReportData;
    }

    private Report loadReport(Long reportId, Map<Long, Integer> customDimSeqMap) {
        // A null or 0 id gives null without loading anything.
        DynamicObject reportDy = reportId == null || reportId == 0L ? null : BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        if (reportDy == null) {
            return null;
        }
        Report report = toReport(reportDy, customDimSeqMap);
        // Every main entry row becomes a data row of the report, in entry order.
        for (DynamicObject row : reportDy.getDynamicObjectCollection("maindimentry")) {
            report.getReportDataList().add(toReportData(report, reportDy, row, customDimSeqMap));
        }
        return report;
    }

    /**
     * A report with its template: the template's dimsettingentry rows (dimension, location) in order.
     */
    private Report toReport(DynamicObject reportDy, Map<Long, Integer> customDimSeqMap) {
        Report report = new Report();
        report.setId(reportDy.getLong("id"));
        report.setNumber(reportDy.getString("billno"));
        ReportTemplate template = new ReportTemplate();
        template.setId(reportDy.getLong("template.id"));
        // One load for the template and one for each dimension row, every time a report is
        // converted. A missing template leaves all three dimension lists empty.
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(template.getId(), "fpm_template");
        if (templateDy != null) {
            for (DynamicObject row : templateDy.getDynamicObjectCollection("dimsettingentry")) {
                DynamicObject dimension = BusinessDataServiceHelper.loadSingle(row.getLong("dimension.id"), "fpm_dimension");
                // Rows whose dimension cannot be loaded are dropped from the template.
                if (dimension == null) {
                    continue;
                }
                TemplateDim dim = new TemplateDim();
                dim.setDimensionId(dimension.getLong("id"));
                dim.setDimensionName(dimension.getString("name"));
                dim.setDimType(DimensionType.getDimsionByNumber(dimension.getString("basedata")));
                // An unknown or empty location falls back to row. Page and column dims go to their
                // own lists, and all others go to the row list.
                DimLocation location = Arrays.stream(DimLocation.values())
                        .filter(l -> l.getNumber().equals(row.getString("location"))).findFirst().orElse(DimLocation.ROW);
                dim.setLocation(location);
                (location == DimLocation.PAGE ? template.getPageDimList()
                        : location == DimLocation.COL ? template.getColDimList() : template.getRowDimList()).add(dim);
            }
        }
        report.setTemplate(template);
        return report;
    }

    /**
     * A data row: its members in the template's member dimensions (orgmem, subjectmem, periodmem, currencymem,
     * companymem, settletypemem, extmem1..3 by custom dimension sequence) and its values of the detail dimensions, its
     * plan amount and amount unit (the report's when the row has none).
     */
    private ReportData toReportData(Report report, DynamicObject reportDy, DynamicObject row, Map<Long, Integer> customDimSeqMap) {
        ReportData data = new ReportData();
        data.setId(row.getLong("id"));
        data.setReportId(report.getId());
        // dimList and dimValList are filled in step, so index i of one names the value at i of the
        // other. Dims with no entry field are left out of both lists.
        for (TemplateDim dim : report.getTemplate().getAllTemplateDim()) {
            String field = ReportRepository.detailEntryField(dim, customDimSeqMap);
            if (field == null) {
                continue;
            }
            // Detail dims keep their raw value, and a base-data object is reduced to its primary
            // key.
            if (dim.isDetailDim()) {
                Object value = row.get(field);
                data.getDimList().add(dim);
                data.getDimValList().add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                continue;
            }
            // Member fields are read as long values. A 0 means no member and is stored as null,
            // which is what the fill of empty detail members in loadWaitApprovedAmountDetailInfo
            // checks for.
            long member = row.getLong(field);
            data.getDimList().add(dim);
            data.getDimValList().add(member == 0L ? null : member);
        }
        // The row's unit wins over the report's, and a unit number that AmountUnit does not know
        // falls back to ONE.
        String unit = row.getString("amountunit") == null ? reportDy.getString("amountunit") : row.getString("amountunit");
        data.setAmountUnit(AmountUnit.getByNumber(unit) == null ? AmountUnit.ONE : AmountUnit.getByNumber(unit));
        data.setReportPlanAmt(row.getBigDecimal("planamt"));
        return data;
    }

    /**
     * Maps both units through AmountUnit.convert and lets AmountUtil rescale the amount. It is
     * used wherever a row or saved amount must be shown in another unit.
     */
    private static BigDecimal convert(BigDecimal amount, AmountUnit from, AmountUnit to) {
        return AmountUtil.convert(AmountUnit.convert(from), AmountUnit.convert(to), amount);
    }
}
