/*
 * Drives a plan-adjustment bill form whose body is a spreadsheet showing one of the bill's
 * original reports at a time, picked from a card list. Selecting a card, changing a page or filter
 * member, or saving asks the plan-change controller to load the report by adjustment id, report id
 * and page-dimension members. The controller is built with this plugin as its view, so display
 * methods such as refreshBook and refreshPageDim are public. The page cache is the shared state
 * between events: the serialized data manager, cell metadata, the hidden row and column lists, the
 * maximum row and column, and the one-shot flag that stops a programmatic card selection from
 * reloading. After every load, rowAndColVisible recomputes hidden rows and columns from the
 * template type, the adjustment reference choice and the filter fields, and hideRowByMeta then
 * re-applies the metadata's own hidden rows. Submission goes through a confirm dialog, rule
 * checks, a save and the platform submit, in that order.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportPlanAdjustProp;
import kd.tmc.fpm.common.property.ReportPlanProp;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.collections4.MapUtils;

/**
 * Implements both view interfaces because the plan-change controller and the verify controller are
 * both constructed with this instance and call back into it for display work.
 */
public class ReportPlanAdjustPlugin extends AbstractSpreadPlugin implements IPlanChangeManageView, IReportVerifyView {

    private static final String MAIN_REPORT_NUMBER = "MAIN_REPORT_NUMBER";

    /**
     * Created lazily by getOrCreateReportController and kept for the life of this plugin instance;
     * every load, save, update, copy and delete goes through this one object.
     */
    private IPlanChangeManageController planChangeManageController;
    /**
     * Built on first use by getReportVerifyController from the card selected at that moment, and
     * not rebuilt when the user later switches cards.
     */
    private IReportVerifyController verifyController;

    /**
     * Page-cache key for a one-shot "Y"/"N" flag. selectDefaultCard sets it to "Y" when it selects
     * a card itself, and the card row-click listener resets it to "N" and returns early instead of
     * reloading the report.
     */
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";
    /**
     * Lazily wraps a page-cache service keyed by the page id, so cell values and cell metadata
     * written during a load can be read back in later requests for the same page.
     */
    private CellDataSource cellDataSource;
    /**
     * 辅助格适配为普通的填报格、普通格式
     */
    private AuxiliaryCellStyleConvert auxiliaryCellStyleConvert = new AuxiliaryCellStyleConvert();

    /**
     * Key of the spreadsheet control; spreadF7LookUpData also uses it to call the client-side
     * setLookupData method on that same control.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Does nothing for a null or empty list; a single message becomes an error notification, while
     * two or more are joined with newlines into one message box under a shared heading.
     */
    public void showErrMessage(List<String> errMessageList) {
        if(CollectionUtils.isEmpty(errMessageList))
        {
            return;
        }
        if(errMessageList.size() > 1)
        {
            getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin",
            new Object[0]),
                    errMessageList.stream().reduce((a,b)->(a + '\n' + b)).orElseGet(()->""), MessageTypes.Default);
        }else if(errMessageList.size() == 1)
        {
            getView().showErrorNotification(errMessageList.get(0));
        }
    }

    /**
     * A null message is ignored, so callers can pass an operation result's message without
     * checking it.
     */
    public void showSuccessMessage(String successMessage) {
        if(null != successMessage)
        {
            getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        if(null != warnMessage)
        {
            getView().showTipNotification(warnMessage);
        }
    }

    /**
     * Runs when the form registers listeners, before the data is bound. Listeners that depend on
     * the report, such as the page-dimension and filter F7 filters, can only attach when earlier
     * requests have already cached their mapping or data manager.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("refreshreport", "refreshimg",
                "showadjustsubjects", "adjustrollperiod", "adjusttype");
        //添加卡片编辑框钩子
        this.addCardEntryListener();
        // Both values are written by refreshPageDim, so on the page's first request they are
        // absent and the loop below registers nothing.
        String mapperInfoStr = this.getView().getPageCache().get("page_dim_mapping_cache");
        String sysId = this.getView().getPageCache().get("system_id_cache");
        // Keys are the custompagemember control keys and values the template dimension shown in
        // that control.
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        if(EmptyUtil.isNoEmpty(mapperInfo))
        {
            Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
            for(Map.Entry<String, TemplateDim> entry : entries)
            {
                // Each page-dimension control gets its own listener capturing its entry, so the F7
                // list is limited to the members of that control's dimension.
                BasedataEdit pageDim = this.getControl(entry.getKey());
                pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                            TemplateDim templateDim = entry.getValue();
                            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                            // A missing cached system id falls back to 0L so the filter can still
                            // be built; the system id is parsed from its cached string form.
                            QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(()->0L));
                            filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                            // Restricts the list to the template's member scope, so only members
                            // the template allows for this page dimension can be picked.
                            filter.and("id", "in", templateDim.getMemberScope());
                            showParameter.getListFilterParameter().setFilter(filter);
                            showParameter.setShowTitle(false);
                            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
                        });
            }
        }

        //处理明细表期间字段的过滤
        BasedataEdit detailPeriod = this.getControl("detailperiod");
        // The detail-period F7 lists enabled periods of the bill's system and report type whose
        // parent is the bill's report period; it expects bodysys, reportperiod and reporttype to
        // be set on the bill.
        detailPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = this.getModel().getDataEntity().getDynamicObject("bodysys");
            QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
            DynamicObject reportPeriodDy = this.getModel().getDataEntity().getDynamicObject("reportperiod");
            filter.and(new QFilter("parent", "=", reportPeriodDy.getPkValue()));
            DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
            filter.and("reporttype", "=", reportType.getPkValue());
            filter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //查询关联子单据
        addClickListeners("reportplanadjustbill", "openfilter", "adjustrollperiod");

        //过滤维度相关处理
        filterControlInit();

    }


    private void addCardEntryListener() {
        CardEntry cardEntry = this.getControl("card_entryentity");
        // Row clicks drive report switching. A click that leaves more or fewer than one card
        // selected is reduced to the clicked card and triggers only a save, while a single
        // selection loads the clicked card's report.
        cardEntry.addRowClickListener(new RowClickEventListener(){
            @Override
            public void entryRowClick(RowClickEvent evt)
            {
                int row = evt.getRow();
                int[] selectRows = cardEntry.getSelectRows();
                if(selectRows.length != 1)
                {
                    // Forces a single selection on the clicked row, then saves header data while
                    // the bill is in staging status and returns without reloading the report.
                    cardEntry.selectRows(row, true);
                    if(checkRequire())
                    {
                        convertHeadAndDoSave();
                    }
                    return;
                }

                //主子切换调整
                DynamicObjectCollection entryEntity = ReportPlanAdjustPlugin.this
                    .getModel().getEntryEntity("card_entryentity");
                // The card stores the report id; the template type is read from the report record
                // because the card entry itself does not carry it.
                Long reportId = entryEntity.get(row).getLong("cardreportid");
                String reportTemplateTypeProp = "template.templatetype";
                DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", reportTemplateTypeProp,
                        new QFilter[]{new QFilter("id", "=", reportId)});
                String templateType = reportDy.getString(reportTemplateTypeProp);
                String status = ReportPlanAdjustPlugin.this.getModel().getDataEntity().getString("billstatus");
                // For a detail template while the bill status is "A", the delete-rows entry is
                // hidden from the spreadsheet context menu.
                if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue()) && "A".equals(status))
                {
                    final List<String[]> contextMenuItemsEnums = new ArrayList<String[]>() {{
                        add(new String[]{ContextMenuItemsEnum.DELETEROWS.getNumber()});
                    }};
                    ReportPlanAdjustPlugin.this.getSpreadCommandInvoker().hideContextSubMenuItems(null, contextMenuItemsEnums);
                }

                //避免首次加载单据时加载的回调
                Object getPageCache = ReportPlanAdjustPlugin.this.getPageCache().get(INIT_REPORT_FIRST);
                // When selectDefaultCard has just selected a card itself, this click only consumes
                // the flag, so the report that afterBindData or initAdjustParamInfo is loading is
                // not loaded a second time.
                if(Objects.equals(getPageCache, "Y"))
                {
                    ReportPlanAdjustPlugin.this.getPageCache().put(INIT_REPORT_FIRST, "N");
                    return;
                }
                //模板类型
                ReportPlanAdjustPlugin.this.controlShowAdjustSubjectsFieldVisible(templateType, status, false);
                // The "reportname" option makes the controller release the previous report and
                // load the new one without page-dimension members, because members of the old
                // report do not apply to the new one.
                ReportPlanAdjustPlugin.this.switchParamLoadChangeReport("reportname", true);
                // 清空过滤维度
                ReportPlanAdjustProp.FILTER_PROP_LIST.forEach(prop -> {
                    // Filter selections belong to the previous report's dimensions, so they are
                    // cleared before visibility is recomputed for the new report.
                    ReportPlanAdjustPlugin.this.getModel().setValue(prop, null);
                });
                // Visibility must be recomputed after the load, because it reads the data manager
                // and cell metadata that the load writes to the page cache.
                rowAndColVisible();
                hideRowByMeta();
            }
        });
        // A card's hyperlink opens that card's report read-only in a modal fpm_reportplan form,
        // passing the report id as report_id; if several cards are selected, the selection is
        // first reduced to the clicked one.
        cardEntry.addHyperClickListener(hyperLinkClickEvent->
        {
            //默认直接查看当前选中单据
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            int[] selectRows = cardEntry.getSelectRows();
            if(selectRows.length > 1)
            {
                cardEntry.selectRows(rowIndex, true);
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            Long reportId = dynamicObject.getLong("cardreportid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", reportId);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        });
    }

    /**
     * Intercepts operations before they run. Several branches cancel the operation that triggered
     * them and continue through a dialog or another invoked operation instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            //提交前校验操作
            case "submitadjustplan":
                // Submission needs an adjustment reason; with one, a Yes/No confirm with callback
                // id "submit" is shown, and confirmCallBack then invokes "dataverifysubmit".
                String adjustReason = (String)this.getModel().getValue("adjustreason");
                if (StringUtils.isEmpty(adjustReason)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写调整原因。", "ReportPlanAdjustPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {//提交前确认所需调整科目均已调整
                    String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                    this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                    // The original submitadjustplan is always cancelled; the real submit happens
                    // later in beforeDataVerifySubmitOp after the confirm and the rule checks.
                    args.setCancel(true);
                }
            break;
            case "dataverifysubmit":
                beforeDataVerifySubmitOp(args);
                break;
            case "dataverify":
                // The dataverify operation itself is always cancelled; the rule checks below are
                // run through the verify controller on the same args.
                args.setCancel(true);
                IReportVerifyController verifyController = this.getReportVerifyController();
                // Passing false marks these checks as a plain verification and not part of a
                // commit; an empty result means there is nothing to check.
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.FALSE);
                if(CollectionUtils.isEmpty(dataVerifyRuleFilter))
                {
                    break;
                }
                //暂存状态下先保存数据到数据库
                if(checkRequire())
                {
                    // In staging status the bill is saved first so that the checks run against the
                    // current data in the database.
                    this.getView().invokeOperation("saveadjustplan");
                }
                for(ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter)
                {
                    verifyController.ruleCheck(checkDTO, args);
                    if(args.isCancel())
                    {
                        break;
                    }
                }
                break;
            case "audit":
                //判断审核是否确认提示
                String confirmAudit = this.getView().getPageCache().get("confirmAudit");
                // Resets the audit-confirmation flag that confirmCallBack set to "1" just before
                // invoking audit, so the next audit starts without it.
                if("1".equals(confirmAudit)) {
                    this.getView().getPageCache().put("confirmAudit", "0");
                }
                break;
                // 反审核操作不执行任何操作，添加提示信息后，取消操作
            case "unaudit":
                // Unaudit is always refused for adjustment bills; the notification tells the user
                // to start a new adjustment instead.
                this.getView().showTipNotification(ResManager.loadKDString("计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。", "ReportPlanAdjustPlugin_7", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            break;
            default:
            break;
        }
    }

    /**
     * Reacts to finished operations; a null operation result is ignored, and every branch acts
     * only when the operation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult == null)
        {
            return;
        }
        switch(operateKey)
        {
            case "saveadjustplan":
                if(operationResult.isSuccess())
                {
                    // A successful save reloads with the current page members; visibility is then
                    // recomputed from the freshly cached metadata, and the metadata's hidden rows
                    // are re-applied last.
                    saveAndRefresh(true);
                    this.rowAndColVisible();
                    hideRowByMeta();
                }
                break;
            case "upsearch":
                if(operationResult.isSuccess())
                {
                    // The "upsearch" operation opens the bill's main report through trackUp.
                    trackUp();
                }
                break;
            case "dataverify":
                if(operationResult.isSuccess())
                {
                    handleDataVerifyNotify(afterDoOperationEventArgs);
                }
                break;
            case "submit":
            case "audit":
                if(operationResult.isSuccess())
                {
                    // After a submit or audit, the whole form is refreshed so status-dependent
                    // fields and the report show the new state.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "unsubmit":
            case "unaudit":
                if(operationResult.isSuccess())
                {
                    // After unsubmit or unaudit the adjust-subjects field is reset as for a fixed
                    // template with the new status, and the value is set with a normal change
                    // event because the last argument is true.
                    String billStatus = this.getModel().getDataEntity().getString("billstatus");
                    //模板类型
                    this.controlShowAdjustSubjectsFieldVisible(TemplateTypeEnum.FIXED.getValue(), billStatus, true);
                }
                break;
                default:
                break;
        }
    }

    /**
     * Runs when data is bound: builds the report cards and header defaults, loads the default
     * report, selects the default card, shows original report bill numbers, and applies row,
     * column and filter-panel visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initAdjustParamInfo();
        // A new, unsaved bill has no primary key, so 0 is passed as the adjustment id to the
        // controller.
        Long adjustId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map((o)->{
            return Long.valueOf(o.toString());
        }).orElseGet(()->0L);
        Long reportId = this.getReportId();
        this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());
        //选中默认卡片
        this.selectDefaultCard(true, new int[0]);
        //回填原报表编号
        String originalReportIds = (String)this.getModel().getValue("originalreportids");
        // The original report ids are stored comma-separated; their bill numbers are shown joined
        // with ";", for example ids "11,12" become "R-1;R-2" when those are the two bill numbers.
        if(StringUtils.isNotBlank(originalReportIds))
        {
            Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(","))
                    .map(Long::valueOf)
                    .toArray();
            DynamicObjectCollection originalReportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", "id", "billno"),
                new QFilter[] {new QFilter("id", "in", originalReportIdArr)});
            this.getModel().setValue("reportplanadjustbill", originalReportDyColl
                .stream().map(dynamicObject -> {
                    return dynamicObject.getString("billno");
                }).collect(Collectors.joining(";")));
        }
        //加锁
        this.lockAdjustRollPeriodSwitchIfNeed();

        // Must follow the load above, since it reads the data manager and cell metadata that the
        // load caches.
        rowAndColVisible();
        hideRowByMeta();
        //默认收起过滤面板
        getView().setVisible(Boolean.FALSE, "filterflex");
    }

    /**
     * Handles control clicks. Refresh only re-applies row and column visibility without reloading
     * the report, and openfilter toggles the filter panel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch(key)
        {
            case "refreshreport":
            case "refreshimg":
                rowAndColVisible();
                hideRowByMeta();
            break;
            case "openfilter":
                Label label = this.getView().getControl("openfilter");
                // The cached label text records the panel state: when it is empty or equals the
                // expand text, the panel opens and the label switches to the collapse text;
                // otherwise the panel closes.
                String openFilter = this.getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
                String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
                if(EmptyUtil.isEmpty(openFilter) || open.equals(openFilter))
                {
                    openFilter = close;
                    this.getView().setVisible(Boolean.TRUE, "filterflex");
                }else{
                    openFilter = open;
                    this.getView().setVisible(Boolean.FALSE, "filterflex");
                }
                label.setText(openFilter);
                this.getView().getPageCache().put("open_filter", openFilter);
                break;
            default:
            break;
        }
    }

    /**
     * Saves header data first, and only in staging status, so the reload that follows reads the
     * saved state; with refreshReport false the reload is skipped entirely.
     */
    private void saveAndRefresh(boolean refreshReport)
    {
        if(checkRequire())
        {
            convertHeadAndDoSave();
        }
        //刷新报表数据
        this.switchParamLoadChangeReport("", refreshReport);
    }

    private boolean checkRequire()
    {
        // True only for the staging status; saves and the pre-verification save are allowed only
        // in that state.
        String status = this.getModel().getDataEntity().getString("billstatus");
        //是暂存状态允许点击
        if(!Objects.equals(status, BillStatus.STAGE.getNumber()))
        {
            return false;
        }
        return true;
    }

    /**
     * Reacts to field changes using only the first change in the change set. Several branches end
     * by clearing the data-changed flag so that view-only fields do not mark the bill as modified.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch(changeKey)
        {
            case "adjustreference":
                // A null value becomes an empty string; splitting it still yields a one-element
                // set containing "", which never matches the check below.
                String newVal = Optional.ofNullable(newValue).map(o -> o.toString()).orElseGet(()->"");
                Set<String> newSets = Arrays.stream(newVal.split(","))
                        .collect(Collectors.toSet());
                //若选中可用调用金额需要专项选中锁定金额、执行数
                if(EmptyUtil.isNoEmpty(newSets) && newSets.contains(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()))
                {
                    // Choosing the adjusted-available amount also turns on the locked amount and
                    // the executed amount. Setting the value again enters this method once more,
                    // but the set then already holds all three, so nothing is added.
                    newSets.add(PlanChangeReferIndex.LOCKAMT.getValue());
                    newSets.add(PlanChangeReferIndex.REALAMT.getValue());
                    this.getModel().setValue("adjustreference", newSets.stream().collect(Collectors.joining(",")));
                }
                // Changing the reference set only changes which columns are visible, so the bill
                // is not marked as modified.
                getModel().setDataChanged(false);
                break;
            case "showadjustsubjects":
                // showAdjustSubject can reject the change and reset the field itself, in which
                // case no reload is done.
                if(showAdjustSubject(e))
                {
                    saveAndRefresh(true);
                    this.rowAndColVisible();
                    hideRowByMeta();
                    getModel().setDataChanged(false);
                }
            break;
            case "adjustrollperiod":
                saveAndRefresh(true);
                this.rowAndColVisible();
                hideRowByMeta();
                break;
            case "custompagemember1":
            case "custompagemember2":
            // This block has no break, so after the reload it continues into the next group and
            // also clears the data-changed flag.
            case "detailperiod":{
                saveAndRefresh(true);
                this.rowAndColVisible();
                hideRowByMeta();
            }
            case "reportplanadjustbill":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
            case "filter_col_01":
            case "filter_col_02":
            case "filter_row_01":
            case "filter_row_02":
                // These fields only steer the display or are filled by code, so their changes do
                // not mark the bill as modified.
                getModel().setDataChanged(false);
            break;
            default:
                break;
        }
    }

    /**
     * Supplies the data entity for a page opened in create mode: it loads the existing adjustment
     * bill whose id is passed as report_id and uses it as the form's data.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(Objects.isNull(formShowParameter))
        {
            return;
        }
        Long recordId = (Long)formShowParameter.getCustomParam("report_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(recordId, "fpm_reportplan_adjust");
        // Fills the bill-number field from the original report ids before the entity is handed to
        // the form, joined with ";" as in afterBindData.
        String originalReportIds = dynamicObject.getString("originalreportids");
        if(StringUtils.isNotBlank(originalReportIds))
        {
            Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(","))
                    .map(Long::valueOf)
                    .toArray();
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "billno"),
                new QFilter[] {new QFilter("id", "in", originalReportIdArr)});
            if(dynamicObjects.length > 0)
            {
                dynamicObject.set("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dy->dy.getString("billno"))
                    .collect(Collectors.joining(";")));
            }
        }
        e.setDataEntity(dynamicObject);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a page opened from a linked child search initializes its defaults here; other pages
        // rely on afterBindData.
        if(Objects.equals(getView().getFormShowParameter().getCustomParam("param_from_link_search_child"), Boolean.TRUE)){
            //新建初始化默认数据
            initAdjustParamInfo();
        }

    }

    /**
     * Maps the template's non-organization page dimensions to the custompagemember controls, then
     * for each page value shows, captions and fills the control whose member scope contains it.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate)
    {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        // The counter advances only for non-organization dimensions; with page dimensions [ORG,
        // currency, project], currency goes to custompagemember1 and project to custompagemember2.
        int count = 1;
        for(int i=0,size=pageDimList.size();i<size;i++)
        {
            TemplateDim templateDim = pageDimList.get(i);
            if(templateDim.getDimType() != DimensionType.ORG)
            {
                String pageDimSign = String.format("custompagemember%s", count++);
                mapper.put(pageDimSign, templateDim);
            }
        }
        // Both controls start hidden, so only those matched by a page value below become visible.
        getView().setVisible(false, "custompagemember1",
                "custompagemember2");
        for(ReportCalcVal reportCalcVal : reportCalcVals)
        {
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for(Map.Entry<String, TemplateDim> entry : entrys)
            {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject)this.getModel().getValue("reportorg");
                // Only the first mapping whose scope contains the value is used, because of the
                // break below.
                if(ids.contains(id))
                {
                    //与报表组织相同的页面维度隐藏
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    // A page member that equals the report organization stays hidden, since the
                    // organization already determines it.
                    getView().setVisible(!bool, sign);
                    BasedataEdit control = this.getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()));

                    // When isChange is true the value is set without firing property-changed,
                    // which would otherwise save and reload through propertyChanged.
                    if(isChange)
                    {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), sign, id);
                    }else{
                        this.getView().getModel().setValue(sign, id);
                    }
                    getModel().setDataChanged(false);
                    break;
                }
            }
        }
        // Stores the mapping and system id that registerListener reads on later requests to attach
        // member-scope filters to these controls.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    /**
     * Builds the header the controller uses for a load: a fixed list of eight reference indexes,
     * the selected detail-period ids and the adjust-subjects flag.
     */
    public PlanChangeHeader getReferIndex() {
        List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
        referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.PLANAMT);
        referIndexs.add(PlanChangeReferIndex.LOCKAMT);
        referIndexs.add(PlanChangeReferIndex.REALAMT);
        referIndexs.add(PlanChangeReferIndex.AVAILABLEAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT);
        PlanChangeHeader changeHeader = new PlanChangeHeader();
        changeHeader.setReferIndexS(referIndexs);
        // Detail period is a multi-select field, so each row's "fbasedataid.id" holds the selected
        // period id; an empty selection leaves the header's detail periods unset.
        DynamicObjectCollection detailPeriods = this.getModel().getDataEntity().getDynamicObjectCollection("detailperiod");
        if(EmptyUtil.isNoEmpty(detailPeriods))
        {
            List<Long> detailPeriodIds = detailPeriods.stream().filter(Objects::nonNull)
                .map(o->{
                    return o.getLong("fbasedataid.id");
                }).collect(Collectors.toList());
            changeHeader.setDetailPeriods(detailPeriodIds);
        }
        Boolean showAdjustSubjects = (Boolean)this.getModel().getValue("showadjustsubjects");
        changeHeader.setShowAdjustSubjects(showAdjustSubjects);
        return changeHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * Called with the spreadsheet book after a load; a null book means the adjustment has no data
     * and only an error message is shown.
     */
    public void refreshBook(Book book) {
        if(null == book)
        {
            String msg = ResManager.loadKDString("当前计划调节表无数据，无法加载预览。", "ReportPlanAdjustPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }

        // Recomputes which columns hold the adjustment amount, adjusted-available amount and
        // after-adjustment amount, and caches them under cellColMarkInfo.
        markFlagOfCol(book);

        //缓存有效值
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        // The previous extent, 0 when absent, is handed to the initialization command so the area
        // drawn by the last report can be covered before the new book is drawn.
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);

        //刷新报表，将book传入，并且缓存对应的bookview，注意最大值重置
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols)
                .generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();

        List<Cell> cacheCells = book.getSheet().getCellList();
        // A data amount cell with the background "#DFE6FA" counts as an adjustment item; the
        // result is cached for showAdjustSubject.
        boolean existAdjustSubjects = cacheCells.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .filter(cell -> cell.getCellType() == CellTypeEnum.AMOUNT)
                .anyMatch(cell -> Objects.equals(cell.getStyleInfo().getBkc(), "#DFE6FA"));
        FpmPageCacheHelper.setCacheData(getView(), "exist_adjust_subject_cache", existAdjustSubjects);
        // The new maximum row and column are cached for the next refresh and for cellValueUpdate;
        // this expects the sheet to contain at least one row and one column.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * Pushes changed cells to the spreadsheet through the update-cell command chain.
     */
    public void updateCell(List<Cell> cells) {
        //cacheBook格式化
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true)
                .generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    /**
     * Handles values typed in the spreadsheet. Cells outside the cached data area are dropped
     * first; widget cells are forwarded to the controller's copy, while ordinary cells are
     * converted and sent to the controller's update.
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        CellDataSource cellDataSource = this.getOrCreateCellDataSource();
        events.removeIf(event1 ->
                !cellDataSource.checkBounds(event1.getCell().getRow(), event1.getCell().getCol())
        );
        //过滤出对应的需要跳转单据前复制的值
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o -> {
                    Cell originCell1 = cellDataSource.getCell(o.getCell().getRow(), o.getCell().getCol());
                    if (EmptyUtil.isEmpty(originCell1)) {
                        return false;
                    }
                    final CellTypeEnum cellType1 = originCell1.getCellType();
                    return cellType1 == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType1
                            || CellTypeEnum.MUTITYPEWIDGET == cellType1;
                }).map(o -> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue()))
                .collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(copyDataBaseCellSources))
        {
            this.getOrCreateReportController().copy(copyDataBaseCellSources);
        }
        //缓存有效值
        int maxRow = FpmPageCacheHelper.getCacheData(this.getView(),
                "currenttable_maxrow_cache", Integer.class);
        // These reads unbox the cached extent, so refreshBook must already have stored it for this
        // page.
        int maxCol = FpmPageCacheHelper.getCacheData(this.getView(),
                "currenttable_maxcol_cache", Integer.class);
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = cellDataSource.getCell(event.getCell().getRow(), event.getCell().getCol());
            // A cell with no stored metadata only widens the cached extent; for example, a cached
            // maxRow of 20 and an edit in row 25 raise maxRow to 25.
            if (EmptyUtil.isEmpty(originCell)) {
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            CellTypeEnum cellType = originCell.getCellType();
            //F7/下拉框/多类型控件及汇总格不在此处更新
            if (cellType != CellTypeEnum.F7WIDGET
                    && CellTypeEnum.DOWNBOXWIDGET != cellType
                    && CellTypeEnum.MUTITYPEWIDGET != cellType
                    && !originCell.isSummary()) {
                // Summary cells are skipped as well; any failure while converting a value aborts
                // the whole batch as a business exception carrying the original message.
                try {
                    CellUpdateResult updateCellInfo = null;
                    updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell)
                            .update();
                    cellUpdateResults.add(updateCellInfo);
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }

            }
        }
        //输出错误结果
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull)
                .filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg()))
                .map(CellUpdateResult::getErrMsg)
                .collect(Collectors.toList());
        // Errors of individual cells are shown, but the cells that did convert are still sent to
        // the controller below.
        this.showErrMessage(failureMsgs);

        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull)
                .map(CellUpdateResult::getCell)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(updateCells)) {
            this.getOrCreateReportController().update(updateCells);
        }

        //重设有效值
        FpmPageCacheHelper.setCacheData(this.getView(),
                "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(this.getView(),
                "currenttable_maxcol_cache", maxCol);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the controller's data for this page when the page is closed.
        this.getOrCreateReportController().release();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // Result of the spreadsheet F7 list opened by spreadF7Click: only the first selected
        // primary key is used, and the cell position comes from what spreadF7Click cached.
        if("spreadjs_f7winclose_callback".equals(key))
        {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
            if(returnData == null || returnData.size() == 0)
            {
                return;
            }
            Long id = (Long)returnData.getPrimaryKeyValues()[0];
            Cell currCell = FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"), Cell.class);
            CacheCell cell = this.getOrCreateCellDataSource().getCell(currCell.getRow(), currCell.getCol());
            // The widget value of the cell names the entity to query, so the selected record's
            // name becomes the display text while its id becomes the value.
            DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name",
                    new QFilter("id", "=", id).toArray());
            cell.setDisplayValue(selectDataDy.getString("name"));
            cell.setNewValue(id);
            cell.setValue(id);
            //更新对应的数据
            this.getOrCreateReportController().update(Collections.singletonList(cell));
        }
        // Closing the verification result dialog: only results that came from a commit continue,
        // and a submit happens only when no rule has the DISABLE check effect.
        if("dataverify".equals(key))
        {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if(CollectionUtils.isEmpty(returnData))
            {
                return;
            }
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if(CollectionUtils.isEmpty(notifyDTOList))
            {
                return;
            }
            boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
            if(!commit){
                return;
            }
            boolean anyMatch = notifyDTOList.stream().anyMatch(item ->
                    ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
            if(!anyMatch){
                //无禁止项时保存并提交
                convertHeadAndDoSave();
                OperationResult submitOpResult = this.getView().invokeOperation("submit");
                if(submitOpResult.isSuccess()) {
                    updateCardView(false, true);
                } else {
                    updateCardView(false, false);
                }

            }
        }
    }

    /**
     * Stores the pending delete event in the page cache and asks for confirmation; row indexes are
     * shown 1-based, so rows [0, 4] are presented as "1,5".
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);
        List<Integer> rows = (List)event.getParams();
        String rowsStr = rows.stream().map(o->{
            return String.format("%s", o+1);
        }).collect(Collectors.joining(","));
        //缓存删除信息
        this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("表头行不能删除，确定删除%s行吗？", "ReportPlanPlugin_7",
                "tmc-fpm-formplugin", new Object[0]), rowsStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    /**
     * Dispatches confirm results by callback id; each action runs only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult messageBoxResult = event.getResult();
        if("deleteRows".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxResult))
        {
            // The delete event is read back from the page cache because the confirm answer arrives
            // in a later request than the deleteRows call.
            AskExecuteEvent askEvent = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleteRows"),
                    AskExecuteEvent.class);
            this.getOrCreateReportController().deleteRows(askEvent);
        }
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(messageBoxResult)) {
            // Continues the submit flow started by submitadjustplan; beforeDataVerifySubmitOp does
            // the actual checks and submit.
            getView().invokeOperation("dataverifysubmit");
        }

        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(messageBoxResult)) {
            // The flag marks the audit as confirmed; beforeDoOperation for audit resets it to "0".
            this.getView().getPageCache().put("confirmAudit","1");
            this.getView().invokeOperation("audit");
            updateCardView(false, true);
        }
    }

    /**
     * Rebuilds the card list from the bill's original report ids and reloads the report only when
     * isRefreshReport is true; with resetSelectedCard false, the current card selection is kept.
     */
    private void updateCardView(boolean isRefreshReport, boolean resetSelectedCard){
        Optional<String> originReportIdsOP = Optional.ofNullable(
            this.getModel().getDataEntity().getString("originalreportids")
        );
        if(!originReportIdsOP.isPresent()){
            return;
        }
        String reportIds = originReportIdsOP.get();
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList()
            : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
            String.join(",", ReportProp.loadAdjustBillReportCardProps()),
            new QFilter[]{
                new QFilter("id", "in", originalReportIdList)
            });
        this.initCardEntryEntityAndGetDefaultReport(reportDyColl, resetSelectedCard);
        switchParamLoadChangeReport("", isRefreshReport);
    }

    /**
     * Opens a list form for an F7 cell whose widget value names the base-data entity, applies the
     * controller's filters for that cell, and caches the cell position for closedCallBack.
     */
    public void spreadF7Click(int row, int col) {
        Cell cell = this.getOrCreateCellDataSource().getCell(row, col);
        if(cell == null)
        {
            return;
        }
        String billSign = Optional.ofNullable(cell.getWidgetValue()).map((o)->{
            return o.toString();
        }).orElseGet(()->null);
        if(EmptyUtil.isEmpty(billSign))
        {
            return;
        }
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();

        List<QFilter> f7Filters = ((PlanChangeManageController)this.getOrCreateReportController()).getF7Filter(row, col, null);
        //判断是否是包含name与number的基础资料、界面展示选中
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign))
        {
            // Bank category and business partner are exempt; any other entity without both a name
            // and a number property gets the always-false filter 1 != 1, so its list shows no
            // rows.
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            //只取包含number和name的
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty))
            {
                f7Filters.add(new QFilter("1","!=", 1));
            }
        }
        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);

        //缓存当前点击的cell信息
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * Supplies the candidate list while a spreadsheet cell is typed into. F7 cells query the named
     * entity, while drop-down and multi-type cells list their own options.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell cell = this.getOrCreateCellDataSource().getCell(args.getR(), args.getC());
        if(cell == null)
        {
            return;
        }

        //获取对应的候选数据
        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;
        if(cellType == CellTypeEnum.F7WIDGET)
        {
            Object billSign = cell.getWidgetValue();
            if(billSign == null || billSign.toString().isEmpty())
            {
                return;
            }
            params = queryBaseDataInfo(billSign, args);
        }else if(cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET){
            // Each option becomes [value, value, key], matching the [id, number, name] order that
            // queryBaseDataInfo uses for F7 rows.
            Map<String,Object> comboxValues = (Map<String,Object>)cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for(Map.Entry<String, Object> entry : entries)
            {
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }
        // Any other cell type leaves params null, and that null is still sent as data with the row
        // and column.
        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[] {f7Params});
    }

    /**
     * Returns at most 20 rows of [id, number, name] for the typed text; the typed value is trimmed
     * and is expected to be non-null.
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args)
    {
        List<Object> result = new ArrayList<>(20);
        //判断是否是包含name与number的基础资料、界面展示选中
        String nameProperty = "name";
        String numberProperty = "number";
        //银行类别和往来单位使用默认的name和number
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign))
        {
            // Entities other than bank category and business partner use their metadata's name and
            // number properties; when either is empty, the empty result is returned without
            // querying.
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }
        //只取包含number和name的
        if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty))
        {
            return result;
        }
        List<QFilter> f7Filters = ((PlanChangeManageController)this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
        DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), String.join(",",
                        "id",
                        nameProperty,
                        numberProperty),
                f7Filters.toArray(new QFilter[0]), "", 20);
        for(DynamicObject element : elements)
        {
            List<Object> param = new ArrayList<>(3);
            param.add(element.getString("id"));
            param.add(element.getString(numberProperty));
            param.add(element.getString(nameProperty));
            result.add(param);
        }
        return result;
    }

    /**
     * Writes the item picked from the inline F7 list into the controller and redraws that cell; a
     * pick with neither name nor number is ignored.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        if(EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber()))
        {
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        // The id arrives as a value whose string must parse as a long. An id of 0 means the item
        // has no record id, so its number is stored; for example, id "0" with number "X01" stores
        // "X01".
        Object value = arg.getId();
        //id为0时使用number作为标识
        value = !Long.valueOf(value.toString()).equals(0L)?value: arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);
        //更新对应的数据
        this.getOrCreateReportController().update(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false)
                .generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /**
     * Lazily creates the single controller for this plugin instance, passing this plugin as the
     * view it calls back.
     */
    protected IPlanChangeManageController getOrCreateReportController() {
        if(null == planChangeManageController)
        {
            planChangeManageController =  new PlanChangeManageController(this);
        }
        return planChangeManageController;
    }

    // 初始化过滤单据相关信息
    private void initAdjustParamInfo()
    {
        // Fills the card list from the original report ids, takes amount unit, exchange-rate table
        // and exchange-rate date from the default report, sets up the reference combo,
        // adjust-subjects visibility and toolbar. Without stored ids it shows an error.
        DynamicObject defaultReportDy = null;
        Optional<String> originReportIdsOP = Optional.ofNullable(
                this.getModel().getDataEntity().getString("originalreportids")
        );
        if(originReportIdsOP.isPresent())
        {
            String reportIds = originReportIdsOP.get();
            List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList()
                    : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                            String.join(",", ReportProp.loadAdjustBillReportCardProps()),
                            new QFilter[]{
                                    new QFilter("id", "in", originalReportIdList)
                            });
            // Passing true resets the card selection to the first card, which is the main report
            // when it is among the originals.
            defaultReportDy = this.initCardEntryEntityAndGetDefaultReport(reportDyColl, true);
            //隐藏明细报/日期
            getView().setVisible(false, "detailperiod");
            DynamicObject reportType = (DynamicObject)this.getModel().getValue("reporttype");
            String detailReportType = reportType.getString("orgreporttype");
            // The detail-period field is shown only when the report type has a non-blank
            // orgreporttype.
            if(EmptyUtil.isNoEmpty(detailReportType.trim())){
                getView().setVisible(true, "detailperiod");
            }

            //默认第一单据的金额单位、汇率体系、日期
            String amount = defaultReportDy.getString("template.amountunit");
            // The amount unit comes from the default report's template and cannot be edited;
            // values are set without marking the bill as modified.
            this.getView().setEnable(Boolean.valueOf(false), "amountunit");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit",
                    amount);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "exratetable",
                    defaultReportDy.getString("exratetable.name"));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "exchangeratedate",
                    defaultReportDy.getDate("exchangeratedate"));

            // 调整参照设置下拉框（根据状态进行过滤）
            ComboEdit referIndex = this.getView().getControl("adjustreference");
            List<ComboItem> referIndexItems = new ArrayList<>(16);
            String status = this.getModel().getDataEntity().getString("billstatus");
            // Once the bill is audited only the plan amount remains selectable as a reference.
            for(PlanChangeReferIndex refer : PlanChangeReferIndex.getIsChoiceReferIndex())
            {
                //审核后仅保留计划金额
                if(BillStatusEnum.AUDIT.getValue().equals(status) &&
                refer != PlanChangeReferIndex.PLANAMT) {
                    continue;
                }
                ComboItem comboItem = new ComboItem(new LocaleString(refer.getName()), refer.getValue());
                referIndexItems.add(comboItem);
            }
            referIndex.setComboItems(referIndexItems);

            //控制仅固定模板显示调整项、并设置默认参照
            String templateType = defaultReportDy.getString("template.templatetype");
            controlShowAdjustSubjectsFieldVisible(templateType, status, false);

            //挂载工具栏和右键菜单，明细表包含删除行
            List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
            // Detail templates additionally get the delete-rows item in the toolbar and context
            // menu.
            if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue()))
            {
                extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            }
            ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                    .generatorChain(this.getSpreadCommandInvoker());
            spreadCommand.execCommand();
            return;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表",
                "ReportPlanAdjustPlugin_3", "tmc-fpm-formplugin", new Object[0]));
    }
    /**
     * 初始化卡片信息并返回一个默认主表
     */
    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObjectCollection reportDyColl,
                                                                        boolean resetSelectedCard){
        // Rebuilds the card entries from the queried reports with the main report first. The
        // previously selected rows, or the position of the report the cached data manager last
        // loaded, decide which card selectDefaultCard keeps.
        CardEntry cardEntry = this.getControl("card_entryentity");
        int[] currCardEntrySelectRows = cardEntry.getSelectRows();
        Long reportId = 0L;
        int index = 0;
        // The cached data manager tells which report was loaded last, so its card can be
        // reselected after the list is rebuilt.
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        if(!StringUtils.isEmpty(managerJson)) {
            IReportDataManagerV2 managerV2 = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
            reportId = managerV2.getReportId();
        }
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        // The card rows are rebuilt from scratch each time, so their order follows the sort below
        // and not any earlier order.
        cardEntryEntity.clear();
        //主单据靠前展示
        List<DynamicObject> reportList = reportDyColl.stream()
            .sorted(Comparator.comparing(this::getReportScore))
            .collect(Collectors.toList());

        // Filling the card rows must not mark the bill as modified, so the flag is captured here
        // and restored after the loop.
        boolean dataChanged = getModel().getDataChanged();
        for (int i = 0; i < reportList.size(); i++) {
            DynamicObject report = reportList.get(i);
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportnumber", report.getString("billno"));
            dynamicObject.set("cardreportid", report.getString("id"));
            if(NumberUtils.equals(reportId, report.getLong("id"))) {
                index = i;
            }
        }
        // 重置dataChanged
        getModel().setDataChanged(dataChanged);

        // The default report is the first after sorting; this assumes at least one report was
        // found.
        DynamicObject defaultReportDy = reportList.get(0);
        // With nothing selected, the card of the last loaded report is used, or the first card
        // when that report is not among them.
        if(currCardEntrySelectRows.length == 0) {
            currCardEntrySelectRows = new int[] {index};
        }
        selectDefaultCard(resetSelectedCard, currCardEntrySelectRows);
        return defaultReportDy;
    }

    /**
     * Refreshes the card view and selects a card. Only the reset path, also taken when no rows are
     * passed, selects the first card and sets the flag that makes the row-click listener skip one
     * reload.
     */
    private void selectDefaultCard(boolean resetSelectedCard, int[] currCardEntrySelectRows) {
        logger.info("每次选择时参数-resetSelectedCard[{}]-currCardEntrySelectRows[{}]", resetSelectedCard
                , Arrays.stream(currCardEntrySelectRows).mapToObj(Integer::valueOf).map(String::valueOf).collect(Collectors.joining("#")));
        getView().updateView("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        //避免在界面重复重置默认回调
        if(resetSelectedCard || currCardEntrySelectRows.length == 0){
            getPageCache().put(INIT_REPORT_FIRST, "Y");
            cardEntry.selectRows(0, true);
        }else{
            int curCardIdx = currCardEntrySelectRows[0];
            cardEntry.selectRows(curCardIdx, true);
        }
    }

    /**
     * 主单据靠前
     */
    private int getReportScore(DynamicObject report)
    {
        // Scores the main report 0 and all others 1; used as the sort key so the main report comes
        // first while the others keep their query order.
        if(Objects.equals(report.getString("id"),
        this.getModel().getDataEntity().getString("mainreportid"))) return 0;
        else return 1;
    }
    /**
     * 切换参数加载不同的报表
     */
    public void switchParamLoadChangeReport(String option, boolean sameReportIdNeedRefresh) {
        // A bill without an id yet loads with adjustment id 0.
        Long adjustId = Optional.ofNullable(this.getModel().getValue("id")).map((o) -> {
            return Long.valueOf(o.toString());
        }).orElseGet(() -> {
            return 0L;
        });
        //无需刷新时直接返回
        if(!sameReportIdNeedRefresh)
        {
            // With sameReportIdNeedRefresh false nothing is loaded; saveAndRefresh(false) and
            // updateCardView rely on this to skip the reload.
            return;
        }
        Long reportId = getReportId();
        if(EmptyUtil.isEmpty(reportId))
        {
            return;
        }
        // "reportname" is used when switching cards: the controller releases its current data and
        // loads the report without page members; any other option reloads with the current
        // page-dimension members.
        if(option.equals("reportname")){
                this.getOrCreateReportController().release();
                this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());
        }else
        {
            this.getOrCreateReportController().load(adjustId, reportId, getPageDimMemberIds(), this.getView().getPageId());
        }
    }

    /**
     * Resolves the report to load: with no cards, the first stored original id, or 0 when none;
     * with cards, the selected card, falling back to the first card when nothing is selected or
     * the selected card's id is zero.
     */
    private Long getReportId() {
        //获取当前选中卡片对应的报表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        if(CollectionUtils.isEmpty(entryEntity)) {
            String ids = this.getModel().getDataEntity().getString("originalreportids");
            if(StringUtils.isEmpty(ids)) {
                return 0L;
            }
            return Long.parseLong(ids.split(",")[0]);
        } else {
            CardEntry cardEntry = this.getControl("card_entryentity");
            int[] selectRows = cardEntry.getSelectRows();
            if(selectRows == null || selectRows.length == 0) {
                return entryEntity.get(0).getLong("cardreportid");
            }
            Long reportId = entryEntity.get(selectRows[0]).getLong("cardreportid");
            if(NumberUtils.equalsZero(reportId)) {
                return entryEntity.get(0).getLong("cardreportid");
            }
            return reportId;
        }
    }
    /**
     * Returns the report organization id followed by whichever custom page members are set; for
     * example org 100 with only custompagemember2 = 7 gives [100, 7].
     */
    private List<Long> getPageDimMemberIds()
    {
        List<Long> pageDimS = new ArrayList<>(2);
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimS.add(reportOrgId);
        Long pageMember1 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember1"))
                .map((o)->{
                    return Long.valueOf(o.getPkValue().toString());
                }).orElseGet(()->{
                    return null;
                });
        if(EmptyUtil.isNoEmpty(pageMember1)){
            pageDimS.add(pageMember1);
        }
        Long pageMember2 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember2"))
                .map((o)->{
                    return Long.valueOf(o.getPkValue().toString());
                }).orElseGet(()->{
                    return null;
                });
        if(EmptyUtil.isNoEmpty(pageMember2)){
            pageDimS.add(pageMember2);
        }
        return pageDimS;
    }

    //保存头需要后台的值类型全部转为数字或者枚举类型等值
    private void convertHeadAndDoSave() {
        // Converts the header into the controller's record, with the adjust type looked up as an
        // enum, the current user as creator and the comma-separated original report ids parsed as
        // longs, then saves it through the controller.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        PlanChangeRecord planChangeRecord = new PlanChangeRecord();
        planChangeRecord.setId((Long) dataEntity.getPkValue());
        planChangeRecord.setAdjustType(ITypeEnum.getByNumber(dataEntity.getString("adjusttype"), AdjustType.class));
        planChangeRecord.setCreatorId(String.valueOf(RequestContext.get().getCurrUserId()));
        planChangeRecord.setApplyDate(dataEntity.getDate("applydate"));
        planChangeRecord.setOriginalReportIdList(Arrays.stream(dataEntity.getString("originalreportids").split(","))
                .map(Long::valueOf).collect(Collectors.toList())); //设置调整报表列表
        planChangeRecord.setAdjustReason(dataEntity.getString("adjustreason"));
        planChangeRecord.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amountunit")));
        planChangeRecord.setAdjustRollPeriod(dataEntity.getBoolean("adjustrollperiod"));
        this.getOrCreateReportController().save(planChangeRecord);
    }

    /**上查
     *
     */
    private void  trackUp()
    {
        // Opens the main report in its report-plan view.
        Object reportId = this.getModel().getValue("mainreportid");
        ReportShowHelper.showReportPlanView(getView(), reportId,false);
    }

    /**
     * 初始化spreadJS
     */
    private void initSpreadJSComponent(DynamicObject report) {
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        if(EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue()))
        {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                .generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    /**
     * 查询并标记调整金额、调整后可用金额、调整后金额列的索引
     * @param book 如果传入代表重新计算标记、若为空则读缓存数据
     */
    private Map<String, Set<Integer>> markFlagOfCol(Book book)
    {
        // With a book, finds column-header cells whose trimmed text equals the names of the three
        // adjustment indexes and caches their column sets under cellColMarkInfo; without a book,
        // returns the cached map.
        Map<String, Set<Integer>> markMap = null;
        if(EmptyUtil.isNoEmpty(book))
        {
            markMap = new HashMap<>(16);
            //列维度单元格
            List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS).collect(Collectors.toList());
            Set<Integer> adjustAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim()
                .equals(PlanChangeReferIndex.ADJUSTAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
            Set<Integer> adjustedAvaAmtCols = colDimsLst.stream().filter(cell ->
                cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);
            Set<Integer> afterAdjAmtCols = colDimsLst.stream().filter(cell ->
                cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);

            //存储下来，便于后续操作
            this.getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
        }else {
            markMap = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("cellColMarkInfo"), Map.class);
        }
        return markMap;
    }

    /**
     * 过滤维度相关处理
     */
    private void filterControlInit() {

        // All filter fields start hidden; only those assigned to a filter dimension below are
        // shown.
        ReportPlanAdjustProp.FILTER_PROP_LIST.forEach(prop -> {
            this.getView().setVisible(Boolean.FALSE, prop);
        });

        // 获取报表模板
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        // Reads the template from the data manager a previous load cached, so the filter fields
        // are set up only from the second request of the page on.
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        // Before the first load nothing is cached yet, which counts as no template.
        ReportTemplate reportTemplate = Optional.ofNullable(reportDataManager).map(IReportDataManagerV2::getReportTemplate).orElse(null);
        if (EmptyUtil.isEmpty(reportTemplate)) {
            return;
        }

        Long systemId = reportTemplate.getSystemId();
        if (EmptyUtil.isEmpty(reportTemplate.getAllTemplateDim())) {
            return;
        }
        // 删除非过滤维度、排除虚拟维度、根据层级排序
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        // Column and row filter dimensions are numbered separately in level order, so the
        // lowest-level column filter dimension gets filter_col_01 and the next filter_col_02.
        int colFilterIndex = 1;
        int rowFilterIndex = 1;

        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            // 设置控件
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Filter dimensions that are neither column nor row dimensions get no control.
                continue;
            }
            this.getView().setVisible(true, controlKey);
            BasedataEdit filterDim = (BasedataEdit) this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            // The listener captures this dimension and the system id so each filter field lists
            // only members of its own dimension.
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                filter.and("dimension", "=", templateDim.getDimensionId());
                // 期间维度取成员范围下的子期间，无子期间时取成员范围本身
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    // For a period dimension the list offers the child periods of the member
                    // scope, for example months under a selected quarter; only when there are none
                    // does it offer the scope members themselves.
                    DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", "id",
                            new QFilter[]{new QFilter("parent", "in", templateDim.getMemberScope())});
                    List<Long> idList = query.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                    if(CollectionUtils.isEmpty(idList)) {
                        filter.and("id", "in", templateDim.getMemberScope());
                    } else {
                        filter.and("id", "in", idList);
                    }
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]),
                        templateDim.getDimensionName()));
            });
        }
    }
    /**
     * 行列可见性控制
     */

    private void rowAndColVisible() {
        // Expects the data manager to be cached by a previous load. Fixed and detail templates
        // hide rows and columns in different ways, and each branch also re-shows what was hidden
        // last time.
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        FundPlanSystem system = reportDataManager.getSystem();
        CacheCellMeta meta = this.getOrCreateCellDataSource().getMeta();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (reportTemplate.getTemplateType().isFixed()) {
            this.fixReportRowAndColVisible(meta, reportTemplate, system);
        }
        if(reportTemplate.getTemplateType().isDetail()) {
            this.detailReportRowAndColVisible(meta, reportTemplate, system, reportDataManager);
        }
    }

    /**
     * 弹出校验结果界面
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter){
        // Opens the rule-check result dialog modally with the callback id "dataverify", so
        // closedCallBack can save and submit when the check came from a commit.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * After a plain verification, a non-empty operation message is shown as success; otherwise the
     * interaction context's parameters open the rule-check result dialog.
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args){
        OperationResult operationResult = args.getOperationResult();
        if(!StringUtils.isEmpty(operationResult.getMessage())){
            this.showSuccessMessage(operationResult.getMessage());
            return;
        }
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if(null == interactionContext)
        {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if(CollectionUtils.isEmpty(customShowParameter))
        {
            return;
        }
        // Marks the result as not coming from a commit, and the dialog gets no close callback, so
        // no save or submit follows this dialog.
        customShowParameter.put("fromCommit", String.valueOf(false));

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    /**
     * Creates the verify controller on first use from the first selected card's report id, and
     * without a report id when that id is empty; it expects at least one card to be selected.
     */
    protected IReportVerifyController getReportVerifyController() {
        if(null == verifyController)
        {
            CardEntry cardEntry = this.getControl("card_entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
            DynamicObject dynamicObject = entryEntity.get(cardEntry.getSelectRows()[0]);
            Long reportId = dynamicObject.getLong("cardreportid");
            if(EmptyUtil.isNoEmpty(reportId))
            {
                verifyController = new ReportVerifyControllerImpl(this,reportId);
            }else {
                verifyController = new ReportVerifyControllerImpl(this);
            }
        }
        return verifyController;
    }

    /**
     * 校验数据初始化（加载预制条件、用于数据校验和规则校验的区分过滤）
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(IReportVerifyController verifyController, boolean commit) {
        //初始化校验数据
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The cached data-manager JSON is passed so the rule checks use the report data the page
        // has loaded; commit separates submit checks from plain verification.
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        return ReportRuleCheckHelper.initRuleCheckDTOForAdjustPlan(Collections.singletonList(dataEntity), verifyController, managerJson, Boolean.FALSE, commit);
    }

    /**
     * Created lazily per plugin instance; the page-cache service keyed by page id is what makes
     * cell data persist between requests.
     */
    private CellDataSource getOrCreateCellDataSource(){
        if(cellDataSource == null){
            cellDataSource = new CellDataSource(new FpmPageCacheService(getPageId()));
        }
        return cellDataSource;
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * 控制调整项显隐、可编辑、以及对应值
     * @param propertyChanged 是否在属性改变时调用
     */
    private void controlShowAdjustSubjectsFieldVisible(String templateType, String billStatus, boolean propertyChanged) {
        // With propertyChanged true the value is set normally, so propertyChanged and
        // showAdjustSubject run; otherwise the value is set inside beginInit/endInit and the field
        // is redrawn without change events.
        BiConsumer<Boolean, Boolean> biConsumer = (init, val) -> {
            if(propertyChanged) {
                this.getModel().setValue("showadjustsubjects", val);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue("showadjustsubjects", val);
                this.getView().updateView("showadjustsubjects");
                this.getModel().endInit();
            }
        };
        // Only fixed templates offer the switch: it is visible and off in saved status, visible
        // and on in submitted status, and hidden and off for other statuses and other template
        // types.
        if (!Objects.equals(TemplateTypeEnum.FIXED.getValue(), templateType)) {
            this.getView().setVisible(false, "showadjustsubjects");
            biConsumer.accept(propertyChanged, Boolean.FALSE);
            return;
        }
        if(Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            this.getView().setVisible(true, "showadjustsubjects");
            biConsumer.accept(propertyChanged, Boolean.FALSE);
            return;
        }
        if(Objects.equals(BillStatusEnum.SUBMIT.getValue(), billStatus)) {
            this.getView().setVisible(true, "showadjustsubjects");
            biConsumer.accept(propertyChanged, Boolean.TRUE);
            return;
        }

        // 其他状态隐藏调整项
        this.getView().setVisible(false, "showadjustsubjects");
        biConsumer.accept(propertyChanged, Boolean.FALSE);
    }

    /**
     * 获取明细报滚动期间行
     */
    private List<Integer> getRollPeriodRow4DetailTemp(IReportDataManagerV2 reportDataManager, ReportTemplate reportTemplate) {
        // Only detail templates whose column dimensions include a period dimension can have
        // roll-period rows; anything else yields no rows.
        if(reportTemplate.getTemplateType() != TemplateType.DETAIL){
            return Collections.emptyList();
        }
        Optional<TemplateDim> periodTplDimOpt = reportTemplate.getColDimList().stream()
                                        .filter(item -> item.getDimType().isPeriodDim())
                                        .findAny();
        if(!periodTplDimOpt.isPresent()){
            return Collections.emptyList();
        }
        TemplateDim periodTplDim = periodTplDimOpt.get();
        TemplateDim mustInputTplDim;
        // With the period dimension expanded into columns there is no single period column, so the
        // test uses a visible, non-virtual, non-period, non-detail column dimension that the
        // system marks as must-input.
        if(periodTplDim.isExpand()){  // 期间维度展开，查找必填非期间列（判断是否存在必填项）
            FundPlanSystem fundPlanSystem  = reportDataManager.getSystem();
            Map<Long, Dimension> systemDimMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            Optional<TemplateDim> mustInputTplDimOpt = reportTemplate.getColDimList().stream()
                    .filter(TemplateDim::isVisible)
                    .filter(tplDim -> !tplDim.isViDim())
                    .filter(tplDim -> !tplDim.getDimType().isPeriodDim())
                    .filter(tplDim -> !tplDim.isDetailDim())
                    .filter(tplDim -> systemDimMap.get(tplDim.getDimensionId()).isMustInput())
                    .findAny();
            if(!mustInputTplDimOpt.isPresent()){
                return Collections.emptyList();
            }
            mustInputTplDim = mustInputTplDimOpt.get();
        } else {  // 期间维度未展开，查找期间列
            mustInputTplDim = periodTplDim;
        }

        // 获取必填维度 id
        Long mustInputDimId = mustInputTplDim.getDimensionId();
        // 获取必填维度列索引
        CacheCellMeta meta = this.getOrCreateCellDataSource().getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        // The first column of that dimension in the column tree is used; this expects the
        // dimension to have a column.
        int mustInputDimCol = colDimList.stream()
                .filter(calcVal -> Objects.equals(mustInputDimId, calcVal.getDimensionId()))
                .mapToInt(ReportCalcVal::getCol)
                .findAny()
                .getAsInt();

        // 查找锁定且为空的隐藏行
        CellDataSource cellDataSource = this.getOrCreateCellDataSource();
        // A data row counts as a roll-period row when its cell in that column is locked and holds
        // no value, and those rows are hidden.
        List<Integer> rollPeriodHideRows = IntStream.rangeClosed(meta.getRowOffSet(), meta.getMaxRow())
                .filter(row -> {
                    Cell periodCell = cellDataSource.getCell(row, mustInputDimCol);
                    if(Objects.isNull(periodCell)){
                        return false;
                    }
                    AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = auxiliaryCellStyleConvert.toAuxiliaryCellStyle(periodCell.getCellStyleMark());
                    CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                    if(cellStyleInfo.isL() && Objects.isNull(periodCell.getValue())){
                        return true;
                    }
                    return false;
                })
                .mapToObj(Integer::valueOf)
                .collect(Collectors.toList());

        return rollPeriodHideRows;
    }

    /**
     * 校验是否有调整项
     */
    private boolean showAdjustSubject(PropertyChangedArgs e) {
        // The existence flag was cached by refreshBook; a missing old value counts as false.
        Boolean existAdjustSubject = FpmPageCacheHelper.getCacheData(getView(), "exist_adjust_subject_cache", Boolean.class);
        Boolean oldValue = (Boolean)e.getChangeSet()[0].getOldValue();
        oldValue = Objects.isNull(oldValue) ? Boolean.FALSE : oldValue;
        Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
        //无调整项时取消显示，不进行提示
        if(!newValue && oldValue && (Objects.isNull(existAdjustSubject) || !existAdjustSubject)) return false;
        // Turning the switch on without adjustment items is refused: the value is set back to
        // false and an error is shown. That setValue re-enters propertyChanged with old true, new
        // false and no items, and the silent branch above returns false.
        if(newValue && (!Objects.nonNull(existAdjustSubject) || !existAdjustSubject)) {
            this.getModel().setValue("showadjustsubjects", Boolean.FALSE);
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("无调整项，无法显示。请先保存调整项后再查看。", "ReportPlanAdjustPlugin_6",
                    "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        // Any other change is accepted, for example old false, new true with items present, and
        // the caller saves and reloads.
        return true;
    }

    /**
     * 获取明细报按过滤维度隐藏的行号
     */
    private List<Integer> listDetailReportHideRowByFilterDim(ReportTemplate reportTemplate, FundPlanSystem system) {
        if(!reportTemplate.getTemplateType().isDetail()) {
            return new ArrayList<>(0);
        }
        // Detail templates only: non-virtual filter column dimensions sorted by level, paired by
        // position with the filter column fields.
        List<TemplateDim> filterDimList = reportTemplate.getColDimList().stream()
                            .filter(tplDim -> !tplDim.isViDim())  // 排除虚拟维度
                            .filter(TemplateDim::isFilterDim)
                            .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                            .collect(Collectors.toList());

        // 返回前端选择的过滤维度及成员
        int j=0;
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8, 1.0f);
        Map<String, Long> prop2DimIdMap = new HashMap<>(8, 1.0f);
        // i and j advance together, so a field with no selection is skipped while the next field
        // still lines up with the next dimension.
        for(int i=0; i<filterDimList.size() && j< ReportPlanAdjustProp.FILTER_COL_PROP_LIST.size(); i++, j++){
            String filterColProp = ReportPlanProp.FILTER_COL_PROP_LIST.get(j);
            // 获取过滤维度成员
            DynamicObjectCollection filterColMemberDyColl = getModel().getDataEntity(true).getDynamicObjectCollection(filterColProp);
            Set<Long> filterColMemberIdSet = filterColMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(filterColMemberIdSet)) {
                continue;
            }
            prop2MemberIdMap.put(filterColProp, filterColMemberIdSet);
            prop2DimIdMap.put(filterColProp, filterDimList.get(i).getDimensionId());  // 过滤维度 DimID
        }
        // Both maps are filled together, so when no filter field has a selection nothing is
        // hidden.
        if(MapUtils.isEmpty(prop2MemberIdMap) && MapUtils.isEmpty(prop2DimIdMap)){
            return new ArrayList<>(0);
        }

        // 数据开始行、最大结束行
        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(system);
        // Data rows start after the total rows and the template's data start row, which depends on
        // whether a detail period exists. For example, totalRow 1, data start 3 and 50 lines give
        // rows 5 to 54.
        int dataStartRow = reportTemplate.getTotalRow() + reportTemplate.getDataStartRow(hasDetailPeriod) + 1;
        int dataMaxRow = dataStartRow + reportTemplate.getMaxLineCount() - 1;

        // 获取与过滤维度相关数所有列维度值
        Set<Long> filterColDimIdSet = prop2DimIdMap.values().stream().collect(Collectors.toSet());  // 过滤维度 id
        CacheCellMeta meta = this.getOrCreateCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren()
                            .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        Map<Long, List<ReportCalcVal>> dimId2ColNodeMap = currColDimValList.stream()
                .filter(item -> filterColDimIdSet.contains(item.getDimensionId()))
                .filter(item -> item.getValue() != null)
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId));
        Set<Long> expandDimIdSet = reportTemplate.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());

        List<Integer> needHideRowList = new ArrayList<>(10);
        int[] emptyRowArr = new int[dataMaxRow + 1];
        int lastNonEmptyRow = -1;
        // 遍历数据行方法：判断每一行的过滤维度条件是否满足
        for(int row=dataStartRow; row<=dataMaxRow; row++){
            // Empty rows are not filtered here; they are recorded so that those before the last
            // non-empty row can be hidden afterwards.
            if(this.isEmptyRowIfDetailReport(row, currColDimValList)) {
                emptyRowArr[row] = 1;
                continue;
            }
            lastNonEmptyRow = row;
            boolean isHideRow = false;
            // 对每个过滤维度进行判断
            for(Map.Entry<String, Long> prop2DimIdEntry : prop2DimIdMap.entrySet()){
                if(isHideRow){
                    break;
                }
                boolean memberAnyMatch = false;
                Long dimId = prop2DimIdEntry.getValue();  // 过滤维度 id
                List<ReportCalcVal> colNodeList =  dimId2ColNodeMap.get(dimId);
                Set<Long> filterMemberIdSet = prop2MemberIdMap.get(prop2DimIdEntry.getKey());  // 页面选中成员
                for(ReportCalcVal colNode : colNodeList) {
                    Object cellVal;
                    // An expanded dimension has one column per member, so the member is the column
                    // header's value; otherwise it is the value stored in the row's cell.
                    if(expandDimIdSet.contains(colNode.getDimensionId())) {
                        // 维度展开时使用 ReportCalcVal 取值
                        cellVal = colNode.getValue();
                    } else {
                        int col = colNode.getCol();
                        // 维度未展开时从 CellDataSource 中取值
                        CacheCell currDimValCell = this.getOrCreateCellDataSource().getCell(row, col);
                        cellVal = Objects.nonNull(currDimValCell) ? currDimValCell.getValue() : null;
                    }
                    // 能匹配上页面选中成员则认为符合条件
                    memberAnyMatch = Objects.nonNull(cellVal) && filterMemberIdSet.contains(cellVal);

                    if(memberAnyMatch){  // 找到一个匹配则跳出内层循环
                        break;
                    }
                }
                // 没有一个匹配，表示不符合条件需要隐藏
                isHideRow = isHideRow || !memberAnyMatch;
            }

            if(isHideRow) {
                needHideRowList.add(row);
            }
        }

        // Empty rows before the last non-empty row are hidden as well, so the rows left visible
        // sit together; trailing empty rows stay visible.
        if(lastNonEmptyRow >= 0){
            IntStream.range(0, lastNonEmptyRow)
                    .filter(row -> emptyRowArr[row] == 1)
                    .forEach(row -> needHideRowList.add(row));
        }

        return needHideRowList;
    }

    /**
     * 判断明细报当前行是否为空行（所有列维度单元格均无值）
     * @param colDimValLeafList 列维度叶子节点
     */
    private boolean isEmptyRowIfDetailReport(int row, List<ReportCalcVal> colDimValLeafList) {
        // A row is empty when no column-dimension cell in it holds a non-empty value; an empty
        // column list counts as empty.
        for(ReportCalcVal colNode : colDimValLeafList){
            int col = colNode.getCol();
            // 判断当前单元格是否有值
            CacheCell currDimValCell = this.getOrCreateCellDataSource().getCell(row, col);
            if(Objects.nonNull(currDimValCell)
                    && EmptyUtil.isNoEmpty((Object) currDimValCell.getValue())){
                return false;
            }
        }
        return true;
    }

    /**
     * 数据校验提交操作之前
     */
    private void beforeDataVerifySubmitOp(BeforeDoOperationEventArgs args) {
        // Runs the rule checks with commit set, stopping at the first one that cancels the
        // operation.
        IReportVerifyController verifyController = this.getReportVerifyController();
        List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.TRUE);
        if (!CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
            for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                verifyController.ruleCheck(checkDTO, args);
                if (args.isCancel()) {
                    break;
                }
            }
        }
        // 校验通过后，再进行提交
        if(!args.isCancel()) {
            // saveAndRefresh(false) saves in staging status without reloading, and submit is
            // invoked directly; the card list is rebuilt afterwards and the selection is reset
            // only when submit succeeded.
            saveAndRefresh(false);
            OperationResult submitOpResult = this.getView().invokeOperation("submit");
            if(submitOpResult.isSuccess()) {
                updateCardView(false, true);
            } else {
                updateCardView(false, false);
            }
        }
    }

    /**
     * Only in saved status: reads the roll settings of the bill's report type from its system and
     * disables the roll-period switch unless the type rolls over more than one period, so
     * rollnumber 1 disables it.
     */
    private void lockAdjustRollPeriodSwitchIfNeed() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        if(!Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            return;
        }
        Long reportTypeId = dataEntity.getLong("reporttype.id");
        Long systemId = dataEntity.getLong("bodysys.id");
        String isRollProp = "applyrereportentry.isroll";
        String rollNumberProp = "applyrereportentry.rollnumber";
        QFilter qFilter = new QFilter("id", "=", systemId)
                .and("applyrereportentry.rerporttype", "=", reportTypeId);
        DynamicObjectCollection reportTypeDyColl = QueryServiceHelper.query("fpm_bodysysmanage",
                isRollProp + "," + rollNumberProp,
                qFilter.toArray());
        // Expects the system to have an entry for the bill's report type.
        DynamicObject reportTypeDy = reportTypeDyColl.get(0);
        boolean isRoll = reportTypeDy.getBoolean(isRollProp);
        int rollNumber = reportTypeDy.getInt(rollNumberProp);
        if(!isRoll || rollNumber <= 1) {
            getView().setEnable(Boolean.FALSE, "adjustrollperiod");
        }
    }

    /**
     * 隐藏不在调整参照中的调整数据类型列
     */
    private List<Integer> loadAdjustReferHideCols(ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem, List<ReportCalcVal> colDimValList) {
        // 查找调整项所在列
        Dimension adjustDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        // Maps member numbers of the system's adjust-data-type dimension to member ids, keeping
        // the first id when numbers repeat.
        Map<String, Long> adjustDimMemberMap = adjustDim.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
        Set<Long> referIndexSet = new HashSet<>(8, 1.0f);
        //必须需要暴露的参照：当前计划金额、调整金额、调整后金额
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.CURRENTPLANAMT.getValue()));
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue()));
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.AFTERADJUSTAMT.getValue()));
        // 加上选择的值
        Object adjustRefer = this.getModel().getValue("adjustreference");
        // The user's references are stored comma-separated; each trimmed entry adds its member id
        // to the set of columns that stay visible.
        if(EmptyUtil.isNoEmpty(adjustRefer)) {
            String[] refers = adjustRefer.toString().split(",");
            for(String refer : refers) {
                if(EmptyUtil.isNoEmpty(refer.trim())) {
                    referIndexSet.add(adjustDimMemberMap.get(refer.trim()));
                }
            }
        }

        // Every adjust-data-type column whose member is not in the set is hidden.
        TemplateDim adjustTypeDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
                .findFirst().get();
        // 查询需要隐藏的数据列
        List<ReportCalcVal> needHideList = colDimValList.stream()
                .filter(item -> Objects.equals(item.getDimensionId(), adjustTypeDim.getDimensionId()))
                .filter(item -> !referIndexSet.contains(item.getValue()))
                .collect(Collectors.toList());
        LinkedList<Integer> needHideColList = new LinkedList<>();
        for(ReportCalcVal reportCalcVal : needHideList) {
            needHideColList.add(reportCalcVal.getCol());
            // Merged headers hide every column they cover; a header at column 6 spanning 3 hides
            // 6, 7 and 8.
            for(int i=1;i<reportCalcVal.getColSpan();i++) {
                needHideColList.add(reportCalcVal.getCol()+i);
            }
        }
        return needHideColList;
    }

    /**
     * True when the period type matching the bill's report type id has a detail period type.
     */
    private boolean hasDetailPeriodByPageCache(FundPlanSystem system) {
        Long periodTypeId = this.getModel().getDataEntity().getLong("reporttype.id");
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        return reportPeriodType.getDetailPeriodType() != null;
    }
    /**
     * Fixed templates: hides reference columns the user did not choose, columns and rows excluded
     * by the filter fields, and, when the adjust-subjects switch is on, rows without an adjustment
     * amount.
     */
    private void fixReportRowAndColVisible(CacheCellMeta meta, ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem) {
        if(!reportTemplate.getTemplateType().isFixed()) {
            return;
        }
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren()
            .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<Integer> needHideColList = this.loadAdjustReferHideCols(reportTemplate, fundPlanSystem, currColDimValList);
        // 根据控件过滤可过滤列：列-filter1/2
        // 此处使用层级对前台filter1/2进行分割应用，层级>2的面板不处理
        List<TemplateDim> filterColDimList = reportTemplate.getColDimList().stream()
                .filter(item -> !item.isViDim())  // 排除虚拟维度
                .filter(TemplateDim::isFilterDim)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))  // 根据层级排序
                .collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(filterColDimList)) {
            int i=0;
            List<Predicate<ReportCalcVal>> hideColPredicateListByFilterCol = new ArrayList<>(filterColDimList.size());
            // Each filter column field applies to the filter dimension at the same position in
            // level order; dimensions beyond the number of fields are not filtered.
            while(i<filterColDimList.size() && i<ReportPlanAdjustProp.FIX_TEMP_COL_PROP_LIST.size()) {
                DynamicObjectCollection currFilterMemberDyColl = getModel().getDataEntity(true)
                        .getDynamicObjectCollection(ReportPlanAdjustProp.FIX_TEMP_COL_PROP_LIST.get(i));
                Predicate<ReportCalcVal> currHideColPredicateByFilterCol = reportCalcVal -> false;
                // A field with no selection gets a predicate that never hides, keeping predicates
                // aligned with the dimensions.
                if(CollectionUtils.isEmpty(currFilterMemberDyColl)){
                    i++;  // 注意不要忘记更新索引
                    hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                    continue;
                }
                Set<Long> currFilterMemberIdSet = currFilterMemberDyColl.stream().map(item -> item.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                if(!CollectionUtils.isEmpty(currFilterMemberIdSet)) {
                    TemplateDim currFilterTplDim = filterColDimList.get(i);
                    // 获取当前过滤维度的 id
                    Long currFilterDimId = currFilterTplDim.getDimensionId();
                    // 查找当前过滤维度列所处的最大行
                    int currFilterColDimMaxRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId()))
                            .mapToInt(ReportCalcVal::getRow).max().orElse(0);
                    // The hiding is limited to the header rows where this dimension appears,
                    // because in fixed templates the rows above a dimension can be empty.
                    int currFilterColDimMinRow = currColDimValList.stream().filter(item -> Objects.equals(currFilterDimId, item.getDimensionId()))
                            .mapToInt(ReportCalcVal::getRow).min().orElse(0);
                    if(currFilterTplDim.getDimType() == DimensionType.PERIOD) {
                        // 有明细期间时，把选中成员的父级期间一并加入
                        boolean hasDetailPeriod = this.hasDetailPeriodByPageCache(fundPlanSystem);
                        if(hasDetailPeriod){
                            // With detail periods, the parents of the chosen periods are kept as
                            // well, so a chosen month also keeps its quarter column.
                            currFilterMemberDyColl.stream()
                                .map(item -> item.getDynamicObject("fbasedataid"))
                                .map(item -> item.getDynamicObject("parent"))
                                .filter(Objects::nonNull)
                                .map(item -> item.getLong("id"))
                                .filter(item -> item > 0L)
                                .forEach(currFilterMemberIdSet::add);
                        }
                    }
                    currHideColPredicateByFilterCol = reportCalcVal ->
                            currFilterDimId.equals(reportCalcVal.getDimensionId())  // 当前过滤维度
                                    && !currFilterMemberIdSet.contains(reportCalcVal.getValue())
                            //固定模板存在上面是空的情况，需要做特殊处理
                                    && currFilterColDimMinRow <= reportCalcVal.getRow()
                                    && currFilterColDimMaxRow >= reportCalcVal.getRow();
                }
                hideColPredicateListByFilterCol.add(currHideColPredicateByFilterCol);
                i++;
            }
            // Reference cells and headers without a value are never hidden; any other header
            // matching one of the filter predicates is.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                .filter(item -> !item.isReferenceCell())
                    .filter(item -> item.getValue() != null)
                    .filter(item -> {
                        for(Predicate predicate : hideColPredicateListByFilterCol){
                            if(predicate.test(item)){
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            // 将合并单元格下面的列加入需要隐藏的列
            Set<Integer> needHideColSet = new HashSet<>(16);
            for(ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                for(i=1;i<reportCalcVal.getColSpan();i++) {
                    needHideColSet.add(reportCalcVal.getCol()+i);
                }
            }
            needHideColList.addAll(needHideColSet);
        }

        // 根据控件过滤可过滤行：行-filter1/2
        List<Integer> needHideRowList = new LinkedList<>();
        // 根据层级对前台filter1/2进行分割应用，层级>2的面板不处理
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream()
            .filter(item -> !item.isViDim())  // 排除虚拟维度
            .sorted(Comparator.comparingInt(TemplateDim::getLevel))  // 根据层级排序
            .collect(Collectors.toList());
        // filter_row_01 applies to the first row dimension by level and filter_row_02 to the
        // second; a header is hidden when its dimension is filtered and its member is not
        // selected.
        DynamicObjectCollection firstRowIdList = getModel().getDataEntity(true)
                .getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = getModel().getDataEntity(true)
                .getDynamicObjectCollection("filter_row_02");
        if(!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren()
                    .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(item -> item.getValue()!=null)
                    .filter(item -> (
                                !CollectionUtils.isEmpty(firstRowDimIdList)
                                        && !firstRowDimIdList.contains(item.getValue())
                                        && rowDimList.get(0).getDimensionId().equals(item.getDimensionId())
                            )
                                    || (!CollectionUtils.isEmpty(secondRowDimIdList)
                                        && !secondRowDimIdList.contains(item.getValue())
                                        && rowDimList.get(1).getDimensionId().equals(item.getDimensionId())
                            )
                    )
                    .collect(Collectors.toList());
            Set<Integer> needHidRowSet = new HashSet<>(16);

            // Merged row headers hide every row they span.
            for(ReportCalcVal reportCalcVal : needHideList){
                needHidRowSet.add(reportCalcVal.getRow());
                for(int i=1; i<reportCalcVal.getRowSpan(); i++){
                    needHidRowSet.add(reportCalcVal.getRow()+i);
                }
            }
            needHideRowList.addAll(needHidRowSet);
        }

        // 隐藏未调整数据行
        List<Integer> unadjustedSubjectRows = this.listFixReportUnAdjustedSubjectRow(meta, reportTemplate, fundPlanSystem);
        // May add rows already collected; the row list is used as given.
        needHideRowList.addAll(unadjustedSubjectRows);

        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    /**
     * Re-shows the rows and columns hidden last time, hides the new ones and caches them. When
     * both new lists are empty, nothing is hidden and the cached lists are left unchanged.
     */
    private void setRowAndColVisible(List<Integer> needHideRowList, List<Integer> needHideColList) {
        //先恢复上次隐藏的行列，再隐藏本次的行列
        String hideColsStr = this.getPageCache().get("HIDECOLS");
        String hideRowsStr = this.getPageCache().get("HIDEROWS");
        if(!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList<>(16);
            if(!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if(!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }

        if(!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            // 缓存本次隐藏行列
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }
    }

    /**
     * Detail templates: hides reference columns the user did not choose, total rows and the rows
     * above the data, rows excluded by the filter fields, and locked empty roll-period rows.
     */
    private void detailReportRowAndColVisible(CacheCellMeta meta, ReportTemplate reportTemplate,
                                              FundPlanSystem fundPlanSystem, IReportDataManagerV2 reportDataManager) {
        if(!reportTemplate.getTemplateType().isDetail()) {
            return;
        }
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren()
                .stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<Integer> needHideColList = this.loadAdjustReferHideCols(reportTemplate, fundPlanSystem, currColDimValList);
        List<Integer> needHideRowList = new LinkedList<>();
        // 隐藏合计行
        List<Integer> detailReportHideTotalRows = this.listDetailReportHideTotalRow(meta, reportTemplate);
        needHideRowList.addAll(detailReportHideTotalRows);
        // 隐藏非过滤维度数据行
        List<Integer> detailReportHideRowsByFilterDim = this.listDetailReportHideRowByFilterDim(reportTemplate, fundPlanSystem);
        needHideRowList.addAll(detailReportHideRowsByFilterDim);


        // 隐藏滚动期间行
        List<Integer> rollPeriodHideRows = this.getRollPeriodRow4DetailTemp(reportDataManager,reportTemplate);
        needHideRowList.addAll(rollPeriodHideRows);

        this.setRowAndColVisible(needHideRowList, needHideColList);
    }

    /**
     * 明细报隐藏合计行，以及列维度与数据区之间的多余行
     */
    private List<Integer> listDetailReportHideTotalRow(CacheCellMeta meta, ReportTemplate reportTemplate) {
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<Integer> needHideRowList = new LinkedList<>();
        // Total rows sit right under the last column-header row: with the header ending at row 2
        // and totalRow 1, row 3 is hidden.
        if(reportTemplate.getTotalRow() > 0) {  // 隐藏列维度下方的合计行
            int currRow = currColDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow))
                            .map(ReportCalcVal::getRow).orElse(0);
            for(int i=1; i<=reportTemplate.getTotalRow(); i++){
                needHideRowList.add(++currRow);
            }
        }
        if(reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            // Rows between the header's end row and the data offset are hidden too; end row 2 with
            // offset 5 hides rows 3 and 4, so a row can appear twice in the list.
            int colDimMaxRow = currColDimValList.stream().mapToInt(ReportCalcVal::getEndRow).max().getAsInt();
            IntStream.range(colDimMaxRow+1, meta.getRowOffSet())
                    .forEach(totalRow -> needHideRowList.add(totalRow));
        }

        return needHideRowList;
    }

    /**
     * 查询固定模板中未调整的科目行
     */
    private List<Integer> listFixReportUnAdjustedSubjectRow(CacheCellMeta meta, ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem) {
        // Returns nothing for audited bills, when the switch is off, or when the template is not
        // fixed or any input is missing.
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean showAdjustSubjects = dataEntity.getBoolean("showadjustsubjects");
        String billStatus = dataEntity.getString("billstatus");
        // 已审核或未勾选显示调整项时不隐藏
        if(Objects.equals(billStatus, BillStatus.AUDITED.getNumber())
                || !showAdjustSubjects
                || Objects.isNull(reportTemplate)
                || !reportTemplate.getTemplateType().isFixed()
                || Objects.isNull(fundPlanSystem)
                || Objects.isNull(meta)){
            return new ArrayList<>(0);
        }


        Dimension adjustDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Map<String, Long> adjustDimMemberMap = adjustDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
        Set<Long> referIndexSet = new HashSet<>(1, 1.0f);
        //必须需要暴露的参照：调整金额
        referIndexSet.add(adjustDimMemberMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue()));

        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 调整项标识所在列
        List<ReportCalcVal> adjustAmtCaclValLIst = colDimValList.stream()
                .filter(item -> Objects.equals(item.getDimensionId(), adjustDim.getId()))
                .filter(item -> referIndexSet.contains(item.getValue()))
                .collect(Collectors.toList());
        // Collects every column under an adjustment-amount header, including merged spans. If
        // there is no such column this set is empty, and every row in the range counts as
        // unadjusted.
        HashSet<Integer> adjustAmtColSet = new HashSet<>(8);
        // 调整数所在列
        for(ReportCalcVal reportCalcVal : adjustAmtCaclValLIst) {
            adjustAmtColSet.add(reportCalcVal.getCol());
            for(int i=1;i<reportCalcVal.getColSpan();i++){
                adjustAmtColSet.add(reportCalcVal.getCol()+i);
            }
        }

        // 判断每一行的所有调整金额是否都为空
        LinkedList<Integer> unadjustedSubjectRows = new LinkedList<>();
        CellDataSource cellDataSource = this.getOrCreateCellDataSource();
        // A row is kept when any adjustment-amount cell in it has a value; for example, a row with
        // one filled amount out of three stays visible.
        for(int i=meta.getRowOffSet(); i<=meta.getMaxRow(); i++){
            boolean adjusted = false;
            for(int j : adjustAmtColSet){
                CacheCell cell = cellDataSource.getCell(i, j);
                if(cell!=null && EmptyUtil.isNoEmpty((Object) cell.getValue())) { // 存在调整金额即视为已调整
                    adjusted = true;
                    break;
                }
            }
            if(!adjusted) {
                unadjustedSubjectRows.add(i);
            }
        }

        return unadjustedSubjectRows;
    }

    /**
     * Hides the rows stored in the cell metadata's hide set. It runs after rowAndColVisible at
     * every call site here, so rows the restore step just re-showed are hidden again when the
     * metadata lists them; these rows are not stored in HIDEROWS.
     */
    private void hideRowByMeta(){
        CacheCellMeta meta = this.getOrCreateCellDataSource().getMeta();
        if(Objects.isNull(meta) || CollectionUtils.isEmpty(meta.getHideRowSet())){
            return;
        }
        ISpreadCommand rowAndColVisibleCmdChain = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), new ArrayList<>(meta.getHideRowSet()), null, false);
        rowAndColVisibleCmdChain.execCommand();
    }
}
