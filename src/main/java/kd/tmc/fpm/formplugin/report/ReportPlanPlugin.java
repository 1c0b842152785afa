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
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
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

/**
 * Report plan page on a spread sheet; it serves as both manage and verify view and listens for
 * hyperlink clicks in the change, last-period and this-period entries.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

    private IReportManageController controller;

    private IReportVerifyController verifyController;

    private static final String FORM_VIEW = "FORM_VIEW";
    private static final String MAX_AMOUNT_CELL = "10000000000000";
    private static final String MIN_AMOUNT_CELL = "-10000000000000";
    private CellDataSource cellDS;

    private static final String REFRESHING = "REFRESHING";

    /**
     * 注册页面控件监听
     *
     * @param e event
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("changeentry");
        entryGrid.addHyperClickListener(this);

        EntryGrid lastEntry = this.getView().getControl("lastentry");
        lastEntry.addHyperClickListener(this);

        EntryGrid thisEntry = this.getView().getControl("thisentry");
        thisEntry.addHyperClickListener(this);
        String mapperInfoStr = getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = getView().getPageCache().get("system_id_cache");
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        // With no cached dimension mapping, the method returns before filterControlInit and before
        // the openfilter listener is added, so the filter panel stays inert.
        if (Objects.isNull(mapperInfo)) {
            return;
        }

        Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
        for (Map.Entry<String, TemplateDim> entry : entries) {
            BasedataEdit pageDim = getControl(entry.getKey());
            // Each dimension control gets its own listener bound to its own map entry, so the F7
            // list shows only that dimension's members of the given type within the template's
            // member scope.
            pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                TemplateDim templateDim = entry.getValue();
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // When no system id is cached, the filter compares bodysystem with 0.
                QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
                filter.and("dimension", "=", templateDim.getDimensionId());
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("id", "in", templateDim.getMemberScope());
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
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
        FormShowParameter sp = this.getView().getFormShowParameter();
        // 获取报表参数
        if (sp.getCustomParam("report_id") instanceof Integer && EmptyUtil.isEmpty((Integer) sp.getCustomParam("report_id"))) {
            sp = this.getView().getParentView().getFormShowParameter();
        }
        Long reportId = (Long) sp.getCustomParam("report_id");
        Object isSmartVersionObj = sp.getCustomParam("ISSMARTVER");
        Long systemId = (Long) sp.getCustomParam("system_id");
        boolean isSmartVersion = isSmartVersionObj != null && (boolean) isSmartVersionObj;
        DynamicObject reportDy = this.initBaseInfo(reportId);
        // When the caller passes no system id, the report's own body system is used.
        if (systemId == null) {
            systemId = reportDy.getLong("bodysys.id");
        }
        // 加载报表数据
        if (reportId != null) {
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
            this.getOrCreateReportController().loadReportByParam(reportQueryParam);
        }

        // 页面权限控制
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "fpm_report";
        String permItemEnum = "4715a0df000000ac"; // 编辑页面，权限项
        boolean hasEditPermission = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemEnum);
        // Without the edit permission, or when the data rule does not match this report id, the
        // page is switched to report-view mode.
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
        // pageType must be cached only after the permission checks above have forced it to
        // report-view mode, and before permissionContr runs, which acts on the final value.
        this.getPageCache().put("pageType", (String) this.getView().getFormShowParameter().getCustomParam("pageType"));

        permissionContr();

        // 报表状态
        Optional<Object> planStatusOpt = Optional.ofNullable(getView().getModel().getValue("planstatus"));
        ReportStatus planStatus = planStatusOpt.map(o -> ReportStatus.getByVal(o.toString())).orElse(null);
        // 初始化页面
        List<ContextMenuItemsEnum> extraMenuItems = this.initMenuItem(reportDy, planStatus);
        this.executeSpreadCommand(planStatus, extraMenuItems);
        hideRowByMeta();
        getView().setVisible(false, "filterflex");
        getView().setVisible(Boolean.FALSE, "flexpanelap5");
        initFilterMap();
    }


    /**
     * Builds the toolbar and context menu for the current process status and then shows bill
     * status and plan status on the status bar.
     */
    private void executeSpreadCommand(ReportStatus planStatus, List<ContextMenuItemsEnum> extraMenuItems) {
        ISpreadCommand spreadCommand;
        // 当前单据的过程状态
        ReportProcessStatus statusByVal = ReportProcessStatus.getStatusByVal(getModel().getDataEntity().getString("billstatus"));
        // Paste, delete-row and clear menu items are hidden only when the process status is known
        // and is not save; an unknown status keeps the full menu.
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
        String expStatus = ResManager.loadKDString("异常状态", "ReportPlanPlugin_5", "tmc-fpm-formplugin", new Object[0]);
        // A missing bill status or plan status is shown on the status bar as the abnormal-status
        // label rather than left blank.
        String billstatus = Optional.ofNullable(getView().getModel().getValue("billstatus")).map(o -> ReportProcessStatus.getNameByVal(o.toString())).orElseGet(() -> expStatus);
        String planStatusName = Optional.ofNullable(planStatus).map(ReportStatus::getName).orElse(expStatus);
        // 展示单据过程状态
        spreadCommand.appendTailCommand((AbsSpreadCommand) new ShowBillStatusAndCellAcctInfoOnStatusBarGenerator().generatorChain(getSpreadCommandInvoker(), billstatus, planStatusName));
        spreadCommand.execCommand();
    }


    /**
     * Hides the rows listed in the cell metadata; nothing happens without metadata or with an
     * empty hidden-row set.
     */
    private void hideRowByMeta() {
        CacheCellMeta meta = this.getCellDS().getMeta();
        if (meta == null || CollectionUtils.isEmpty(meta.getHideRowSet())) {
            return;
        }
        RowAndColVisibleCmdChain rowAndColVisibleCmdChain = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), new ArrayList<>(meta.getHideRowSet()), null, false);
        rowAndColVisibleCmdChain.execCommand();

    }


    /**
     * Collects context menu items that depend on template type, main-table flag, page type and
     * plan status.
     */
    private List<ContextMenuItemsEnum> initMenuItem(DynamicObject reportDy, ReportStatus planStatus) {
        DynamicObject templateDy = reportDy.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        boolean isMainTable = templateDy.getBoolean("ismaintable");

        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        // 明细表可以删除
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            getView().setVisible(Boolean.FALSE, "dataverify", "hideemptyrow");
        }
        if (isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHSUBREPORTRECORD);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // Pages opened from a sub-report link return here, so they never get the execution-record
        // or in/out-collect link items.
        if ("linkSearchSub".equals(pageType)) {
            return extraMenuItems;
        }
        // 启用的固定表才可联查执行记录
        if (Objects.nonNull(planStatus)
                && planStatus == ReportStatus.ENABLE
                && EmptyUtil.isNoEmpty(templateType)
                && templateType.equals(TemplateTypeEnum.FIXED.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        }
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        return extraMenuItems;
    }

    @Override
    public void afterBindData(EventObject e) {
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
     * Hides each record panel whose entry has no rows.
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
        // The right split panel is collapsed only when all three record entries are empty.
        if (EmptyUtil.isEmpty(lastPeriodReports) && EmptyUtil.isEmpty(changeReports) && EmptyUtil.isEmpty(thisPeriodReports)) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
        // With no filter dimensions, both the filter button and the filter panel are hidden.
        if (EmptyUtil.isEmpty(loadFilterDimList())) {
            this.getView().setVisible(Boolean.FALSE, "openfilter", "filterflex");
        }
    }

    /**
     * 填充上一期的执行偏离分析记录
     */
    private void fillLastPeriodExecBiasAnalys() {
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        String selectFields = "bodysys.id,reportplantype,reportperiod.id,reportperiod.parent,reportperiod.reporttype,reportorg.id";
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", selectFields, new QFilter("id", "=", reportId).toArray());
        long reportPeriodId = report.getLong("reportperiod.id");
        long reportOrgId = report.getLong("reportorg.id");
        Object periodParentPkValue = report.get("reportperiod.parent");
        long reportTypeId = report.getLong("reportperiod.reporttype");
        long bodysysId = report.getLong("bodysys.id");

        QFilter qFilter = new QFilter("bodysystem", "=", bodysysId)
                .and("parent", "=", periodParentPkValue)
                .and("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("reporttype", "=", reportTypeId)
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{qFilter}, "startdate");

        // 查询上一期间
        int index = 0;
        int size = dimMembers.size();
        for (int i = 0; i < size; i++) {
            Long pkId = dimMembers.get(i).getLong("id");
            if (pkId.equals(reportPeriodId)) {
                index = i;
            }
        }
        // Periods are the enabled siblings under the same parent with the same report type,
        // ordered by start date; with [Jan, Feb, Mar] and the report in Mar, index is 2 and Feb is
        // used. If the report's period is first or not in the list, index stays 0 and the method
        // returns before clearing lastentry, so existing rows stay.
        if (index < 1) {
            return;
        }
        DynamicObject lastDimMember = dimMembers.get(index - 1);

        List<Object> reportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report",
                new QFilter[]{new QFilter("bodysys", "=", bodysysId)
                        .and("reportorg", "=", reportOrgId)
                        .and("reportplantype", "=", report.getString("reportplantype"))
                        .and("reportperiod", "=", lastDimMember.getLong("id"))}, null, -1);

        DynamicObjectCollection biasRecordArr = QueryServiceHelper.query("fpm_execbiasanalys", "id,billno,creator", new QFilter[]{
                new QFilter("sourcebill", "in", reportIds)
        });

        IDataModel model = this.getModel();
        // Rows are cleared before refilling so repeated binding does not duplicate records.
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
     * Fills thisentry with the execution bias analysis records whose source bill is this report.
     */
    private void fillThePeriodExecBiasAnalys() {
        FormShowParameter sp = this.getView().getFormShowParameter();
        Long reportId = (Long) sp.getCustomParam("report_id");

        DynamicObjectCollection biasRecordArr = QueryServiceHelper.query("fpm_execbiasanalys", "id,billno,creator", new QFilter[]{
                new QFilter("sourcebill", "=", reportId)
        });
        // Rows are cleared before refilling so repeated binding does not duplicate records.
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
        // A null billstatus reaches getStatusByVal as the text "null", so billStatus may be null
        // and then matches no status check below.
        ReportProcessStatus billStatus = ReportProcessStatus.getStatusByVal(String.valueOf(getModel().getValue("billstatus")));
        switch (key) {
            case "submit":
                // Submit is tagged with the OP report operation type before the rule check, which
                // may cancel the submit through args.
                op.getOption().setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
                IReportVerifyController verifyController = getReportVerifyController();
                ReportRuleCheckDTO checkDTO = initRuleCheckDTO(verifyController, Boolean.TRUE);
                verifyController.ruleCheck(checkDTO, args);
                break;
            case "refresh":
                // The refreshing flag is put in the page cache before the controller is released.
                getPageCache().put(REFRESHING, REFRESHING);
                this.getOrCreateReportController().release();
                break;
            case "linksearchchild":
                checkHaveChild(args);
                break;
            case "dataverify":
                IReportVerifyController verifyController1 = getReportVerifyController();
                ReportRuleCheckDTO dataVerify = initRuleCheckDTO(verifyController1, Boolean.FALSE);
                // With no check DTO the switch leaves without cancelling, so the dataverify
                // operation goes on as normal.
                if (Objects.isNull(dataVerify)) {
                    break;
                }
                // 保存状态的先保存
                if (ReportProcessStatus.SAVE == billStatus) {
                    getView().invokeOperation("save");
                }
                getReportVerifyController().ruleCheck(dataVerify, args);
                args.setCancel(Boolean.TRUE);
                break;
            case "smartplangetval":
                ReportManageController reportController = (ReportManageController) getOrCreateReportController();
                // Smart fetching is blocked only while the report is in save status and the
                // controller holds unsaved changes; in any other status it proceeds.
                if (ReportProcessStatus.SAVE == billStatus && reportController.hasDirty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("有发生数据变更，请先保存。", "ReportManageService_5", "tmc-fpm-business", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the smart fetching rule for this report's body system in view mode.
     */
    private void openSmartMappingRule() {
        Long systemId = getModel().getDataEntity(true).getLong("bodysys.id");
        DynamicObject dbDataObj = QueryServiceHelper.queryOne("fpm_matchrule", "id,name,number", new QFilter[]{
                // 过滤出启用的计划编报取数规则
                new QFilter("businessbill", "=", "fpm_inoutcollect"),
                new QFilter("bodysys", "=", systemId),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                new QFilter("enable", "=", "1"),
        });
        // When no rule matches, an error is shown and no form opens; when several match, queryOne
        // yields just one of them.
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


}
