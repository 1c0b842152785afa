/*
 * Runs the plan report form around a spreadsheet control. On creation it copies the report header
 * from fpm_report into the model and has a ReportManageController load the sheet. It falls back to
 * view mode when the edit permission or its data rule fails, then sets up the toolbar, context
 * menu and status bar. Operations are checked or cancelled in beforeDoOperation and completed in
 * afterDoOperation with a controller call, a refresh and a sheet lock chosen by bill status. Cell
 * edits, F7 picks and dialog callbacks update the cached cell data and send changed cells to the
 * controller, while the page cache carries state between requests.
 */
package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ShowBillStatusAndCellAcctInfoOnStatusBarGenerator;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.spread.command.generator.DefaultCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.report.SheetUtils;
import com.alibaba.fastjson.JSONArray;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.CleanCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.property.ReportProp;
import java.util.HashSet;
import java.util.function.Predicate;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import java.util.Collection;
import java.util.LinkedList;
import java.util.function.Function;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.StyleCss;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import java.util.Queue;
import java.util.function.IntPredicate;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import com.alibaba.fastjson.JSON;
import java.util.OptionalInt;
import java.util.stream.IntStream;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import org.apache.commons.collections4.MapUtils;

/**
 * Report plan page on a spread sheet; it serves as both manage and verify view and listens for
 * hyperlink clicks in the change, last-period and this-period entries.
 *
 * Spreadsheet plugin for the plan report form. After each operation it runs the matching
 * controller call, then re-locks the sheet according to bill status.
 *
 * @Description 报表详情插件
 *
 * 报表方案插件
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

    /**
     * Created on first use by getOrCreateReportController, with this plugin as its
     * IReportManageView. Loading, saving, submitting, refreshing, cell updates, total rows and row
     * deletion all go through this one instance.
     */
    private IReportManageController controller;

    /**
     * Created on first use by getReportVerifyController. It runs the rule checks that
     * beforeDoOperation starts for submit and dataverify, using the DTO built by initRuleCheckDTO.
     */
    private IReportVerifyController verifyController;

    private static final String FORM_VIEW = "FORM_VIEW";
    /**
     * Text form of the amount limit. cellValueUpdate uses the same digits as its own BigDecimal
     * bounds and rejects values at or beyond plus or minus this number.
     */
    private static final String MAX_AMOUNT_CELL = "10000000000000";
    private static final String MIN_AMOUNT_CELL = "-10000000000000";
    /**
     * Built lazily by getCellDS over the page cache of this page id and kept for the plugin
     * instance. spreadF7LookUpData and spreadF7Click build their own instance over the same cache
     * instead.
     */
    private CellDataSource cellDS;

    /**
     * Page-cache key and value that mark a running refresh. beforeDoOperation sets it for the
     * refresh operation, propertyChanged skips page-dimension refreshes while it is present, and
     * afterDoOperation removes it once the refresh has finished.
     */
    private static final String REFRESHING = "REFRESHING";

    /**
     * 注册页面控件监听
     *
     * @param e event
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent listeners are registered before the entry grids and page-dimension F7
        // controls of this form.
        super.registerListener(e);
        // The change, this-period and last-period entry grids send hyperlink clicks to
        // hyperLinkClick, which opens the linked adjustment or bias-analysis bill by the id held
        // in the same row.
        EntryGrid entryGrid = this.getView().getControl("changeentry");
        entryGrid.addHyperClickListener(this);

        EntryGrid lastEntry = this.getView().getControl("lastentry");
        lastEntry.addHyperClickListener(this);

        EntryGrid thisEntry = this.getView().getControl("thisentry");
        thisEntry.addHyperClickListener(this);
        // Both values are written by refreshPageDim after a report load. The first maps the
        // control keys pagedim1 and pagedim2 to their template dimensions; the second holds the
        // fund plan system id as a string.
        String mapperInfoStr = getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = getView().getPageCache().get("system_id_cache");
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        // Without a cached mapping the method ends here, so neither the filter controls nor the
        // openfilter click listener are set up on this pass.
        if (Objects.isNull(mapperInfo)) {
            return;
        }

        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        // Each mapped page-dimension control gets its own F7 filter. The lambda captures the entry
        // and the cached system id, so the filter matches the mapping that was in the cache when
        // the listener was added.
        for (Map.Entry<String, TemplateDim> entry : entries) {
            BasedataEdit pageDim = getControl(entry.getKey());
            pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                TemplateDim templateDim = entry.getValue();
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Members must belong to the cached fund plan system, falling back to id 0 when
                // none was cached. They must also have the same dimension and dimension type as
                // the template dimension and lie within its member scope.
                QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                filter.and("dimension", "=", templateDim.getDimensionId());
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("id", "in", templateDim.getMemberScope());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                // The dialog title is the dimension name put into the localized member caption
                // pattern, and the list's own title bar is turned off.
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
        // Hides every filter control and re-shows one per filter dimension, each with its own F7
        // filter, before the openfilter label gets its click listener.
        filterControlInit();
        addClickListeners("openfilter");
    }


    /**
     * 页面数据加载
     *
     * @param e EventObj
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When report_id arrives as an Integer that counts as empty, every parameter read through
        // sp below comes from the parent view's show parameter instead.
        FormShowParameter sp = this.getView().getFormShowParameter();
        // 获取报表参数
        if (sp.getCustomParam("report_id") instanceof Integer && EmptyUtil.isEmpty((Integer) sp.getCustomParam("report_id"))) {
            sp = this.getView().getParentView().getFormShowParameter();
        }
        // The report id, the smart-version flag and the system id all come from the same show
        // parameter chosen above.
        Long reportId = (Long) sp.getCustomParam("report_id");
        Object isSmartVersionObj = sp.getCustomParam("ISSMARTVER");
        Long systemId = (Long) sp.getCustomParam("system_id");
        // A missing ISSMARTVER parameter means the normal, non-smart version is loaded.
        boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
        // initBaseInfo writes the header fields, bill status and plan status into the model. It
        // throws when the report no longer exists, so the later steps can read these values from
        // the model.
        DynamicObject reportDy = this.initBaseInfo(reportId);
        // Without a passed system id, the fund plan system of the loaded report is used.
        if (systemId == null) {
            systemId = reportDy.getLong("bodysys.id");
        }
        // 加载报表数据
        if (reportId != null) {
            // Filter info comes from a calling form such as linkSearchSubReportRecord. Keys are
            // turned into Long through toString and each value list is copied, so the map has Long
            // keys whatever key type arrived.
            Object filterInfo = sp.getCustomParams().get("transParamFilterInfo");
            Map<Long, List<Object>> filterInfoMap = new HashMap<>();
            if (Objects.nonNull(filterInfo)) {
                ((Map<?, ?>) filterInfo).forEach((k, v) -> filterInfoMap.put(Long.valueOf(k.toString()), new ArrayList<>((List<?>) v)));
            }
            BizReportQueryParam reportQueryParam = new BizReportQueryParam();
            reportQueryParam.setBodySysId(systemId);
            reportQueryParam.setReportId(reportId);
            reportQueryParam.setSmartVersion(isSmartVersion);
            reportQueryParam.setDimFilterMap(filterInfoMap);
            // The controller loads the report for this system, smart-version flag and dimension
            // filters, and fills the sheet and the cell cache that the rest of this method reads.
            this.getOrCreateReportController().loadReportByParam(reportQueryParam);
        }

        // 页面权限控制
        long currUserId = RequestContext.get().getCurrUserId();
        // Edit mode needs both the edit permission item on fpm_report for this app and a data rule
        // that matches this report id. Failing either sets pageType to the in-report view status,
        // which permissionContr and the later visibility rules read.
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "fpm_report";
        String permItemEnum = "4715a0df000000ac"; // 编辑页面，权限项
        boolean hasEditPermission = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemEnum);
        if (!hasEditPermission) {
            this.getView().getFormShowParameter().setCustomParam("pageType", FpmPageShowType.IN_REPORT_VIEW.getStatus());
        } else {
            // 拥有编辑权限，进一步查看数据规则
            boolean matchRule = PermissionServiceHelper.matchDataRule(currUserId, appId, entityNum, permItemEnum, new QFilter[]{
                    new QFilter("id", "=", reportId)
            });
            if (!matchRule) {
                this.getView().getFormShowParameter().setCustomParam("pageType", FpmPageShowType.IN_REPORT_VIEW.getStatus());
            }
        }
        // pageType is copied into the page cache so that later requests of this page can read the
        // mode decided here.
        this.getPageCache().put("pageType", (String) this.getView().getFormShowParameter().getCustomParam("pageType"));

        // Runs after pageType may have been downgraded, so the toolbar reflects the final mode.
        permissionContr();

        // 报表状态
        Optional<Object> planStatusOpt = Optional.ofNullable(getView().getModel().getValue("planstatus"));
        // planstatus was set by initBaseInfo. An empty value leaves planStatus null, which drops
        // the exec-record menu item and shows the abnormal-status text in the status bar.
        ReportStatus planStatus = planStatusOpt.map(o -> ReportStatus.getByVal(o.toString())).orElse(null);
        // 初始化页面
        List<ContextMenuItemsEnum> extraMenuItems = this.initMenuItem(reportDy, planStatus);
        // Builds the toolbar and context menu from the extra items, then writes the bill and plan
        // status to the status bar.
        this.executeSpreadCommand(planStatus, extraMenuItems);
        // Rows listed as hidden in the cached cell metadata are hidden right after the sheet is
        // built.
        hideRowByMeta();
        // The filter panel starts collapsed; the openfilter label toggles it in click.
        getView().setVisible(false, "filterflex");
        // The linked-bill panel stays hidden until a link search opens a form inside it.
        getView().setVisible(Boolean.FALSE, "flexpanelap5");
        // Fills the filter controls from the passed filter info, numbering control keys the same
        // way filterControlInit does.
        initFilterMap();
    }


    /**
     * Chooses the context menu by bill process status. A known status other than save hides
     * paste-all, delete-rows and clear-contents; a save status, or one that ReportProcessStatus
     * does not recognise, keeps the full menu.
     */
    private void executeSpreadCommand(ReportStatus planStatus, List<ContextMenuItemsEnum> extraMenuItems) {
        ISpreadCommand spreadCommand;
        // 当前单据的过程状态
        ReportProcessStatus statusByVal = ReportProcessStatus.getStatusByVal(getModel().getDataEntity().getString("billstatus"));
        if (Objects.nonNull(statusByVal) ? !ReportProcessStatus.isSave(statusByVal) : false) {
            List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
            // 非保存状态时隐藏部分右键菜单
            hideItems.add(ContextMenuItemsEnum.PASTEALL);
            hideItems.add(ContextMenuItemsEnum.DELETEROWS);
            hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems).generatorChain(getSpreadCommandInvoker());
        } else {
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(getSpreadCommandInvoker());
        }
        // Fallback text shown when either status has no value.
        String expStatus = ResManager.loadKDString("异常状态", "ReportPlanPlugin_5", "tmc-fpm-formplugin", new Object[0]);
        // The bill status is shown by the display name that ReportProcessStatus gives its stored
        // value.
        String billstatus = Optional.ofNullable(getView().getModel().getValue("billstatus")).map(o -> ReportProcessStatus.getNameByVal(o.toString())).orElseGet(() -> expStatus);
        String planStatusName = Optional.ofNullable(planStatus).map(ReportStatus::getName).orElse(expStatus);
        // 展示单据过程状态
        spreadCommand.appendTailCommand(new ShowBillStatusAndCellAcctInfoOnStatusBarGenerator().generatorChain(getSpreadCommandInvoker(), billstatus, planStatusName));
        // The status-bar command was appended to the tail of the chain, so this one execCommand
        // runs the toolbar setup first and the status bar second.
        spreadCommand.execCommand();
    }


    /**
     * Hides the rows recorded in the metadata's hide-row set. It does nothing when no metadata is
     * cached or the set is empty.
     */
    private void hideRowByMeta() {
        CacheCellMeta meta = this.getCellDS().getMeta();
        if (meta == null || CollectionUtils.isEmpty(meta.getHideRowSet())) {
            return;
        }
        // The last argument false means hide, the opposite of the restoring call in
        // setRowAndColVisible. Passing null for columns leaves them untouched.
        RowAndColVisibleCmdChain rowAndColVisibleCmdChain = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), new ArrayList<>(meta.getHideRowSet()), null, false);
        rowAndColVisibleCmdChain.execCommand();

    }


    /**
     * Collects extra context-menu items from the report's template. For example, an enabled fixed
     * template that is not a main table yields the exec-record and in/out-collect links. A detail
     * main table yields delete rows, the sub-report link and the in/out-collect link.
     */
    private List<ContextMenuItemsEnum> initMenuItem(DynamicObject reportDy, ReportStatus planStatus) {
        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        boolean isMainTable = templateDy.getBoolean("ismaintable");

        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        // 明细表可以删除
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            // Detail templates also lose the data-verify and hide-empty-row buttons.
            getView().setVisible(Boolean.FALSE, "dataverify", "hideemptyrow");
        }
        if (isMainTable) {
            // Only main tables offer the sub-report record link.
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHSUBREPORTRECORD);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // Pages opened from a sub-report link search stop here, without the exec-record and
        // in/out-collect items.
        if ("linkSearchSub".equals(pageType)) {
            return extraMenuItems;
        }
        // 启用的固定表才可联查执行记录
        if (Objects.nonNull(planStatus)
                && planStatus == ReportStatus.ENABLE
                && EmptyUtil.isNoEmpty(templateType)
                && templateType.equals(TemplateTypeEnum.FIXED.getValue())) {
            // Exec records need a plan status of ENABLE and a fixed template.
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        }
        // Every page not opened as linkSearchSub offers the in/out collection link.
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        return extraMenuItems;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters here. btnRule sets buttons from the stored bill status, and the two link
        // and view checks then hide editing buttons over it. setViewVisible runs after the three
        // entries are filled because it hides panels by their row counts.
        super.afterBindData(e);
        btnRule();
        visibaleForFromLinkChild();
        checkIfFromView();
        fillChangeRecord();
        fillThePeriodExecBiasAnalys();
        fillLastPeriodExecBiasAnalys();
        setViewVisible();
    }

    /**
     * Hides the side panel of each empty entry and collapses the right split panel when all three
     * entries are empty. The filter toggle and panel are hidden when the template has no filter
     * dimension.
     */
    private void setViewVisible() {
        DynamicObjectCollection lastPeriodReports = this.getModel().getEntryEntity("lastentry");
        DynamicObjectCollection changeReports = this.getModel().getEntryEntity("changeentry");
        DynamicObjectCollection thisPeriodReports = this.getModel().getEntryEntity("thisentry");
        if (EmptyUtil.isEmpty(lastPeriodReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap21");
        }
        if (EmptyUtil.isEmpty(changeReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }
        if (EmptyUtil.isEmpty(thisPeriodReports)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap211");
        }
        // Only when all three entries are empty is the whole right side of the split container
        // hidden.
        if (EmptyUtil.isEmpty(lastPeriodReports) && EmptyUtil.isEmpty(changeReports) && EmptyUtil.isEmpty(thisPeriodReports)) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
        if (EmptyUtil.isEmpty(loadFilterDimList())) {
            this.getView().setVisible(Boolean.FALSE, "openfilter", "filterflex");
        }
    }

    /**
     * 填充上一期的执行偏离分析记录
     */
    private void fillLastPeriodExecBiasAnalys() {
        // Finds the period just before this report's period among its enabled sibling periods of
        // the same report type. It then lists the bias analyses of reports for that period that
        // share this report's system, org and plan type.
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        String selectFields = "bodysys.id,reportplantype,reportperiod.id,reportperiod.parent,reportperiod.reporttype,reportorg.id";
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", selectFields, new QFilter("id", "=", reportId).toArray());
        long reportPeriodId = report.getLong("reportperiod.id");
        long reportOrgId = report.getLong("reportorg.id");
        Object periodParentPkValue = report.get("reportperiod.parent");
        long reportTypeId = report.getLong("reportperiod.reporttype");
        long bodysysId = report.getLong("bodysys.id");

        // Sibling periods share the parent and report type of the report's period, are enabled
        // period members of the same system, and are ordered by start date.
        QFilter qFilter = new QFilter("bodysystem", "=", bodysysId)
                .and("parent", "=", periodParentPkValue)
                .and("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("reporttype", "=", reportTypeId)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{qFilter}, "startdate");

        // 查询上一期间
        int index = 0;
        int size = dimMembers.size();
        // Example: siblings ordered P1, P2, P3 with the report on P3 give index 2, so P2 becomes
        // the previous period.
        for (int i = 0; i < size; i++) {
            Long pkId = dimMembers.get(i).getLong("id");
            if (pkId.equals(reportPeriodId)) {
                index = i;
            }
        }
        // The index stays 0 when the period is first or not found among the siblings. In both
        // cases there is no previous period, and the entry is left as it was.
        if (index < 1) {
            return;
        }
        DynamicObject lastDimMember = dimMembers.get(index - 1);

        // Reports of the previous period for the same system, org and plan type; their ids are the
        // source bills searched below.
        List<Object> reportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report",
                new QFilter[]{new QFilter("bodysys", "=", bodysysId)
                        .and("reportorg", "=", reportOrgId)
                        .and("reportplantype", "=", report.getString("reportplantype"))
                        .and("reportperiod", "=", lastDimMember.getLong("id"))}, null, -1);

        // Every bias analysis whose source bill is one of those reports becomes a row.
        DynamicObjectCollection biasRecordArr = QueryServiceHelper.query("fpm_execbiasanalys", "id,billno,creator", new QFilter[]{
                new QFilter("sourcebill", "in", reportIds)
        });

        IDataModel model = this.getModel();
        // The entry is cleared before filling so that repeated binding does not duplicate rows.
        model.deleteEntryData("lastentry");
        for (DynamicObject biasRecord : biasRecordArr) {
            int newEntryRow = model.createNewEntryRow("lastentry");
            model.setValue("execbiasanalysid", biasRecord.getLong("id"), newEntryRow);
            model.setValue("execbiasanalysno", biasRecord.get("billno"), newEntryRow);
            model.setValue("execbiasanalyscreator", biasRecord.get("creator"), newEntryRow);
        }
        this.getView().updateView("lastentry");
    }

    /**
     * Lists the bias analyses whose source bill is this report into the this-period entry. Its
     * fields are the 1-suffixed copies of the last-period fields.
     */
    private void fillThePeriodExecBiasAnalys() {
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        DynamicObjectCollection biasRecordArr = QueryServiceHelper.query("fpm_execbiasanalys", "id,billno,creator", new QFilter[]{
                new QFilter("sourcebill", "=", reportId)
        });
        // Cleared first, as with the last-period entry, so that binding again replaces rows
        // instead of adding them.
        this.getModel().deleteEntryData("thisentry");
        for (DynamicObject biasRecord : biasRecordArr) {
            int newEntryRow = this.getModel().createNewEntryRow("thisentry");
            this.getModel().setValue("execbiasanalysid1", biasRecord.getLong("id"), newEntryRow);
            this.getModel().setValue("execbiasanalysno1", biasRecord.get("billno"), newEntryRow);
            this.getModel().setValue("execbiasanalyscreator1", biasRecord.get("creator"), newEntryRow);
        }
        this.getView().updateView("thisentry");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Read once before the switch for the dataverify and smartplangetval checks.
        ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(String.valueOf(getModel().getValue("billstatus")));
        switch (key) {
            case "submit":
                // Submit is tagged as an operation-type report action, then rule-checked with
                // commit true. The event args are passed so that the check can act on the submit
                // itself.
                op.getOption().setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
                IReportVerifyController verifyController = getReportVerifyController();
                ReportRuleCheckDTO checkDTO = initRuleCheckDTO(verifyController, Boolean.TRUE);
                verifyController.ruleCheck(checkDTO, args);
                break;
            case "refresh":
                // The refresh flag goes into the page cache before the controller state is
                // released. Page-dimension changes made during the reload then skip
                // propertyChanged's own refresh.
                getPageCache().put(REFRESHING, REFRESHING);
                this.getOrCreateReportController().release();
                break;
            case "linksearchchild":
                // Cancels the operation with a tip when getSubReport finds no sub report.
                checkHaveChild(args);
                break;
            case "dataverify":
                IReportVerifyController verifyController1 = getReportVerifyController();
                ReportRuleCheckDTO dataVerify = initRuleCheckDTO(verifyController1, Boolean.FALSE);
                // No rule-check DTO means there is nothing to verify, and the operation goes on
                // uncancelled.
                if (Objects.isNull(dataVerify)) {
                    break;
                }
                // 保存状态的先保存
                if (ReportProcessStatus.SAVE == billStatus) {
                    // A bill still in save status is saved first, so the rules run on stored data.
                    getView().invokeOperation("save");
                }
                getReportVerifyController().ruleCheck(dataVerify, args);
                // The operation is cancelled once the check has been started here.
                args.setCancel(Boolean.TRUE);
                break;
            case "smartplangetval":
                ReportManageController reportController = (ReportManageController) getOrCreateReportController();
                // In save status, unsaved sheet changes held by the controller block smart
                // fetching until the report is saved.
                if (ReportProcessStatus.SAVE == billStatus && reportController.hasDirty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("有发生数据变更，请先保存。", "ReportManageService_5", "tmc-fpm-business", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
                break;
            default:
                break;
        }
    }

    private void openSmartMappingRule() {
        Long systemId = getModel().getDataEntity(true).getLong("bodysys.id");
        // Looks for the enabled match rule of this system that fetches in/out collection data for
        // plan reporting.
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule", "id,name,number", new QFilter[]{
                // 过滤出启用的计划编报取数规则
                new QFilter("businessbill", "=", "fpm_inoutcollect"),
                new QFilter("bodysys", "=", systemId),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                new QFilter("enable", "=", "1"),
        });
        // Without such a rule an error is shown and nothing opens.
        if (dbDataObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("无可用的智能编制业务取数规则。", "ReportPlanPlugin_9", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 创建展示表单
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_matchrule");
        showParameter.setPkId(dbDataObj.get("id"));
        showParameter.setStatus(OperationStatus.VIEW);
        // The rule opens read-only in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 在新页签中打开收支采集单列表
     */
    private void showInoutColl() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId("fpm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list form id comes from the list form config of fpm_inoutcollect, while the bill
        // form id names the collection bill.
        showParameter.setBillFormId("fpm_inoutcollect");
        FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_inoutcollect");
        String listFormId = formConfig.getListFormId();
        showParameter.setFormId(listFormId);
        this.getView().showForm(showParameter);
    }

    private void showSmartGetVersion() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // Only reports with a main-dimension row whose plan reference amount is not zero have a
        // smart version to open.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("maindimentry.planreferenceamt", "!=", BigDecimal.ZERO), new QFilter("id", "=", reportId)});
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
        } else {
            String caption = this.getView().getFormShowParameter().getCaption();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", reportId);
            // The smart version opens this same form with ISSMARTVER true and pageType view, which
            // afterCreateNewData passes on to the controller load.
            showParameter.setCustomParam("ISSMARTVER", true);
            showParameter.setCustomParam("pageType", "view");
            showParameter.setCaption(String.format(ResManager.loadKDString("单据（%s）联查自动取值版本", "ReportPlanList_5", "tmc-fpm-formplugin", new Object[0]), caption));
            this.getView().showForm(showParameter);
        }

    }

    private void trackUp() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // Finds in/out collection bills whose entry rows point at this report and opens them in a
        // link-search list titled as a trace-up.
        DynamicObjectCollection inOutColl = QueryServiceHelper.query("fpm_inoutcollect", "id", new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "=", reportId)});
        if (CollectionUtils.isEmpty(inOutColl)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
        } else {
            String appId = "fpm";
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_inoutcollect").searchFormNumber("fpm_inoutcollect").listFormId("bos_list").searchIds((List) inOutColl.stream().map((item) -> {
                return item.get("id");
            }).collect(Collectors.toList())).listForm("fpm_inoutcollect").linkSearchSubTypeEnum(LinkSearchSubTypeEnum.DEFAULT_BILL_IMPL).linkSearch(true).caption(ResManager.loadKDString("上查采集单", "ReportPlanList_6", "tmc-fpm-formplugin", new Object[0])).extendFunction((formShowParameter) -> {
                formShowParameter.setAppId(appId);
                formShowParameter.getCustomParams().put("checkRightAppId", appId);
                return null;
            }).build()));
        }

    }

    private void smartGetVal() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // The template backup's smart value setting decides which confirmation is shown.
        // confirmCallBack reads the answer through a callback id built from that setting.
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_report", "templatebak.smartgetvalset", new QFilter[]{new QFilter("id", "=", reportId)});
        String smartValSetStr = dbData.getString("templatebak.smartgetvalset");
        if (StringUtils.isEmpty(smartValSetStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("模板未配置智能编制取值设置。", "ReportPlanPlugin_11", "tmc-fpm-formplugin", new Object[0]));
        } else {
            TemplateSmartGetValSetEnum templateSmartGetValSetEnum = TemplateSmartGetValSetEnum.get(smartValSetStr);
            String msg = "";
            // Fill-plan-amount asks yes or no, and only Yes calls smartGetVal(false).
            // Reference-value calls smartGetVal(true) on Yes and smartGetVal(false) on No. Any
            // other setting shows nothing.
            if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.FILLPLANAMT) {
                msg = ResManager.loadKDString("本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行。", "ReportPlanPlugin_12", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT, this));
            } else if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.REFERENCEVAL) {
                msg = ResManager.loadKDString("请确认是否需要联动更新填报计划数，若不需要，则仅更新计划参考值。", "ReportPlanPlugin_13", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL, this));
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes on the delete confirmation replays the AskExecuteEvent cached by deleteRows; No
        // leaves the sheet as it is.
        if ("deleterows".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                AskExecuteEvent event = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleterows"), AskExecuteEvent.class);
                this.getOrCreateReportController().deleteRows(event);
            }
        } else if (("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT).equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(false);
            }
        } else if (("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL).equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(true);
            } else if (MessageBoxResult.No.equals(result)) {
                this.getOrCreateReportController().smartGetVal(false);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Read once for the refreshes below; an absent value means false.
        Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
        boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
        Long systemId = this.getModel().getDataEntity().getLong("bodysys.id");
        switch (opKey) {
            case "save":
                this.getOrCreateReportController().saveReport();
                // Detail templates are reloaded after save with the current org and page
                // dimensions and without a success message. Fixed templates only auto-fit their
                // amount columns.
                if (this.isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, this.getPageDimMemberIds(), isSmartVersion);
                    refreshParam.setShowSuccessMessage(false);
                    this.getOrCreateReportController().refreshReport(refreshParam);
                    break;
                }
                this.amtColsAutoFix();
                break;
            case "submit":
                // Submit follows the same refresh-or-auto-fit rule as save.
                this.getOrCreateReportController().submitReport();
                if (this.isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, this.getPageDimMemberIds(), isSmartVersion);
                    refreshParam.setShowSuccessMessage(false);
                    this.getOrCreateReportController().refreshReport(refreshParam);
                    break;
                }
                this.amtColsAutoFix();
                break;
            case "unsubmit":
                this.getOrCreateReportController().unSubmit();
                // After unsubmit the report is refreshed without page-dimension ids and as the
                // normal version. The link, view and meta-hidden-row rules are then applied again,
                // because the refresh rebuilds the sheet.
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, false));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.hideRowByMeta();
                break;
            case "refresh":
                // Unlike unsubmit, this keeps the smart-version flag. REFRESHING is removed last,
                // after the refresh that it guarded.
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, isSmartVersion));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.hideRowByMeta();
                this.getPageCache().remove("REFRESHING");
                break;
            case "audit":
                this.getOrCreateReportController().audit();
                break;
            case "unaudit":
                // Unaudit changes the sheet only when the operation result reports success.
                if (args.getOperationResult().isSuccess()) {
                    this.getOrCreateReportController().unAudit();
                    this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, false));
                    this.visibaleForFromLinkChild();
                    this.checkIfFromView();
                    this.hideRowByMeta();
                }
                break;
            case "viewflowwork": {
                Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
                // The flowchart needs a configured workflow engine; otherwise the engine's error
                // message is shown.
                if (!WfConfigurationUtil.canRunWorkflow()) {
                    this.getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
                    break;
                }
                AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                vfc.setBillId(billId);
                vfc.setBillIdField("id");
                vfc.setEntityName("fpm_report");
                vfc.showFlowchart(this.getView());
                break;
            }
            case "linksearchchild":
                this.showListOrOpenChild();
                break;
            case "exportexcel": {
                Long reportId = this.getModel().getDataEntity().getLong("reportid");
                // Exports this one report synchronously. item1 tells whether it worked, and item2
                // holds the download path or the error text.
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
                Tuple<Boolean, String> exportResult = exportExcel.export();
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                    break;
                }
                this.showErrMessage(Collections.singletonList(exportResult.item2));
                break;
            }
            case "showmapset":
                this.openSmartMappingRule();
                break;
            case "smartplangetval":
                this.smartGetVal();
                break;
            case "trackupop":
                this.trackUp();
                break;
            case "showsmartgetversion":
                this.showSmartGetVersion();
                break;
            case "showinoutcoll":
                this.showInoutColl();
                break;
            case "queryreport":
                // queryreport reloads only for pages opened as linkSearchSub with a pending
                // re-query. It then applies the filter controls and the metadata's hidden rows.
                this.linkSearchSubReportNeedQuery(isSmartVersion);
                this.rowAndColVisible();
                this.hideRowByMeta();
                break;
            case "dataverify":
                this.handleDataVerifyNotify(args);
                break;
            case "importreport":
                this.showImportForm();
                break;
            case "exporttpl": {
                Long reportPkId = this.getModel().getDataEntity().getLong("reportid");
                // An empty report id skips the template export.
                if (EmptyUtil.isNoEmpty(reportPkId)) {
                    this.exportPlanTempl(reportPkId);
                }
                break;
            }
            case "showemptyrow":
                // Rows the cell data source reports as holding only empty values are shown or
                // hidden through the base class helper.
                this.controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            case "hideemptyrow":
                this.controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            default:
                break;
        }
        // 仅暂存状态的单据允许编辑表格
        String status = (String) this.getModel().getValue("billstatus");
        // Runs after every operation. The sheet is locked unless billstatus, read after the
        // operation ran, equals the stage status number.
        SheetUtils.lockSheet(this.getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    /**
     * Reloads the report without dimension filters when the page came from a sub-report link
     * search and needrequery is true. visibaleForFromLinkChild sets needrequery to true again, so
     * the false written last is what the next call sees.
     */
    private void linkSearchSubReportNeedQuery(boolean isSmartVersion) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        String needRequery = this.getPageCache().get("needrequery");
        if ("linkSearchSub".equals(pageType) && Boolean.parseBoolean(needRequery)) {
            Long reportId = (Long) formShowParameter.getCustomParam("report_id");
            Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
            BizReportQueryParam reportQueryParam = new BizReportQueryParam();
            reportQueryParam.setBodySysId(systemId);
            reportQueryParam.setReportId(reportId);
            reportQueryParam.setSmartVersion(isSmartVersion);
            this.getOrCreateReportController().loadReportByParam(reportQueryParam);
            this.visibaleForFromLinkChild();
            this.checkIfFromView();
            // The refresh flag is cleared here as well, since this reload also sets page
            // dimensions.
            this.getPageCache().remove("REFRESHING");
            this.getPageCache().put("needrequery", "false");
        }
    }

    /**
     * Uses the template type cached under templatetype when present. Otherwise it reads
     * templatebak.templatetype from the report, and a number that TemplateType does not know
     * counts as not detail.
     */
    private boolean isDetail() {
        String templateType = this.getCache().get("templatetype");
        if (EmptyUtil.isNoEmpty(templateType)) {
            return TemplateType.isDetail(templateType);
        } else {
            Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
            DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "templatebak.templatetype", (new QFilter("id", "=", billId)).toArray());
            String templateTypeStr = report.getString("templatebak.templatetype");
            return TemplateType.getByNumber(templateTypeStr) != null && TemplateType.getByNumber(templateTypeStr).isDetail();
        }
    }

    private void exportPlanTempl(Long reportId) {
        // Runs the template export as a realtime job under the current user, org and language. The
        // close callback exporttaskcloseback hands the job's result to exportTaskCloseBack.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板导出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap();
        // The task receives the single report id as a string under ids.
        params.put("ids", String.valueOf(reportId));
        params.put("tasktype", "number");
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行模板导出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        // The job dialog can run in the background and be stopped by the user.
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "pagedim1":
            case "pagedim2": {
                // Skipped while a refresh operation runs, because refreshPageDim sets these fields
                // during the reload.
                if (Objects.equals("REFRESHING", this.getPageCache().get("REFRESHING"))) {
                    break;
                }

                Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
                boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
                // Refreshes with the org and the newly chosen page-dimension members, then applies
                // the link and view rules, the column and row filters, and the meta-hidden rows
                // again.
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(this.getModel().getDataEntity().getLong("bodysys.id"), this.getPageDimMemberIds(), isSmartVersion));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.rowAndColVisible();
                this.hideRowByMeta();
                break;
            }
            default:
                break;
        }
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * A null book shows an error. Otherwise the previously cached sheet extent, 0 on the first
     * call, becomes index lists for the initialization generator. The new book's extent is then
     * cached for the next call and for cellValueUpdate.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
        } else {
            int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
            int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
            List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
            List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
            ISpreadCommand spreadCommand = (new ReportInitializationGenerator(maxRows, maxCols)).generatorChain(this.getSpreadCommandInvoker(), book);
            spreadCommand.execCommand();
            FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getMaxRow());
            FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getMaxCol());
        }
    }

    public void updateCell(List<Cell> cells) {
        // Redraws the given cells through the default cell update generator; nothing is persisted
        // here.
        ISpreadCommand spreadCommand = (new DefaultCellUpdateGenerator(true)).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    public void cleanCell(List<Cell> cells) {
        // Clears the given cells on the sheet through the clean-cell generator.
        ISpreadCommand spreadCommand = new CleanCellUpdateGenerator(false).generatorChain(getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * More than one message is joined with line breaks into one message box, and exactly one
     * becomes an error notification. A null or empty list shows nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if(!CollectionUtils.isEmpty(errMessageList)){
            if(errMessageList.size() > 1){
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a+'\n'+b).orElse(""), MessageTypes.Default);
            }else if(errMessageList.size() == 1){
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            // Toggles the filter panel, using the label text itself as the state, cached as
            // open_filter. Example: the first click finds no cached text, so the panel opens and
            // the label shows the collapse text.
            case "openfilter"://展开/收起过滤
                Label label = getView().getControl("openfilter");
                String openFilter = getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤","ReportPlanSumPlugin_4","tmc-fpm-formplugin",new Object[0]);
                String close = ResManager.loadKDString("收起过滤","ReportPlanSumPlugin_5","tmc-fpm-formplugin",new Object[0]);
                if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
                    openFilter = close;
                    getView().setVisible(true, new String[]{"filterflex"});
                }else {
                    openFilter = open;
                    getView().setVisible(false, new String[]{"filterflex"});
                }
                // The new text goes to both the label and the cache, so the next click reads what
                // the user sees.
                label.setText(openFilter);
                getView().getPageCache().put("open_filter", openFilter);
            // The openfilter case falls through to here, which only breaks.
            default:
                break;
        }
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        // Rows are zero-based sheet rows. Row 0 is the header, so a note that it is kept is added
        // when the list includes it.
        List<Integer> rows = (List<Integer>) event.getParams();
        String tipMsg = rows.contains(0) ? ResManager.loadKDString("(标头行不删除)","ReportPlanPlugin_14","tmc-fpm-formplugin",new Object[0]) : "";
        // The event is cached so that confirmCallBack can run the deletion after the user answers.
        getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        // Rows are shown as one-based numbers. Example: rows [0, 3] read as "1,4" followed by the
        // header note.
        String rowsStr = rows.stream().map(o -> String.format("%s",o + 1)).collect(Collectors.joining(","));
        getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%1$s行%2$s吗?", "ReportPlanPlugin_6", "tmc-fpm-formplugin", new Object[0]), rowsStr,tipMsg), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleterows",this));
    }

    public void showSuccessMessage(String successMessage) {
        if(null != successMessage){
            getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        if(null != warnMessage){
            getView().showTipNotification(warnMessage);
        }
    }

    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        // Writes the given formulas into the sheet through a formula chain; the first chain
        // argument is null.
        new CellFormulaCmdChain(getSpreadCommandInvoker(), null, formulaCells).execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Unboxed from the page cache, so both extents must already have been cached by
        // refreshBook or an earlier edit.
        int maxRow = FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class);

        CellDataSource cellDS = getCellDS();
        // Events outside the cached data source bounds are dropped before any other step.
        events.removeIf(event-> !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol()));
        // 将基础数据表头的基础数据id赋值到数据库里的行列
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o->{
            // Edits on F7, drop-down and multi-type widget cells are sent to copyDataHandle as
            // cells at the same position holding the new value.
            Cell cellByCoord = cellDS.getCell(o.getCell().getRow(), o.getCell().getCol());
            if(cellByCoord == null){
                return false;
            }
            CellTypeEnum cellType1 = cellByCoord.getCellType();
            return cellType1 == CellTypeEnum.F7WIDGET||CellTypeEnum.DOWNBOXWIDGET == cellType1||CellTypeEnum.MUTITYPEWIDGET == cellType1;
        }).map(o-> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue())).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(copyDataBaseCellSources)){
            getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
        }
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前单元格","ReportPlanPlugin_20","tmc-fpm-formplugin", new Object[0]));
        // The limits are exclusive. Example: 10000000000000 is rejected while 9999999999999.99 is
        // accepted, and the same holds mirrored for negatives.
        BigDecimal max = new BigDecimal("10000000000000");
        BigDecimal min = new BigDecimal("-10000000000000");

        // Set when any amount is out of range, so that one combined tip is shown after all events
        // are handled.
        boolean hasErr = false;
        for (CellValueEvent event : events) {
            Object newValue = event.getNewValue();
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            // Cells unknown to the data source only widen the cached maximum row and column;
            // nothing is updated for them.
            if(originCell == null){
                //不存在
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
                continue;
            }
            if(originCell.getCellType() == CellTypeEnum.AMOUNT){
                BigDecimal amount = CommonUtils.getBigDecimalValue(newValue);
                // An out-of-range amount is recorded with its cell position and reset to the
                // cell's stored value. It still continues to the update below, now with that
                // stored value.
                if(NumberUtils.greaterEqualsThan(amount, max) || NumberUtils.lessEqualsThan(amount, min)){
                    sb.append("【").append(ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow())).append("】").append(ResManager.loadKDString("填入的数值","ReportPlanPlugin_21","tmc-fpm-formplugin", new Object[0])).append(amount.toPlainString()).append("、");
                    //恢复为原值
                    event.setNewValue(originCell.getValue());
                    hasErr = true;
                }
            }
            CellTypeEnum cellType = originCell.getCellType();
            // Widget cells and summary cells get no update object. All others go through the
            // update instance that the factory picks for this event and cell.
            if(cellType != CellTypeEnum.F7WIDGET && CellTypeEnum.DOWNBOXWIDGET != cellType && CellTypeEnum.MUTITYPEWIDGET != cellType && !originCell.isSummary()){
                //跳过基础数据类型的, 或者合计类型的
                try {
                    //构建单元格更新对象
                    CellUpdateResult updateCellInfo = null;
                    updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                    cellUpdateResults.add(updateCellInfo);
                } catch (Exception e) {
                    // Any failure while building an update is thrown again as a business exception
                    // with the same message.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        //校验的错误消息
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        // Error messages from the individual updates are shown through showErrMessage.
        showErrMessage(failureMsgs);
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(updateCells)){
            // Only cells that produced an update result are sent to the controller.
            getOrCreateReportController().updateReportData(updateCells);
        }
        // The possibly widened extents are cached again for the next edit and for refreshBook.
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", maxCol);
        if(hasErr){
            // Drops the trailing separator that was added after the last bad cell, before the
            // closing text.
            sb.deleteCharAt(sb.length()-1);
            sb.append(ResManager.loadKDString("超出范围，请重新录入。","ReportPlanPlugin_22","tmc-fpm-formplugin", new Object[0]));
            getView().showTipNotification(sb.toString());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Callbacks with return data are dispatched by action id. Without return data only the
        // close of the in-container link-search form is handled, which hides its panel and
        // collapses the lower split pane.
        if(event.getReturnData() != null){
            switch (event.getActionId()){
                case "spreadjs_f7winclose_callback": // 更新基础数据集合单元格
                    if(updateCellValue(event)) return;
                    break;
                case "dataverify": // 数据校验
                    if(dataVerify(event)) return;
                    break;
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                default:
                    break;
            }
        }else {
            switch (event.getActionId()) {
                case "closeInOutCollectPanel":
                    getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5"});
                    hideSplitPane();
                    break;
                default: break;
            }
        }
    }

    private boolean dataVerify(ClosedCallBackEvent event) {
        //数据校验回调，无禁止类校验结果时提交
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Returns true, meaning nothing was done, when the dialog returned no data, no
        // notifications, or none raised from a submit.
        if(CollectionUtils.isEmpty(returnData)){
            return true;
        }
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if(CollectionUtils.isEmpty(notifyDTOList)){
            return true;
        }
        boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
        if(!commit){
            return true;
        }
        // Submits only when no notification has the DISABLE check effect, then refreshes the
        // creator field, the filter visibility and the meta-hidden rows. With a DISABLE result
        // nothing is submitted.
        boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
        if(!anyMatch){
            //提交
            getOrCreateReportController().submitReport();
            //刷新字段
            afterOpRefreshField("submit");
            rowAndColVisible();
            //隐藏行
            hideRowByMeta();
        }
        // false tells closedCallBack that the result was handled.
        return false;
    }

    private boolean updateCellValue(ClosedCallBackEvent event) {
        // Returns true when nothing was picked. Otherwise the first selected primary key is
        // written to the cell that spreadF7Click remembered under cell_pagecache.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if(returnData == null || returnData.size() == 0){
            return true;
        }
        Long id = (Long)returnData.getPrimaryKeyValues()[0];
        Cell currCell = FpmSerializeUtil.deserialize(getPageCache().get("cell_pagecache"), Cell.class);
        //更新所选单元格
        CacheCell cell = getCellDS().getCell(currCell.getRow(),currCell.getCol());
        // The cell's widget value names the base data entity. Its name becomes the display text,
        // and the id becomes both the new and the stored value.
        DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name", new QFilter("id", "=", id).toArray());
        cell.setDisplayValue(selectDataDy.getString("name"));
        cell.setNewValue(id);
        cell.setValue(id);
        //更新数据库
        getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        //更新单元格
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        // The cell is persisted through the controller before it is redrawn on the sheet.
        spreadCommand.execCommand();
        return false;
    }

    private void exportTaskCloseBack(ClosedCallBackEvent event){
        // Handles the close of the export job. Anything but a map with a non-empty taskinfo string
        // is ignored.
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)){
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)){
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)){
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // Acts only once the task has ended. Success downloads the path stored under taskinfo in
        // the task data, and failure shows the task's error text.
        if(taskInfo.isTaskEnd()){
            String data = taskInfo.getData();
            Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (boolean) mapData.get("success");
            if(success){
                //导出附件路径
                String downloadUrl = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(downloadUrl)) {
                    getView().download(downloadUrl);
                }
            }else {
                String error = (String) mapData.get("error");
                getView().showErrMessage(ResManager.loadKDString("导出模板任务异常。", "ReportPlanPlugin_17", "tmc-fpm-formplugin", new Object[0]), error);
            }
        }
    }

    /**
     * Gives each non-org page dimension a control key in template order and sets each calc value's
     * member into the first control whose scope contains it. Example: page dimensions ORG,
     * CURRENCY, SUBJECT map CURRENCY to pagedim1 and SUBJECT to pagedim2.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (templateDim.getDimType() == DimensionType.ORG) {
                continue;
            }
            String pageDimSign = String.format("pagedim%s",count++);
            mapper.put(pageDimSign, templateDim);
        }
        // Both controls start hidden and are shown only when a calc value matches their member
        // scope.
        getView().setVisible(false, new String[]{"pagedim1", "pagedim2"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject) getModel().getValue("reportorg");
                if (ids.contains(id)) {
                    // A matched member equal to the report org's id keeps its control hidden.
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    getView().setVisible(!bool, new String[]{sign});
                    BasedataEdit control = getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()+"："));
                    // With isChange the value is set without a property-changed event. Otherwise
                    // setValue raises one, and propertyChanged refreshes unless the refresh flag
                    // is set.
                    if (isChange) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, id);
                    } else {
                        getView().getModel().setValue(sign, id);
                    }
                    // The first dimension whose scope contains the id wins; later ones are not
                    // checked for this value.
                    break;
                }
            }
        }
        // The mapping and system id are cached for registerListener, which builds the
        // page-dimension F7 filters from them.
        getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    public void refreshPageControl() {
        //按钮控制
        btnRule();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the controller's state when the page closes; the refresh operation calls the
        // same release before reloading.
        getOrCreateReportController().release();
    }

    private void btnRule() {
        SpreadCommandInvoker spreadCommandInvoker = getSpreadCommandInvoker();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        // View and in-report view pages keep the toolbar that permissionContr set.
        if (FpmPageShowType.isView(pageType)||FpmPageShowType.isInReportView(pageType)){
            return;
        }
        Long billId = Long.valueOf(getModel().getValue("reportid").toString());
        // Button state follows the bill status stored in the database, not the model value.
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", "billstatus,templatebak.templatetype", new QFilter[]{new QFilter("id", "=", billId)});
        String billStatus = reportDy.getString("billstatus");
        // Save is hidden first and shown again only in save status; any status other than save,
        // submit or audit keeps just this change.
        getView().setVisible(false, new String[]{"save"});
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"submit"});
            getView().setEnable(Boolean.valueOf(false), new String[]{"audit"});
            getView().setVisible(false, new String[]{"audit", "unaudit", "unsubmit"});
            getView().setVisible(true, new String[]{"submit", "save", "smartplangetval","importdata","exporttpl"});
            //模板类型是固定表才显示数据校验
            String templateType = reportDy.getString("templatebak.templatetype");
            // Only fixed templates show data verification.
            if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.FIXED.getValue())) {
                getView().setVisible(true, new String[]{"dataverify"});
            }
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            // Submitted and audited reports lock Sheet1, so its cells cannot be edited.
            LockSheetCmdChain lockSheetCmdChain = new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true);
            lockSheetCmdChain.execCommand();
            getView().setEnable(Boolean.valueOf(false), new String[]{"submit", "unaudit"});
            getView().setEnable(Boolean.valueOf(true), new String[]{"audit", "unsubmit"});
            getView().setVisible(true, new String[]{"audit", "submit", "unsubmit"});
            getView().setVisible(false, new String[]{"unaudit", "save", "smartplangetval","importdata","exporttpl","dataverify"});

        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            LockSheetCmdChain lockSheetCmdChain = new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true);
            lockSheetCmdChain.execCommand();
            getView().setEnable(Boolean.valueOf(false), new String[]{"audit", "submit", "unsubmit"});
            getView().setEnable(Boolean.valueOf(true), new String[]{"unaudit"});
            getView().setVisible(true, new String[]{"audit", "unaudit"});
            getView().setVisible(false, new String[]{"submit", "unsubmit", "save", "smartplangetval","importdata","exporttpl","dataverify"});
        }
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // A new data source over the page cache serves this lookup.
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(
                this.getPageId()));
        CacheCell cell = dataSource.getCell(args.getR(), args.getC());
        if(cell == null) return;

        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;

        // F7 cells with an entity name query up to 20 base data rows. Drop-down and multi-type
        // cells list their widget map as [value, value, key] per entry, and other cells send null
        // data.
        if(cellType == CellTypeEnum.F7WIDGET) {
            Object billSign = cell.getWidgetValue();
            if(billSign == null || billSign.toString().isEmpty()) return;
            params = this.queryBaseDataInfo(billSign, args);
        } else if(cellType == CellTypeEnum.DOWNBOXWIDGET
                || cellType==CellTypeEnum.MUTITYPEWIDGET) {

            Map<String, Object> comboxValues = (Map<String, Object>)cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for(Map.Entry<String, Object> entry : entries){
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        // The lookup rows go to the client spread control together with the row and column they
        // belong to.
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(getSpreadKey(), "setLookupData", new Object[] { f7Params });
    }


    /*
     * 查找基础资料 billSign 单据标识 args
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args){
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";

        // The bank category and business partner detail types keep the default name and number
        // properties. Other entities take theirs from metadata.
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper
                    .getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }

        // Entities without a name or number property give no rows.
        if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
            return result;
        }
        // The controller's filters for this cell and the trimmed typed text narrow the query.
        List<QFilter> f7Filters = ((ReportManageController)this.getOrCreateReportController())
                .getF7Filter(args.getR(), args.getC(), args.getValue().trim());

        //供应商、用户、组织、客户只取启用且已审核的数据
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org", "bd_customer").contains((String) billSign)) {
            // Suppliers, users, orgs and customers must also be enabled and audited.
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }

        //查询
        DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(),
                String.join(",", "id", nameProperty, numberProperty),
                f7Filters.toArray(new QFilter[0]),
                "", 20);

        //组装数据
        for(DynamicObject element : elements) {
            // Each row is [id, number, name] as strings.
            List<Object> param = new ArrayList<>(3);
            param.add(element.getString("id"));
            param.add(element.getString(numberProperty));
            param.add(element.getString(nameProperty));
            result.add(param);
        }

        return result;
    }

    /**
     * 点击基础资料字段单位，会弹出更大的弹窗列表显示具体的字段明细
     */
    @Override
    public void spreadF7Click(int row, int col) {
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(
                this.getPageId()));
        CacheCell cell = dataSource.getCell(row, col);
        if (cell == null)
            return;

        // A cell without an entity name opens nothing.
        String billSign = Optional.ofNullable(cell.getWidgetValue())
                .map(o -> o.toString()).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(billSign)) {
            return;
        }
        // Opens the entity's list form. Its close result goes to updateCellValue through the
        // spreadjs_f7winclose_callback action id.
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        List<QFilter> f7Filters = ((ReportManageController) getOrCreateReportController()).getF7Filter(row, col, null);

        //没有名称或编码属性的基础资料不显示任何数据
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
                // A filter that never holds empties the list for entities lacking a name or number
                // property.
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }

        //供应商、用户、组织、客户只取启用且已审核的数据
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org", "bd_customer").contains(billSign)) {
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }

        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        // The cell position is cached so that the close callback knows which cell to fill.
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * 把选中的基础资料回填到单元格
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {

        // A pick with neither a name nor a number is ignored.
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            return;
        }

        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // An id of 0 means the number is stored as the value instead. Example: id "0" with number
        // "B01" stores "B01".
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);

        // The cell is persisted before it is redrawn, as in updateCellValue.
        this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0,
                false).generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }


    protected IReportManageController getOrCreateReportController() {
        // Created lazily; the same instance serves later calls on this plugin object.
        if (null == this.controller) {
            this.controller = (IReportManageController)new ReportManageController((IReportManageView)this);
        }
        return this.controller;
    }

    protected IReportVerifyController getReportVerifyController() {
        if(null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return this.verifyController;
    }

    private DynamicObject initBaseInfo(Long reportId) {
        IDataModel dataModel = this.getView().getModel();
        // reportid is kept as a string in the model, and other methods turn it back into a Long.
        dataModel.setValue("reportid", String.valueOf(reportId));
        // Loads the bill header properties plus template, return comments and company. A missing
        // report stops the page with a business error.
        DynamicObject reportDy =
                TmcDataServiceHelper.loadSingle("fpm_report",
                        String.join(",",
                                    ReportProp.getBillHeadProp()) + "," +
                                    "template" + "," +
                                    "returncomments" + "," +
                                    "company",
                              new QFilter[] { new QFilter("id", "=", reportId) });
        if (Objects.isNull(reportDy)) {
            throw new KDBizException(
                    ResManager.loadKDString("当前编制表已被删除。", "ReportPlanPlugin_26", "tmc-fpm-formplugin", new Object[0]));
        }

        dataModel.setValue("returncomments", reportDy.getString("returncomments"));
        dataModel.setValue("bodysys", reportDy.getDynamicObject("bodysys"));
        dataModel.setValue("reportorg", reportDy.getDynamicObject("reportorg"));
        dataModel.setValue("reportperiod", reportDy.getDynamicObject("reportperiod"));
        dataModel.setValue("name", reportDy.getString("name"));

        // The creator field shows the informant when one is set.
        Object informant = reportDy.get("informant");
        if(informant != null) {
            dataModel.setValue("creator", reportDy.get("informant"));
        }

        DynamicObjectCollection curMemberCol = reportDy
                .getDynamicObjectCollection("currencyrange");
        // An empty currency range leaves the model's field unchanged.
        if(curMemberCol != null && curMemberCol.size()!=0) {
            dataModel.setValue("currencyrange", curMemberCol);
        }

        dataModel.setValue("company", reportDy.getDynamicObject("company"));

        DynamicObject exchangeTable = reportDy.getDynamicObject("exratetable");
        // The exchange rate table is shown by its name only.
        if(exchangeTable != null) {
            dataModel.setValue("exratetable", exchangeTable.getString("name"));
        }
        Date exchangeratedate = reportDy.getDate("exchangeratedate");
        if (exchangeratedate != null) {
            dataModel.setValue("exchangeratedate",exchangeratedate);
        }
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");

        String amtUnit = templateDy.getString("amountunit");
        dataModel.setValue("amtunits", amtUnit);
        // When the template takes its unit from the parent, the parent template's amount unit is
        // shown.
        if (AmountUnitEnum.FROMPARENT.getValue().equals(amtUnit)) {
            DynamicObject parentTemplate = reportDy.getDynamicObject("parenttemplate");
            dataModel.setValue("amtunits", parentTemplate.getString("amountunit"));
        }

        boolean isMainTable = templateDy.getBoolean("ismaintable");
        // Only main tables show the link-to-child button.
        this.getView().setVisible(isMainTable, new String[] { "linksearchchild" });

        // reporttype is 0 for a main table and 1 otherwise.
        String reportType = isMainTable ? "0" : "1";
        dataModel.setValue("reporttype", reportType);

        // 编制表状态和计划状态
        dataModel.setValue("billstatus", reportDy.get("billstatus"));
        // The billstatus and planstatus set here drive the context menu, the status bar and the
        // button rules.
        dataModel.setValue("planstatus", reportDy.get("planstatus"));
        dataModel.setValue("zeroreport", reportDy.get("zeroreport"));

        return reportDy;
    }

    /**
     * 根据各种状态，对界面元素进行显示控制
     */
    private void permissionContr() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");

        // Write pages show the editing buttons. Sub-report link pages hide them and collapse the
        // header panels. In-report views and the remaining modes hide editing, and the smart
        // version also hides linkquery.
        if(FpmPageShowType.isWrite(pageType)) {
            this.getView().setVisible(true, new String[] { "save", "submit", "audit", "moreaction",
                            "smartplangetval" });

        } else if(FpmPageShowType.isLinkSearchSub(pageType)) {

            this.getView().setVisible(false, new String[] { "save", "submit", "audit",
                            "moreaction", "smartplangetval",
                            "addattach" });

            this.getView().setVisible(false, new String[] { "linkquery",
                            "addattach"});
            SplitContainer splitContainer = (SplitContainer)this.getControl("splitcontainerap");
            if(Objects.nonNull(splitContainer)) {
                // The null checks let the method run on forms without these containers.
                splitContainer.setCollapse("splitpanelap1", true);
            }

            Container fieldContainer = (Container)this.getControl("fieldsetpanelap");
            if(Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        } else if(FpmPageShowType.isInReportView(pageType)) {
            this.getView().setVisible(false, new String[] { "save", "submit",
                            "audit", "importdata","smartplangetval", "showmapset", "showinoutcoll" });

            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            boolean isSmartVersion = isSmartVersionObj == null ? false : (Boolean) isSmartVersionObj;

            if (isSmartVersion){
                this.getView().setVisible(false, new String[] {"linkquery" });
            }
        } else {
            this.getView().setVisible(false, new String[] { "save", "submit", "audit",
                            "moreaction", "smartplangetval",
                            "addattach" });

            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            boolean isSmartVersion = isSmartVersionObj == null ? false : (Boolean) isSmartVersionObj;

            if( isSmartVersion ){
                this.getView().setVisible(false, new String[] { "linkquery","addattach"});
            }
        }
    }


    /**
     * 获取编制表预算组织及页面维度成员的ID
     */
    private List<Long> getPageDimMemberIds() {
        // Returns the org id first, then the pagedim1 and pagedim2 members when they are set.
        // Example: org 100, pagedim1 200 and an empty pagedim2 give [100, 200].
        List<Long> pageDimMemberIds = new ArrayList<>(2);
        //编制表 预算组织
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimMemberIds.add(reportOrgId);

        Long pageDimId1 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim1"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId1 != null) {
            pageDimMemberIds.add(pageDimId1);
        }

        Long pageDimId2 = Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim2"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId2 != null) {
            pageDimMemberIds.add(pageDimId2);
        }
        return pageDimMemberIds;
    }

    private CellDataSource getCellDS() {
        // Created once per plugin instance and reused.
        cellDS = cellDS == null ? new CellDataSource(
                new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    private void afterOpRefreshField(String opName) {
        IDataModel dataModel = getView().getModel();
        Long reportId = Optional.ofNullable(getView().getModel().getValue("reportid"))
                .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);

        // A report id of 0, including a missing one, skips the reload.
        if(reportId.compareTo(0L) == 0) {
            return;
        }
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(
                reportId, EntityMetadataCache.getDataEntityType("fpm_report"));

        // Only the informant is copied, into the creator field.
        Object informant = reportDy.get("informant");
        if(informant != null) {
            dataModel.setValue("creator", reportDy.get("informant"));
        }
    }

    private void checkHaveChild(BeforeDoOperationEventArgs args) {
        Long reportId = Long
                .valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId,
                EntityMetadataCache.getDataEntityType("fpm_report"));
        // Null or empty sub-report results cancel the operation with a tip.
        DynamicObject[] ids = getSubReport(reportMain);
        if (Objects.isNull(ids) || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有关联数据", "ReportPlanPlugin_25",
                    "tmc-fpm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 获取派生子编制表
     *
     * @param reportMain 主编制表
     * @return 符合条件的子编制表数据
     */

    private DynamicObject[] getSubReport(DynamicObject reportMain) {
        // Returns null when the system, the template backup, the org member or every period is
        // missing.
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)) {
            return null;
        }
        // 取当前编制表的预算组织和期间范围的第一个期间，用于查询子编制表
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper
                .getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        //获取 主编制表下的期间范围的 最早期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        // Only the ids of period members of the same system are kept, and the earliest one by
        // start date is used. Example: periods starting in February, January and March give
        // January.
        List<Object> periodObjArr = periodObjColl.stream()
                .map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[] { new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr)
                .map(DataEntityBase::getPkValue).toArray();

        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr,
                EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr)
                .sorted(Comparator.comparing(ReportPlanPlugin::getPeriodCompareDate))
                .findFirst();
        if (!optional.isPresent()) {
            return null;
        }
        DynamicObject periodDy = optional.get();

        //按父模板、最早期间和预算组织查找子编制表
        DynamicObject[] ids = TmcDataServiceHelper
                .load("fpm_report", "id"
                        , new QFilter[]{new QFilter("parenttemplate.id", "=",
                                Long.valueOf(templateDy.getLong("templateid"))),
                                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                                new QFilter("reportorg", "=", reportOrg.getPkValue())});
        // Sub reports share that period and org and have this report's template id as their parent
        // template.
        return ids;
    }

    // 打开联查子表页面
    private void showListOrOpenChild() {
        // Opens the sub-report list only when getSubReport found ids. It opens as a new tab under
        // the fpm app and as a modal under any other app.
        Long reportId = Long.valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = this.getSubReport(reportMain);
        if (!Objects.isNull(ids) && ids.length != 0) {
            FormShowParameter showParameter = new FormShowParameter();
            String appId = "fpm";
            FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
            if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }

            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ?
                    ShowType.MainNewTabPage : ShowType.Modal);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
            // The found report ids are passed so that the list shows only those reports.
            showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(ids).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
            showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT.getType().getName());
            showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
            String caption = ResManager.loadKDString("单据(%s)联查子表", "ReportPlanPlugin_10",
                    "tmc-fpm-formplugin", new Object[]{reportMain.getString("billno")});
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        }
    }

    // 获取时间比较日期
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        // Sort key for getSubReport: the period's start date.
        return dynamicObject.getDate("startdate");
    }

    /**
     * 联查子报表过来的
     */
    private void visibaleForFromLinkChild() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Boolean fromLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        // Pages opened from the child link hide their editing buttons.
        if (Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit", "audit",
                    "addattach", "moreaction", "smartplangetval"});
        }

        // 联查子表进入视为需要重查一次
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // A linkSearchSub page is marked for one re-query, which linkSearchSubReportNeedQuery
        // consumes.
        if ("linkSearchSub".equals(pageType)) {
            this.getPageCache().put("needrequery", "true");

        }

        Boolean fromLinkSearchSubReport =
                (Boolean) formShowParameter.getCustomParam("fromLinkSearchSubReport");
        // Pages opened from a sub-report link search also hide linkquery and collapse the header
        // panels.
        if (Objects.nonNull(fromLinkSearchSubReport) && fromLinkSearchSubReport) {
            this.getView().setVisible(false, new String[]{"save", "submit", "audit", "moreaction",
                    "smartplangetval", "addattach"});
            this.getView().setVisible(false, new String[]{"linkquery", "addattach"});

            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap");
            if (Objects.nonNull(splitContainer)) {
                splitContainer.setCollapse("splitpanelap1", true);
            }

            Container fieldContainer = (Container) this.getControl("fieldsetpanelap");
            if (Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        }

    }

    /**
     * 是否是查看进入
     */
    private void checkIfFromView() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if (FpmPageShowType.isView(pageType) || FpmPageShowType.isInReportView(pageType)) {
            // The FORM_VIEW flag stays in the page cache, so the editing buttons stay hidden on
            // later calls even if pageType changes.
            this.getView().getPageCache().put("FORM_VIEW", "Y");
        }

        if (Objects.equals(this.getView().getPageCache().get("FORM_VIEW"), "Y")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save", "submit", "audit", "smartplangetval"});
        }

    }

    /**
     * 填充变更记录
     */
    private void fillChangeRecord() {
        //获取当前报表ID
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        // Adjustment bills are matched when originalreportids contains the report id as text.
        DynamicObjectCollection changeRecordArr = QueryServiceHelper.query("fpm_reportplan_adjust",
                "id,billno,adjustreason,creator,modifytime",
                new QFilter[]{new QFilter("originalreportids", "like", "%" + reportId + "%")});

        IDataModel model = getModel();
        model.deleteEntryData("changeentry");
        for (DynamicObject changeRecord : changeRecordArr) {
            int newEntryRow = model.createNewEntryRow("changeentry");
            model.setValue("changeid", changeRecord.getLong("id"), newEntryRow);
            model.setValue("changeno", changeRecord.get("billno"), newEntryRow);
            model.setValue("changecreator", changeRecord.getLong("creator"), newEntryRow);
            model.setValue("changecreatdate", changeRecord.get("modifytime"), newEntryRow);
            // An empty reason is shown as a dash.
            model.setValue("changereason", StringUtils.isEmpty(changeRecord.getString("adjustreason")) ? "-" :
                    changeRecord.get("adjustreason"), newEntryRow);
        }
        getView().updateView("changeentry");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Opens the clicked row's bill in a new tab: adjustment bills for changeno and bias
        // analyses for the two analysis fields. Rows without an id do nothing.
        switch (hyperLinkClickEvent.getFieldName()) {
            case "changeno": {
                Object changeId = getModel().getValue("changeid", rowIndex);
                if (!kd.bos.orm.util.StringUtils.isEmpty(changeId)) {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(changeId);
                    billShowParameter.setFormId("fpm_reportplan_adjust");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    billShowParameter.setStatus(OperationStatus.EDIT);
                    getView().showForm(billShowParameter);
                }
                break;
            }

            case "execbiasanalysno1": {
                Object thisExecBiasId = getModel().getValue("execbiasanalysid1", rowIndex);
                if (thisExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(thisExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            }

            case "execbiasanalysno": {
                Object lastExecBiasId = getModel().getValue("execbiasanalysid", rowIndex);
                if (lastExecBiasId != null) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setStatus(OperationStatus.EDIT);
                    parameter.setFormId("fpm_execbiasanalys");
                    parameter.setPkId(lastExecBiasId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * 创建筛选控件
     */
    private void filterControlInit() {
        // All filter controls start hidden, and each filter dimension then shows the next
        // filter_col_0N or filter_row_0N control in level order. Example: two column filter
        // dimensions take filter_col_01 and filter_col_02. initFilterMap numbers its keys the same
        // way, so both must keep this order.
        ReportPlanProp.FILTER_PROP_LIST.forEach(prop -> this.getView().setVisible(Boolean.FALSE, new String[]{prop}));

        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        Long systemId = reportTemplate.getSystemId();

        List<TemplateDim> filterDimList = this.loadFilterDimList();
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Dimensions placed in neither rows nor columns get no control and use no number.
                continue;
            }

            this.getView().setVisible(true, new String[]{controlKey});
            // The query button appears once any filter control is shown.
            this.getView().setVisible(true, new String[]{"queryreport"});
            BasedataEdit filterDim = (BasedataEdit) this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("dimension", "=", templateDim.getDimensionId());
                // 期间维度按页面缓存中的期间成员过滤
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    // Period dimensions are limited to the members derived from the report's
                    // period type; other dimensions are limited to the template's member scope.
                    List<Long> currentPeriodChildList = this.getPeriodFilterMemberListByPageCache(reportDataManager.getSystem(), templateDim);

                    filter.and("id", "in", currentPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员",
                        "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
    }

    /**
     * Detail templates are handled by row filtering only. Fixed templates hide columns whose
     * column-filter member is not chosen and rows whose first or second row-dimension member is
     * not chosen, then apply both lists through setRowAndColVisible.
     */
    private void rowAndColVisible() {
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        if (reportTemplate.getTemplateType().isDetail()) {
            FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
            detailReportRowVisible(fundPlanSystem, reportTemplate);
            return;
        }

        CacheCellMeta meta = this.getCellDataSource().getMeta();

        //使用列维跟行维来判断要隐藏的单元格
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

        // Non-virtual row dimensions sorted by level. filter_row_01 matches the first of them and
        // filter_row_02 the second.
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream().filter(item -> !item.isViDim()).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        List<TemplateDim> filterColDimList = reportTemplate.getColDimList().stream().filter(item -> !item.isViDim()).filter(TemplateDim::isFilterDim).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());

        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");

        List<Integer> needHideColList = new ArrayList(16);
        List<Integer> needHideRowList = new ArrayList(16);

        if (!CollectionUtils.isEmpty(filterColDimList)) {
            int i = 0;
            List<Predicate<ReportCalcVal>> hideColPredicateListByFilterCol = new ArrayList<>(filterColDimList.size());

            // Column filter i pairs the i-th filter column dimension by level with the i-th
            // fixed-template column control, up to the smaller of the two counts.
            while (i < filterColDimList.size() && i < ReportPlanProp.FIX_TEMP_COL_PROP_LIST.size()) {
                DynamicObjectCollection currFilterMemberDyColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(ReportPlanProp.FIX_TEMP_COL_PROP_LIST.get(i));
                // 当前列过滤对应的筛选成员为空，则筛选列全部不隐藏
                Predicate<ReportCalcVal> currHideColPredicateByFilterCol = reportCalcVal -> false;

                if ((!(CollectionUtils.isEmpty(currFilterMemberDyColl)))) {
                    Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());

                    if (!CollectionUtils.isEmpty(currFilterMemberIdSet)) {

                        TemplateDim currFilterTplDim = filterColDimList.get(i);
                        Long currFilterDimId = currFilterTplDim.getDimensionId();
                        // 当前过滤列维度 行范围 最大值、最小值
                        int currFilterColDimMaxRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).max().orElse(0);
                        // The band of header rows that holds this dimension; both ends are 0 when
                        // it has none.
                        int currFilterColDimMinRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId())).mapToInt(ReportCalcVal::getRow).min().orElse(0);

                        if (currFilterTplDim.getDimType() == DimensionType.PERIOD) {
                            // With detail periods, the parent of each chosen period is kept as
                            // well, so its column stays visible.
                            boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(reportDataManager.getSystem());
                            if (hasDetailPeriod) {
                                currFilterMemberDyColl.stream().map(item -> item.getDynamicObject("fbasedataid")).map(item -> item.getDynamicObject("parent")).filter(Objects::nonNull).map(item -> item.getLong("id")).filter(item -> item > 0).forEach(currFilterMemberIdSet::add);
                            }
                        }

                        // 当前筛选列 对应的 隐藏列谓词
                        currHideColPredicateByFilterCol = reportCalcVal -> currFilterDimId.equals(reportCalcVal.getDimensionId())
                                && !currFilterMemberIdSet.contains(reportCalcVal.getValue())
                                && currFilterColDimMinRow <= reportCalcVal.getRow() && currFilterColDimMaxRow >= reportCalcVal.getRow();

                    }
                }
                // A predicate is added for every filter dimension; one without chosen members
                // hides nothing.
                hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                i++;
            }

            // A column value is hidden when any predicate matches. Reference cells and null values
            // are never hidden.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                    .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                    .filter(reportCalcVal -> reportCalcVal.getValue() != null)
                    .filter(reportCalcVal -> {
                                for (Predicate predicate : hideColPredicateListByFilterCol) {
                                    if (predicate.test(reportCalcVal)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                    )
                    .collect(Collectors.toList());

            Set<Integer> needHideColSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                // Spanned columns are hidden too. Example: a value at column 5 with colSpan 3
                // hides columns 5, 6 and 7.
                for (i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }
            needHideColList = new ArrayList<>(needHideColSet);
        }

        // Row filtering runs when either row filter has members, and an empty list ignores its
        // dimension.
        if (!(CollectionUtils.isEmpty(firstRowIdList) && CollectionUtils.isEmpty(secondRowIdList))) {
            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(reportCalcVal -> reportCalcVal.getValue() != null)
                    .filter(reportCalcVal -> (!(CollectionUtils.isEmpty(firstRowDimIdList)) && !firstRowDimIdList.contains(reportCalcVal.getValue())
                            && rowDimList.get(0).getDimensionId().equals(reportCalcVal.getDimensionId())) ||
                            (!(CollectionUtils.isEmpty(secondRowDimIdList)) && !secondRowDimIdList.contains(reportCalcVal.getValue()
                            ) && rowDimList.get(1).getDimensionId().equals(reportCalcVal.getDimensionId())))
                    .collect(Collectors.toList());
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());
                // Spanned rows are added the same way as spanned columns.
                for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList = new ArrayList<>(needHidRowSet);
        }
        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    private ReportRuleCheckDTO initRuleCheckDTO(IReportVerifyController verifyController, Boolean commit) {
        FormShowParameter sp = getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");
        // The serialized report data manager from the page cache is handed to the rule-check
        // helper. Only the first resulting DTO is used, or null when there is none.
        String reportManagerJson = this.getCache().get("reportdatamanager_cache");
        ReportRepository reportRepository = new ReportRepository();
        List<VerifyReport> verifyReports = reportRepository.getReportForVerifyRule(Collections.singletonList(reportId));
        List<ReportRuleCheckDTO> ruleChecks =
                ReportRuleCheckHelper.initRuleCheckDTO(verifyReports, verifyController, reportManagerJson, Boolean.FALSE, commit);
        return EmptyUtil.isEmpty(ruleChecks) ? null : ruleChecks.get(0);
    }




    /**
     * 数据校验结果提示
     *
     * @param args
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A plain message becomes a success notice. Otherwise the interaction's custom parameters
        // open the result dialog, marked as not coming from a commit and without a close callback.
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
            return;
        }
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if (null == interactionContext) {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if (CollectionUtils.isEmpty(customShowParameter)) {
            return;
        }
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        // The dataverify close callback lets dataVerify submit when no blocking rule fired.
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        getView().showForm(parameter);
    }

    @Override
    public void refreshFields(Map<String, Object> map) {
        // Values are set between beginInit and endInit, and the old changed flag is restored
        // afterwards. This refresh therefore neither fires change events nor marks the bill dirty.
        final boolean isChange = getModel().getDataChanged();
        getModel().beginInit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
            getView().updateView(entry.getKey());
        }
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        Long reportId = reportDataManager.getReportId();
        // zeroreport is read again from the database rather than taken from the map.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "=", reportId).and(new QFilter("zeroreport", "=", "1"))});
        getModel().setValue("zeroreport", Boolean.valueOf(exists));
        getView().updateView("zeroreport");
        getModel().endInit();
        getModel().setDataChanged(isChange);
    }

    /**
     * 执行历史记录联查
     *
     * @param spreadEvent
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {
        final ReportDataManagerV2 reportDataManager = getReportDataManagerV2();

        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();

        // Stops with a tip unless the selection passes checkSelectedDataBeforeLinkSearch.
        if (!checkSelectedDataBeforeLinkSearch(reportTemplate.getTemplateType())) {
            return;
        }

        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        DynamicObject dataEntity = getModel().getDataEntity(true);

        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        DynamicObject periodDy = dataEntity.getDynamicObject("reportperiod");
        formShowParameter.setCustomParam("reporttype", periodDy.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("org", Collections.singletonList((dataEntity.getDynamicObject("reportorg")).getPkValue()));
        formShowParameter.setCustomParam("period", Collections.singletonList(periodDy.getPkValue()));
        formShowParameter.setCustomParam("amountunit",
                getModel().getValue("amtunits"));
        // The org and page-dimension members go along so the record form can narrow to the same
        // page.
        formShowParameter.setCustomParam("pageDimMemberIds", getPageDimMemberIds());

        List<Map<Long, ReportCalcVal>> selectedRowDimList;
        List<Map<Long, ReportCalcVal>> selectedColDimList;
        // Fixed templates walk the dimension trees. Other types read row values from the detail
        // columns, and their column list is empty.
        if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
            // The row call runs first, and both calls merge their sum flags into the same
            // dimIncludeSumMap parameter.
            selectedRowDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        } else {
            selectedRowDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        }
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        Long reportId = (Long)getView().getFormShowParameter().getCustomParam("report_id");
        formShowParameter.setCustomParam("reportId", reportId);
        getView().showForm(formShowParameter);

    }

    /**
     * 收支采集联查
     *
     * @param spreadEvent
     */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {
        // Checks the selection, gathers source bill ids and opens the matching in/out collection
        // bills in the lower panel.
        if(!checkSelectedDataRequire()){
            return;
        }
        final String templateTypeProp="templatebak.templatetype";
        final String isMainTableProp="templatebak.ismaintable";
        Long reportId = (Long)getView().getFormShowParameter().getCustomParam("report_id");
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", String.join(",", "id", "initflag", "templatebak.id", templateTypeProp, isMainTableProp), new QFilter[]{new QFilter("id", "=", reportId)});
        String templateType = reportDy.getString(templateTypeProp);
        final TemplateType templateTypeEnum = TemplateType.getByNumber(templateType);
        boolean isMainTable = reportDy.getBoolean(isMainTableProp);
        boolean initialFlag = reportDy.getBoolean("initflag");
        List<Long> inOutCollectBillPks = new LinkedList<>();
        // Source ids come from dimension combinations for main tables or fixed templates. Cell ids
        // are added unless the report is initial, and detail templates add them in every case.
        // Example: a fixed, non-main, initial report uses combinations only.
        if (isMainTable || templateTypeEnum == TemplateType.FIXED) {
            inOutCollectBillPks = getSourceIdsBySelectedDimCombination(isMainTable, templateTypeEnum);
        }
        if (!initialFlag || templateTypeEnum == TemplateType.DETAIL) {
            inOutCollectBillPks.addAll(getSelectedCellSourceIds());
        }
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }
        // At least one of the ids must still exist as a collection bill.
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", (new QFilter("id", "in", inOutCollectBillPks)).toArray());
        if (!billExistFlag) {
            getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin"));
            return;
        }
        // The selected cell positions are written to reportcell before the panel opens.
        setReportCellLabel();
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
        getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    // The bill opens inside flexpanelap6 at 98% height, and closing it triggers
                    // closeInOutCollectPanel.
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
                    styleCss.setHeight("98%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                }).build()));
        // Expands splitpanelap3 of splitcontainerap1, which closeInOutCollectPanel collapses
        // again.
        showSplitPane();
    }

    /**
     * 报表联查
     * @param spreadEvent
     */
    public void linkSearchSubReportRecord(SpreadEvent spreadEvent) {
        if(!checkSelectedDataRequire()){
            return;
        }
        String msg = "";
        ReportDataManagerV2 reportDataManager = this.getReportDataManagerV2();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        // Subject-type template dimensions; the first one supplies the subject id for the filter
        // map.
        List<Long> dimensionIdList = reportTemplate.getAllTemplateDim().stream().filter((item) -> {
            return item.getDimType().isSubjectDim();
        }).map(TemplateDim::getDimensionId).collect(Collectors.toList());

        DynamicObject dataEntity = getModel().getDataEntity(true);
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), Arrays.asList("pagedim1", "pagedim2"));
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        Map<Object, TemplateAccountSetting> subjectAccountMap = (Map)accountSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        // Selected combinations are mapped to account settings by their member values, and values
        // without a setting are dropped.
        List<TemplateAccountSetting> selectSubjectRangeAccounts = reportDataList.stream().map(ReportData::getDimValList).flatMap(Collection::stream).map(subjectAccountMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectSubjectRangeAccounts)) {
            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            // Member ids are expanded from the selected account settings, and child templates are
            // looked up from them.
            Set<Long> memberIds = TemplateInfoHelper.buildAllBySetting(selectSubjectRangeAccounts);
            Set<Long> childTemplateIdSet = TemplateInfoHelper.buildAllChildTemplateIdByAccount(memberIds, accountSettings);
            if (CollectionUtils.isEmpty(childTemplateIdSet)) {
                msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                this.getView().showTipNotification(msg);
            } else if (NumberUtils.greaterThan(childTemplateIdSet.size(), 1)) {
                msg = ResManager.loadKDString("批量联查的单元格需关联同一个子表，且数量不允许超过10个，请确认联查范围。", "ReportPlanList_21", "tmc-fpm-formplugin");
                this.getView().showTipNotification(msg);
            } else {
                Long subjectId = dimensionIdList.get(0);
                Long reportOrgId = dataEntity.getLong("reportorg.id");
                long periodId = dataEntity.getLong(String.join(".", "reportperiod", "id"));
                // Up to 20 reports with that template, this period and this org.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", new QFilter[]{new QFilter("templatebak.id", "in", childTemplateIdSet.toArray()), new QFilter("reportperiod", "=", Long.valueOf(periodId)), new QFilter("reportorg", "=", reportOrgId)}, (String)null, 20);
                if (CollectionUtils.isEmpty(ids)) {
                    msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                    this.getView().showTipNotification(msg);
                } else {
                    // At least one of them must have main-dimension rows.
                    boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "in", ids.toArray()), new QFilter("maindimentry.id", ">", Long.valueOf(0L))});
                    if (!exists) {
                        msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                        this.getView().showTipNotification(msg);
                    } else {
                        this.setReportCellLabel();
                        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
                        Long templateId = childTemplateIdSet.iterator().next();
                        DynamicObject templateBak = QueryServiceHelper.queryOne("fpm_template_bak", "templatetype", new QFilter[]{new QFilter("id", "=", templateId)});
                        if (templateBak == null) {
                            msg = ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin");
                            this.showErrMessage(Collections.singletonList(msg));
                        } else {
                            Map<Long, List<Object>> filterMap = null;
                            TemplateType templateType = TemplateType.getByNumber(templateBak.getString("templatetype"));
                            // Only a detail child template gets a filter map; for other types the
                            // parameter is null.
                            if (Objects.nonNull(templateType) && templateType.isDetail()) {
                                filterMap = this.buildFilterMap(reportDataList, memberIds, subjectId);
                            }

                            FormShowParameter linkSearchFormShow = LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_reportplan").searchFormNumber("fpm_report").searchIds(ids).linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUB_REPORT_RECORD).linkSearch(true).extendFunction((formShowParameter) -> {
                                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                                formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
                                formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                                StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(StyleCss::new);
                                styleCss.setHeight("98%");
                                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                                return null;
                            }).build());
                            // The child form reads this map in afterCreateNewData and
                            // initFilterMap.
                            linkSearchFormShow.setCustomParam("transParamFilterInfo", filterMap);
                            this.getView().showForm(linkSearchFormShow);
                            this.showSplitPane();
                        }
                    }
                }
            }
        }
    }

    public ReportDataManagerV2 getReportDataManagerV2() {
        return ReportDataManagerFactoryV2.getReportDataManagerV2(getPageCache());
    }

    /**
     * 表外明细联查过滤参数构建
     * @param reportDataList
     * @param memberIds
     */
    private Map<Long, List<Object>> buildFilterMap(List<ReportData> reportDataList, Set<Long> memberIds, Long subjectId) {
        // The subject dimension maps to the full member set, and every other dimension collects
        // the values found at its position in each combination. Example: [subject, currency] with
        // values [S1, C1] and [S2, C2] give subject to memberIds and currency to C1 and C2.
        Map<Long, Set<Long>> filterInfoMap = new HashMap<>(8);
        Map<Long, List<Object>> finalFilterMap = new HashMap<>(filterInfoMap.size());
        filterInfoMap.put(subjectId,memberIds);
        reportDataList.forEach(item -> {
            List<TemplateDim> dimList = item.getDimList();
            List<Object> dimValList = item.getDimValList();
            // 记录当前是第几个维度
            int index = 0;
            for (TemplateDim templateDim : dimList) {
                // 上面已经处理过科目，此处略过
                if (subjectId.equals(templateDim.getDimensionId())) {
                    // The subject position is skipped but still advances the index, keeping
                    // dimList and dimValList aligned.
                    index++;
                    continue;
                }

                Set<Long> objects = filterInfoMap.getOrDefault(templateDim.getDimensionId(), new HashSet<>(10));
                if (filterInfoMap.containsKey(templateDim.getDimensionId())) {
                    objects.add((Long) dimValList.get(index));
                } else {
                    objects.add((Long) dimValList.get(index));
                    filterInfoMap.put(templateDim.getDimensionId(), objects);
                }
                index++;
            }

        });
        // Sets become lists, because the receiving form reads its filter values as lists.
        filterInfoMap.forEach((key, value) -> {
            finalFilterMap.put(key, new ArrayList<>(value));
        });
        return finalFilterMap;
    }

    private void showImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据","ReportPlanList_7","tmc-fpm-formplugin"));

        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        // The import dialog runs ReportImportDataPlugin and returns to handleImportCallBack under
        // importData.
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        formShowParameter.setCustomParam("tipslabel",ResManager.loadKDString("注：导入数据需要基于系统最新计划编制模板，请先下载模板。","ReportPlanList_8","tmc-fpm-formplugin"));
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_SINGLE.getCode());
        getView().showForm(formShowParameter);
    }

    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object backData = closedCallBackEvent.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // A job starts only when the dialog returned both a file URL and custom parameters.
            if (returnMap.containsKey("reportFileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, getView());
            }
        }
    }

	private void afterImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) returnData;
		Object taskinfoObj = result.get("taskinfo");
		if (EmptyUtil.isEmpty(taskinfoObj)){
			return;
		}
		// 转换类型
		String taskInfoStr = (String) taskinfoObj;
		if (EmptyUtil.isEmpty(taskInfoStr)){
			return;
		}
		TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		// Only an ended task is reported: a failure with its error message, otherwise a success
		// notice.
		if (taskInfo.isTaskEnd()){
			String data = taskInfo.getData();
			Map<String,Object> mapData = (Map<String,Object>) SerializationUtils.fromJsonString(data, Map.class);
			boolean success = (boolean) mapData.get("success");
			if(!success){
				String errorMessage = (String) mapData.get("errorMessage");
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行导入数据任务异常：%1$s",  "ReportPlanList_13", "tmc-fpm-formplugin"),
						errorMessage));
			}else{
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",  "ReportPlanList_14", "tmc-fpm-formplugin"));
			}

		}
	}

	/**
	 * The selection must lie in the data rows and within the plan-amount columns, with no summary
	 * row, no summary or remark column, and at most 10 cells.
	 */
	private boolean checkSelectedDataBeforeLinkSearch(TemplateType templateType) {
		SpreadSelector spreadSelector = getSpreadSelector();
		int selectedStartCol = spreadSelector.getStartCol();
		int selectedEndCol = spreadSelector.getEndCol();
		int selectedStartRow = spreadSelector.getStartRow();
		int selectedEndRow = spreadSelector.getEndRow();
		CacheCellMeta cacheCellMeta = getCellDS().getMeta();
		List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
		int metricColDimStartIdx = -1;
		int metricColDimEndIdx = -1;
		if (templateType == TemplateType.FIXED) {
			// 固定表模版，计划额度维度即指标维度，获取计划额度维度起止列
			metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
					.filter(ReportCalcVal::isMetric).mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
			// Fixed templates take the metric column range from the smallest start and largest end
			// column of the metric calc values.
			metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal)
					.filter(ReportCalcVal::isMetric).mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
		} else if (templateType == TemplateType.DETAIL) {
			// 明细模版，通过计划额度维度来判断列维度
			DynamicObject dataEntity = getModel().getDataEntity(true);
			// Detail templates look up an enabled plan-amount detail field of this system and use
			// the columns of the calc values with that dimension id.
			Long systemId = (Long) dataEntity.getDynamicObject("bodysys").getPkValue();
			QFilter planAmtDimFilter = new QFilter("bodysys", "=", systemId).and("detaildimtype", "=", DetailDimType.PLAN_AMOUNT.name()).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
			DynamicObject[] planAmtDimArr = TmcDataServiceHelper.load("fpm_detailplanfields", "id", planAmtDimFilter.toArray());
			Long planAmtDimId = Arrays.stream(planAmtDimArr).map(dim -> dim.getLong("id")).findAny().get();
			metricColDimStartIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0).mapToInt(ReportCalcVal::getStartCol).min().getAsInt();
			metricColDimEndIdx = colDimAllMemberList.stream().map(ReportCalcValTreeNode::getCalcVal).filter(calcVal -> Objects.nonNull(calcVal.getDimensionId())).filter(calcVal -> calcVal.getDimensionId().compareTo(planAmtDimId) == 0).mapToInt(ReportCalcVal::getEndCol).max().getAsInt();
		} else {
			return false;
		}
		String tipSupplier = ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
				"ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin");
		// Rows must run from the metadata's row offset to its maximum row.
		boolean rowCover = selectedStartRow >= cacheCellMeta.getRowOffSet()
				&& selectedEndRow <= cacheCellMeta.getMaxRow();
		boolean colCover = selectedStartCol >= metricColDimStartIdx
				&& selectedEndCol <= metricColDimEndIdx;
		if (rowCover && colCover) {
			ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
			List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
					? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
			IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
			IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
			IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
			if (!validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
				return false;
			}
			tipSupplier = ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
					"ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin");
			// Example: a selection of 3 by 4 cells counts 12 and fails the 10-cell limit.
			if (!validateSelectedDataCellSize(tipSupplier, 10)) {
				return false;
			}
			return true;
		} else {
			getView().showTipNotification(tipSupplier);
			return false;
		}
	}

	/**
	 * Collects the source ids of every selected cell, row by row; duplicates are kept.
	 */
	private List<Long> getSelectedCellSourceIds() {
		SpreadSelector spreadSelector = getSpreadSelector();
		List<Long> sourceIdList = new LinkedList<>();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				CacheCell cacheCell = getCellDS().getCell(i, j);
				if (!CollectionUtils.isEmpty(cacheCell.getSourceIdList())) {
					sourceIdList.addAll(cacheCell.getSourceIdList());
				}
			}
		}
		return sourceIdList;
	}

	private void setReportCellLabel() {
		SpreadSelector spreadSelector = getSpreadSelector();
		StringBuilder builder = new StringBuilder();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				String pos = ExcelUtils.xy2Pos(j, i);
				builder.append(pos);
				builder.append(",");
			}
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		// The positions of all selected cells, comma separated, go to reportcell.
		getModel().setValue("reportcell", builder.toString());
	}

	private boolean checkSelectedDataRequire() {
		String tipMsg = ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
				"ReportPlanList_17", "tmc-fpm-formplugin");
		// 1.选择数据区域
		if (!validateSelectedDataInDataBlock(tipMsg)) {
			return false;
		}
		// 2.不可选择小计行/列及备注列
		ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
		List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree)
				? rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
		IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
		List<ReportCalcValTreeNode> colDimAllMemberList = getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();
		IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
		IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
		if (!validateSelectedDataCell(tipMsg, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
			return false;
		}
		// 3.选择单元格数量
		tipMsg = ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
				"ReportPlanList_18", "tmc-fpm-formplugin");
		if (!validateSelectedDataCellSize(tipMsg, 10)) {
			return false;
		}
		return true;
	}

	private boolean validateSelectedDataInDataBlock(String message) {
		SpreadSelector spreadSelector = getSpreadSelector();
		CacheCellMeta cacheCellMeta = getCellDS().getMeta();
		// The selection must start at or after the row and column offsets and end within the
		// maximum row and column of the cached metadata.
		boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet()
				&& spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
		boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet()
				&& spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
		if (rowCover && colCover) {
			return true;
		} else {
			getView().showTipNotification(message);
			return false;
		}
	}

	private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
		SpreadSelector spreadSelector = getSpreadSelector();
		for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
			for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
				// One flagged row or column anywhere in the selection fails the check.
				if (rowPredicate.test(i) || colPredicate.test(j)) {
					getView().showTipNotification(msg);
					return false;
				}
			}
		}
		return true;
	}

	private boolean validateSelectedDataCellSize(String tipSupplier, int maxSelectedSize) {
		SpreadSelector spreadSelector = getSpreadSelector();
		// Cells are counted as rows times columns, both ranges inclusive. Example: rows 2 to 4 and
		// columns 5 to 8 give 3 × 4 = 12 cells.
		int selectedCellSize = ((spreadSelector.getEndRow() - spreadSelector.getStartRow()) + 1)
				* ((spreadSelector.getEndCol() - spreadSelector.getStartCol()) + 1);
		if (selectedCellSize > maxSelectedSize) {
			getView().showTipNotification(tipSupplier);
			return false;
		}
		return true;
	}

	/**
	 * 获取固定表模版，选中区域所有维度格子，用于“联查执行记录”。<br/>
	 * <p>思路是，树的叶子节点方向上的某一维度作为一个整体，同一个维度选中的值组合在一起。
	 * 先取一维度树的子结点，判断它们是否处于选择范围内，然后继续查询选择范围内的子结点，
	 * 组合为一维度的树枝节点和叶子节点，直至遍历到最后一维。</p>
	 * <p>注意：通过跨列/行小计格子，取该分组对应的兄弟结点，作为当前组合节点。</p>
	 *
	 * @param isRowDim 选中维度类型，行或者列。
	 * @return 维度对应的维度值ReportCalcVal。<br/>
	 * Map<Long ,ReportCalcVal> map中只有一个维度的值。
	 */
	private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
		// Walks the dimension tree level by level. Each level yields a map from member id to calc
		// value for nodes overlapping the selection, and the list keeps the first map of each
		// dimension in order.
		SpreadSelector spreadSelector = getSpreadSelector();
		LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
		Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
		// 维度id -> 选中范围是否包含该维度的小计格子
		Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
		boolean containDetailReportType = false;

		Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
		// b1 to b2 is the selected range along this axis. A node overlaps it unless it ends before
		// b1 or starts after b2.
		int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
		int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
		if (isRowDim) {
			queue.addAll(meta.getRowDimTree().getRoot().getChildren());
		} else {
			queue.addAll(meta.getColDimTree().getRoot().getChildren());
		}
		while (!queue.isEmpty()) {
			// size fixes the current level, so children queued inside the loop form the next
			// level.
			int size = queue.size();
			Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
			Boolean includeSum = Boolean.FALSE;
			// The parent of the first node of the level is used when the level only hits summary
			// cells.
			ReportCalcValTreeNode parentNode = queue.peek().getParent();
			for (int i = 0; i < size; i++) {
				ReportCalcValTreeNode curr = queue.poll();
				int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
				int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
				if ((b2 < a1) || (b1 > a2) || curr.getCalcVal().isReferenceCell()) {
					// curr不在选择范围内，或是参考单元格
					continue;
				}
				// Children of skipped nodes are never queued, so branches outside the selection
				// are cut off.
				if (!CollectionUtils.isEmpty(curr.getChildren())) {
					queue.addAll(curr.getChildren());
				}
				if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
					// 小计维度值
					includeSum = Boolean.TRUE;
				} else if (Objects.nonNull(curr.getCalcVal().getValue())) {
					dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
				}
			}
			// Example: selecting only a subtotal cell replaces the empty map with all valued,
			// non-reference siblings under that parent.
			if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
				// 说明一组选中的格子包括了分组的小计格子，则取分组的兄弟作为整体格子组合Map
				dimMemberMap = parentNode.getChildren().stream()
						.filter(node -> !node.getCalcVal().isReferenceCell())
						.filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
						.collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
			}
			if (CollectionUtils.isEmpty(dimMemberMap)) {
				// 合计、参考单元格不参与联查
				continue;
			}
			Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
			// A dimension seen on an earlier level is not added again but marks the selection as
			// containing a detail report type.
			if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
				// 同一维度再次出现
				containDetailReportType = true;
			} else { // 取本维度第一组
				selectedDimNodeList.add(dimMemberMap);
				// The indexes of earlier entries move up by one, and the new dimension gets 0.
				selectedDimIdxMap.forEach((k, v) -> selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1));
				selectedDimIdxMap.put(dimensionId, 0);
			}
			// The sum flag of the last level of each dimension wins.
			dimIncludeSumMap.put(dimensionId, includeSum);
		}
		// Row and column calls share one dimIncludeSumMap parameter, and the second call merges
		// into the first one's map.
		Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
		if(Objects.isNull(existDimIncludeSumMap)){
			formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
		}else{
			existDimIncludeSumMap.putAll(dimIncludeSumMap);
			formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
		}
		// Only the column call records containdetailreporttype.
		if (!isRowDim) {
			formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
		}
		return selectedDimNodeList;
	}

	/**
	 * 针对明细表类型，按列维度取选中行中有效数据的维度值，每个列维度对应一组维度值。
	 * 非行方向时返回空列表。
	 */
	private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
		if (!isRowDim) {
			return new LinkedList<>();
		}
		SpreadSelector spreadSelector = getSpreadSelector();
		LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
		// [map1:{dimid, calcval}, map2:{dimid, calcval},...]获取某一列下的所有维度及维度值
		List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();
		// One map is added per column node with a dimension id, even if no selected row gives a
		// Long value there.
		for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
			if (Objects.isNull(calcValTreeNode.getCalcVal()) || (Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId()))) {
				// 维度id为空的节点跳过
				continue;
			}
			Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
			for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
				// Rows with no non-empty values in the metadata are skipped.
				if (EmptyUtil.isEmpty((Collection) meta.getRowNonEmptyValMap().get(i))) {
					continue;
				}
				CacheCell cacheCell = getCellDS().getCell(i, calcValTreeNode.getCol());
				// 判断维度值类型: 是long
				if (cacheCell.getValue() instanceof Long) {
					// Only Long cell values count as member ids; other values are ignored.
					Long dimVal = (Long) cacheCell.getValue();
					ReportCalcVal reportCalcVal = new ReportCalcVal();
					reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
					reportCalcVal.setValue(dimVal);
					dimMemberMap.put(dimVal, reportCalcVal);
				}
			}
			selectedDimNodeList.add(dimMemberMap);
		}
		return selectedDimNodeList;
	}

	/**
	 * 取选中区域单元格对应维度组合的源单主键。
	 */
	private List<Long> getSourceIdsBySelectedDimCombination(boolean isMainTable, TemplateType templateTypeEnum) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		SourceIdQueryParam queryParam = new SourceIdQueryParam();
		Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
		queryParam.setSystemId(systemId);
		queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
		queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));
		Long reportId = (Long) getView().getFormShowParameter().getCustomParam("report_id");
		queryParam.setReportId(reportId);
		queryParam.setMainTable(isMainTable);
		queryParam.setTemplateType(templateTypeEnum);
		List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(),
				dataEntity, getSpreadSelector(), Arrays.asList("pagedim1","pagedim2"));
		queryParam.setReportDataList(reportDataList);
		queryParam.setTemplateUseType(TemplateUseType.PLANING);

		IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
		// A failed service result yields an empty list instead of an error.
		FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
		if (operateResult.isSuccess()) {
			return operateResult.getData();
		}
		return new ArrayList<>(0);
	}

    /**
     * 根据过滤条件设置行的显示与隐藏
     */
    private void detailReportRowVisible(FundPlanSystem system, ReportTemplate reportTemplate) {
        boolean enableCombine = TemplateInfoHelper.hasEnableCombine(reportTemplate);
        //获取列维度中的过滤维度（排除虚维度）
        List<TemplateDim> filterDimList = reportTemplate.getColDimList()
                .stream()
                .filter(tplDim -> !tplDim.isViDim())
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        // The four maps are keyed by filter control key and filled only for controls with chosen
        // members.
        Map<String, Set<Long>> subjectFlowMap = new HashMap<>(8, 1);
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8, 1);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1);
        Map<String, String> prop2DimTypeMap = new HashMap<>(8, 1);
        // 过滤维度数量以页面过滤控件数为上限
        for (int i = 0; i < filterDimList.size() && i < ReportPlanProp.FILTER_COL_PROP_LIST.size(); i++) {
            //拿到过滤维度对应控件的key
            String filterColProp = ReportPlanProp.FILTER_COL_PROP_LIST.get(i);
            // 用户在界面已经选择的过滤维度的值（即基础数据）
            DynamicObjectCollection filterColMemberDyColl = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(filterColProp);
            //拿到那些数据的值
            Set<Long> filterColMemberIdSet = filterColMemberDyColl
                    .stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            //拿到科目的流量对应的虚维度Id
            Set<Long> subjectFlowList = filterColMemberDyColl
                    .stream()
                    .map(item -> item.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getString("dimtype")))
                    .map(item -> item.getString("flow"))
                    .filter(Objects::nonNull)
                    .map(FlowType::getByNumber)
                    .filter(Objects::nonNull)
                    .map(FlowType::getVirtualId)
                    .collect(Collectors.toSet());
            // A control with nothing chosen adds no filter.
            if (!CollectionUtils.isEmpty(filterColMemberIdSet)) {
                //页面过滤数据放到prop2MemberIdMap
                prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
                //页面过滤的数据的科目的流量对应的虚维度的ID放到map
                subjectFlowMap.put(filterColProp, subjectFlowList);
                //将页面过滤维度的id放到prop2DimIdMap
                prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());
                //将页面过滤维度的type放到prop2DimTypeMap
                prop2DimTypeMap.put(filterColProp, filterDimList.get(i).getDimType().getNumber());
            }
        }

        // Without filters, the previously hidden rows and columns are shown again, and with
        // combining enabled the totals are recomputed over all rows.
        if (MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)) {
            //过滤维度为空：显示全部单元格
            setRowAndColVisible(new ArrayList<>(0), new ArrayList<>(0));
            if (enableCombine) {
                //启用合计时，按全部行重新合计
                this.setTotalRowsAmount(new HashSet<>(0));
            }
            return;
        }

        // headRow comes from the template, total rows run to dataStartRow - 1, and data rows run
        // to dataMaxRow. Example: headRow 3, totalRow 2 and maxLineCount 100 give data rows 5 to
        // 104.
        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(system);
        //获取表头起始行
        int headRow = reportTemplate.getDataStartRow(hasDetailPeriod);
        //数据起始行
        int dataStartRow = headRow + reportTemplate.getTotalRow();
        //数据截止行
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;

        //设置行可见性需要取得维度节点对应的值和列号
        Set<Long> filterColDimIdSet = new HashSet<>(prop2DimIdMap.values());
        //获取列维度树
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        //ReportCalcTree 的 getAllChildren 获取所有子节点
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        //按维度分组的过滤维度列节点，值不为空
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));
        //获取所有扩维定位列表中的扩维维度
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // Collects the row numbers to hide from both the data pass and the total pass.
        Set<Integer> needHideRowList = new HashSet<>(10);

        // Marks data rows that hold no value in any column-dimension cell.
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = -1;
        // 遍历数据行
        for (int row = dataStartRow; row <= dataMaxRow; row++) {
            // 该行所有定位列的都为空，行不显示
            if (!isEmptyRowIfDetailReport(row, currColDimValList)) {
                // A data row is hidden when any filter dimension has no column whose value is
                // among the chosen members.
                lastNonEmptyRow = row;
                // 隐藏行标识
                boolean isHideRow = false;
                for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                    if (isHideRow) {
                        break;
                    }
                    //prop2MemberIdMap和prop2DimIdMap以同一控件key关联，可一起取
                    // 判断每行该过滤维度对应的值是否在用户选择的过滤值中包含
                    boolean memberAnyMatch = false;
                    //拿到过滤维度Id
                    Long dimId = prop2DimIdEntry.getValue();
                    //从currColDimValList取该过滤维度的ReportCalcVal
                    List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);
                    //拿到控件数据里面的基础数据 过滤维度的值
                    Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());
                    for (ReportCalcVal colNode : colNodeList) {
                        Object cellVal;
                        //如果是扩维维度，直接取ReportCalcVal的值；反之从缓存取值
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            // Expanded dimensions use the column node's own value for every row.
                            cellVal = colNode.getValue();
                        } else {
                            //获取该过滤维度的列号
                            int col = colNode.getCol();
                            //取值
                            CacheCell currDimValCell = this.getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        //如果不为空，并且匹配过滤的单元格值
                        memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);
                        if (memberAnyMatch) {
                            break;

                        }
                    }
                    isHideRow = !memberAnyMatch;
                }
                if (isHideRow) {
                    needHideRowList.add(row);
                }
            } else {
                emptyRowArr[row] = 1;
            }
        }

        // Empty rows before the last filled row are hidden, and trailing empty rows stay visible.
        // Example: data rows 5 to 10, with 7 and 9 empty and 8 the last filled row, hide 7 but not
        // 9 or 10.
        if (lastNonEmptyRow >= 0) {
            IntStream.range(0, lastNonEmptyRow)
                    .filter(row -> emptyRowArr[row] == 1)
                    .forEach(needHideRowList::add);
        }

        //启用净流量合计行时，获取科目所在列号
        OptionalInt subjectCol4ViewNetFlowRow = this.getSubjectColIfNetFlowTotalRowExist(reportTemplate, system, meta.getColDimTree());

        // 遍历表头行 行中过滤
        for (int row = headRow; row < dataStartRow; row++) {
            // 隐藏行标识,默认不隐藏
            boolean isHideRow = false;

            //遍历按钮勾选的过滤数据
            for (Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()) {
                //该行已确定隐藏，无需继续判断
                if (isHideRow) {
                    break;
                }
                //拿到现在过滤的维度类型（科目/币种）与用户选择的过滤值匹配
                String dimType = prop2DimTypeMap.get(prop2DimIdEntry.getKey());
                DimsionEnums dimensionType = DimsionEnums.getDimsionByNumber(dimType);
                // Only subject and currency filters can hide total rows; the other dimensions are
                // skipped.
                if ((DimsionEnums.SUBJECT != dimensionType) && DimsionEnums.CURRENCY != dimensionType) {
                    //只有科目和币种才需要特殊处理，其他维度可以直接跳过
                    continue;
                }
                // 判断当前行的单元格值（某个过滤维度的值）是否在用户过滤中包含
                boolean memberAnyMatch = false;

                Long dimId = prop2DimIdEntry.getValue();

                List<ReportCalcVal> colNodeList = dimId2ColNodeMap.get(dimId);

                Set<Long> flowVirtualIds = subjectFlowMap.get(prop2DimIdEntry.getKey());

                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());

                // When chosen subjects carry flows, the flow cell right of the subject column is
                // compared with their virtual ids; otherwise the member value itself is compared.
                for (ReportCalcVal colNode : colNodeList) {
                    int col = colNode.getCol();
                    //匹配科目
                    if (!CollectionUtils.isEmpty(flowVirtualIds)) {
                        //取得流量单元格值
                        CacheCell currDimValCell = this.getCellDS().getCell(row, col + 1);
                        Object cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        // 如果不为空，并且匹配过滤的单元格值
                        memberAnyMatch = cellVal != null && flowVirtualIds.contains(Long.valueOf(cellVal.toString()));
                    } else if (!CollectionUtils.isEmpty(filterMemberIdSet)) {
                        Object cellVal;
                        //扩维维度直接取ReportCalcVal的值
                        if (expandDimIdSet.contains(colNode.getDimensionId())) {
                            cellVal = colNode.getValue();
                        } else {
                            //其他维度从缓存中取值
                            CacheCell currDimValCell = this.getCellDS().getCell(row, col);
                            cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                        }
                        memberAnyMatch = cellVal != null && filterMemberIdSet.contains(Long.valueOf(cellVal.toString()));
                    }
                    /*
                        注意：在币种维度的合计按照币种汇总时，不需要考虑筛选是否是净流入，需要按照币种汇总后显示
                     */
                    if (!memberAnyMatch) {
                        //在净流量合计行，进行虚维度流量筛选，只有行不匹配，但是是科目维度且启用净流量行合计，才需要特殊处理
                        if ((DimsionEnums.CURRENCY != dimensionType) && subjectCol4ViewNetFlowRow.isPresent()) {
                            // 取得科目位于行上的虚维度单元格值
                            CacheCell flowColCellInNetFlowRow = this.getCellDS().getCell(row, subjectCol4ViewNetFlowRow.getAsInt() + 1);
                            // For a non-currency filter with a net-flow total row, a row whose
                            // flow cell next to the subject column holds the net-inflow virtual id
                            // stays visible.
                            Object cellVal = flowColCellInNetFlowRow != null ? flowColCellInNetFlowRow.getValue() : null;
                            // 如果不为空，并且是净流入
                            memberAnyMatch = cellVal != null && Objects.equals(Long.valueOf(FlowType.NETINFLOW.getVirtualId()), Long.valueOf(cellVal.toString()));
                        }
                    }
                    if (memberAnyMatch) {
                        //数据匹配，不需要再过滤
                        break;
                    }
                }

                //如果没有匹配上，直接隐藏，不进行后续的匹配了
                isHideRow = !memberAnyMatch;
            }

            if (isHideRow) {
                needHideRowList.add(row);
            }
        }
        //隐藏需要隐藏的行，不隐藏列
        setRowAndColVisible(new ArrayList<>(needHideRowList), new ArrayList<>(0));
        // Totals are recomputed from the amounts in the rows left visible.
        if (enableCombine) {
            //启用合计值
            this.setTotalRowsAmount(needHideRowList);
        }
    }

    /**
     * 启用净流量合计行时返回科目所在列号，否则为空
     */
    private OptionalInt getSubjectColIfNetFlowTotalRowExist(ReportTemplate reportTemplate, FundPlanSystem system,
            ReportCalcTree colDimTree) {
        // Empty when the template has no enabled net-inflow total row for the main subject
        // dimension; otherwise the subject column.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        boolean hasEnableNetInFlowTotalRow = TemplateInfoHelper.hasEnableNetInFlowTotalRow(reportTemplate, subjectDim);
        if (!hasEnableNetInFlowTotalRow) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, colDimTree));
    }

    /**
     * 根据未隐藏的金额单元格重新计算合计行
     *
     * @param needHideRowList 需要隐藏的行
     */
    private void setTotalRowsAmount(Set<Integer> needHideRowList) {
        // Clears the old totals, then sums the non-summary amount cells outside the hidden rows
        // into fresh totals.
        CellDataSource dataSource = this.getCellDS();
        //找到未被过滤掉的非汇总金额单元格
        List<CacheCell> amountCacheCells = dataSource.getAllCell().stream()
                .filter(item -> !needHideRowList.contains(item.getRow()))
                .filter(item -> !item.isSummary())
                .filter(item -> item.getCellType() == CellTypeEnum.AMOUNT)
                .collect(Collectors.toList());
        //清除原有合计
        this.getOrCreateReportController().clearTotalRows();
        if (!CollectionUtils.isEmpty(amountCacheCells)) {
            //这些需要显示的单元格进行重新合计
            List<Cell> cells = amountCacheCells.stream().map(item -> (Cell) item).collect(Collectors.toList());
            this.getOrCreateReportController().updateTotalRows(cells);
        }
    }

    /**
     * 设置行、列，隐藏、显示
     */
    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        //从页面缓存取上次隐藏的行列
        String hideColsStr = this.getPageCache().get("HIDECOLS");

        // First shows again the rows and columns hidden last time, cached as JSON under HIDEROWS
        // and HIDECOLS, then hides the new lists and caches them.
        String hideRowsStr = this.getPageCache().get("HIDEROWS");

        if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            //不为空的情况下再在缓存中取
            List<Integer> colS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }

            List<Integer> rowS = new ArrayList<>(16);
            //行
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }

            //第一步：上次隐藏的行和列恢复显示
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);

            showSpreadCommand.execCommand();
        }

        // The cache is rewritten only when something is hidden; with nothing to hide, the earlier
        // lists stay cached.
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            //第二步：需要隐藏的行和列设置成隐藏
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);

            hideSpreadCommand.execCommand();

            // 把需要隐藏的列，记录在缓存
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));

            // 把需要隐藏的行，记录在缓存
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * 判断行的所有定位列都为空则行为空行
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        // A row counts as empty when no column-dimension cell in it holds a non-empty value.
        for (ReportCalcVal colNode : colDimValLeafList) {
            int col = colNode.getCol();
            CacheCell currDimValCell = this.getCellDS().getCell(row, col);

            if (Objects.nonNull(currDimValCell) && EmptyUtil.isNoEmpty(currDimValCell.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载过滤维度列表
     */
    private List<TemplateDim> loadFilterDimList() {
        // Returns the filter dimensions in level order, or an empty list when no report data
        // manager exists. filterControlInit and initFilterMap both rely on this order.
        ReportDataManagerV2 reportDataManager = getReportDataManagerV2();
        if (reportDataManager == null) {
            return new ArrayList<>(0);
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        //拿到所有的过滤维度
        return reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
    }

    /**
     * 隐藏过滤列表
     */
    public void hideSplitPane() {
        // Collapses splitpanelap3, the pane that showSplitPane expands for link searches.
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            //隐藏下面过滤维度页面
            splitContainer.setCollapse("splitpanelap3", true);
        }
    }

    /**
     * 显示过滤列表
     */
    public void showSplitPane() {
        SplitContainer splitContainer = this.getControl("splitcontainerap1");
        if (Objects.nonNull(splitContainer)) {
            splitContainer.setCollapse("splitpanelap3", false);
        }
    }

    /**
     * 初始化过滤数据
     */
    private void initFilterMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }
        //从上级页面传入的过滤值
        Object filterInfo = getView().getFormShowParameter().getCustomParams().get("transParamFilterInfo");
        Map<Long, List<Object>> filterInfoMap = null;
        // 是否需要重新查询标识
        String needRequery = this.getPageCache().get("needrequery");
        // 未设置重查标识，或标识为true时，使用传入的过滤信息
        if (Objects.nonNull(filterInfo) && StringUtils.isEmpty(needRequery) ||
                Objects.nonNull(filterInfo) && StringUtils.isNotEmpty(needRequery) && Boolean.parseBoolean(needRequery)) {
            // Passed filter info applies only while needrequery is unset or true, and is ignored
            // once a re-query has written false.
            filterInfoMap = (Map<Long, List<Object>>) filterInfo;
        }
        List<TemplateDim> filterDimList = loadFilterDimList();
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        // Key numbering matches filterControlInit, and the counters advance even for dimensions
        // without passed members.
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            //定位在列还是行
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                continue;
            }
            if (filterInfoMap != null) {
                //取出该维度传入的过滤成员
                List<Object> memberIds = filterInfoMap.get(templateDim.getDimensionId());
                if (CollectionUtils.isEmpty(memberIds)) {
                    continue;
                }
                // The members are set as an array into the multi-select control.
                getModel().setValue(controlKey, memberIds.toArray());
            }
        }
    }

    /**
     * 根据报表期间类型判断是否含有明细期间
     */
    private boolean hasDetailPeriodByPageCache(FundPlanSystem system) {
        // True when the report period's type has a detail period type.
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        return reportPeriodType.getDetailPeriodType() != null;
    }

    /**
     * 获取期间过滤成员id
     */
    private List<Long> getPeriodFilterMemberListByPageCache(FundPlanSystem system, TemplateDim periodTplDim) {
        // Builds the period ids offered in the period filter. Example: scope Q1, Q2, Q3 with a
        // detail type and rolling that excludes detail periods gives Q1's children plus Q2 and Q3,
        // while including them gives the children of all three. Without a detail type, it gives Q1
        // alone, plus Q2 and Q3 when rolling excludes detail periods.
        Long periodTypeId = this.getModel().getDataEntity(true).getLong("reportperiod.reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        Dimension periodDim = system.getMainDimensionByDimensionId(periodTplDim.getDimensionId());

        //期间成员id到成员的映射，id重复时取第一个
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        //获取模板上所有的期间成员
        List<PeriodMember> periodMemberList = periodTplDim.getMemberScope().stream().map(periodMemberMap::get).collect(Collectors.toList());

        //取第一个期间成员
        PeriodMember periodMember = periodMemberList.get(0);

        List<PeriodMember> memberList = periodMemberList;

        List<Long> rollPeriodMembers = new ArrayList<>(0);

        //滚动是否包含明细期间
        if (!reportPeriodType.isRollIncludeDetailPeriod()) {
            //不包含时只展开第一个期间，其余期间作为滚动期间
            memberList = Collections.singletonList(periodMember);
            // Members after the first are kept as rolling periods and added unexpanded.
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId)
                    .collect(Collectors.toList());
        }
        //是否有明细期间，决定当前期间处理
        List<Long> currenPeriodChildList = Objects.isNull(reportPeriodType.getDetailPeriodType())
                //没有明细期间时取第一个期间
                ? new ArrayList<>(Collections.singletonList(periodMember.getId()))
                //有明细期间时取其所有下级期间
                : memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
        //添加滚动期间
        currenPeriodChildList.addAll(rollPeriodMembers);
        return currenPeriodChildList;
    }

    private void amtColsAutoFix() {
        //初始化数据
        CacheCellMeta meta = this.getCellDataSource().getMeta();
        // Nothing is fitted when no metadata is cached.
        if (Objects.isNull(meta)) {
            return;
        }
        //保存需要自适应的列
        Set<Integer> amtCols = new HashSet<>(16);
        //获取列维度数据
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());

        //获取所有列需要自适应的金额列
        colDimValList.stream()
                .filter(reportCalcVal -> reportCalcVal.isMetric())
                .forEach(reportCalcVal -> {
                    // Metric columns are added from start to end column, inclusive. Example: start
                    // 4 and end 6 add columns 4, 5 and 6.
                    IntStream.rangeClosed(reportCalcVal.getStartCol(), reportCalcVal.getEndCol()).forEach(amtCols::add);
                });
        //金额列宽自适应
        if (!amtCols.isEmpty()) {
            // The widths of these columns are auto-fitted, and rows are left untouched.
            ISpreadCommand spreadCommand = new RowAndColAutoFitCmdChain(this.getSpreadCommandInvoker(), null, new ArrayList<>(amtCols), 0, 0);
            spreadCommand.execCommand();
        }

    }


}
