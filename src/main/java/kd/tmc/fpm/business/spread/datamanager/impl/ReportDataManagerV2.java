/*
 * Holds one report with its fund plan system, the chosen page members and the edits not yet saved,
 * and turns them into the sheet a page draws. buildBook crosses the members of the row and column
 * dimensions into axes and writes header cells, tree nodes and data cells into the CellDataSource,
 * using the page values that selectPageMembers fills. updateData, deleteRows and refreshValues
 * change the data rows in memory (dirty ids, deleted ids, new rows) and recompute every data cell
 * against the stored layout. Each of these entry points hands a detail template to
 * DetailReportSheet. getChangedData and getDeletedDataIds pass the pending edits on to saving.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * The report a page shows and how it is laid out on the sheet. The column dimensions head the top rows (one row per
 * dimension, outer ones first) and the row dimensions the left columns; every combination of their members is a data
 * cell below and right of the headers. A data cell adds up the report's data rows whose members equal the cell's
 * members, or lie below them in their dimension, in every row, column and page dimension; a metric column picks the
 * amount shown (the plan amount without one). A member whose child members are laid out too makes a subtotal, which is
 * not edited; only plan amounts are. Edited amounts stay on the page's data rows until the report is saved.
 */
public class ReportDataManagerV2 implements IReportDataManagerV2, Serializable {

    /**
     * The page cache key under which ReportDataManagerFactoryV2 stores this manager in serialized
     * form.
     */
    public static final String CACHE_KEY = "reportdatamanager_cache";

    private final Report report;
    private final FundPlanSystem system;
    private final boolean smartVersion;
    /**
     * Holds the page dimension values that selectPageMembers chooses and that buildBook and
     * dataCell read.
     */
    private final ReportCalcModel currCalcModel = new ReportCalcModel();
    /** Dimension id to the members the page is limited to (a linked search), empty for none. */
    private final Map<Long, List<Object>> dimFilterMap = new HashMap<>();
    /**
     * Ids of saved data rows whose plan amount was edited, in edit order. deleteRows drops an id
     * from this set when its row is deleted.
     */
    private final Set<Long> dirtyDataIds = new LinkedHashSet<>();
    /**
     * Ids of saved data rows removed on the page; allData leaves these rows out from then on.
     */
    private final Set<Long> deletedDataIds = new LinkedHashSet<>();
    /**
     * Data rows created by edits on cells that had no row. They have no id, and dataCell refers to
     * them by a negative number taken from their position (the first is -1).
     */
    private final List<ReportData> newDataList = new ArrayList<>();
    /** Sum plans after internal offset show the plan amounts less the offset amounts (offsetamt). */
    private boolean offsetData;
    /** On the sum plan page a data cell holds the ids of all data rows its amount adds up (the approval takes them). */
    private boolean sumPlan;

    /**
     * The filter entries are copied into this manager's own map, so later changes to the caller's
     * map do not reach it; null means no filter.
     */
    public ReportDataManagerV2(Report report, FundPlanSystem system, boolean smartVersion, Map<Long, List<Object>> dimFilterMap) {
        this.report = report;
        this.system = system;
        this.smartVersion = smartVersion;
        if (dimFilterMap != null) {
            this.dimFilterMap.putAll(dimFilterMap);
        }
    }

    @Override
    public Long getReportId() {
        return report.getId();
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return report.getTemplate();
    }

    @Override
    public FundPlanSystem getSystem() {
        return system;
    }

    @Override
    public ReportCalcModel getCurrCalcModel() {
        return currCalcModel;
    }

    public Report getReport() {
        return report;
    }

    public boolean isSmartVersion() {
        return smartVersion;
    }

    /**
     * Read by dataCell each time cells are computed, so it takes effect on the next buildBook or
     * refreshValues.
     */
    public void setOffsetData(boolean offsetData) {
        this.offsetData = offsetData;
    }

    /**
     * Also read in dataCell when cells are computed.
     */
    public void setSumPlan(boolean sumPlan) {
        this.sumPlan = sumPlan;
    }

    /**
     * Chooses the members of the page dimensions: the given member ids that lie in a dimension's scope, else the report
     * org for the org dimension, else its default member, else its first one.
     */
    public void selectPageMembers(List<Long> pageDimMemberIds) {
        // Starts from an empty list so a new choice replaces the old one. A page dimension whose
        // pick ends up null gets no value at all.
        currCalcModel.getPageDimValList().clear();
        for (TemplateDim dim : getReportTemplate().getPageDimList()) {
            List<Long> scope = memberIds(dim);
            Object member = null;
            // The org dimension starts from the report org, even outside its scope, and the period
            // dimension starts from the report period if it is in scope. Any given id that is in
            // scope then wins; only when nothing is chosen is the default member or the first
            // scope member used. Example: ids [5, 9] with scope [9, 12] pick 9.
            if (dim.getDimType() == DimensionType.ORG) {
                member = report.getReportOrgId();
            } else if (dim.getDimType() == DimensionType.PERIOD && scope.contains(report.getReportPeriodId())) {
                member = report.getReportPeriodId();
            }
            if (pageDimMemberIds != null) {
                member = pageDimMemberIds.stream().filter(scope::contains).findFirst().map(id -> (Object) id).orElse(member);
            }
            if (member == null) {
                member = dim.getDefaultDisplayMember() != null && scope.contains(dim.getDefaultDisplayMember())
                        ? dim.getDefaultDisplayMember() : scope.isEmpty() ? null : scope.get(0);
            }
            if (member == null) {
                continue;
            }
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimensionName(dim.getDimensionName());
            val.setDimType(dim.getDimType());
            val.setValue(member);
            DimMember dimMember = member(dim, member);
            val.setDisplayValue(dimMember == null ? null : dimMember.getName());
            currCalcModel.getPageDimValList().add(val);
        }
    }

    /** The members a dimension shows, in order: the report's periods for the period dimension, else its scope. */
    private List<Long> memberIds(TemplateDim dim) {
        List<Long> ids;
        // For a period dimension on rows or columns with report periods, the ids from
        // getCurrentReportPeriodDetailIfHasDetail come first. The report's period members after
        // the first follow, skipping ids already present. A page period dimension and all other
        // dimensions use the template's member scope, empty when it is null.
        if (dim.getDimType() == DimensionType.PERIOD && !report.getPeriodMemberList().isEmpty() && dim.getLocation() != DimLocation.PAGE) {
            ids = report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).collect(Collectors.toList());
            report.getPeriodMemberList().stream().skip(1).map(DimMember::getId).filter(id -> !ids.contains(id)).forEach(ids::add);
        } else {
            ids = new ArrayList<>(dim.getMemberScope() == null ? new ArrayList<>() : dim.getMemberScope());
        }
        // A linked search filter keeps only the ids whose text equals one of the filter values, so
        // Long and String entries both match; the order of the ids is kept. An empty filter list
        // keeps everything.
        List<Object> filter = dimFilterMap.get(dim.getDimensionId());
        if (filter != null && !filter.isEmpty()) {
            Set<String> allowed = filter.stream().map(String::valueOf).collect(Collectors.toSet());
            ids.removeIf(id -> !allowed.contains(String.valueOf(id)));
        }
        return ids;
    }

    /**
     * Looks the member up among the main dimension's members by the id parsed from the value's
     * text; the value must be integer text.
     */
    private DimMember member(TemplateDim dim, Object memberId) {
        Dimension dimension = system.getMainDimensionByDimensionId(dim.getDimensionId());
        if (dimension == null || memberId == null) {
            return null;
        }
        Long id = Long.valueOf(memberId.toString());
        return dimension.getMemberList().stream().filter(m -> Objects.equals(m.getId(), id)).findFirst().orElse(null);
    }

    /**
     * One side of the sheet: its dimensions sorted by level, the shown members of each dimension,
     * and every combination of those members.
     */
    private static final class Axis {
        final List<TemplateDim> dims;
        final List<List<Long>> members = new ArrayList<>();
        /** Each leaf combination: one member per dimension. */
        final List<Long[]> combos = new ArrayList<>();

        Axis(List<TemplateDim> dims) {
            this.dims = dims;
        }
    }

    private Axis axis(List<TemplateDim> dims) {
        // Sorting by level decides nesting: the lowest level heads the outermost header row or
        // column.
        Axis axis = new Axis(dims.stream().sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList()));
        for (TemplateDim dim : axis.dims) {
            axis.members.add(memberIds(dim));
        }
        // Builds the cross product in order. An axis without dimensions gets one empty
        // combination, and a dimension with no members leaves none. Example: [A, B] and [x, y, z]
        // give 6 combinations: A/x, A/y, A/z, B/x, B/y, B/z.
        combine(axis, 0, new Long[axis.dims.size()]);
        return axis;
    }

    private static void combine(Axis axis, int level, Long[] path) {
        if (level == axis.dims.size()) {
            // The path array is reused through the recursion, so each finished combination is
            // cloned.
            axis.combos.add(path.clone());
            return;
        }
        for (Long member : axis.members.get(level)) {
            path[level] = member;
            combine(axis, level + 1, path);
        }
    }

    /**
     * Lays the report out, keeps its cells and layout in the data source and gives the sheet to draw.
     */
    public Book buildBook(CellDataSource dataSource) {
        if (isDetailReport()) {
            return DetailReportSheet.buildBook(this, dataSource);
        }
        Axis rows = axis(getReportTemplate().getRowDimList());
        Axis cols = axis(getReportTemplate().getColDimList());
        // One header row per column dimension and one header column per row dimension. Example: 2
        // row dimensions and 1 column dimension put the first data cell at row 1, column 2.
        int rowOffSet = cols.dims.size();
        int colOffSet = rows.dims.size();
        CacheCellMeta meta = new CacheCellMeta();
        meta.setRowOffSet(rowOffSet);
        meta.setColOffSet(colOffSet);
        // At least one data row and column even when an axis has no combinations, so an empty axis
        // still gets one line of cells.
        meta.setMaxRow(rowOffSet + Math.max(rows.combos.size(), 1) - 1);
        meta.setMaxCol(colOffSet + Math.max(cols.combos.size(), 1) - 1);
        meta.setPageCalcValList(new ArrayList<>(currCalcModel.getPageDimValList()));
        List<CacheCell> cells = new ArrayList<>();
        headers(rows, true, rowOffSet, meta.getRowDimTree().getRoot(), cells);
        headers(cols, false, colOffSet, meta.getColDimTree().getRoot(), cells);
        // The last column header row, above the row header columns, shows each row dimension's
        // name; it is left out when there are no column dimensions.
        for (int c = 0; c < colOffSet && rowOffSet > 0; c++) {
            CacheCell corner = new CacheCell(rowOffSet - 1, c, rows.dims.get(c).getDimensionName());
            corner.setDisplayValue(rows.dims.get(c).getDimensionName());
            corner.setCellType(CellTypeEnum.TEXT);
            corner.setStyleInfo(new kd.tmc.fpm.spread.widget.style.CellStyleInfo());
            cells.add(corner);
        }
        // Each loop runs at least once; on an empty axis the index passes the combinations, so
        // coordinate adds no members from that axis.
        for (int i = 0; i < Math.max(rows.combos.size(), 1); i++) {
            List<Integer> nonEmptyCols = new ArrayList<>();
            for (int j = 0; j < Math.max(cols.combos.size(), 1); j++) {
                CacheCell cell = dataCell(rows, cols, i, j, rowOffSet + i, colOffSet + j);
                // Only non-zero amounts count as filled; dataCell always sets a BigDecimal or
                // null.
                if (cell.getValue() != null && ((BigDecimal) cell.getValue()).signum() != 0) {
                    nonEmptyCols.add(cell.getCol());
                }
                cells.add(cell);
            }
            meta.getRowNonEmptyValMap().put(rowOffSet + i, nonEmptyCols);
            // Rows whose subject is hidden in report stay on the sheet but are listed in the
            // hidden row set.
            if (i < rows.combos.size() && hiddenInReport(rows, rows.combos.get(i))) {
                meta.getHideRowSet().add(rowOffSet + i);
            }
        }
        dataSource.reset(cells, meta);
        Sheet sheet = new Sheet();
        for (CacheCell cell : cells) {
            sheet.addCell(cell);
        }
        return new Book(sheet);
    }

    /** Whether a row's subject is hidden in report by the template's subject settings (a hidden subject's children too). */
    private boolean hiddenInReport(Axis rows, Long[] combo) {
        // Gathers every setting with all its descendants, keeps those marked hidden in report and
        // turns them into subject ids; this is rebuilt for each row.
        List<TemplateAccountSetting> hidden = new ArrayList<>();
        for (TemplateAccountSetting setting : getReportTemplate().getAccountSettings()) {
            hidden.add(setting);
            hidden.addAll(setting.getAllChildSetting());
        }
        hidden.removeIf(setting -> !setting.isHideInReport());
        Set<Long> subjects = TemplateInfoHelper.buildAllBySetting(hidden);
        // Only subject dimensions on the row axis are checked against the combination.
        for (int k = 0; k < rows.dims.size(); k++) {
            if (rows.dims.get(k).getDimType() == DimensionType.SUBJECTS && subjects.contains(combo[k])) {
                return true;
            }
        }
        return false;
    }

    /** Header cells and tree nodes of one axis; row headers run down the left columns, column headers along the top rows. */
    private void headers(Axis axis, boolean rowAxis, int offSet, ReportCalcValTreeNode root, List<CacheCell> cells) {
        // Nodes are keyed by level and member path down to that level. Consecutive combinations
        // that share a prefix share one header, while the same member under a different parent
        // gets its own header.
        Map<String, ReportCalcValTreeNode> nodes = new HashMap<>();
        for (int index = 0; index < axis.combos.size(); index++) {
            Long[] combo = axis.combos.get(index);
            ReportCalcValTreeNode parent = root;
            for (int level = 0; level < axis.dims.size(); level++) {
                String key = level + ":" + prefix(combo, level);
                ReportCalcValTreeNode node = nodes.get(key);
                if (node == null) {
                    // The span counts the following combinations that share this prefix; the cross
                    // product keeps them next to each other. Example: outer [A, B] over three
                    // inner members gives A a span of 3.
                    int span = 1;
                    for (int k = index + 1; k < axis.combos.size() && prefix(axis.combos.get(k), level).equals(prefix(combo, level)); k++) {
                        span++;
                    }
                    TemplateDim dim = axis.dims.get(level);
                    DimMember member = member(dim, combo[level]);
                    ReportCalcVal val = new ReportCalcVal();
                    val.setDimensionId(dim.getDimensionId());
                    val.setDimensionName(dim.getDimensionName());
                    val.setDimType(dim.getDimType());
                    val.setValue(combo[level]);
                    val.setDisplayValue(member == null ? String.valueOf(combo[level]) : member.getName());
                    val.setMetric(dim.getDimType() == DimensionType.METRIC);
                    List<Long> shown = axis.members.get(level);
                    // A header is a subtotal when any child member of it is itself shown at this
                    // level of the axis.
                    val.setSummary(member != null && member.getChildMemberList().stream().anyMatch(child -> shown.contains(child.getId())));
                    val.setRow(rowAxis ? offSet + index : level);
                    val.setCol(rowAxis ? level : offSet + index);
                    val.setRowSpan(rowAxis ? span : 1);
                    val.setColSpan(rowAxis ? 1 : span);
                    node = new ReportCalcValTreeNode(val);
                    parent.addChild(node);
                    nodes.put(key, node);
                    CacheCell cell = new CacheCell(val.getRow(), val.getCol(), val.getValue());
                    cell.setStyleInfo(new kd.tmc.fpm.spread.widget.style.CellStyleInfo());
                    cell.setDisplayValue(val.getDisplayValue());
                    // Span 0 means no merge; a span above one is set only along the axis
                    // direction.
                    cell.setRowSpan(span > 1 && rowAxis ? span : 0);
                    cell.setColSpan(span > 1 && !rowAxis ? span : 0);
                    cell.setCellType(CellTypeEnum.TEXT);
                    // Only column headers are marked as column dimension cells; row headers carry
                    // no dimension type.
                    cell.setCellDimType(rowAxis ? null : CellDimTypeEnum.COLDIMS);
                    cell.getDimMemberMap().put(dim.getDimensionId(), combo[level]);
                    cells.add(cell);
                }
                parent = node;
            }
        }
    }

    /**
     * The member path up to and including level, each id followed by a slash: [1, 2, 3] at level 1
     * gives '1/2/'.
     */
    private static String prefix(Long[] combo, int level) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i <= level; i++) {
            key.append(combo[i]).append('/');
        }
        return key.toString();
    }

    /** The members a data cell stands for: page, row and column members by dimension id. */
    private Map<TemplateDim, Object> coordinate(Axis rows, Axis cols, int i, int j) {
        // Ordered page, then row, then column. A page value whose dimension is not in the
        // template's page list is skipped, and an index past an axis's combinations adds nothing
        // from that axis.
        Map<TemplateDim, Object> coordinate = new LinkedHashMap<>();
        for (ReportCalcVal page : currCalcModel.getPageDimValList()) {
            getReportTemplate().getPageDimList().stream().filter(d -> Objects.equals(d.getDimensionId(), page.getDimensionId()))
                    .findFirst().ifPresent(d -> coordinate.put(d, page.getValue()));
        }
        for (int k = 0; k < rows.dims.size() && i < rows.combos.size(); k++) {
            coordinate.put(rows.dims.get(k), rows.combos.get(i)[k]);
        }
        for (int k = 0; k < cols.dims.size() && j < cols.combos.size(); k++) {
            coordinate.put(cols.dims.get(k), cols.combos.get(j)[k]);
        }
        return coordinate;
    }

    private CacheCell dataCell(Axis rows, Axis cols, int i, int j, int row, int col) {
        Map<TemplateDim, Object> coordinate = coordinate(rows, cols, i, j);
        CacheCell cell = new CacheCell(row, col, null);
        cell.setStyleInfo(new kd.tmc.fpm.spread.widget.style.CellStyleInfo());
        cell.setCellType(CellTypeEnum.AMOUNT);
        cell.setCellDimType(CellDimTypeEnum.DATADIMS);
        // The metric member chooses which amount is read; without a metric dimension metricType
        // stays null.
        TemplateMetricType metricType = null;
        boolean summary = false;
        for (Map.Entry<TemplateDim, Object> entry : coordinate.entrySet()) {
            TemplateDim dim = entry.getKey();
            cell.getDimMemberMap().put(dim.getDimensionId(), entry.getValue());
            if (dim.getDimType() == DimensionType.METRIC) {
                DimMember member = member(dim, entry.getValue());
                // A metric member that is missing or is not a MetricMember reads the plan amount.
                metricType = member instanceof MetricMember ? ((MetricMember) member).getMetricType() : TemplateMetricType.PLANAMT;
            } else if (dim.getLocation() != DimLocation.PAGE) {
                DimMember member = member(dim, entry.getValue());
                List<Long> shown = memberIds(dim);
                summary |= member != null && member.getChildMemberList().stream().anyMatch(child -> shown.contains(child.getId()));
            }
        }
        // Subtotals and cells of any metric other than the plan amount are summary cells, which
        // updateData skips.
        cell.setSummary(summary || (metricType != null && metricType != TemplateMetricType.PLANAMT));
        // The plan amount field is read from getReportPlanAmt; any other field is read from the
        // metric amount map.
        String field = ReportRepository.metricField(metricType, smartVersion);
        BigDecimal sum = null;
        List<Long> dataIds = new ArrayList<>();
        for (ReportData data : allData()) {
            if (!matches(data, coordinate)) {
                continue;
            }
            if (data.getId() != null) {
                dataIds.add(data.getId());
            }
            BigDecimal amount = "planamt".equals(field) ? data.getReportPlanAmt() : data.getMetricAmtMap().get(field);
            BigDecimal offset = data.getMetricAmtMap().get("offsetamt");
            // With offset data on, plan amounts are shown net of the offset amount; a row without
            // an offset keeps its plan amount. Example: plan 100 and offset 30 show 70.
            if (offsetData && "planamt".equals(field) && amount != null && offset != null) {
                amount = amount.subtract(offset);
            }
            // Rows without an amount are skipped; the sum stays null when no row has one, which
            // shows an empty cell rather than zero.
            if (amount != null) {
                sum = sum == null ? amount : sum.add(amount);
            }
            // A non-summary cell is tied to a data row whose members equal the cell's exactly. A
            // new row gets a negative id from its place in newDataList (first -1, second -2). When
            // several rows match, the last one wins.
            if (!summary && exact(data, coordinate)) {
                cell.setDataId(data.getId());
                if (data.getId() == null) {
                    cell.setDataId(-(long) (newDataList.indexOf(data) + 1));
                }
            }
        }
        // On the sum plan page the data id becomes the list of all matched saved row ids,
        // replacing any single id set above.
        if (sumPlan && !dataIds.isEmpty()) {
            cell.setDataId(dataIds);
        }
        cell.setValue(sum);
        return cell;
    }

    private List<ReportData> allData() {
        // Saved rows minus those deleted on the page, followed by the new rows; this list is
        // rebuilt on every call.
        List<ReportData> all = new ArrayList<>(report.getReportDataList());
        all.removeIf(data -> data.getId() != null && deletedDataIds.contains(data.getId()));
        all.addAll(newDataList);
        return all;
    }

    /** Whether the data row's member of each coordinate dimension is the coordinate's member or lies below it. */
    private boolean matches(ReportData data, Map<TemplateDim, Object> coordinate) {
        for (Map.Entry<TemplateDim, Object> entry : coordinate.entrySet()) {
            TemplateDim dim = entry.getKey();
            // A data row without this dimension matches on it.
            int index = dimIndex(data, dim);
            if (index < 0) {
                continue;
            }
            Object value = data.getDimValList().get(index);
            // Compared as text so Long and String ids match.
            if (Objects.equals(String.valueOf(value), String.valueOf(entry.getValue()))) {
                continue;
            }
            DimMember member = member(dim, entry.getValue());
            // Otherwise the data row's member must be a descendant of the coordinate member; an
            // unknown coordinate member or a null row member fails the match.
            if (member == null || value == null || member.getAllChildMember().stream().noneMatch(m -> Objects.equals(String.valueOf(m.getId()), String.valueOf(value)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like matches but without descendants: every dimension the row shares with the coordinate
     * must hold the same member.
     */
    private static boolean exact(ReportData data, Map<TemplateDim, Object> coordinate) {
        for (Map.Entry<TemplateDim, Object> entry : coordinate.entrySet()) {
            int index = dimIndex(data, entry.getKey());
            if (index >= 0 && !Objects.equals(String.valueOf(data.getDimValList().get(index)), String.valueOf(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private static int dimIndex(ReportData data, TemplateDim dim) {
        for (int i = 0; i < data.getDimList().size(); i++) {
            if (Objects.equals(data.getDimList().get(i).getDimensionId(), dim.getDimensionId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes edited plan amounts into the page's data rows (a cell without a row gets a new one) and recomputes the
     * sheet.
     *
     * @return the cells whose shown value changed
     */
    public List<Cell> updateData(Collection<? extends Cell> cells, CellDataSource dataSource) {
        if (isDetailReport()) {
            return DetailReportSheet.updateData(this, cells, dataSource);
        }
        for (Cell edited : cells) {
            CacheCell cell = dataSource.getCell(edited.getRow(), edited.getCol());
            // Only editable data cells: header cells and summary cells (subtotals and non-plan
            // metrics) are skipped.
            if (cell == null || cell.isSummary() || cell.getCellDimType() != CellDimTypeEnum.DATADIMS) {
                continue;
            }
            Object newValue = edited.getNewValue() != null ? edited.getNewValue() : edited.getValue();
            // Blank text clears the plan amount to null; any other text must parse as a number.
            BigDecimal amount = newValue == null || newValue.toString().trim().isEmpty() ? null : new BigDecimal(newValue.toString().trim());
            // Writes into the row that dataOf finds or creates; saved rows are marked dirty, and
            // new rows are already in newDataList.
            ReportData data = dataOf(cell);
            data.setReportPlanAmt(amount);
            if (data.getId() != null) {
                dirtyDataIds.add(data.getId());
            }
        }
        // Every data cell is recomputed, because one edit changes each subtotal it falls under.
        return refreshValues(dataSource);
    }

    /**
     * Takes the first data row whose members equal the cell's in every dimension the cell names.
     * Dimensions the cell does not name are ignored, and a row with no dimensions never matches.
     */
    private ReportData dataOf(CacheCell cell) {
        Map<Long, Object> members = cell.getDimMemberMap();
        for (ReportData data : allData()) {
            boolean same = true;
            for (int i = 0; i < data.getDimList().size() && same; i++) {
                Long dimId = data.getDimList().get(i).getDimensionId();
                same = !members.containsKey(dimId) || Objects.equals(String.valueOf(members.get(dimId)), String.valueOf(data.getDimValList().get(i)));
            }
            if (same && !data.getDimList().isEmpty()) {
                return data;
            }
        }
        // Without a match, builds a row with the report id, the amount unit and one member per
        // template dimension, skipping metric dimensions and repeats. Each member is the cell's
        // member, or null, and the row is appended to newDataList.
        ReportData data = new ReportData();
        data.setReportId(report.getId());
        data.setAmountUnit(report.getAmountUnit());
        for (TemplateDim dim : getReportTemplate().getAllTemplateDim()) {
            if (dim.getDimType() == DimensionType.METRIC || data.getDimList().stream().anyMatch(d -> Objects.equals(d.getDimensionId(), dim.getDimensionId()))) {
                continue;
            }
            data.getDimList().add(dim);
            data.getDimValList().add(members.get(dim.getDimensionId()));
        }
        newDataList.add(data);
        return data;
    }

    /** Recomputes every data cell; gives those whose value changed. */
    public List<Cell> refreshValues(CellDataSource dataSource) {
        if (isDetailReport()) {
            return DetailReportSheet.refreshTotals(this, dataSource);
        }
        Axis rows = axis(getReportTemplate().getRowDimList());
        Axis cols = axis(getReportTemplate().getColDimList());
        CacheCellMeta meta = dataSource.getMeta();
        List<Cell> changed = new ArrayList<>();
        for (int i = 0; i < Math.max(rows.combos.size(), 1); i++) {
            for (int j = 0; j < Math.max(cols.combos.size(), 1); j++) {
                // Each fresh cell replaces the stored one. Changed values are marked dirty;
                // unchanged ones keep the old dirty flag, so earlier edits stay marked.
                CacheCell fresh = dataCell(rows, cols, i, j, meta.getRowOffSet() + i, meta.getColOffSet() + j);
                CacheCell old = dataSource.getCell(fresh.getRow(), fresh.getCol());
                // Compared after stripping trailing zeros, so 10.0 and 10 are equal.
                if (old == null || !Objects.equals(amount(old.getValue()), amount(fresh.getValue()))) {
                    fresh.setDirty(true);
                    changed.add(fresh);
                } else {
                    fresh.setDirty(old.isDirty());
                }
                dataSource.updateCell(fresh);
            }
        }
        return changed;
    }

    private static BigDecimal amount(Object value) {
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    /** Removes the data rows shown on the sheet rows (the header rows are kept). */
    public List<Cell> deleteRows(Collection<Integer> sheetRows, CellDataSource dataSource) {
        if (isDetailReport()) {
            return DetailReportSheet.deleteRows(this, sheetRows, dataSource);
        }
        CacheCellMeta meta = dataSource.getMeta();
        Set<Long> ids = new HashSet<>();
        for (CacheCell cell : dataSource.getAllCell()) {
            // Only data cells on the given rows count; each is resolved to a data row through
            // dataOf. A row that dataOf has to create has no id and is removed from newDataList
            // again right away.
            if (cell.getRow() >= meta.getRowOffSet() && sheetRows.contains(cell.getRow()) && cell.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                ReportData data = dataOf(cell);
                if (data.getId() != null) {
                    ids.add(data.getId());
                } else {
                    newDataList.remove(data);
                }
            }
        }
        // Deleted saved rows also leave the dirty set, so they are not saved as edits as well.
        deletedDataIds.addAll(ids);
        dirtyDataIds.removeAll(ids);
        return refreshValues(dataSource);
    }

    public boolean hasDirty() {
        // Also true when any detail record reports itself dirty.
        return !dirtyDataIds.isEmpty() || !newDataList.isEmpty() || !deletedDataIds.isEmpty()
                || report.getDetailDataList().stream().anyMatch(kd.tmc.fpm.business.domain.model.report.ReportDetailData::isDirty);
    }

    /** A detail template lays one sheet row per detail record (see DetailReportSheet). */
    public boolean isDetailReport() {
        // A null template counts as not detail.
        return getReportTemplate() != null && getReportTemplate().getTemplateType() == kd.tmc.fpm.business.domain.enums.TemplateType.DETAIL;
    }

    /** The edited and new data rows, to be saved. */
    public List<ReportData> getChangedData() {
        // Saved rows whose id is in the dirty set, followed by every new row.
        List<ReportData> changed = report.getReportDataList().stream().filter(d -> dirtyDataIds.contains(d.getId()))
                .collect(Collectors.toList());
        changed.addAll(newDataList);
        return changed;
    }

    public Set<Long> getDeletedDataIds() {
        return deletedDataIds;
    }
}
