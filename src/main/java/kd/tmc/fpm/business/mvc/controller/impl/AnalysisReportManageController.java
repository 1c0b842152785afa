/*
 * Builds pivot-style analysis sheets from the data rows of plan reports. Each entry point picks
 * the row and column axes from one of four sources: a statistics template, the parent view's
 * template, a fixed default, or the sub-report page cache. It narrows the reports with a query
 * filter and hands both to build. build sums five amount fields for every row-key and column-key
 * combination after unit conversion, sorts the keys by member number, and lays out header cells
 * and then amount cells, with metrics as the innermost column level. The instance methods push the
 * sheet to the view and store its row count, a cell data source and, for loadAnalysisReport, a
 * serialized data manager in the page cache.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 分析报表控制器：从计划编制表（fpm_report）的数据行（maindimentry）按查询条件计算分析表，交给界面绘制。
 * <p>
 * 数据行的维度成员：orgmem、subjectmem、periodmem、currencymem、companymem、settletypemem、extmem1..3（按体系自定义维度序号），
 * 未填的组织、期间取报表的 reportorg、reportperiod；金额 planamt、lockamt、realamt、reportplanamt、originalplanamt（单位为行的
 * amountunit，缺省取报表的）。分析表：行维度成员组合为行，列维度成员组合（度量为最末一层）为列，单元格为金额合计（按查询的金额单位）；
 * 表头占前几行、前几列。
 */
public class AnalysisReportManageController implements IAnalysisReportManageController {

    /** 页面缓存：最近一次查询出的分析表行数 */
    private static final String ROW_COUNT_CACHE = "analysisreport_rowcount";
    /** 汇总方案子表：维度的位置、层级缓存键（值为 DimLocation 名称、层级） */
    private static final String SUB_DIM_LOCATION = "sumplan:subreport:dim:location:%s";
    /**
     * Both keys take a dimension id through String.format. A dimension whose level entry is
     * missing sorts after every levelled one, because it gets Integer.MAX_VALUE. A stored level
     * must parse as an int.
     */
    private static final String SUB_DIM_LEVEL = "sumplan:subreport:dim:level:%s";

    /**
     * Supplies the page cache and receives the built books; every instance method goes through it.
     */
    private final IAnalysisReportManageView view;

    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
    }

    @Override
    public void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header) {
        // The book can be null, either because no data row matched or because a synthesis query
        // has no template. In that case cacheRowCount skips its work, but the data manager is
        // still cached and the view is refreshed with null.
        Book book = buildAnalysisBook(type, header);
        cacheRowCount(book);
        cacheAnalysisManager(type, header);
        view.refreshBook(book);
    }

    /**
     * 本页缓存分析表的体系及行列布局（联查分析页面按父页面的类型读取）：有统计分析模板时为该模板，否则行为编报主体、计划科目，列为期间、度量。
     */
    private void cacheAnalysisManager(AnalysisReportType type, AnalysisHeader header) {
        // The analysis template takes precedence and the parent view's template is only the
        // fallback. buildAnalysisBook makes the same choice, so the cached layout and the drawn
        // sheet come from the same template.
        Long templateId = header.getAnalysisTemplateId();
        if (templateId == null && header.getParentViewTemplate() != null) {
            templateId = header.getParentViewTemplate().getId();
        }
        // The manager gets the header's body system, while completeTemplate below fills the
        // template from the system stored on the template itself.
        kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem system = new IFundSystemControllerImpl().loadSystem(header.getBodySystemId());
        kd.tmc.fpm.business.domain.model.template.ReportTemplate template = templateId == null ? null : new TemplateRepository().load(templateId);
        if (template != null) {
            ReportRepository.completeTemplate(template, new ReportRepository().loadSystem(template.getSystemId()));
        }
        if (template == null) {
            template = new kd.tmc.fpm.business.domain.model.template.ReportTemplate();
            template.setSystemId(header.getBodySystemId());
            // Default layout: ORG and SUBJECTS become row dimensions, and PERIOD and METRIC become
            // column dimensions, in this order. A type for which the system has no main dimension
            // is skipped.
            for (DimensionType dimType : Arrays.asList(DimensionType.ORG, DimensionType.SUBJECTS, DimensionType.PERIOD, DimensionType.METRIC)) {
                kd.tmc.fpm.business.domain.model.dimension.Dimension dimension = system.getMainDimensionByDimType(dimType);
                if (dimension == null) {
                    continue;
                }
                kd.tmc.fpm.business.domain.model.template.TemplateDim dim = new kd.tmc.fpm.business.domain.model.template.TemplateDim();
                dim.setDimensionId(dimension.getId());
                dim.setDimensionName(dimension.getName());
                dim.setDimType(dimType);
                boolean row = dimType == DimensionType.ORG || dimType == DimensionType.SUBJECTS;
                dim.setLocation(row ? DimLocation.ROW : DimLocation.COL);
                (row ? template.getRowDimList() : template.getColDimList()).add(dim);
            }
            // 其余维度为页面维度，范围为其全部成员
            for (kd.tmc.fpm.business.domain.model.dimension.Dimension dimension : system.getDimList()) {
                // Dimensions without a type, detail dimensions and any dimension already placed on
                // rows or columns are left out, so each dimension sits in the template at most
                // once.
                if (dimension.getDimType() == null || dimension.getDimType() == DimensionType.DETAILDIM
                        || template.getAllTemplateDim().stream().anyMatch(d -> java.util.Objects.equals(d.getDimensionId(), dimension.getId()))) {
                    continue;
                }
                kd.tmc.fpm.business.domain.model.template.TemplateDim dim = new kd.tmc.fpm.business.domain.model.template.TemplateDim();
                dim.setDimensionId(dimension.getId());
                dim.setDimensionName(dimension.getName());
                dim.setDimType(dimension.getDimType());
                dim.setLocation(DimLocation.PAGE);
                // A page dimension's scope is every member of that dimension, so the default
                // layout filters nothing on it.
                dimension.getAllDimMemberList().forEach(member -> dim.getMemberScope().add(member.getId()));
                template.getPageDimList().add(dim);
            }
        }
        kd.tmc.fpm.business.domain.model.report.Report report = new kd.tmc.fpm.business.domain.model.report.Report();
        report.setTemplate(template);
        // The key is prefixed with the analysis type's number, so managers for different analysis
        // types on the same page do not overwrite each other. The report handed to the manager
        // carries nothing but the template.
        view.getCache().put(type.getNumber() + "_analysereportdatamanager_cache", kd.tmc.fpm.common.utils.FpmSerializeUtil.serialize(
                new kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2(report, system, false, null)));
    }

    @Override
    public void loadSumPlanSubReport(AnalysisHeader header) {
        // The placement of each dimension comes from this page's own cache through
        // view.getCache()::get. Unlike loadAnalysisReport, no data manager is cached here.
        Book book = buildSubReportBook(header, view.getCache()::get);
        cacheRowCount(book);
        view.refreshBook(book);
    }

    @Override
    public void loadAnalysisTemplate(Long templateId) {
        // The template can be null when the id is not found; the view then receives null.
        kd.tmc.fpm.business.domain.model.template.ReportTemplate template = new TemplateRepository().load(templateId);
        if (template != null) {
            // the statistics template's row and column dimensions come from its layout, as a report's do
            ReportRepository.completeTemplate(template, new ReportRepository().loadSystem(template.getSystemId()));
        }
        view.initAnalysisTpl(template);
    }

    @Override
    public void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader header) {
        // Without a template id, or when the template record is missing, the view is told to show
        // nothing and no report is queried.
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, "fpm_template");
        if (template == null) {
            view.refreshAnalysisBook(null);
            return;
        }
        List<Axis> rows = new ArrayList<>();
        List<Axis> cols = new ArrayList<>();
        templateLayout(template, header.getBodySystemId(), rows, cols);
        // Only the one summary report whose id is reportSumId is counted. With no id the list is
        // empty, and build returns null because no sums exist.
        List<DynamicObject> reports = header.getReportSumId() == null ? Collections.emptyList()
                : select(new QFilter("id", "=", header.getReportSumId()));
        view.refreshAnalysisBook(build(header, rows, cols, reports));
    }

    /** 按统计分析模板统计汇总方案的汇总报表（header 的 reportSumId），模板不存在时为 null。 */
    public static Book buildSumPlanAnalysisBook(Long templateId, AnalysisHeader header) {
        // Runs the same steps as loadSumPlanAnalysisReport but returns the book instead of sending
        // it to a view, so it needs no controller instance.
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, "fpm_template");
        if (template == null) {
            return null;
        }
        List<Axis> rows = new ArrayList<>();
        List<Axis> cols = new ArrayList<>();
        templateLayout(template, header.getBodySystemId(), rows, cols);
        List<DynamicObject> reports = header.getReportSumId() == null ? Collections.emptyList()
                : select(new QFilter("id", "=", header.getReportSumId()));
        return build(header, rows, cols, reports);
    }

    @Override
    public void release() {
        // Only the row-count entry is removed; the cell data source and any cached data manager
        // stay in the page cache.
        view.getCache().remove(ROW_COUNT_CACHE);
    }

    /** 查询结果的单元格及布局放入本页的单元格数据源，供隐藏空行、联查等使用。 */
    private void cacheRowCount(Book book) {
        // With no book nothing is written, so entries from an earlier query stay as they were.
        if (book == null) {
            return;
        }
        view.getCache().put(ROW_COUNT_CACHE, String.valueOf(book.getSheet().getRows().size()));
        List<CacheCell> cells = new ArrayList<>();
        CacheCellMeta meta = new CacheCellMeta();
        Map<String, ReportCalcValTreeNode> rowNodes = new HashMap<>(64);
        Map<String, ReportCalcValTreeNode> colNodes = new HashMap<>(64);
        Map<Long, DimensionType> dimTypes = new HashMap<>(8);
        for (Cell cell : book.getSheet().getCellList()) {
            // The cast holds because build and text create only CacheCell instances.
            CacheCell cacheCell = (CacheCell) cell;
            cells.add(cacheCell);
            if (cacheCell.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                // Zero doubles as "not set yet". This works because amount cells never sit in row
                // or column 0: they start below at least one header row and right of at least one
                // header column. With one column dimension and two row dimensions, the offsets end
                // up as row 2 and column 2.
                meta.setRowOffSet(meta.getRowOffSet() == 0 ? cell.getRow() : Math.min(meta.getRowOffSet(), cell.getRow()));
                meta.setColOffSet(meta.getColOffSet() == 0 ? cell.getCol() : Math.min(meta.getColOffSet(), cell.getCol()));
                meta.setMaxRow(Math.max(meta.getMaxRow(), cell.getRow()));
                meta.setMaxCol(Math.max(meta.getMaxCol(), cell.getCol()));
            } else if (cell.getValue() != null) {
                boolean colHeader = cacheCell.getCellDimType() == CellDimTypeEnum.COLDIMS;
                ReportCalcVal calcVal = new ReportCalcVal();
                calcVal.setValue(cell.getValue());
                calcVal.setDisplayValue(cell.getDisplayValue());
                calcVal.setRow(cell.getRow());
                calcVal.setCol(cell.getCol());
                // text puts exactly one dimension-to-member entry into each header cell, so the
                // first entry is that header's dimension.
                Map.Entry<Long, Object> member = cacheCell.getDimMemberMap().entrySet().iterator().next();
                calcVal.setDimensionId(member.getKey());
                // The dimension type is looked up once per dimension id and reused for later
                // headers. An id with no dimension record gets a null type.
                calcVal.setDimType(dimTypes.computeIfAbsent(member.getKey(), id -> Optional.ofNullable(QueryServiceHelper.queryOne("fpm_dimension",
                        "basedata", new QFilter("id", "=", id).toArray())).map(dim -> DimensionType.getDimsionByNumber(dim.getString("basedata"))).orElse(null)));
                ReportCalcValTreeNode node = new ReportCalcValTreeNode(calcVal);
                Map<String, ReportCalcValTreeNode> nodes = colHeader ? colNodes : rowNodes;
                // A column header's parent is the cell directly above it, and a row header's
                // parent is the cell to its left. For example, the metric header at (1,3) hangs
                // below the period header at (0,3). Level-0 headers find no parent and attach to
                // the tree root. Only cells met earlier in the cell list can be found as parents.
                String parentKey = colHeader ? (cell.getRow() - 1) + "," + cell.getCol() : cell.getRow() + "," + (cell.getCol() - 1);
                ReportCalcValTreeNode parent = nodes.get(parentKey);
                (parent != null ? parent : colHeader ? meta.getColDimTree().getRoot() : meta.getRowDimTree().getRoot()).addChild(node);
                nodes.put(cell.getRow() + "," + cell.getCol(), node);
            }
        }
        // Rows without an entry in this map hold only null amounts.
        for (Cell cell : cells) {
            if (cell.getCellDimType() == CellDimTypeEnum.DATADIMS && cell.getValue() != null) {
                meta.getRowNonEmptyValMap().computeIfAbsent(cell.getRow(), row -> new ArrayList<Integer>()).add(cell.getCol());
            }
        }
        // The page's cell data source is replaced by these cells and this meta, keyed by the page
        // id.
        new CellDataSource(new FpmPageCacheService(view.getCache().getPageId())).reset(cells, meta);
    }

    /**
     * 按统计分析模板（综合查询）或父页面模板（联查分析）的行列维度计算分析表；没有模板时行为编报主体、计划科目，列为期间。
     * 查询所用的汇率表、汇率日期取第一张报表的，写回查询条件。
     */
    public static Book buildAnalysisBook(AnalysisReportType type, AnalysisHeader header) {
        Long templateId = header.getAnalysisTemplateId();
        if (templateId == null && header.getParentViewTemplate() != null) {
            templateId = header.getParentViewTemplate().getId();
        }
        DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, "fpm_template");
        List<Axis> rows = new ArrayList<>();
        List<Axis> cols = new ArrayList<>();
        if (template != null) {
            templateLayout(template, header.getBodySystemId(), rows, cols);
        } else if (type == AnalysisReportType.SYNTHESIS) {
            return null;
        } else {
            // Default axes carry no dimension id. build later resolves each to the system's first
            // dimension of that type.
            rows.add(Axis.of(DimensionType.ORG, null, DimsionEnums.ORG.getName()));
            rows.add(Axis.of(DimensionType.SUBJECTS, null, DimsionEnums.SUBJECT.getName()));
            cols.add(Axis.of(DimensionType.PERIOD, null, DimsionEnums.PERIOD.getName()));
        }
        leadWithAnalysisDim(header, rows, cols);
        QFilter filter = new QFilter("bodysys", "=", header.getBodySystemId());
        // The list of report types takes precedence. A single non-zero report type id is the
        // fallback, and with neither, report types are not restricted.
        List<Long> reportTypes = new ArrayList<>(header.getReportTypeIdList());
        if (reportTypes.isEmpty() && header.getReportTypeId() != 0L) {
            reportTypes.add(header.getReportTypeId());
        }
        if (!reportTypes.isEmpty()) {
            filter.and("reporttype", "in", reportTypes);
        }
        // Each scope narrows the query only when it is non-empty; an empty or null scope leaves
        // that field unrestricted.
        if (!isEmpty(header.getPeriodId())) {
            filter.and("reportperiod", "in", header.getPeriodId());
        }
        if (!isEmpty(header.getReportStatusList())) {
            filter.and("planstatus", "in", header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toList()));
        }
        if (!isEmpty(header.getBillStateList())) {
            filter.and("billstatus", "in", header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toList()));
        }
        if (type == AnalysisReportType.POSITION) {
            // A position report keeps only the orgs worked out by positionOrgs.
            filter.and("reportorg", "in", positionOrgs(header));
        }
        // Reports come back ordered by billno (see select), so "first" below is the one with the
        // lowest bill number.
        List<DynamicObject> reports = select(versionFilter(header, filter));
        if (!reports.isEmpty()) {
            DynamicObject first = reports.get(0);
            DynamicObject rateTable = first.getDynamicObject("exratetable");
            // The rate table and rate date of the first report are written back into the header,
            // so the caller sees them after the call. With no reports, the header keeps its
            // earlier values.
            header.setExchangeRateTableId(rateTable == null ? null : (Long) rateTable.getPkValue());
            header.setExchangeRateDate(first.getDate("exchangeratedate"));
        }
        return build(header, rows, cols, reports);
    }

    /**
     * 汇总方案子表：行为编报主体（所选成员，未选时为汇总组织及其下级），再接页面缓存中位置为行的维度（按层级），列为位置为列的维度；
     * 数据取汇总方案编报类型、期间下各下级组织的报表。
     *
     * @param cache 子表页面缓存（维度位置、层级）
     */
    public static Book buildSubReportBook(AnalysisHeader header, Function<String, String> cache) {
        Long systemId = header.getBodySystemId();
        List<Axis> rows = new ArrayList<>();
        List<Axis> cols = new ArrayList<>();
        // The org axis is always the first row axis and takes no part in the level sort.
        rows.add(Axis.of(DimensionType.ORG, null, DimsionEnums.ORG.getName()));
        List<DynamicObject> dims = QueryServiceHelper.query("fpm_dimension", "id,name,basedata",
                new QFilter("bodysystem", "=", systemId).toArray(), "id");
        Map<String, Integer> levels = new HashMap<>(8);
        for (DynamicObject dim : dims) {
            // A dimension with no cached location is left off the sub-report.
            String location = cache.apply(String.format(SUB_DIM_LOCATION, dim.getLong("id")));
            DimensionType type = DimensionType.getDimsionByNumber(dim.getString("basedata"));
            // ORG is skipped because it is already the leading row axis. A base data number that
            // maps to no type is skipped as well.
            if (location == null || type == null || type == DimensionType.ORG) {
                continue;
            }
            Axis axis = Axis.of(type, dim.getLong("id"), dim.getString("name"));
            String level = cache.apply(String.format(SUB_DIM_LEVEL, dim.getLong("id")));
            // The level is recorded under the axis key before the location check, so it is kept
            // even for a dimension placed on neither axis.
            levels.put(axis.key(), level == null ? Integer.MAX_VALUE : Integer.parseInt(level));
            // Only the names ROW and COL place a dimension; any other stored location keeps it off
            // both axes.
            if (DimLocation.ROW.name().equals(location)) {
                rows.add(axis);
            } else if (DimLocation.COL.name().equals(location)) {
                cols.add(axis);
            }
        }
        Comparator<Axis> byLevel = Comparator.comparing(axis -> levels.getOrDefault(axis.key(), Integer.MAX_VALUE));
        // The org axis stays first and only the axes after it are sorted. Both sorts are stable,
        // so dimensions with equal levels keep the id order of the query. For example, a currency
        // dimension at level 1 and a product dimension at level 2 come out currency first.
        List<Axis> rowDims = new ArrayList<>(rows.subList(0, 1));
        rowDims.addAll(rows.subList(1, rows.size()).stream().sorted(byLevel).collect(Collectors.toList()));
        cols.sort(byLevel);
        // When no org is chosen, the header itself is filled with the summary org and all its
        // sub-orgs, so callers see that scope afterwards.
        if (isEmpty(header.getOrg())) {
            header.setOrg(subOrgs(systemId, header.getSumReportOrg()));
        }
        QFilter filter = new QFilter("bodysys", "=", systemId).and("reportorg", "in", header.getOrg());
        if (header.getReportTypeId() != 0L) {
            filter.and("reporttype", "=", header.getReportTypeId());
        }
        if (!isEmpty(header.getPeriodId())) {
            filter.and("reportperiod", "in", header.getPeriodId());
        }
        // Every report matching the org, type and period scope is summed; versionFilter may also
        // require the enabled status.
        return build(header, rowDims, cols, select(versionFilter(header, filter)));
    }

    /** 计划金额版本为生效版本时只取已生效的报表。 */
    private static QFilter versionFilter(AnalysisHeader header, QFilter filter) {
        // plannversion is a comma-separated list. The reports are restricted to enabled status
        // only when the list contains the effective-version value.
        if (header.getPlannversion() != null
                && Arrays.asList(header.getPlannversion().split(",")).contains(PlanAmtVersionEnum.EFFECTIVEVERSION.getValue())) {
            filter.and("planstatus", "=", ReportStatus.ENABLE.getVal());
        }
        return filter;
    }

    /**
     * 资金头寸表的编报主体：所选的（未选时为用户有权查看的），且其组织（sourceid）使用所选头寸账户中的一个。
     */
    private static List<Long> positionOrgs(AnalysisHeader header) {
        // With no chosen org, the scope is every org the user may view for the fund position
        // table.
        List<Long> orgs = isEmpty(header.getOrg()) ? ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_fundpositiontable") : header.getOrg();
        // With no account chosen, or no org in scope, the scope is returned unfiltered.
        if (isEmpty(header.getFundPositionAcctIds()) || orgs.isEmpty()) {
            return orgs;
        }
        // One placeholder is written per account id, for example "?,?,?" for three ids, and the
        // ids are bound as query parameters.
        String marks = String.join(",", Collections.nCopies(header.getFundPositionAcctIds().size(), "?"));
        List<Long> useOrgs = DB.query(DBRouteConst.SYS, "select fuseorgid from t_bd_accountbanks_U where fdataid in (" + marks + ")",
                header.getFundPositionAcctIds().toArray(), rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
        // Only org members within the scope whose sourceid is one of the orgs using a chosen
        // account are kept.
        return QueryServiceHelper.query("fpm_member", "id", new QFilter("id", "in", orgs).and("sourceid", "in", useOrgs).toArray()).stream()
                .map(org -> org.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 联查分析按分析维度（header 的 dimType，维度编码）分析：该维度为第一个行维度（原在行或列上的移过来）。
     */
    private static void leadWithAnalysisDim(AnalysisHeader header, List<Axis> rows, List<Axis> cols) {
        // The analysis dimension is found by its number within the header's body system. With no
        // number or no match, the layout is left unchanged.
        DynamicObject dim = header.getDimType() == null ? null : QueryServiceHelper.queryOne("fpm_dimension", "id,name,basedata",
                new QFilter("bodysystem", "=", header.getBodySystemId()).and("number", "=", header.getDimType()).toArray());
        DimensionType dimType = dim == null ? null : DimensionType.getDimsionByNumber(dim.getString("basedata"));
        if (dimType == null) {
            return;
        }
        // A fresh axis is the lead by default; if the dimension already sits on rows or columns,
        // that axis object is reused instead.
        Axis lead = Axis.of(dimType, dim.getLong("id"), dim.getString("name"));
        for (List<Axis> axes : Arrays.asList(rows, cols)) {
            for (java.util.Iterator<Axis> it = axes.iterator(); it.hasNext(); ) {
                Axis axis = it.next();
                // Axes without a dimension id, as in the default layout, match by type; the others
                // match by id. Every match is removed and the last one found leads, so the
                // dimension appears exactly once, as the first row axis.
                if (axis.dimensionId == null ? axis.type == dimType : axis.dimensionId == dim.getLong("id")) {
                    lead = axis;
                    it.remove();
                }
            }
        }
        rows.add(0, lead);
    }

    /** 组织及其全部下级组织成员。 */
    private static List<Long> subOrgs(Long systemId, long orgId) {
        // All org members of the system are read in a single query and children are then found in
        // memory.
        List<DynamicObject> orgs = QueryServiceHelper.query("fpm_member", "id,parent",
                new QFilter("bodysystem", "=", systemId).and("dimtype", "=", DimensionType.ORG.getNumber()).toArray(), "id");
        List<Long> result = new ArrayList<>();
        result.add(orgId);
        // result grows while it is walked, so each appended org is itself searched for children,
        // breadth first. For example, org 1 with children 2 and 3, where 3 has child 4, gives [1,
        // 2, 3, 4].
        for (int i = 0; i < result.size(); i++) {
            Long parent = result.get(i);
            orgs.stream().filter(org -> org.getLong("parent") == parent).map(org -> org.getLong("id")).forEach(result::add);
        }
        return result;
    }

    /** 统计分析模板维度设置中不隐藏的行、列维度（按分录顺序）。 */
    private static void templateLayout(DynamicObject template, Long systemId, List<Axis> rows, List<Axis> cols) {
        // Entries are read in entry order, so the template's order decides the axis levels.
        for (DynamicObject setting : template.getDynamicObjectCollection("dimsettingentry")) {
            DynamicObject dim = setting.getDynamicObject("dimbd");
            DimensionType type = dim == null ? null : DimensionType.getDimsionByNumber(dim.getString("basedata"));
            // Hidden settings and settings whose base data maps to no dimension type are skipped.
            if (type == null || setting.getBoolean("ishide")) {
                continue;
            }
            Axis axis = Axis.of(type, (Long) dim.getPkValue(), dim.getString("name"));
            // The setting type is compared with the DimLocation numbers; any other value, such as
            // a page placement, is ignored.
            if (DimLocation.ROW.getNumber().equals(setting.getString("type"))) {
                rows.add(axis);
            } else if (DimLocation.COL.getNumber().equals(setting.getString("type"))) {
                cols.add(axis);
            }
        }
    }

    private static List<DynamicObject> select(QFilter filter) {
        // Ids come sorted by billno. Each report is then loaded in full, one by one, so that its
        // maindimentry collection is available to build.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", filter.toArray(), "billno", -1);
        List<DynamicObject> reports = new ArrayList<>(ids.size());
        for (Object id : ids) {
            reports.add(BusinessDataServiceHelper.loadSingle(id, "fpm_report"));
        }
        return reports;
    }

    /**
     * 按行、列维度汇总数据行；度量总在列的最末一层（模板没有度量维度时也加上）。
     */
    private static Book build(AnalysisHeader header, List<Axis> rows, List<Axis> cols, List<DynamicObject> reports) {
        Long systemId = header.getBodySystemId();
        ICustomDimSeqService seqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // Maps a custom dimension id to its sequence n, meaning its member is stored in the row
        // field extmem n.
        Map<Long, Integer> customSeq = seqService.loadCustomDimSeqMap(systemId);
        Map<String, Long> customDimIds = new HashMap<>(4);
        // Custom dimension ids keyed by dimension number, because the header's custom filters are
        // keyed by number.
        for (DynamicObject dim : QueryServiceHelper.query("fpm_dimension", "id,number", new QFilter("bodysystem", "=", systemId)
                .and("basedata", "=", DimensionType.CUSTOM.getNumber()).toArray())) {
            customDimIds.put(dim.getString("number"), dim.getLong("id"));
        }
        // Metric axes are removed here because metrics are always added back as the last column
        // level.
        List<Axis> colDims = cols.stream().filter(axis -> axis.type != DimensionType.METRIC).collect(Collectors.toList());
        List<Axis> rowDims = rows.stream().filter(axis -> axis.type != DimensionType.METRIC).collect(Collectors.toList());
        // When a single report currency is set and not displayed, the currency axis is dropped;
        // accept then counts only rows in that currency.
        if (!header.isDisplaycurrency() && header.getReportCurrency() != null) {
            colDims.removeIf(axis -> axis.type == DimensionType.CURRENCY);
            rowDims.removeIf(axis -> axis.type == DimensionType.CURRENCY);
        }
        List<Member> metrics = metrics(header, systemId);
        Map<String, Long> dimIds = new HashMap<>(16);
        // For each base data type, the dimension with the lowest id wins, because rows are sorted
        // by id and putIfAbsent keeps the first.
        for (DynamicObject dim : QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter("bodysystem", "=", systemId).toArray(), "id")) {
            dimIds.putIfAbsent(dim.getString("basedata"), dim.getLong("id"));
        }
        for (Axis axis : rowDims) {
            // An axis without an id takes the system's dimension of its type, or 0 when the system
            // has none.
            axis.dimensionId = axis.dimensionId == null ? dimIds.getOrDefault(axis.type.getNumber(), 0L) : axis.dimensionId;
        }
        for (Axis axis : colDims) {
            axis.dimensionId = axis.dimensionId == null ? dimIds.getOrDefault(axis.type.getNumber(), 0L) : axis.dimensionId;
        }
        Axis metricDim = Axis.of(DimensionType.METRIC, dimIds.getOrDefault(DimensionType.METRIC.getNumber(), 0L), null);
        AmountUnit unit = header.getAmountUnit() == null ? AmountUnit.ONE : header.getAmountUnit();
        // The internal-offset state decides below whether the offset amount is subtracted from the
        // plan amount.
        boolean afterOffset = InternalOffsetStateType.AFTEROFFSET.getNumber().equals(header.getInternalOffsetState());
        // Caches each period member's parent so every period is queried at most once.
        Map<Long, Long> periodParents = new HashMap<>(8);

        // Maps row key to column key to the five summed amounts, in AMOUNT_FIELDS order. Keys are
        // member-id lists compared by value, so rows with the same members add into the same
        // array.
        Map<List<Long>, Map<List<Long>, BigDecimal[]>> sums = new LinkedHashMap<>();
        Set<List<Long>> colKeys = new LinkedHashSet<>();
        for (DynamicObject report : reports) {
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                Map<DimensionType, Long> members = members(report, row);
                // without detail report types, a detail period's amounts count to the report's period
                if (!header.isContainDetailReportType() && row.getLong("periodmem") != 0L && periodParents.computeIfAbsent(row.getLong("periodmem"),
                        id -> Optional.ofNullable(QueryServiceHelper.queryOne("fpm_member", "parent", new QFilter("id", "=", id).toArray()))
                                .map(period -> period.getLong("parent")).orElse(0L)) == report.getLong("reportperiod")) {
                    // For example, for a report on period P, a row on a child period M of P is
                    // counted under P. A row on a period whose parent is not P keeps its own
                    // period.
                    members.put(DimensionType.PERIOD, report.getLong("reportperiod"));
                }
                if (!accept(header, members, row, customSeq, customDimIds)) {
                    continue;
                }
                List<Long> rowKey = key(rowDims, members, row, customSeq);
                List<Long> colKey = key(colDims, members, row, customSeq);
                // Every column combination seen in any accepted row becomes a column, so a row
                // lacking that combination gets null cells there.
                colKeys.add(colKey);
                BigDecimal[] amounts = sums.computeIfAbsent(rowKey, k -> new LinkedHashMap<>())
                        .computeIfAbsent(colKey, k -> new BigDecimal[AMOUNT_FIELDS.length]);
                // A row without its own unit uses the report's unit, and an unknown unit counts as
                // AmountUnit.ONE.
                String rowUnit = row.getString("amountunit") == null ? report.getString("amountunit") : row.getString("amountunit");
                AmountUnit from = AmountUnit.getByNumber(rowUnit) == null ? AmountUnit.ONE : AmountUnit.getByNumber(rowUnit);
                for (int i = 0; i < AMOUNT_FIELDS.length; i++) {
                    BigDecimal amount = row.getBigDecimal(AMOUNT_FIELDS[i]);
                    if (amount == null) {
                        continue;
                    }
                    // The offset amount reduces only the plan amount at index 0, and only after
                    // offset.
                    if (i == 0 && afterOffset && row.getBigDecimal("offsetamt") != null) {
                        amount = amount.subtract(row.getBigDecimal("offsetamt"));
                    }
                    // Each amount is converted from the row's unit to the query's unit before it
                    // is added, so rows in different units sum correctly.
                    amount = AmountUtil.convert(AmountUnit.convert(from), AmountUnit.convert(unit), amount);
                    // A field stays null until some row supplies it. The lock, actual, report-plan
                    // and original-plan metrics therefore show null rather than zero when no row
                    // had that amount.
                    amounts[i] = amounts[i] == null ? amount : amounts[i].add(amount);
                }
            }
        }
        // No accepted row means no sheet.
        if (sums.isEmpty()) {
            return null;
        }
        Map<Long, Member> names = new HashMap<>(64);
        // Keys of the same length are compared level by level by member number. For example,
        // numbers ["01","A"] sort before ["01","B"]. Members without a record have an empty number
        // and sort first, and names caches each member so it is queried at most once.
        Comparator<List<Long>> order = (a, b) -> {
            for (int i = 0; i < a.size(); i++) {
                int c = Member.of(names, a.get(i)).sortKey().compareTo(Member.of(names, b.get(i)).sortKey());
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
        List<List<Long>> rowList = sums.keySet().stream().sorted(order).collect(Collectors.toList());
        List<List<Long>> colList = colKeys.stream().sorted(order).collect(Collectors.toList());

        Sheet sheet = new Sheet();
        // One header row per column dimension plus one for metrics and row titles. For example, a
        // single period axis gives 2 header rows: periods in row 0, and metrics and row titles in
        // row 1. Without row dimensions, one column is still kept for row headers.
        int headRows = colDims.size() + 1;
        int headCols = Math.max(rowDims.size(), 1);
        for (int i = 0; i < rowDims.size(); i++) {
            sheet.addCell(text(headRows - 1, i, null, rowDims.get(i).name, null, null));
        }
        // Each column key is repeated once per metric, with the metric varying fastest. For
        // example, 3 periods × 2 metrics fill six columns starting at headCols.
        int col = headCols;
        for (List<Long> colKey : colList) {
            for (Member metric : metrics) {
                for (int level = 0; level < colKey.size(); level++) {
                    Long id = colKey.get(level);
                    // Column member headers are repeated for every metric column, so each column
                    // carries its full chain of members.
                    sheet.addCell(text(level, col, id, Member.of(names, id).name, CellDimTypeEnum.COLDIMS, colDims.get(level)));
                }
                sheet.addCell(text(headRows - 1, col, metric.id, metric.name, CellDimTypeEnum.COLDIMS, metricDim));
                col++;
            }
        }
        int rowIndex = headRows;
        for (List<Long> rowKey : rowList) {
            for (int level = 0; level < rowKey.size(); level++) {
                Long id = rowKey.get(level);
                // Row header cells get no cell dim type; cacheRowCount treats every non-amount
                // cell that is not a column header but has a value as a row header.
                sheet.addCell(text(rowIndex, level, id, Member.of(names, id).name, null, rowDims.get(level)));
            }
            col = headCols;
            for (List<Long> colKey : colList) {
                // sums.get(rowKey) always exists because rowList comes from its keys. The column
                // entry can be missing, which yields a null cell.
                BigDecimal[] amounts = sums.get(rowKey).get(colKey);
                for (Member metric : metrics) {
                    CacheCell cell = new CacheCell(rowIndex, col++, amounts == null ? null : metric.value(amounts));
                    // Each amount cell records its member for every row dimension, every column
                    // dimension and the metric dimension, keyed by dimension id.
                    for (int level = 0; level < rowKey.size(); level++) {
                        cell.getDimMemberMap().put(rowDims.get(level).dimensionId, rowKey.get(level));
                    }
                    for (int level = 0; level < colKey.size(); level++) {
                        cell.getDimMemberMap().put(colDims.get(level).dimensionId, colKey.get(level));
                    }
                    cell.getDimMemberMap().put(metricDim.dimensionId, metric.id);
                    cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                    cell.setCellType(CellTypeEnum.AMOUNT);
                    sheet.addCell(cell);
                }
            }
            rowIndex++;
        }
        return new Book(sheet);
    }

    /**
     * The value is the member id. Row-title cells pass no dimension, so they carry no member
     * entry.
     */
    private static Cell text(int row, int col, Object value, String display, CellDimTypeEnum dimType, Axis dim) {
        CacheCell cell = new CacheCell(row, col, value);
        if (dim != null) {
            cell.getDimMemberMap().put(dim.dimensionId, value);
        }
        cell.setDisplayValue(display);
        cell.setCellType(CellTypeEnum.TEXT);
        cell.setCellDimType(dimType);
        return cell;
    }

    /** 金额字段，顺序即 BigDecimal[] 中的位置。 */
    private static final String[] AMOUNT_FIELDS = {"planamt", "lockamt", "realamt", "reportplanamt", "originalplanamt"};

    /** 数据行的维度成员（自定义维度另按字段取）；组织、期间未填时取报表的。 */
    private static Map<DimensionType, Long> members(DynamicObject report, DynamicObject row) {
        // Custom dimensions are not included here; key and accept read them directly from the
        // extmem fields.
        Map<DimensionType, Long> members = new HashMap<>(8);
        // A zero org or period means the row leaves it unset, so the report's org or period is
        // used.
        members.put(DimensionType.ORG, row.getLong("orgmem") != 0L ? row.getLong("orgmem") : report.getLong("reportorg"));
        members.put(DimensionType.PERIOD, row.getLong("periodmem") != 0L ? row.getLong("periodmem") : report.getLong("reportperiod"));
        members.put(DimensionType.SUBJECTS, row.getLong("subjectmem"));
        members.put(DimensionType.CURRENCY, row.getLong("currencymem"));
        members.put(DimensionType.COMPANY, row.getLong("companymem"));
        members.put(DimensionType.SETTLEMENT_TYPE, row.getLong("settletypemem"));
        return members;
    }

    /** 数据行是否在查询的成员范围内（范围为空的维度不限）。 */
    private static boolean accept(AnalysisHeader header, Map<DimensionType, Long> members, DynamicObject row,
                                  Map<Long, Integer> customSeq, Map<String, Long> customDimIds) {
        // Each scope check passes when the scope is empty, so only chosen members restrict the
        // result.
        if (!in(header.getOrg(), members.get(DimensionType.ORG)) || !in(header.getSubjects(), members.get(DimensionType.SUBJECTS))
                || !in(header.getCompany(), members.get(DimensionType.COMPANY))
                || !in(header.getSettlementMethod(), members.get(DimensionType.SETTLEMENT_TYPE))) {
            return false;
        }
        // With no currency chosen and a report currency that is not displayed, only rows in the
        // report currency count. Rows in other currencies are dropped, not converted.
        List<Long> currencies = isEmpty(header.getCurrency()) && header.getReportCurrency() != null && !header.isDisplaycurrency()
                ? Collections.singletonList(header.getReportCurrency()) : header.getCurrency();
        if (!in(currencies, members.get(DimensionType.CURRENCY))) {
            return false;
        }
        // Custom filters whose dimension number is unknown, or whose dimension has no sequence,
        // are ignored.
        for (Map.Entry<String, List<Long>> custom : header.getCustomDimension().entrySet()) {
            Integer seq = customSeq.get(customDimIds.get(custom.getKey()));
            if (seq != null && !in(custom.getValue(), row.getLong("extmem" + seq))) {
                return false;
            }
        }
        return true;
    }

    private static boolean in(Collection<Long> scope, Long member) {
        return isEmpty(scope) || scope.contains(member);
    }

    private static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /**
     * Builds one member id per axis, in axis order. For example, axes [ORG, SUBJECTS] give [orgId,
     * subjectId]. A custom axis without a sequence, and a type the row does not carry, both give
     * 0.
     */
    private static List<Long> key(List<Axis> dims, Map<DimensionType, Long> members, DynamicObject row, Map<Long, Integer> customSeq) {
        List<Long> key = new ArrayList<>(dims.size());
        for (Axis dim : dims) {
            if (dim.type == DimensionType.CUSTOM) {
                Integer seq = customSeq.get(dim.dimensionId);
                key.add(seq == null ? 0L : row.getLong("extmem" + seq));
            } else {
                key.add(members.getOrDefault(dim.type, 0L));
            }
        }
        return key;
    }

    /** 查询的度量成员；未选时为体系中预置类型为计划金额的度量。 */
    private static List<Member> metrics(AnalysisHeader header, Long systemId) {
        // Chosen metric ids are looked up directly. Otherwise the system's metric members preset
        // as plan amount are used.
        QFilter filter = isEmpty(header.getMetricIds())
                ? new QFilter("bodysystem", "=", systemId).and("dimtype", "=", DimensionType.METRIC.getNumber())
                        .and("metricpresettype", "=", TemplateMetricType.PLANAMT.getNumber())
                : new QFilter("id", "in", header.getMetricIds());
        Map<Long, DynamicObject> found = new HashMap<>(8);
        for (DynamicObject metric : QueryServiceHelper.query("fpm_member", "id,name,metricpresettype", filter.toArray(), "id")) {
            found.put(metric.getLong("id"), metric);
        }
        // Chosen ids keep the header's order, while preset metrics follow the iteration order of
        // found. Ids with no member record are dropped below.
        List<Long> ids = isEmpty(header.getMetricIds()) ? new ArrayList<>(found.keySet()) : header.getMetricIds();
        List<Member> metrics = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject metric = found.get(id);
            if (metric != null) {
                metrics.add(new Member(id, metric.getString("name"), "",
                        ITypeEnum.getByNumber(metric.getString("metricpresettype"), TemplateMetricType.class)));
            }
        }
        // When no metric is found, a plan amount column with id 0 is still added, so the sheet
        // always has at least one metric.
        if (metrics.isEmpty()) {
            metrics.add(new Member(0L, ResManager.loadKDString("计划金额", "AnalysisReportManageController_0", "tmc-fpm-business"), "",
                    TemplateMetricType.PLANAMT));
        }
        return metrics;
    }

    /** 分析表的一个行或列维度。 */
    private static final class Axis {
        private DimensionType type;
        /**
         * Null until build resolves it from the system's dimensions; 0 when the system has no
         * dimension of this type.
         */
        private Long dimensionId;
        private String name;

        static Axis of(DimensionType type, Long dimensionId, String name) {
            Axis axis = new Axis();
            axis.type = type;
            axis.dimensionId = dimensionId;
            axis.name = name;
            return axis;
        }

        /**
         * Combines type and id, so two dimensions of the same type still get separate level
         * entries.
         */
        String key() {
            return type + "/" + dimensionId;
        }
    }

    /** 维度成员（名称、排序用编码）或度量（预置类型决定取值）。 */
    private static final class Member {
        private final Long id;
        private final String name;
        private final String number;
        private final TemplateMetricType metricType;

        Member(Long id, String name, String number, TemplateMetricType metricType) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.metricType = metricType;
        }

        static Member of(Map<Long, Member> cache, Long id) {
            // The id is looked up in fpm_member and then in fpm_membersubject. A null or 0 id, or
            // one found in neither, gives a member with a blank name and number. That result is
            // cached too, so it is not queried again.
            return cache.computeIfAbsent(id, key -> {
                for (String entity : Arrays.asList("fpm_member", "fpm_membersubject")) {
                    DynamicObject member = key == null || key == 0L ? null
                            : QueryServiceHelper.queryOne(entity, "id,name,number", new QFilter("id", "=", key).toArray());
                    if (member != null) {
                        return new Member(key, member.getString("name"), member.getString("number"), null);
                    }
                }
                return new Member(key, "", "", null);
            });
        }

        String sortKey() {
            return number == null ? "" : number;
        }

        /** 金额为 planamt、lockamt、realamt、reportplanamt、originalplanamt 的合计；比率为百分数（两位小数）。 */
        BigDecimal value(BigDecimal[] amounts) {
            // Missing plan, lock and actual amounts count as zero in the derived values, while the
            // plain amount metrics return the raw sum, which may be null.
            BigDecimal plan = amounts[0] == null ? BigDecimal.ZERO : amounts[0];
            BigDecimal lock = amounts[1] == null ? BigDecimal.ZERO : amounts[1];
            BigDecimal real = amounts[2] == null ? BigDecimal.ZERO : amounts[2];
            // Members created by of carry no metric type; a null type is read as plan amount.
            TemplateMetricType type = metricType == null ? TemplateMetricType.PLANAMT : metricType;
            switch (type) {
                case LOCKAMT:
                    return amounts[1];
                case ACTMAT:
                    return amounts[2];
                case AVAILABLEAMT:
                    return plan.subtract(lock).subtract(real);
                case EXECUTEPERCENT:
                    // For example, plan 200 and actual 50 give an execution rate of 25.00 and a
                    // deviation of (200 − 50) × 100 / 200 = 75.00. A zero plan gives null instead
                    // of dividing by zero.
                    return plan.signum() == 0 ? null : real.multiply(BigDecimal.valueOf(100)).divide(plan, 2, RoundingMode.HALF_UP);
                case DEVIATIONPERCENT:
                    return plan.signum() == 0 ? null
                            : plan.subtract(real).multiply(BigDecimal.valueOf(100)).divide(plan, 2, RoundingMode.HALF_UP);
                case REPORTPLANAMT:
                    return amounts[3];
                case ORIGINALPLANAMT:
                    return amounts[4];
                default:
                    return amounts[0];
            }
        }
    }
}
