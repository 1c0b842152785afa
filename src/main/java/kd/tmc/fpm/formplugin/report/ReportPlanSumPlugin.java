package kd.tmc.fpm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;
import kd.tmc.fpm.utils.report.SheetUtils;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {
    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);
    private ISumPlanManageController sumPlanManageController;
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";
    private static final String OLD_REPORT_ID = "OLD_REPORT_ID";
    private static final String OLD_REPORT_TEMPLATE_ID = "OLD_REPORT_TEMPLATE_ID";

    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();
    /**
     * 监管报告模板repository
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();

    private IAnalysisReportManageController analysisReportManageController;

    //报表校验控制层
    private IReportVerifyController verifyController;

    /**
     * 抵消记录
     */
    private static final String OFFSETRECORD = "offsetrecord";

    private static final String RECORDS = "records";

    private static final String FROM_REFRESH = "FROM_REFRESH";

    private boolean loadSumReportSuccess = false;

    private CellDataSource cellDS;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key registered here needs a matching case in click; an unmatched key is ignored.
        this.addClickListeners("refreshreport", "refreshimg", "openfilter", "noreportplanbillcnt",
                "noreportllsumbillcnt", "reportplanbillcnt", "reportllsumbillcnt");

        this.addItemClickListeners("bar_submit");

        this.addCardEntryListener();
        // Page dimension F7 and filter controls are set up on every listener registration, before
        // any data is bound.
        this.initPageDimF7();
        this.filterControlInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            Object id = this.getModel().getDataEntity().getPkValue();
            Object[] pkId = new Object[]{id};
            switch (operateKey) {
                case "savesumplan":
                    //保存后重新加载
                    this.switchParamLoadChangeReport(SumPlanLoadType.REFRESH, true);
                    break;
                case "upsearch":        //查看上联信息
                    reportPlanSumShowUtil.showReport(this.getView(), pkId);
                    break;
                case "interioroffset":  //内部抵消
                    // A new, unsaved bill has no key and is passed as 0.
                    Long sumId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue())
                            .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    this.getOrCreateReportController().interiorOffset(sumId);
                    break;
                case OFFSETRECORD:      //抵消记录
                    reportPlanSumShowUtil.showRecord(this.getView(), pkId);
                    break;
                case RECORDS:      //业务抵消与穿透
                    reportPlanSumShowUtil.showRecords(this.getView(), pkId);
                    this.refreshSpreadJsButton();
                    break;
                case "unaudit":
                case "audit":
                case "unsubmit":
                    this.refreshSpreadJsButton();
                    break;
                case "submitsumplan":
                    this.submitSumPlan();
                    break;
                case "exportexcel":
                    this.exportExcel();
                    break;
                case "dataverify":
                    this.handleDataVerifyNotify(afterDoOperationEventArgs);
                    break;
                case "showemptyrow":
                    controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getEmptyValRows());
                    break;
                case "hideemptyrow":
                    controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getEmptyValRows());
                    break;
                default:
            }
        }
        String status = (String) this.getModel().getValue("billstatus");
        // Runs whether or not the operation succeeded. The sheet stays editable only in STAGE
        // status.
        SheetUtils.lockSheet(getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    private void saveIfNeed() {
        String status = (String) this.getModel().getValue("billstatus");
        // Only STAGE bills are saved. The remark is always written, but report data only when
        // needSave says so.
        if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            saveRemark();
            if (needSave()) {
                getOrCreateReportController().save();
            }
        }
        // Shown after the transaction block closes.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "ReportPlanSumPlugin_30", "tmc-fpm-formplugin", new Object[0]));
    }

    private void saveRemark() {
        String remark = StringHelper.getStringValue(getModel().getValue("remark"));
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Writes only the remark column of this bill. The primary key is cast to Long, so a key of
        // any other type throws ClassCastException.
        new DataSaveServiceImpl().updateAndCheckResult(() -> "update t_fpm_reportplansum set fremark=? where fid=?",
                Collections.singletonList(pkValue),
                (pk, params) -> _lambda$saveRemark$4(remark, (Long) pk, (List) params));
    }

    /**
     * 判断是否需要保存
     */
    private boolean needSave() {
        // 当前已经加载的管报管理器
        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        // 页面引用的监管报告ID
        Long reportId = getModel().getDataEntity(true).getLong("originalreportids");
        //若不相同则不需保存
        if (!Objects.equals(managerFromCache.getReportId(), reportId)) {
            return false;
        }
        // 报表模板
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // 页面所引用的模板类型
        DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");
        // Assumes reporttype is set; a null value throws NullPointerException here.
        Object reportTypeId = reportTypeDy.getPkValue();
        // 在模板中找到对应模板类型
        Optional<TemplateReportType> first = reportTemplate.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), reportTypeId)).findFirst();
        // The page's report type is not in the cached template, so there are no auxiliary fields
        // to check.
        if (!first.isPresent()) {
            return false;
        }
        TemplateReportType templateReportType = first.get();
        List<AuxiliaryField> auxiliaryFieldList = templateReportType.getAuxiliaryFieldList();
        Optional<AuxiliaryField> any = auxiliaryFieldList.stream()
                .filter(field -> field.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS).findAny();
        //不需要执行偏差分析，也不用填写原因，因此不需要更新
        if (!any.isPresent() && !EmptyUtil.isNoEmpty((Object) reportTemplate.getRemarkFieldList())) {
            return false;
        }
        return true;
    }

    /**
     * 联动 模板业务 与 SpreadJS按钮
     */
    private void refreshSpreadJsButton() {
        // originalreportids is comma separated and only the first id is used, e.g. "101,205" loads
        // report 101. A null value refreshes nothing, and a non-numeric entry throws
        // NumberFormatException.
        Optional<Long> reportId = Arrays.stream(Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"))
                .map(ids -> ids.split(",")).orElse(new String[0])).map(Long::valueOf).findFirst();
        if (reportId.isPresent()) {
            String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
            DynamicObject report = TmcDataServiceHelper.loadSingle(reportId.get(), "fpm_report", selectFields);
            initSpreadJSComponent(report);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initSumPlanParamInfo();
        boolean innerstatus = this.getModel().getDataEntity().getBoolean("offsetornot");
        // offsetornot true maps to innerstatus "2", false to "1". It is set without a change event
        // so the innerstatus branch of propertyChanged does not fire during binding.
        String innerStatusStr = innerstatus ? "2" : "1";
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "innerstatus", innerStatusStr);
        this.selectReport();
        // When the sum report did not load, the analysis card, the org field, the change flag
        // reset and the sheet lock are all skipped.
        if (!loadSumReportSuccess) {
            return;
        }
        //初始化分析报告卡片
        this.initAnalysisReportCard();
        //初始化机构
        String sign = this.getCache().get("org_field_name");
        // org_field_name is cached by refreshPageDim when an ORG dimension matched. The report org
        // id is copied into that page field, so reportorg must not be null here.
        if (EmptyUtil.isNoEmpty(sign)) {
            DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
            this.getView().getModel().setValue(sign, reportOrg.getLong("id"));
        }
        // Cleared after binding so that only later user edits of innerstatus count as a change.
        this.getView().getPageCache().put("innerStatusChange", "false");
        String status = (String) this.getModel().getValue("billstatus");
        SheetUtils.lockSheet(getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    /**
     * 初始化报告
     */
    private void selectReport() {
        Long sumPlanId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue())
                .map(o -> Long.valueOf(o.toString())).orElse(0L);
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        if (Objects.equals(FROM_REFRESH, this.getCache().get(FROM_REFRESH))) {
            sumPlanLoadType = SumPlanLoadType.REFRESH;
            // Removed so that only the load that follows a refresh uses REFRESH.
            this.getCache().remove(FROM_REFRESH);
        }
        this.getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
        if (!loadSumReportSuccess) {
            return;
        }
        this.showOrNotApprovalAmtColBySummaryConfig();
        //行列显示控制
        this.rowAndColVisible(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        IReportVerifyController verifyController = this.getReportVerifyController();
        switch (key) {
            case "submitsumplan":
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.TRUE);
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        verifyController.ruleCheck(checkDTO, args);
                        // On submit, checking stops at the first rule that cancels. Dataverify
                        // cannot stop this way because its args are already cancelled, so it runs
                        // every rule.
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "dataverify":
                // Always cancelled: the rule checks below run here instead of the operation
                // itself. With no rules configured, nothing is saved or checked.
                args.setCancel(true);
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.FALSE);
                if (CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
                    break;
                }
                // The save is triggered before the rule checks run.
                if (this.checkRequire()) {
                    this.getView().invokeOperation("savesumplan");
                }
                for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                    verifyController.ruleCheck(checkDTO, args);
                }
                break;
            case "refresh":
                // This marker is read once by selectReport on the next data bind, which then loads
                // with REFRESH instead of LOAD.
                this.getCache().put(FROM_REFRESH, FROM_REFRESH);
                break;
            case "unsubmit":
            case "unaudit":
                // The first call for unsubmit or unaudit caches the key, cancels itself and
                // re-invokes the same operation followed by refresh; a call that finds the key
                // already cached goes ahead. The key is removed on every pass, so the next user
                // action starts over.
                if (!Objects.equals(getPageCache().get(key), key)) {
                    getPageCache().put(key, key);
                    args.setCancel(true);
                    this.getView().invokeOperation(key);
                    this.getView().invokeOperation("refresh");
                }
                getPageCache().remove(key);
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "refreshreport":
            case "refreshimg":
                this.refreshReport();
                break;
            case "openfilter":
                this.openFilter();
                break;
            case "noreportplanbillcnt":
                this.openReportPlanCardLink("noreportplanbillids");
                break;
            case "noreportllsumbillcnt":
                this.openReportPlanSumCardLink("noreportllsumbillids");
                break;
            case "reportplanbillcnt":
                this.openReportPlanCardLink("reportplanbillids");
                break;
            case "reportllsumbillcnt":
                this.openReportPlanSumCardLink("reportllsumbillids");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is read. This assumes single-row changes.
        Object newValue = changeData[0].getNewValue();
        switch (changeKey) {
            case "custompagemember1":
            case "custompagemember2":
            case "custompagemember3":
            case "innerstatus":
                this.switchReportIfTemplateIdEmpty();
                if ((changeKey.equals("innerstatus"))) {
                    Object oldValue = changeData[0].getOldValue();
                    if (!Objects.equals(newValue, oldValue)) {
                        getView().getPageCache().put("innerStatusChange", "true");
                    }
                }
                break;
            case "detailperiod":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
                break;
            case "offsetornot":
                int count = this.getModel().getEntryRowCount("card_entryentity");
                for (int i = 0; i < count; i++) {
                    // Note the encoding differs from innerstatus: true gives "1" and false gives
                    // "0" on every card row.
                    this.getModel().setValue("cardreportinnerstatus", ((Boolean) newValue) ? "1" : "0", i);
                }
                // Returns before setDataChanged(false), so this edit stays marked as a change.
                return;
            case "showlimit":
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
                return;
            default:
                return;
        }
        // Reached only for page dimension, innerstatus and the passive card fields. These edits
        // are not treated as data changes.
        this.getModel().setDataChanged(false);
    }

    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = this.getPropToTemplateDimMap(reportTemplate);
        this.getView().setVisible(Boolean.FALSE, new String[]{"custompagemember1",  //初始化页面维度标签都隐藏
                "custompagemember2", "custompagemember3"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long dimensionId = reportCalcVal.getDimensionId();
            // The calc value must print as a Long, or NumberFormatException is thrown.
            Long memberId = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrySet = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrySet) {
                String sign = entry.getKey();
                TemplateDim templateDim = entry.getValue();
                List<Long> memberScope = templateDim.getMemberScope();
                // A member goes to the first page field whose member scope contains it. The break
                // at the end means each value fills at most one field.
                if (!memberScope.contains(memberId)) {
                    continue;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{sign});
                BasedataEdit control = (BasedataEdit) this.getControl(sign);
                control.setCaption(new LocaleString(templateDim.getDimensionName()));
                // The org field is recorded only when the dimension id also matches, not just the
                // scope.
                if (templateDim.getDimType() == DimensionType.ORG &&
                        Objects.equals(dimensionId, templateDim.getDimensionId())) {
                    this.getCache().put("org_field_name", sign);
                }
                //变更时赋值不触发属性变更事件
                if (isChange) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), sign, memberId);
                } else {
                    this.getView().getModel().setValue(sign, memberId);
                }
                // Reset after each assignment, so filling page dimensions never marks the bill as
                // changed.
                this.getModel().setDataChanged(false);
                break;
            }
        }
        // The field-to-dimension mapping and system id are cached for later requests on this page.
        this.getView().getPageCache().put("page_dim_mapping_cache",
                FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache",
                reportTemplate.getSystemId().toString());
    }

    public SumPlanHeader getReferIndex(boolean needApprovedAmt) {
        //上联指标
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        String innerStatus = (String) this.getModel().getValue("innerstatus");
        if (EmptyUtil.isNoEmpty(innerStatus)) {
            // innerstatus holds "1" or "2", as set in afterBindData; an empty value leaves the
            // data status unset.
            sumPlanHeader.setDataStatus(Integer.parseInt(innerStatus));
        }
        //需要批复额度时设置是否显示批复额度
        if (needApprovedAmt) {
            // A null showlimit passes null to setShowApprovedAmt.
            sumPlanHeader.setShowApprovedAmt((Boolean) this.getModel().getValue("showlimit"));
        }
        List<Long> pageDimMemberIds = getPageDimMemberIds();
        sumPlanHeader.setPageDimMemberIds(pageDimMemberIds);
        return sumPlanHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate reportTemplate) {
        //初始化分析模板
        if (EmptyUtil.isEmpty(reportTemplate)) {
            String msg = ResManager.loadKDString("当前模板没有数据，无法进行加载预览。",
                    "ReportPlanSumPlugin_15", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        //筛选器行列面板盒子样式
        this.initFilterVisibleFalse();
        this.getView().setVisible(true, "flexpanelap8");
        //过滤展开收起标签
        Label label = (Label) this.getView().getControl("openfilter");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5",
                "tmc-fpm-formplugin", new Object[]{});
        label.setText(close);
        this.getView().getPageCache().put("open_filter", close);
        //设置筛选器
        Long systemId = reportTemplate.getSystemId();
        // Filter dimensions, excluding VI dimensions, ordered by level ascending, are assigned to
        // the controls below in list order. For example, levels 2, 1 and 3 fill filter_row_01 with
        // level 1, filter_row_02 with level 2 and filter_col_01 with level 3.
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        Map<String, TemplateDim> mapperInfo = new HashMap<>(16);
        List<String> list = Arrays.asList("filter_row_01", "filter_row_02", "filter_col_01",
                "filter_col_02", "filter_col_03", "filter_01", "filter_02");
        Integer index = 0;
        for (TemplateDim templateDim : filterDimList) {
            // Only seven controls exist; an eighth filter dimension throws
            // IndexOutOfBoundsException.
            String controlKey = list.get(index);
            mapperInfo.put(controlKey, templateDim);
            this.getView().setVisible(Boolean.TRUE, new String[]{controlKey});
            BasedataEdit filterDim = (BasedataEdit) this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            filterDim.addBeforeF7SelectListener(this.getFilterBeforeF7SelectListener(systemId, templateDim));
            index++;
        }
        // Cached under "filter" so later requests can map each control back to its dimension.
        this.getPageCache().put("filter", FpmSerializeUtil.serialize(mapperInfo));
    }

}
