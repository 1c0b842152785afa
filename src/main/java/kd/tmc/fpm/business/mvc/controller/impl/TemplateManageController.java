/*
 * Edits report templates for the template design page. Each action builds or changes a
 * ReportTemplate, then showTemplate sends its base info, page, layout, column and account settings
 * to the view and ends with refreshReport, which draws a preview book through a page cache used
 * only for that preview. Templates are read and written through TemplateRepository, while the
 * preview uses ReportRepository to load the fund plan system and complete the template.
 * saveTemplate and releaseTemplate run check first and stop when it reports errors.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;

/**
 * 模板管理控制器：读写模板并把模板推送到设计界面，预览为按模板生成的编制表。
 */
public class TemplateManageController implements ITemplateManageController {

    private final ITemplateManageView view;
    private final ITemplateRepository repository = new TemplateRepository();
    private final ReportRepository reportRepository = new ReportRepository();

    public TemplateManageController(ITemplateManageView view) {
        this.view = view;
    }

    @Override
    public void newTemplate(TemplateBaseInfo baseInfo) {
        ReportTemplate template = new ReportTemplate();
        applyBaseInfo(template, baseInfo);
        // The creator is the current user, and the layout starts from the default for the
        // dimensions of the system named in the base info.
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
        // Clearing the id makes the copy a separate template; it also starts unreleased and is
        // owned by the current user.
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
        // A template without a layout, or without row and column dimensions, clears the preview.
        ReportDataManagerV2 manager = previewManager(template, reportTypeId);
        if (manager == null) {
            view.updateReport(null);
            return;
        }
        // A random page id gives each preview its own cache, which is cleared in finally even when
        // building the book fails.
        FpmPageCacheService cache = new FpmPageCacheService("template-preview-" + UUID.randomUUID());
        try {
            CellDataSource dataSource = new CellDataSource(cache);
            view.updateReport(manager.buildBook(dataSource));
            // The rows to hide are read from the same data source the book was built with.
            view.hideRows(dataSource.getMeta().getHideRowSet());
        } finally {
            cache.clear();
        }
    }

    @Override
    public void saveTemplate(ReportTemplate template) {
        if (!check(template)) {
            return;
        }
        // After saving, the preview is rebuilt with no report type, so it has no period members.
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
        // The release flag is set only after check passes and is saved with the template; no
        // preview refresh follows.
        template.setRelease(true);
        repository.save(template);
        view.updateBaseInfo(template);
        view.showSuccessMessage(ResManager.loadKDString("发布成功。", "TemplateManageController_2", "tmc-fpm-business"));
    }

    @Override
    public void updateBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo) {
        // A template without a system counts as changed; a changed system resets the layout to the
        // new system's default and empties the page dims, since the old ones name the old system's
        // dimensions.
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
        // The given layout replaces the old one as it is, then the whole template is shown again.
        template.setDimLayout(layout);
        showTemplate(template);
    }

    /** 保存前检查：编码、名称、编报类型必填。 */
    private boolean check(ReportTemplate template) {
        // All missing fields are collected before showing them, and showErrMessage is called even
        // when the list is empty.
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

    /**
     * Copies every base field onto the template, report types included; id, creator, release flag,
     * layout, page dims, column dims and account settings are left as they were.
     */
    private static void applyBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo) {
        template.setSystemId(baseInfo.getSystemId());
        template.setNumber(baseInfo.getNumber());
        // The name is stored as its string form, and a null name clears it.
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
        // Dimensions are taken in number order, each at level 1; a basedata number that matches no
        // type is placed on the page.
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
        // A template without a layout shows no layout rows.
        List<TemplateLayout.LayoutInfo> infos = template.getDimLayout() == null ? new ArrayList<>()
                : template.getDimLayout().getDimLayoutInfoList();
        // Only PAGE layout rows go to the page dimension control, paired with the template's saved
        // page dims.
        List<TemplateLayout.LayoutInfo> pageInfos = infos.stream().filter(info -> info.getDimLocation() == DimLocation.PAGE)
                .collect(Collectors.toList());
        view.updatePageDim(pageInfos, template.getPageDimList());
        view.updateDimLayout(infos, template);
        view.updateColDim(infos, template.getColDimList());
        view.updateAccountSetting(template);
        refreshReport(template, null);
    }

    /**
     * 预览：按本模板的编制表布局，期间为所选编报类型的期间（当前期间及其后的滚动期间，共模板设置的期间数），与计划编制表同一画法；
     * 报表中隐藏的科目行隐藏。没有行、列维度时为null。
     */
    private ReportDataManagerV2 previewManager(ReportTemplate template, Long reportTypeId) {
        if (template.getDimLayout() == null) {
            return null;
        }
        // The row and column lists are checked only after completeTemplate has run against the
        // loaded system.
        FundPlanSystem system = reportRepository.loadSystem(template.getSystemId());
        ReportRepository.completeTemplate(template, system);
        if (template.getRowDimList().isEmpty() && template.getColDimList().isEmpty()) {
            return null;
        }
        Report report = new Report();
        report.setTemplate(template);
        report.setSystemId(template.getSystemId());
        report.setAmountUnit(template.getAmountUnit());
        report.setReportTypeId(reportTypeId);
        // The period type comes from the report type; with a null report type no periods are added
        // and reportPeriodId stays null.
        report.setReportPeriodType(system.getPeriodTypeByPeriodTypeId(reportTypeId));
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        if (reportTypeId != null && periodDim != null) {
            // The period count comes from the template's entry for this report type; a type
            // missing from the list gives 1, and the max keeps the limit at least 1. For example,
            // periodNum 3 fetches the first three enabled periods of that type ending today or
            // later, ordered by start date.
            int periodNum = template.getReportTypeList().stream().filter(type -> reportTypeId.equals(type.getReportTypeId()))
                    .mapToInt(TemplateReportType::getPeriodNum).findFirst().orElse(1);
            for (DynamicObject period : QueryServiceHelper.query("fpm_member", "id", new QFilter("dimension", "=", periodDim.getId())
                    .and(new QFilter("reporttype", "=", reportTypeId)).and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("enddate", ">=", DateUtils.getCurrentDate())).toArray(), "startdate", Math.max(periodNum, 1))) {
                // Periods not found in the loaded period dimension are skipped, so the preview can
                // have fewer periods than asked for.
                PeriodMember member = periodDim.getDimMemberByDimId(PeriodMember.class, period.getLong("id"));
                if (member != null) {
                    report.getPeriodMemberList().add(member);
                }
            }
        }
        // The earliest period by start date becomes the report period.
        report.setReportPeriodId(report.getPeriodMemberList().isEmpty() ? null : report.getPeriodMemberList().get(0).getId());
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
        // Page members are chosen before the manager is returned, so buildBook has a page
        // selection.
        manager.selectPageMembers(null);
        return manager;
    }
}
