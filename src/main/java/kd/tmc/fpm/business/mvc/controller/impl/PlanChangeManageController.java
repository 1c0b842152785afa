/*
 * Opens a report for adjustment, stages edits in the page cache, and saves them against the adjust
 * bill. The view's page cache is the only state shared between calls. load builds the report
 * manager, caches it serialized together with the adjust id, and overlays the recomputed reference
 * values on the drawn book. update and deleteRows stage amounts, recompute every reference cell,
 * and push only the cells that changed to the view. save writes the header and the staged rows and
 * then drops both staged caches. release drops the manager and the cell cache but keeps staged
 * amounts.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 计划调整单控制器。所调整的原报表按其模板布局，列维度最内层加上体系的调整数据类型维度（成员编码为调整参照，取页面要求的参照）。
 * 参照列的值由单元格所含的报表数据行（成员相同或为其下级）计算：当前计划金额、计划金额为计划金额合计；调整金额为调整单记下的
 * 这些数据行的调整额（含本页尚未保存的）；调整后金额 = 当前计划金额 + 调整金额；锁定金额、实际金额取数据行的；
 * 可用金额 = 计划金额 - 锁定金额 - 实际金额；调整后可用金额 = 调整后金额 - 锁定金额 - 实际金额。只有明细数据行的调整金额可编辑，
 * 有调整额的调整金额格以底色标出。
 * <p>
 * 调整额记在调整数据（fpm_reportplan_adjustdata）中，每个调整单、报表数据行一条：adjustid（调整单）、reportid、reportdataid、
 * adjustamt（调整额，报表的金额单位）、custompage1/2（编辑时所选的非组织页面维度成员，没有为 0）。调整单表头随页面保存，
 * 调整额不在页面数据中，页面的提交、审核不会覆盖它。
 */
public class PlanChangeManageController implements IPlanChangeManageController {

    /** 页面缓存：所调整报表的数据管理器（页面按此键读取模板、体系、报表） */
    public static final String MANAGER_CACHE = "adjustbill_reportdata_manager_cache";
    /** 页面缓存：本页尚未保存的调整额，数据行id -> 调整额 */
    private static final String STAGED_CACHE = "adjustbill_staged_adjust_cache";
    /** 页面缓存：暂存调整额的数据行所在的报表与页面成员，数据行id -> [reportid, custompage1, custompage2] */
    private static final String STAGED_PAGE_CACHE = "adjustbill_staged_page_cache";
    /**
     * Written by load as String.valueOf(adjustId), so a null id is stored as the text "null";
     * adjustId() maps that to 0.
     */
    private static final String ADJUST_ID_CACHE = "adjustbill_adjust_id_cache";
    private static final String ADJUST_ENTITY = "fpm_reportplan_adjust";
    private static final String ADJUST_DATA = "fpm_reportplan_adjustdata";
    /** 有调整额的调整金额格的底色 */
    private static final String ADJUSTED_COLOR = "#DFE6FA";

    /**
     * Supplies the page id and the page cache; no report state is held on this object between
     * calls.
     */
    private final IPlanChangeManageView view;
    private final ReportRepository repository = new ReportRepository();

    public PlanChangeManageController(IPlanChangeManageView view) {
        this.view = view;
    }

    /**
     * A new source is made on each call, but it reads and writes the cache for this page id, so
     * cells persist between requests.
     */
    private CellDataSource dataSource() {
        return new CellDataSource(new FpmPageCacheService(view.getPageId()));
    }

    /**
     * update and deleteRows treat a null result as "no report loaded" and do nothing.
     */
    private ReportDataManagerV2 manager() {
        return FpmSerializeUtil.deserialize(view.getCache().get(MANAGER_CACHE), ReportDataManagerV2.class);
    }

    @Override
    public void load(Long adjustId, Long reportId, String pageId) {
        // A null page member list lets the manager choose the page members, and refreshPageDim
        // receives false.
        load(adjustId, reportId, null, pageId);
    }

    @Override
    public void load(Long adjustId, Long reportId, List<Long> pageDimMemberIds, String pageId) {
        // Each missing link (no report id, no report row, no system, no report) ends with an empty
        // book.
        DynamicObject reportDy = reportId == null ? null
                : QueryServiceHelper.queryOne("fpm_report", "bodysys.id", new QFilter("id", "=", reportId).toArray());
        FundPlanSystem system = reportDy == null ? null : repository.loadSystem(reportDy.getLong("bodysys.id"));
        Report report = system == null ? null : repository.loadReport(reportId, system);
        if (report == null) {
            view.refreshBook(null);
            return;
        }
        // The adjust dimension is appended before the manager is built, so the book gets the
        // reference columns; without it references() skips every cell.
        Dimension adjustDim = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        if (adjustDim != null) {
            report.getTemplate().getColDimList().add(referDim(adjustDim, report, view.getReferIndex()));
        }
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
        manager.selectPageMembers(pageDimMemberIds);
        CellDataSource dataSource = dataSource();
        Book book = manager.buildBook(dataSource);
        // Both values must be cached before references(), which reads the adjust id back from the
        // cache to load saved amounts.
        view.getCache().put(ADJUST_ID_CACHE, String.valueOf(adjustId));
        view.getCache().put(MANAGER_CACHE, FpmSerializeUtil.serialize(manager));
        // Book cells are indexed by row and column so that recomputed reference cells can be found
        // and overwritten before the first render; only cells that references() reports as changed
        // are copied.
        Map<Long, Cell> shown = new HashMap<>();
        for (Cell cell : book.getSheet().getCellList()) {
            shown.put(key(cell), cell);
        }
        for (CacheCell cell : references(manager, dataSource)) {
            Cell drawn = shown.get(key(cell));
            if (drawn != null) {
                drawn.setValue(cell.getValue());
                drawn.setSummary(cell.isSummary());
                drawn.setStyleInfo(cell.getStyleInfo());
            }
        }
        view.refreshPageDim(manager.getCurrCalcModel().getPageDimValList(), pageDimMemberIds != null, manager.getReportTemplate());
        view.refreshBook(book);
    }

    /**
     * Packs row and column into one key, unique while col < 2^20; for example, row 3, col 5 gives
     * 3 * 1048576 + 5 = 3145733.
     */
    private static long key(Cell cell) {
        return ((long) cell.getRow() << 20) + cell.getCol();
    }

    /** 调整数据类型维度，放在列维度的最内层，成员为要显示的参照（按参照顺序）。 */
    private static TemplateDim referDim(Dimension adjustDim, Report report, PlanChangeHeader header) {
        // Level is one past the deepest column level, so the dimension is innermost; levels 1 and
        // 2 give 3, and no column dims give 1. A refer with no member of the same number adds
        // nothing, and the scope follows the order of the refers.
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(adjustDim.getId());
        dim.setDimensionName(adjustDim.getName());
        dim.setDimType(DimensionType.ADJUSTDATATYPE);
        dim.setLocation(DimLocation.COL);
        dim.setLevel(report.getTemplate().getColDimList().stream().mapToInt(TemplateDim::getLevel).max().orElse(0) + 1);
        List<PlanChangeReferIndex> refers = header == null || header.getReferIndexS().isEmpty()
                ? Arrays.asList(PlanChangeReferIndex.values()) : header.getReferIndexS();
        for (PlanChangeReferIndex refer : refers) {
            adjustDim.getAllDimMemberList().stream().filter(member -> refer.getValue().equals(member.getNumber()))
                    .findFirst().ifPresent(member -> dim.getMemberScope().add(member.getId()));
        }
        return dim;
    }

    /**
     * 重算各数据格的参照值并写回单元格数据源。
     *
     * @return 值或可编辑性变了的数据格
     */
    private List<CacheCell> references(ReportDataManagerV2 manager, CellDataSource dataSource) {
        // With no adjust dimension every cell is skipped and the list is empty.
        Dimension adjustDim = manager.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        // Saved and staged amounts are read once per call and are shared by all cells.
        Map<Long, BigDecimal> adjusts = adjusts(manager.getReportId());
        List<CacheCell> changed = new ArrayList<>();
        for (CacheCell cell : dataSource.getAllCell()) {
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || adjustDim == null) {
                continue;
            }
            // The cell's member in the adjust dimension decides its refer; cells outside a
            // reference column have none and are left alone.
            DimMember referMember = adjustDim.getDimMemberById(toLong(cell.getDimMemberMap().get(adjustDim.getId())));
            PlanChangeReferIndex refer = referMember == null ? null : Arrays.stream(PlanChangeReferIndex.values())
                    .filter(index -> index.getValue().equals(referMember.getNumber())).findFirst().orElse(null);
            if (refer == null) {
                continue;
            }
            // Sums stay null when no contained row has a value, so a cell with no data shows empty
            // rather than 0. Example: plans 100 and 50, with an adjust of 20 on one row, give plan
            // 150 and adjust 20.
            BigDecimal plan = null;
            BigDecimal adjust = null;
            BigDecimal lock = null;
            BigDecimal real = null;
            for (ReportData data : manager.getReport().getReportDataList()) {
                if (!contains(manager.getSystem(), cell.getDimMemberMap(), data)) {
                    continue;
                }
                plan = add(plan, data.getReportPlanAmt());
                adjust = add(adjust, adjusts.get(data.getId()));
                lock = add(lock, data.getMetricAmtMap().get("lockamt"));
                real = add(real, data.getMetricAmtMap().get("realamt"));
            }
            BigDecimal value;
            switch (refer) {
                case ADJUSTAMT:
                    value = adjust;
                    break;
                case AFTERADJUSTAMT:
                    // add keeps null as absent: plan 150 with no adjust gives 150, and a null plan
                    // with adjust 20 gives 20.
                    value = add(plan, adjust);
                    break;
                case LOCKAMT:
                    value = lock;
                    break;
                case REALAMT:
                    value = real;
                    break;
                case AVAILABLEAMT:
                    // Nulls count as zero here, so the result is always a number: plan 150, lock
                    // 30 and real 40 give 80; with adjust 20 the adjusted available amount is 100.
                    value = zero(plan).subtract(zero(lock)).subtract(zero(real));
                    break;
                case ADJUSTEDAVAILABLEAMT:
                    value = zero(plan).add(zero(adjust)).subtract(zero(lock)).subtract(zero(real));
                    break;
                default:
                    // Any other refer shows the plan sum.
                    value = plan;
                    break;
            }
            // Only the adjust-amount column of a non-summary cell with a positive Long data id,
            // that is a detail data row, can be edited.
            boolean editable = refer == PlanChangeReferIndex.ADJUSTAMT && !cell.isSummary() && cell.getDataId() instanceof Long && (Long) cell.getDataId() > 0;
            // Computed before the cell is overwritten so that the old and new state can be
            // compared.
            boolean adjusted = refer == PlanChangeReferIndex.ADJUSTAMT && adjust != null && adjust.signum() != 0;
            // Values are compared after stripping trailing zeros, so 100 and 100.00 count as the
            // same.
            boolean same = Objects.equals(amount(value), amount(cell.getValue())) && cell.isSummary() == !editable
                    && Objects.equals(adjusted ? ADJUSTED_COLOR : null, cell.getStyleInfo() == null ? null : cell.getStyleInfo().getBkc());
            // Every reference cell is rewritten in the source; only those whose value, summary
            // flag or background differ are returned.
            cell.setValue(value);
            cell.setSummary(!editable);
            CellStyleInfo style = new CellStyleInfo();
            style.setL(!editable);
            style.setBkc(adjusted ? ADJUSTED_COLOR : null);
            cell.setStyleInfo(style);
            dataSource.updateCell(cell);
            if (!same) {
                changed.add(cell);
            }
        }
        return changed;
    }

    /** 数据行在单元格的每个维度上的成员与单元格相同或为其下级（数据行没有的维度不限）。 */
    private static boolean contains(FundPlanSystem system, Map<Long, Object> cellMembers, ReportData data) {
        // Dimensions the cell does not carry are not checked. Otherwise the data value must equal
        // the cell member as text or be the id of one of its children at any depth. Example: cell
        // member 10 with children 11 and 12 contains a row valued 12.
        for (int i = 0; i < data.getDimList().size(); i++) {
            Long dimId = data.getDimList().get(i).getDimensionId();
            if (!cellMembers.containsKey(dimId)) {
                continue;
            }
            Object cellMember = cellMembers.get(dimId);
            Object value = data.getDimValList().get(i);
            if (Objects.equals(String.valueOf(cellMember), String.valueOf(value))) {
                continue;
            }
            Dimension dimension = system.getMainDimensionByDimensionId(dimId);
            DimMember member = dimension == null ? null : dimension.getDimMemberById(toLong(cellMember));
            if (member == null || value == null
                    || member.getAllChildMember().stream().noneMatch(child -> String.valueOf(child.getId()).equals(String.valueOf(value)))) {
                return false;
            }
        }
        return true;
    }

    private static Long toLong(Object value) {
        // Parses the text form; non-numeric text throws NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal amount) {
        return amount == null ? sum : sum == null ? amount : sum.add(amount);
    }

    private static BigDecimal zero(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static BigDecimal amount(Object value) {
        // Strips trailing zeros so that equal amounts compare equal, for example 1.50 becomes 1.5.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    /** 调整单记下的调整额，本页未保存的优先：数据行id -> 调整额。 */
    private Map<Long, BigDecimal> adjusts(Long reportId) {
        // Saved rows are filtered by bill and report. The staged map is not filtered by report,
        // but an id only counts where a data row of this report has it. A staged null replaces a
        // saved amount, clearing it.
        Map<Long, BigDecimal> adjusts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, "reportdataid,adjustamt", new QFilter("adjustid", "=", adjustId())
                .and("reportid", "=", reportId).toArray())) {
            adjusts.put(row.getLong("reportdataid"), row.getBigDecimal("adjustamt"));
        }
        adjusts.putAll(staged());
        return adjusts;
    }

    private Long adjustId() {
        String id = view.getCache().get(ADJUST_ID_CACHE);
        // A missing id or the text "null" becomes 0, which queries rows with adjustid 0.
        return id == null || "null".equals(id) ? 0L : Long.valueOf(id);
    }

    private Map<Long, BigDecimal> staged() {
        Map<Long, BigDecimal> staged = new HashMap<>();
        String json = view.getCache().get(STAGED_CACHE);
        if (json != null) {
            // JSON keys are data ids as text; null values are kept, because they mean the amount
            // was cleared.
            JSON.parseObject(json).forEach((id, amount) -> staged.put(Long.valueOf(id), amount == null ? null : new BigDecimal(amount.toString())));
        }
        return staged;
    }

    private void stage(Map<Long, BigDecimal> staged) {
        // WriteMapNullValue keeps cleared entries through the round trip, so they still override
        // the saved amount in adjusts().
        view.getCache().put(STAGED_CACHE, JSON.toJSONString(staged, SerializerFeature.WriteMapNullValue));
    }

    /** 记下暂存数据行所在的报表与页面成员（已记下的不变）。 */
    private void stagePage(ReportDataManagerV2 manager, Map<Long, BigDecimal> staged) {
        // putIfAbsent keeps the page on which an id was first staged, even after the user switches
        // pages.
        JSONObject pages = stagedPages();
        List<Long> page = pageOf(manager);
        staged.keySet().forEach(id -> pages.putIfAbsent(String.valueOf(id), page));
        view.getCache().put(STAGED_PAGE_CACHE, JSON.toJSONString(pages));
    }

    private JSONObject stagedPages() {
        String json = view.getCache().get(STAGED_PAGE_CACHE);
        return json == null ? new JSONObject() : JSON.parseObject(json);
    }

    /** 当前加载的报表与页面成员：[reportid, custompage1, custompage2]。 */
    private static List<Long> pageOf(ReportDataManagerV2 manager) {
        // Takes the non-org page members in order and keeps the first two, padding with 0.
        // Example: org plus currency member 7 gives [reportId, 7, 0].
        List<Long> pageMembers = manager.getCurrCalcModel().getPageDimValList().stream()
                .filter(val -> val.getDimType() != DimensionType.ORG).map(ReportCalcVal::getValue).map(PlanChangeManageController::toLong)
                .collect(Collectors.toList());
        return Arrays.asList(manager.getReportId(), pageMembers.size() > 0 ? pageMembers.get(0) : 0L,
                pageMembers.size() > 1 ? pageMembers.get(1) : 0L);
    }

    @Override
    public void update(List<Cell> cells) {
        ReportDataManagerV2 manager = manager();
        if (manager == null || cells == null || cells.isEmpty()) {
            return;
        }
        CellDataSource dataSource = dataSource();
        Map<Long, BigDecimal> staged = staged();
        List<CacheCell> picked = new ArrayList<>();
        for (Cell edited : cells) {
            // Edits on positions that have no cached cell are ignored.
            CacheCell cell = dataSource.getCell(edited.getRow(), edited.getCol());
            if (cell == null) {
                continue;
            }
            // The new value is preferred, falling back to the cell's current value.
            Object newValue = edited.getNewValue() != null ? edited.getNewValue() : edited.getValue();
            // a lookup cell (a detail record's member or base data) takes the picked value; it is no adjust amount
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.getCellType() == CellTypeEnum.F7WIDGET) {
                cell.setValue(newValue);
                cell.setDisplayValue(edited.getDisplayValue());
                cell.setDirty(true);
                dataSource.updateCell(cell);
                if (cell.getCellType() == CellTypeEnum.F7WIDGET) {
                    picked.add(cell);
                }
                continue;
            }
            // Summary cells and cells without a positive Long data id cannot hold an adjust
            // amount.
            if (cell.isSummary() || !(cell.getDataId() instanceof Long) || (Long) cell.getDataId() <= 0) {
                continue;
            }
            // Blank text stages null (clear); non-numeric text throws NumberFormatException from
            // BigDecimal.
            String text = newValue == null ? "" : newValue.toString().trim();
            staged.put((Long) cell.getDataId(), text.isEmpty() ? null : new BigDecimal(text));
        }
        // The amounts and their pages are cached before recomputing, because references() reads
        // the staged map back from the cache.
        stage(staged);
        stagePage(manager, staged);
        List<CacheCell> changed = references(manager, dataSource);
        changed.addAll(picked);
        if (!changed.isEmpty()) {
            view.updateCell(new ArrayList<>(changed));
        }
    }

    @Override
    public void copy(List<Cell> cells) {
        // Only stores values and marks them dirty; nothing is staged or recomputed.
        CellDataSource dataSource = dataSource();
        for (Cell cell : cells) {
            CacheCell cacheCell = dataSource.getCell(cell.getRow(), cell.getCol());
            if (cacheCell != null) {
                cacheCell.setValue(cell.getValue());
                cacheCell.setDirty(true);
                dataSource.updateCell(cacheCell);
            }
        }
    }

    /**
     * 删除行即把这些行上明细数据行的调整后金额调为 0（调整额为计划金额的相反数）。
     */
    @Override
    @SuppressWarnings("unchecked")
    public void deleteRows(AskExecuteEvent event) {
        // The event params are row indexes, parsed from their text form.
        ReportDataManagerV2 manager = manager();
        if (manager == null || !(event.getParams() instanceof List)) {
            return;
        }
        List<Integer> rows = ((List<Object>) event.getParams()).stream().map(row -> Integer.valueOf(row.toString()))
                .collect(Collectors.toList());
        CellDataSource dataSource = dataSource();
        Map<Long, BigDecimal> staged = staged();
        for (CacheCell cell : dataSource.getAllCell()) {
            if (!rows.contains(cell.getRow()) || cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.getDataId() == null) {
                continue;
            }
            // Stages the negated plan amount, so the adjusted amount becomes 0: plan 500 stages
            // -500, and a null plan stages 0. Several cells on one row with the same data id stage
            // the same value again.
            manager.getReport().getReportDataList().stream().filter(data -> Objects.equals(data.getId(), cell.getDataId()))
                    .findFirst().ifPresent(data -> staged.put(data.getId(), zero(data.getReportPlanAmt()).negate()));
        }
        stage(staged);
        stagePage(manager, staged);
        List<CacheCell> changed = references(manager, dataSource);
        if (!changed.isEmpty()) {
            view.updateCell(new ArrayList<>(changed));
        }
    }

    /**
     * 写调整单表头，并把本页的调整额记入调整数据（同一数据行更新，否则新增）。
     */
    @Override
    public void save(PlanChangeRecord record) {
        // A missing id or bill saves nothing and keeps the staged amounts.
        DynamicObject bill = record.getId() == null ? null : BusinessDataServiceHelper.loadSingle(record.getId(), ADJUST_ENTITY);
        if (bill == null) {
            return;
        }
        bill.set("adjusttype", record.getAdjustType() == null ? null : record.getAdjustType().getNumber());
        bill.set("applydate", record.getApplyDate());
        // Stored as one comma-joined text, for example "11,12".
        bill.set("originalreportids", record.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        bill.set("adjustreason", record.getAdjustReason());
        bill.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        bill.set("adjustrollperiod", record.isAdjustRollPeriod());
        List<DynamicObject> changed = new ArrayList<>();
        changed.add(bill);
        ReportDataManagerV2 manager = manager();
        Map<Long, BigDecimal> staged = staged();
        // Staged rows are written only while a manager is cached, since pageOf gives the fallback
        // page.
        if (manager != null && !staged.isEmpty()) {
            List<Long> current = pageOf(manager);
            JSONObject pages = stagedPages();
            for (Map.Entry<Long, BigDecimal> entry : staged.entrySet()) {
                // Uses the page recorded when the id was staged, or the current page if none was
                // recorded.
                List<Long> page = pages.containsKey(String.valueOf(entry.getKey()))
                        ? pages.getJSONArray(String.valueOf(entry.getKey())).toJavaList(Long.class) : current;
                // One query per staged id: the first saved row of this bill and data row is
                // updated, otherwise a new row is made; a null amount is written as null.
                DynamicObject[] saved = BusinessDataServiceHelper.load(ADJUST_DATA, "id", new QFilter("adjustid", "=", record.getId())
                        .and("reportdataid", "=", entry.getKey()).toArray());
                DynamicObject row = saved.length > 0 ? saved[0] : BusinessDataServiceHelper.newDynamicObject(ADJUST_DATA);
                row.set("adjustid", record.getId());
                row.set("reportid", page.get(0));
                row.set("reportdataid", entry.getKey());
                row.set("adjustamt", entry.getValue());
                row.set("custompage1", page.get(1));
                row.set("custompage2", page.get(2));
                changed.add(row);
            }
        }
        // Header and rows go in one save call; the staged caches are removed only after it
        // returns, so a failing save leaves them in place.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        view.getCache().remove(STAGED_CACHE);
        view.getCache().remove(STAGED_PAGE_CACHE);
    }

    /** 给明细单元格的F7：按输入的文本查编码或名称。 */
    public List<QFilter> getF7Filter(int row, int col, String value) {
        // Null or empty text gives no filter; otherwise the number or name must contain the text,
        // for example "01" becomes like "%01%".
        List<QFilter> filters = new ArrayList<>(1);
        if (value != null && !value.isEmpty()) {
            filters.add(new QFilter("number", "like", "%" + value + "%").or(new QFilter("name", "like", "%" + value + "%")));
        }
        return filters;
    }

    /** 释放所加载的报表及其单元格；本页未保存的调整额保留到保存。 */
    @Override
    public void release() {
        // The staged caches and the adjust id stay, so a later save still finds the amounts.
        view.getCache().remove(MANAGER_CACHE);
        new FpmPageCacheService(view.getPageId()).clear();
    }
}
