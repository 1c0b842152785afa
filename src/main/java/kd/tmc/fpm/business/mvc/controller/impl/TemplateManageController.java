package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 模板管理控制器：读写模板并把模板推送到设计界面，预览为：页维度一行，列维度成员组合为表头，行维度成员组合为左侧。
 */
public class TemplateManageController implements ITemplateManageController {

    private static final String HEADER_COLOR = "#F2F2F2";

    private final ITemplateManageView view;
    private final ITemplateRepository repository = new TemplateRepository();

    public TemplateManageController(ITemplateManageView view) {
        this.view = view;
    }

    @Override
    public void newTemplate(TemplateBaseInfo baseInfo) {
        ReportTemplate template = new ReportTemplate();
        applyBaseInfo(template, baseInfo);
        template.setCreatorId(RequestContext.get().getCurrUserId());
        template.setDimLayout(defaultLayout(template.getSystemId()));
        showTemplate(template);
    }

    @Override
    public void copyTemplate(Long templateId) {
        ReportTemplate template = repository.load(templateId);
        if (template == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("模板不存在，可能已被删除。", "TemplateManageController_0", "tmc-fpm-business")));
            return;
        }
        template.setId(null);
        template.setRelease(false);
        template.setCreatorId(RequestContext.get().getCurrUserId());
        showTemplate(template);
    }

    @Override
    public void loadTemplate(Long templateId) {
        ReportTemplate template = repository.load(templateId);
        if (template == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("模板不存在，可能已被删除。", "TemplateManageController_0", "tmc-fpm-business")));
            return;
        }
        showTemplate(template);
    }

    @Override
    public void refreshReport(ReportTemplate template, Long reportTypeId) {
        view.updateReport(buildBook(template));
    }

    @Override
    public void saveTemplate(ReportTemplate template) {
        if (!check(template)) {
            return;
        }
        repository.save(template);
        view.updateBaseInfo(template);
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "TemplateManageController_1", "tmc-fpm-business"));
        refreshReport(template, null);
    }

    @Override
    public void releaseTemplate(ReportTemplate template) {
        if (!check(template)) {
            return;
        }
        template.setRelease(true);
        repository.save(template);
        view.updateBaseInfo(template);
        view.showSuccessMessage(ResManager.loadKDString("发布成功。", "TemplateManageController_2", "tmc-fpm-business"));
    }

    @Override
    public void updateBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo) {
        boolean systemChanged = template.getSystemId() == null || template.getSystemId() != baseInfo.getSystemId();
        applyBaseInfo(template, baseInfo);
        if (systemChanged) {
            template.setDimLayout(defaultLayout(template.getSystemId()));
            template.setPageDimList(new ArrayList<>());
        }
        showTemplate(template);
    }

    @Override
    public void updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        template.setDimLayout(layout);
        showTemplate(template);
    }

    /** 保存前检查：编码、名称、编报类型必填。 */
    private boolean check(ReportTemplate template) {
        List<String> errors = new ArrayList<>();
        if (template.getNumber() == null || template.getNumber().trim().isEmpty()) {
            errors.add(ResManager.loadKDString("请填写模板编码。", "TemplateManageController_3", "tmc-fpm-business"));
        }
        if (template.getMultiLanguageName() == null || template.getMultiLanguageName().trim().isEmpty()) {
            errors.add(ResManager.loadKDString("请填写模板名称。", "TemplateManageController_4", "tmc-fpm-business"));
        }
        if (template.getReportTypeList().isEmpty()) {
            errors.add(ResManager.loadKDString("请选择适用编报类型。", "TemplateManageController_5", "tmc-fpm-business"));
        }
        view.showErrMessage(errors);
        return errors.isEmpty();
    }

    private static void applyBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo) {
        template.setSystemId(baseInfo.getSystemId());
        template.setNumber(baseInfo.getNumber());
        template.setMultiLanguageName(baseInfo.getName() == null ? null : baseInfo.getName().toString());
        template.setTemplateType(baseInfo.getTemplateType());
        template.setTemplateUse(baseInfo.getTemplateUses());
        template.setMainTable(baseInfo.isMainTable());
        template.setStartLocation(baseInfo.getStartLocation());
        template.setMaxLineCount(baseInfo.getMaxLineCount());
        template.setAmountUnit(baseInfo.getAmountUnit());
        template.setEnable(baseInfo.isEnable());
        template.setDetailIncludeSum(baseInfo.isDetailIncludeSum());
        template.setDescription(baseInfo.getDescription());
        template.setEffectiveDate(baseInfo.getEffectiveDate());
        template.setSmartGetValSetType(baseInfo.getSmartGetValSetType());
        template.setReportTypeList(baseInfo.getReportTypeList());
        template.setStatAnalysisTemplateList(baseInfo.getStatAnalysisTemplateList());
    }

    /** 新模板的默认布局：计划科目在行、度量在列，其余维度在页。 */
    private static TemplateLayout defaultLayout(Long systemId) {
        TemplateLayout layout = new TemplateLayout();
        for (DynamicObject dimension : QueryServiceHelper.query("fpm_dimension", "id,basedata",
                new QFilter("bodysystem", "=", systemId).toArray(), "number")) {
            DimensionType type = DimensionType.getDimsionByNumber(dimension.getString("basedata"));
            TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
            info.setDimensionId(dimension.getLong("id"));
            info.setDimLocation(type == DimensionType.SUBJECTS ? DimLocation.ROW : type == DimensionType.METRIC ? DimLocation.COL : DimLocation.PAGE);
            info.setLevel(1);
            layout.getDimLayoutInfoList().add(info);
        }
        return layout;
    }

    /** 把模板推送到界面，再刷新预览。 */
    private void showTemplate(ReportTemplate template) {
        view.updateBaseInfo(template);
        List<TemplateLayout.LayoutInfo> infos = template.getDimLayout() == null ? new ArrayList<>()
                : template.getDimLayout().getDimLayoutInfoList();
        List<TemplateLayout.LayoutInfo> pageInfos = infos.stream().filter(info -> info.getDimLocation() == DimLocation.PAGE)
                .collect(Collectors.toList());
        view.updatePageDim(pageInfos, template.getPageDimList());
        view.updateDimLayout(infos, template);
        view.updateColDim(infos, template.getColDimList());
        view.updateAccountSetting(template);
        refreshReport(template, null);
    }

    /**
     * 预览：第一行为页维度（维度名：成员），其下为列维度成员组合的表头（每个列维度一行），左侧为行维度成员组合（每个行维度一列）。
     * 没有行、列维度时为null。
     */
    private static Book buildBook(ReportTemplate template) {
        if (template.getDimLayout() == null) {
            return null;
        }
        List<TemplateLayout.LayoutInfo> visible = template.getDimLayout().getDimLayoutInfoList().stream()
                .filter(TemplateLayout.LayoutInfo::isVisible).collect(Collectors.toList());
        List<TemplateLayout.LayoutInfo> rowDims = visible.stream().filter(info -> info.getDimLocation() == DimLocation.ROW).collect(Collectors.toList());
        List<TemplateLayout.LayoutInfo> colDims = visible.stream().filter(info -> info.getDimLocation() == DimLocation.COL).collect(Collectors.toList());
        if (rowDims.isEmpty() && colDims.isEmpty()) {
            return null;
        }
        Sheet sheet = new Sheet();
        int col = 0;
        for (TemplateLayout.LayoutInfo info : visible) {
            if (info.getDimLocation() == DimLocation.PAGE) {
                List<String> names = new ArrayList<>(memberNames(info, pageMembers(template, info.getDimensionId())).values());
                sheet.addCell(header(0, col++, dimensionName(info.getDimensionId()) + "：" + String.join(",", names)));
            }
        }
        int top = col == 0 ? 0 : 1;
        int left = Math.max(rowDims.size(), 1);
        List<List<String>> colCombos = combos(colDims);
        List<List<String>> rowCombos = combos(rowDims);
        Cell corner = header(top, 0, rowDims.stream().map(info -> dimensionName(info.getDimensionId())).collect(Collectors.joining("/")));
        corner.setRowSpan(Math.max(colDims.size(), 1));
        corner.setColSpan(left);
        sheet.addCell(corner);
        for (int level = 0; level < colDims.size(); level++) {
            for (int c = 0; c < colCombos.size(); c++) {
                if (c == 0 || !colCombos.get(c).subList(0, level + 1).equals(colCombos.get(c - 1).subList(0, level + 1))) {
                    sheet.addCell(header(top + level, left + c, colCombos.get(c).get(level)));
                }
            }
        }
        int dataTop = top + Math.max(colDims.size(), 1);
        for (int r = 0; r < rowCombos.size(); r++) {
            for (int level = 0; level < rowDims.size(); level++) {
                sheet.addCell(header(dataTop + r, level, rowCombos.get(r).get(level)));
            }
            for (int c = 0; c < colCombos.size(); c++) {
                Cell data = new Cell(dataTop + r, left + c);
                data.setCellType(CellTypeEnum.AMOUNT);
                sheet.addCell(data);
            }
        }
        return new Book(sheet);
    }

    private static Cell header(int row, int col, Object value) {
        Cell cell = new Cell(row, col, value);
        cell.setCellType(CellTypeEnum.TEXT);
        CellStyleInfo style = new CellStyleInfo();
        style.setBkc(HEADER_COLOR);
        style.setL(true);
        cell.setStyleInfo(style);
        return cell;
    }

    /** 维度成员名的组合，前面的维度在外层；没有维度时为一个空组合。 */
    private static List<List<String>> combos(List<TemplateLayout.LayoutInfo> dims) {
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (TemplateLayout.LayoutInfo info : dims) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> prefix : result) {
                for (String name : memberNames(info, Collections.emptyList()).values()) {
                    List<String> combo = new ArrayList<>(prefix);
                    combo.add(name);
                    next.add(combo);
                }
            }
            result = next;
        }
        return result;
    }

    private static List<Long> pageMembers(ReportTemplate template, Long dimensionId) {
        return template.getPageDimList().stream().filter(dim -> dimensionId.equals(dim.getDimensionId()))
                .findFirst().map(TemplateDim::getMemberScope).orElse(Collections.emptyList());
    }

    /** 布局展开成员，否则给定成员，否则维度的全部可用成员。 */
    private static Map<Long, String> memberNames(TemplateLayout.LayoutInfo info, List<Long> given) {
        List<Long> ids = !info.getExpandMembers().isEmpty() ? info.getExpandMembers() : given;
        QFilter filter;
        if (!ids.isEmpty()) {
            filter = new QFilter("id", "in", ids);
        } else {
            DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "id,basedata,bodysystem",
                    new QFilter("id", "=", info.getDimensionId()).toArray());
            if (dimension == null) {
                return new LinkedHashMap<>();
            }
            filter = new QFilter("bodysystem", "=", dimension.getLong("bodysystem"))
                    .and(new QFilter("dimtype", "=", dimension.getString("basedata")))
                    .and(new QFilter("enable", "=", "1"));
        }
        Map<Long, String> names = new LinkedHashMap<>();
        for (DynamicObject member : QueryServiceHelper.query("fpm_member", "id,name", filter.toArray(), "number")) {
            names.put(member.getLong("id"), member.getString("name"));
        }
        return names;
    }

    private static String dimensionName(Long dimensionId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "name", new QFilter("id", "=", dimensionId).toArray());
        return dimension == null ? "" : dimension.getString("name");
    }
}
