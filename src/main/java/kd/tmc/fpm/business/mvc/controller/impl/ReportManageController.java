/*
 * Loads a plan report from the repository into a ReportDataManagerV2 and keeps that manager, with
 * the report id, in the view cache between requests. Each action reads the manager back, changes
 * it together with the page's cell data source, and stores it again. Saving writes the changed and
 * deleted rows, reloads the report and rebuilds the manager. Status actions write the new statuses
 * before updating the cached report and the page fields. Smart value fetching sums collection bill
 * amounts onto data rows through the system's match rule and saves the changed rows directly.
 * Total rows are cleared or filled from column sums.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The plan report page's controller. The report and its layout live in the page cache (the data manager) and the
 * sheet's cells in the page's cell data source; edits stay there until the report is saved. Submitting, auditing and
 * their reversals move the stored report's process status (billstatus) and plan status (planstatus).
 */
public class ReportManageController implements IReportManageController {

    /**
     * Cache key for the report id stored next to the manager, so refreshReport can still find the
     * report when no manager is cached.
     */
    private static final String REPORT_ID_CACHE = "report_manage_report_id";

    private final IReportManageView view;

    private final ReportRepository repository = new ReportRepository();

    public ReportManageController(IReportManageView view) {
        this.view = view;
    }

    /**
     * Builds a new wrapper over the cache for this page id on each call, so the controller holds
     * no cells of its own between requests.
     */
    private CellDataSource dataSource() {
        return new CellDataSource(new FpmPageCacheService(view.getPageId()));
    }

    /**
     * Returns the manager last stored by keep; callers treat null as meaning no report is loaded
     * and return early.
     */
    private ReportDataManagerV2 manager() {
        return ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
    }

    /**
     * Every method that changes a manager calls this afterwards, so the next manager() call reads
     * the updated one and the report id stays in step with it.
     */
    private void keep(ReportDataManagerV2 manager) {
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), manager);
        view.getCache().put(REPORT_ID_CACHE, String.valueOf(manager.getReportId()));
    }

    @Override
    public void loadReportByParam(BizReportQueryParam param) {
        // The system is loaded first because loadReport takes it; a null report means the stored
        // report is gone, so an error is shown and nothing is cached.
        FundPlanSystem system = repository.loadSystem(param.getBodySysId());
        Report report = repository.loadReport(param.getReportId(), system);
        if (report == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("当前编制表已被删除。", "ReportManageController_0", "tmc-fpm-business")));
            return;
        }
        // The dimension filter map from the query is passed only here; refresh and save build
        // their managers with null.
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, param.isSmartVersion(), param.getDimFilterMap());
        // Passing null gives no explicit page member selection, unlike refreshReport, which can
        // pass the previous one.
        manager.selectPageMembers(null);
        show(manager, false);
    }

    /**
     * Order matters: buildBook fills the data source first, and keep runs after it so the cached
     * manager includes whatever the build set; only then are the page dimensions, the book and the
     * two status fields pushed to the view.
     */
    private void show(ReportDataManagerV2 manager, boolean isChange) {
        CellDataSource dataSource = dataSource();
        kd.tmc.fpm.spread.widget.core.Book book = manager.buildBook(dataSource);
        keep(manager);
        view.refreshPageDim(manager.getCurrCalcModel().getPageDimValList(), isChange, manager.getReportTemplate());
        view.refreshBook(book);
        // The LinkedHashMap keeps billstatus ahead of planstatus when the fields are refreshed.
        Map<String, Object> fields = new LinkedHashMap<>(2);
        fields.put("billstatus", manager.getReport().getBillStatus());
        fields.put("planstatus", manager.getReport().getPlanStatus());
        view.refreshFields(fields);
    }

    @Override
    public void refreshReport(BizReportRefreshParam param) {
        ReportDataManagerV2 old = manager();
        // Prefers the live manager's id and falls back to the cached id string; with neither,
        // nothing has been loaded and the refresh does nothing.
        String reportId = old != null ? String.valueOf(old.getReportId()) : view.getCache().get(REPORT_ID_CACHE);
        if (reportId == null) {
            return;
        }
        FundPlanSystem system = repository.loadSystem(param.getSystemId());
        Report report = repository.loadReport(Long.valueOf(reportId), system);
        if (report == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("当前编制表已被删除。", "ReportManageController_0", "tmc-fpm-business")));
            return;
        }
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, param.isSmartVersion(), null);
        // Page members come from the parameter if given, else from the old manager's selection,
        // converted from values to ids (a value "1001" becomes 1001L); with neither, null is
        // passed as on first load.
        List<Long> pageMembers = param.getPageDimMemberIds();
        if (pageMembers == null && old != null) {
            pageMembers = old.getCurrCalcModel().getPageDimValList().stream().map(val -> Long.valueOf(val.getValue().toString()))
                    .collect(Collectors.toList());
        }
        manager.selectPageMembers(pageMembers);
        show(manager, true);
        // The page control refresh runs after show, so it sees the new manager and status fields.
        view.refreshPageControl();
        if (param.isShowSuccessMessage()) {
            view.showSuccessMessage(ResManager.loadKDString("刷新成功。", "ReportManageController_1", "tmc-fpm-business"));
        }
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        ReportDataManagerV2 manager = manager();
        if (manager == null || cells == null || cells.isEmpty()) {
            return;
        }
        // updateData returns only the cells whose shown values changed through the edit, such as
        // dependent cells; only those are sent back to the view.
        List<Cell> changed = manager.updateData(cells, dataSource());
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
    }

    @Override
    public void copyDataHandle(List<Cell> cells) {
        // Pasted values are written straight into the cached cells and marked dirty; a position
        // with no cached cell is skipped. This part runs even when no manager is cached.
        CellDataSource dataSource = dataSource();
        for (Cell cell : cells) {
            CacheCell cacheCell = dataSource.getCell(cell.getRow(), cell.getCol());
            if (cacheCell != null) {
                cacheCell.setValue(cell.getValue());
                cacheCell.setDirty(true);
                dataSource.updateCell(cacheCell);
            }
        }
        ReportDataManagerV2 manager = manager();
        // Only a detail report also passes the pasted cells through the manager's update and
        // caches it again.
        if (manager != null && manager.isDetailReport()) {
            manager.updateData(cells, dataSource);
            keep(manager);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deleteRows(AskExecuteEvent event) {
        ReportDataManagerV2 manager = manager();
        // The event's parameters must be a list of row indexes; anything else, or no manager,
        // leaves the sheet unchanged.
        if (manager == null || !(event.getParams() instanceof List)) {
            return;
        }
        // Each entry is parsed from its string form, so 3 and "3" both give row 3.
        List<Integer> rows = ((List<Object>) event.getParams()).stream().map(row -> Integer.valueOf(row.toString()))
                .collect(Collectors.toList());
        List<Cell> changed = manager.deleteRows(rows, dataSource());
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
    }

    public boolean hasDirty() {
        ReportDataManagerV2 manager = manager();
        // Without a manager there is nothing unsaved, so false.
        return manager != null && manager.hasDirty();
    }

    @Override
    public void saveReport() {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        // The success message is shown even when save found nothing dirty and wrote nothing.
        save(manager);
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "ReportManageController_2", "tmc-fpm-business"));
    }

    private void save(ReportDataManagerV2 manager) {
        // A clean manager writes nothing and stays cached as it is.
        if (!manager.hasDirty()) {
            return;
        }
        // Changed rows and deleted row ids are written together, and the report is then reloaded
        // so the new manager holds the stored state, including ids given to new rows.
        repository.saveReportData(manager.getReport(), manager.getChangedData(), manager.getDeletedDataIds());
        Report report = repository.loadReport(manager.getReportId(), manager.getSystem());
        ReportDataManagerV2 saved = new ReportDataManagerV2(report, manager.getSystem(), manager.isSmartVersion(), null);
        // Copies the old page member values so the rebuilt manager keeps showing the same page
        // slice.
        saved.getCurrCalcModel().getPageDimValList().addAll(manager.getCurrCalcModel().getPageDimValList());
        // refreshValues rewrites the cached cells from the reloaded data before the new manager
        // replaces the old one in the cache.
        saved.refreshValues(dataSource());
        keep(saved);
    }

    @Override
    public void submitReport() {
        move(ReportProcessStatus.SUBMIT, ReportPlanStatusEnum.REPORTING);
    }

    @Override
    public void unSubmit() {
        move(ReportProcessStatus.SAVE, ReportPlanStatusEnum.INEFFECTIVE);
    }

    @Override
    public void audit() {
        move(ReportProcessStatus.AUDIT, ReportPlanStatusEnum.EFFECTIVE);
    }

    @Override
    public void unAudit() {
        move(ReportProcessStatus.SAVE, ReportPlanStatusEnum.INEFFECTIVE);
    }

    /**
     * unSubmit and unAudit both go back to SAVE and INEFFECTIVE. Only a submit saves pending edits
     * first; the repository is updated before the cached report, so the page fields show what was
     * written.
     */
    private void move(ReportProcessStatus status, ReportPlanStatusEnum planStatus) {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        if (status == ReportProcessStatus.SUBMIT) {
            save(manager);
            // save may have cached a new manager, so it is read again; going on with the old one
            // would cache the pre-save manager over it.
            manager = manager();
        }
        repository.updateStatus(manager.getReportId(), status.getValue(), planStatus.getValue());
        manager.getReport().setBillStatus(status.getValue());
        manager.getReport().setPlanStatus(planStatus.getValue());
        keep(manager);
        Map<String, Object> fields = new LinkedHashMap<>(2);
        fields.put("billstatus", status.getValue());
        fields.put("planstatus", planStatus.getValue());
        view.refreshFields(fields);
        view.refreshPageControl();
    }

    /**
     * Fetches each data row's reference amount (planreferenceamt) from the collection bills (see references); it
     * becomes the row's plan amount when the template fills plan amounts, or, for a template that only takes reference
     * values, when updatePlanAmt is set.
     */
    @Override
    public void smartGetVal(boolean updatePlanAmt) {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        // Plan amounts are filled unless the template only takes reference values and
        // updatePlanAmt is false.
        boolean fillPlan = manager.getReportTemplate().getSmartGetValSetType() != TemplateSmartGetValSetType.REFERENCEVAL || updatePlanAmt;
        Map<ReportData, BigDecimal> references = references(manager.getReport(), manager.getSystem());
        List<ReportData> rows = new ArrayList<>();
        for (ReportData data : manager.getReport().getReportDataList()) {
            // A row no bill maps to gets a zero reference.
            BigDecimal reference = references.getOrDefault(data, BigDecimal.ZERO);
            // put returns the previous reference, which is compared with the new one; a missing
            // previous value counts as zero. A row without an id, such as one added by references,
            // is always saved.
            BigDecimal stored = data.getMetricAmtMap().put("planreferenceamt", reference);
            boolean changed = data.getId() == null || (stored == null ? BigDecimal.ZERO : stored).compareTo(reference) != 0;
            // Only a nonzero reference overwrites the plan amount, so a zero never clears an
            // existing plan amount; for example, plan 500 and reference 0 stays 500.
            if (fillPlan && reference.signum() != 0) {
                changed |= data.getReportPlanAmt() == null || data.getReportPlanAmt().compareTo(reference) != 0;
                data.setReportPlanAmt(reference);
            }
            if (changed) {
                rows.add(data);
            }
        }
        if (!rows.isEmpty()) {
            // Changed rows go straight to the repository, not through the manager's change
            // tracking, and no rows are deleted.
            repository.saveReportData(manager.getReport(), rows, Collections.emptyList());
        }
        // The sheet cells are then rewritten from the updated report, and only cells whose values
        // changed are sent to the view.
        List<Cell> changed = manager.refreshValues(dataSource());
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
        view.showSuccessMessage(ResManager.loadKDString("智能编制取值完成。", "ReportManageController_3", "tmc-fpm-business"));
    }

    /**
     * The amounts of the collection bills (fpm_inoutcollect) tied to the report by an entry row
     * (entryentity.entry_relateplanreportid), summed by data row. The system's enabled plan-report match rule for the
     * bill maps bill fields (entry_businessbillfield, "entry.field" for a field of its link entry linkentity) to
     * dimensions (entry_dimensiontype fpm_dimension, entry_dimensiondetail the dimension) and to the plan amount detail
     * field (fpm_detailplanfields); the bill head, or each link entry row tied to the report, is one amount. A date
     * picks the report period holding it, a subject or custom member is itself, other base data the member of that
     * source; the report org and period stand in for an org and period not mapped; an amount whose mapped value has
     * no member is left out. The amount goes to the first data row whose members match (a dimension not mapped matches
     * any); with every member known and no such row, a new row takes it.
     */
    private Map<ReportData, BigDecimal> references(Report report, FundPlanSystem system) {
        Map<ReportData, BigDecimal> sums = new HashMap<>();
        // Takes a single enabled rule for this bill, system and purpose; with none there are no
        // references and every row gets zero.
        DynamicObject rule = QueryServiceHelper.queryOne("fpm_matchrule", "id", new QFilter("businessbill", "=", "fpm_inoutcollect")
                .and("bodysys", "=", report.getSystemId()).and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode())
                .and("enable", "=", "1").toArray());
        if (rule == null) {
            return sums;
        }
        // queryOne returned only the id; the full rule is loaded to read its entry rows and link
        // entity.
        rule = BusinessDataServiceHelper.loadSingle(rule.get("id"), "fpm_matchrule");
        // Plan amount detail fields of the system; a rule entry sets the amount field only if it
        // points at one of these, and the last such entry wins.
        List<Object> amountFields = QueryServiceHelper.queryPrimaryKeys("fpm_detailplanfields", new QFilter("bodysys", "=", report.getSystemId())
                .and("detaildimtype", "=", DetailDimTypeEnum.PLAN_AMOUNT.getValue()).toArray(), null, -1);
        Map<Long, String> dimFields = new HashMap<>();
        String amountField = null;
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            if ("fpm_dimension".equals(entry.getString("entry_dimensiontype"))) {
                // Keyed by dimension id; a later entry for the same dimension replaces an earlier
                // one.
                dimFields.put(entry.getLong("entry_dimensiondetail"), entry.getString("entry_businessbillfield"));
            } else if ("fpm_detailplanfields".equals(entry.getString("entry_dimensiontype"))
                    && amountFields.stream().anyMatch(id -> DynamicObject.toLong(id) == entry.getLong("entry_dimensiondetail"))) {
                amountField = entry.getString("entry_businessbillfield");
            }
        }
        // A link entity that is empty or names the bill itself means the bill head is read as one
        // amount.
        String link = StringUtils.isEmpty(rule.getString("linkentity")) || "fpm_inoutcollect".equals(rule.getString("linkentity")) ? null : rule.getString("linkentity");
        List<TemplateDim> dims = new ArrayList<>();
        // Metric dimensions are left out, and only the first template dimension per dimension id
        // is kept.
        for (TemplateDim dim : report.getTemplate().getAllTemplateDim()) {
            if (dim.getDimType() != DimensionType.METRIC && dims.stream().noneMatch(d -> Objects.equals(d.getDimensionId(), dim.getDimensionId()))) {
                dims.add(dim);
            }
        }
        // The load field list drops null and empty names and duplicates, so a missing link or
        // amount field is simply not requested.
        List<String> props = new ArrayList<>(Arrays.asList("id", "entryentity", link, amountField));
        props.addAll(dimFields.values());
        for (DynamicObject bill : BusinessDataServiceHelper.load("fpm_inoutcollect",
                props.stream().filter(StringUtils::isNotEmpty).distinct().collect(Collectors.joining(",")),
                new QFilter("entryentity.entry_relateplanreportid", "=", report.getId()).toArray())) {
            for (DynamicObject row : link == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(link)) {
                Object amount = billValue(bill, row, link, amountField);
                // A row without an amount is skipped; when the link is the bill's own entryentity,
                // rows tied to another report are also skipped.
                if (amount == null || ("entryentity".equals(link) && row.getLong("entry_relateplanreportid") != report.getId())) {
                    continue;
                }
                Map<Long, Object> members = new HashMap<>();
                boolean placed = true;
                for (TemplateDim dim : dims) {
                    Object value = billValue(bill, row, link, dimFields.get(dim.getDimensionId()));
                    Object member;
                    if (value == null) {
                        // An unmapped or empty value gives the report org or period for those
                        // dimension types, and no member otherwise, which later matches any row;
                        // it does not stop the amount being placed.
                        member = dim.getDimType() == DimensionType.ORG ? report.getReportOrgId()
                                : dim.getDimType() == DimensionType.PERIOD ? report.getReportPeriodId() : null;
                    } else {
                        // A mapped value that resolves to no member sets placed to false, and the
                        // whole amount is dropped.
                        member = dim.getDimType() == DimensionType.PERIOD ? period(report, DynamicObject.toDate(value))
                                : ControlExecuteParamPostProcessorImpl.toMember(system.getMainDimensionByDimensionId(dim.getDimensionId()), value);
                        placed &= member != null;
                    }
                    if (member != null) {
                        members.put(dim.getDimensionId(), member);
                    }
                }
                if (!placed) {
                    continue;
                }
                // The first row whose dimensions agree with every known member takes the amount.
                ReportData data = report.getReportDataList().stream().filter(d -> matches(d, members)).findFirst().orElse(null);
                // A new row is created only when every dimension has a member; with three
                // dimensions and subject unmapped, members holds two and an amount with no
                // matching row is dropped.
                if (data == null && members.size() == dims.size()) {
                    data = new ReportData();
                    data.setReportId(report.getId());
                    data.setAmountUnit(report.getAmountUnit());
                    for (TemplateDim dim : dims) {
                        data.getDimList().add(dim);
                        data.getDimValList().add(members.get(dim.getDimensionId()));
                    }
                    report.getReportDataList().add(data);
                }
                if (data != null) {
                    // The amount is parsed from its string form and added to that row's running
                    // total.
                    sums.merge(data, new BigDecimal(amount.toString()), BigDecimal::add);
                }
            }
        }
        return sums;
    }

    private static Object billValue(DynamicObject bill, DynamicObject row, String link, String field) {
        // A field "L.x" with link L is read as x from the link row; any other field is read from
        // the bill head. With no link the row is the bill itself.
        Object value = field == null ? null : link != null && field.startsWith(link + ".") ? row.get(field.substring(link.length() + 1)) : bill.get(field);
        // Referenced base data is reduced to its primary key, and an empty string counts as no
        // value.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : "".equals(value) ? null : value;
    }

    private static Object period(Report report, Date date) {
        // Detail periods are searched before the report's period members, so a date inside both
        // picks the detail period.
        List<DimMember> periods = new ArrayList<>(report.getCurrentReportPeriodDetailIfHasDetail());
        periods.addAll(report.getPeriodMemberList());
        // Both bounds are inclusive: a date equal to the end date still matches. A null date, or a
        // period without both dates, matches nothing.
        return periods.stream().filter(p -> p instanceof PeriodMember && date != null && ((PeriodMember) p).getStartDate() != null
                        && ((PeriodMember) p).getEndDate() != null && !date.before(((PeriodMember) p).getStartDate()) && !date.after(((PeriodMember) p).getEndDate()))
                .findFirst().map(DimMember::getId).orElse(null);
    }

    private static boolean matches(ReportData data, Map<Long, Object> members) {
        for (int i = 0; i < data.getDimList().size(); i++) {
            Object member = members.get(data.getDimList().get(i).getDimensionId());
            // Values are compared as strings, so a Long 5 and the string "5" agree; a row
            // dimension with no known member matches anything.
            if (member != null && !String.valueOf(member).equals(String.valueOf(data.getDimValList().get(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clearTotalRows() {
        CellDataSource dataSource = dataSource();
        CacheCellMeta meta = dataSource.getMeta();
        if (meta == null || meta.getTotalRowSet().isEmpty()) {
            return;
        }
        List<Cell> cleaned = new ArrayList<>();
        for (CacheCell cell : dataSource.getAllCell()) {
            // Only numeric values in total rows are cleared; text such as a row label stays.
            if (meta.getTotalRowSet().contains(cell.getRow()) && cell.getValue() instanceof BigDecimal) {
                cell.setValue(null);
                dataSource.updateCell(cell);
                cleaned.add(cell);
            }
        }
        if (!cleaned.isEmpty()) {
            view.cleanCell(cleaned);
        }
    }

    @Override
    public void updateTotalRows(List<Cell> cells) {
        CellDataSource dataSource = dataSource();
        CacheCellMeta meta = dataSource.getMeta();
        if (meta == null || meta.getTotalRowSet().isEmpty()) {
            return;
        }
        // Sums the given cells by column, leaving out total rows and empty cells.
        Map<Integer, BigDecimal> colSums = new HashMap<>();
        for (Cell cell : cells) {
            if (cell.getValue() != null && !meta.getTotalRowSet().contains(cell.getRow())) {
                colSums.merge(cell.getCol(), new BigDecimal(cell.getValue().toString()), BigDecimal::add);
            }
        }
        List<Cell> totals = new ArrayList<>();
        // Every total row gets the same column sums, and only columns present in the given cells
        // are written. For example, cells (2,3)=10 and (4,3)=5 with total row 9 set (9,3) to 15.
        for (Integer row : meta.getTotalRowSet()) {
            colSums.forEach((col, sum) -> {
                CacheCell total = dataSource.getCell(row, col);
                if (total != null) {
                    total.setValue(sum);
                    dataSource.updateCell(total);
                    totals.add(total);
                }
            });
        }
        if (!totals.isEmpty()) {
            view.updateCell(totals);
        }
    }

    /**
     * The lookup filters of a base data cell: the typed text matched against name or number (none without text); a
     * member cell of a detail report offers only the members of its dimension.
     */
    public List<QFilter> getF7Filter(int row, int col, String text) {
        List<QFilter> filters = new ArrayList<>(2);
        CacheCell cell = dataSource().getCell(row, col);
        if (cell != null && cell.getCellDimType() == kd.tmc.fpm.common.enums.CellDimTypeEnum.DATADIMS
                && ("fpm_member".equals(cell.getWidgetValue()) || "fpm_membersubject".equals(cell.getWidgetValue()))) {
            // The dimension filter uses the first key of the cell's member map; a cell that is not
            // a data dimension member cell gets no dimension filter.
            cell.getDimMemberMap().keySet().stream().findFirst().ifPresent(dimId -> filters.add(new QFilter("dimension", "=", dimId)));
        }
        if (text != null && !text.isEmpty()) {
            // The typed text matches anywhere in the name or the number.
            filters.add(new QFilter("name", "like", "%" + text + "%").or(new QFilter("number", "like", "%" + text + "%")));
        }
        return filters;
    }

    @Override
    public void release() {
        // Clears this page's cell cache and the cached manager; the report id entry stays.
        new FpmPageCacheService(view.getPageId()).clear();
        view.getCache().remove(ReportDataManagerV2.CACHE_KEY);
    }
}
