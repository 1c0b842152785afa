package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The plan report page's controller. The report and its layout live in the page cache (the data manager) and the
 * sheet's cells in the page's cell data source; edits stay there until the report is saved. Submitting, auditing and
 * their reversals move the stored report's process status (billstatus) and plan status (planstatus).
 */
public class ReportManageController implements IReportManageController {

    private static final String REPORT_ID_CACHE = "report_manage_report_id";

    private final IReportManageView view;

    private final ReportRepository repository = new ReportRepository();

    public ReportManageController(IReportManageView view) {
        this.view = view;
    }

    private CellDataSource dataSource() {
        return new CellDataSource(new FpmPageCacheService(view.getPageId()));
    }

    private ReportDataManagerV2 manager() {
        return ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
    }

    private void keep(ReportDataManagerV2 manager) {
        ReportDataManagerFactoryV2.putReportDataManagerV2(view.getCache(), manager);
        view.getCache().put(REPORT_ID_CACHE, String.valueOf(manager.getReportId()));
    }

    @Override
    public void loadReportByParam(BizReportQueryParam param) {
        FundPlanSystem system = repository.loadSystem(param.getBodySysId());
        Report report = repository.loadReport(param.getReportId(), system);
        if (report == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("当前编制表已被删除。", "ReportManageController_0", "tmc-fpm-business")));
            return;
        }
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, param.isSmartVersion(), param.getDimFilterMap());
        manager.selectPageMembers(null);
        show(manager, false);
    }

    private void show(ReportDataManagerV2 manager, boolean isChange) {
        CellDataSource dataSource = dataSource();
        kd.tmc.fpm.spread.widget.core.Book book = manager.buildBook(dataSource);
        keep(manager);
        view.refreshPageDim(manager.getCurrCalcModel().getPageDimValList(), isChange, manager.getReportTemplate());
        view.refreshBook(book);
        Map<String, Object> fields = new LinkedHashMap<>(2);
        fields.put("billstatus", manager.getReport().getBillStatus());
        fields.put("planstatus", manager.getReport().getPlanStatus());
        view.refreshFields(fields);
    }

    @Override
    public void refreshReport(BizReportRefreshParam param) {
        ReportDataManagerV2 old = manager();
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
        List<Long> pageMembers = param.getPageDimMemberIds();
        if (pageMembers == null && old != null) {
            pageMembers = old.getCurrCalcModel().getPageDimValList().stream().map(val -> Long.valueOf(val.getValue().toString()))
                    .collect(Collectors.toList());
        }
        manager.selectPageMembers(pageMembers);
        show(manager, true);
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
        List<Cell> changed = manager.updateData(cells, dataSource());
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
    }

    @Override
    public void copyDataHandle(List<Cell> cells) {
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
        if (manager != null && manager.isDetailReport()) {
            manager.updateData(cells, dataSource);
            keep(manager);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deleteRows(AskExecuteEvent event) {
        ReportDataManagerV2 manager = manager();
        if (manager == null || !(event.getParams() instanceof List)) {
            return;
        }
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
        return manager != null && manager.hasDirty();
    }

    @Override
    public void saveReport() {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        save(manager);
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "ReportManageController_2", "tmc-fpm-business"));
    }

    private void save(ReportDataManagerV2 manager) {
        if (!manager.hasDirty()) {
            return;
        }
        repository.saveReportData(manager.getReport(), manager.getChangedData(), manager.getDeletedDataIds());
        Report report = repository.loadReport(manager.getReportId(), manager.getSystem());
        ReportDataManagerV2 saved = new ReportDataManagerV2(report, manager.getSystem(), manager.isSmartVersion(), null);
        saved.getCurrCalcModel().getPageDimValList().addAll(manager.getCurrCalcModel().getPageDimValList());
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

    private void move(ReportProcessStatus status, ReportPlanStatusEnum planStatus) {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        if (status == ReportProcessStatus.SUBMIT) {
            save(manager);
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
     * The smart-fetched reference amount of a data row (planreferenceamt) becomes its plan amount when the template
     * fills plan amounts, or, for a template that only takes reference values, when updatePlanAmt is set.
     */
    @Override
    public void smartGetVal(boolean updatePlanAmt) {
        ReportDataManagerV2 manager = manager();
        if (manager == null) {
            return;
        }
        boolean fillPlan = manager.getReportTemplate().getSmartGetValSetType() != TemplateSmartGetValSetType.REFERENCEVAL || updatePlanAmt;
        List<ReportData> rows = new ArrayList<>();
        if (fillPlan) {
            for (ReportData data : manager.getReport().getReportDataList()) {
                BigDecimal reference = data.getMetricAmtMap().get("planreferenceamt");
                if (reference != null && reference.signum() != 0) {
                    data.setReportPlanAmt(reference);
                    rows.add(data);
                }
            }
        }
        if (!rows.isEmpty()) {
            repository.saveReportData(manager.getReport(), rows, Collections.emptyList());
        }
        List<Cell> changed = manager.refreshValues(dataSource());
        keep(manager);
        if (!changed.isEmpty()) {
            view.updateCell(changed);
        }
        view.showSuccessMessage(ResManager.loadKDString("智能编制取值完成。", "ReportManageController_3", "tmc-fpm-business"));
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
        Map<Integer, BigDecimal> colSums = new HashMap<>();
        for (Cell cell : cells) {
            if (cell.getValue() != null && !meta.getTotalRowSet().contains(cell.getRow())) {
                colSums.merge(cell.getCol(), new BigDecimal(cell.getValue().toString()), BigDecimal::add);
            }
        }
        List<Cell> totals = new ArrayList<>();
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
            cell.getDimMemberMap().keySet().stream().findFirst().ifPresent(dimId -> filters.add(new QFilter("dimension", "=", dimId)));
        }
        if (text != null && !text.isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + text + "%").or(new QFilter("number", "like", "%" + text + "%")));
        }
        return filters;
    }

    @Override
    public void release() {
        new FpmPageCacheService(view.getPageId()).clear();
        view.getCache().remove(ReportDataManagerV2.CACHE_KEY);
    }
}
