/*
 * Drives the fund position table report form, which has a filter panel whose fields narrow one
 * another, a spreadsheet widget that shows the result, and export, refresh and print actions. When
 * the filter panel searches, search turns the filter items into an AnalysisHeader through
 * getAnalysisHeader and hands it to a lazily created analysis report controller. That controller
 * calls back through the view methods here, such as refreshBook and showErrMessage. Choosing a
 * fund plan system resets the dependent fields, fills a default report type, period and report
 * currency, and shows only the company, settlement and custom member fields that the system
 * defines. The F7 lookup listeners filter each list by the chosen system or report type and refuse
 * to open until those are chosen.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.FundPosFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the view that the analysis report controller renders into and as the search
 * listener of the report filter panel, so a filter search and the spreadsheet refresh run through
 * the same object.
 */
public class FundPositionTableReportPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener {
    private static final Log logger = LogFactory.getLog(FundPositionTableReportPlugin.class);
    /**
     * Created on first use by getOrCreateReportController and then reused by later searches for as
     * long as this plugin instance lives.
     */
    private IAnalysisReportManageController controller;

    @Override
    public void search(SearchEvent searchEvent) {
        // 报表查询填充数据时才加载分析表模板
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        // The header is filled in place; a false result means a required filter item was empty and
        // the error has already been shown, so nothing is loaded.
        AnalysisHeader header = new AnalysisHeader();
        boolean success = getAnalysisHeader(reportQueryParam, header);
        if (!success) {
            return;
        }
        // Loading with the POSITION report type makes the controller build the book and hand it
        // back through refreshBook.
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.POSITION, header);
        // getAnalysisHeader never sets the exchange-rate table or date, so these are whatever the
        // header holds after loadAnalysisReport, copied back into the form so the user sees what
        // was applied.
        getModel().setValue("exratetable", header.getExchangeRateTableId());
        getModel().setValue("exchangeratedate", header.getExchangeRateDate());
        // The result panel, export and print stay hidden until a search has loaded successfully.
        getView().setVisible(true, "flexpanelap", "exportexcel");
        getView().setVisible(true, "print");
    }

    @Override
    public void initialize() {
        super.initialize();
        // F7 filters are registered once here; each one reads the model when its lookup opens, so
        // it always uses the current selections.
        initF7Widget();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter panel's search is routed to this plugin's search method, which loads the
        // report.
        ReportFilter custFilterCont = getControl("reportfilterap");
        //报表查询监听事件
        custFilterCont.addSearchListener(this);
        // 处理自定义维度数据
        handleCustomDimension();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) {
            // 导出
            AnalysisHeader header = new AnalysisHeader();
            // Passing null makes getAnalysisHeader read the query parameters cached for this page
            // by the last search, so the export matches what is on screen.
            boolean success = getAnalysisHeader(null, header);
            if (!success) {
                return;
            }
            AbsReportFormsExportExcel exportExcel = new FundPosFormsExportImpl(header);
            // item1 is the success flag; item2 holds the download target on success and the error
            // text on failure.
            Tuple<Boolean, String> exportResult = exportExcel.export();
            if (exportResult.item1) {
                // 总体导出成功
                getView().download(exportResult.item2);
            } else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            ReportFilter control = getControl("reportfilterap");
            // Re-runs the filter panel's search, which calls back into search and reloads the
            // report.
            control.search();
        } else if ("print".equals(opKey)) {
            // Prints the spreadsheet as currently rendered.
            getSpreadCommandInvoker().print();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Paste-all and clear-contents are removed from the toolbar and right-click menu because
        // the report grid is read-only output.
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        ISpreadCommand iSpreadCommand = new InitialToolbarAndRightKeyItemGenerator(null, hideItems).generatorChain(getSpreadCommandInvoker());
        iSpreadCommand.execCommand();

        // The default system is looked up per application and this form; when one exists,
        // initBodySystem fills the system and its dependent defaults.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(), "fpm_fundpositiontable");
        if (EmptyUtil.isNoEmpty(systemId)) {
            initBodySystem(systemId);
        }

        // Runs after the default system is set, so the custom member fields get that system's
        // dimension captions and filters.
        handleCustomDimension();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change entry is read; the new value drives which dependent fields are
        // reset below.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            case "bodysystem":
                // Clearing the system leaves the other filter values as they are.
                if (newValue == null) {
                    return;
                }
                // 联动清空其他数据
                getModel().setValue("reporttype", null);
                getModel().setValue("period", null);
                getModel().setValue("org", null);
                getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                getModel().setValue("subjects", null);
                getModel().setValue("currency", null);
                getModel().setValue("company", null);
                getModel().setValue("settlementmethod", null);
                getModel().setValue("containdetailreporttype", false);
                DynamicObject bodysystem = (DynamicObject) newValue;
                // Fills the default report type, period and report currency for the new system and
                // shows or hides the company and settlement fields.
                initBodySystem(bodysystem.getPkValue());
                // 处理自定义维度数据
                getModel().setValue("custommember1", null);
                getModel().setValue("custommember2", null);
                getModel().setValue("custommember3", null);
                handleCustomDimension();
                // 保存默认体系数据
                DefaultModelHelper.save((Long) bodysystem.getPkValue());
                break;
            case "reporttype":
                if (newValue == null) {
                    return;
                }
                //报表类型
                DynamicObject reportType = (DynamicObject) newValue;
                // The include-detail checkbox is only enabled when the report type has a detail
                // report type (orgreporttype); it is reset to false either way.
                String detailReportType = reportType.getString("orgreporttype");
                getView().setEnable(EmptyUtil.isNotEmpty(detailReportType), "containdetailreporttype");
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                // Periods are filtered by report type in the period F7, so a new report type
                // invalidates the selected period.
                getModel().setValue("period", null);
                break;
            case "flow":
                // 按资金流向过滤核算项目
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    DynamicObjectCollection subjects = (DynamicObjectCollection) getModel().getValue("subjects");
                    for (DynamicObject subject : subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    getModel().setValue("subjects", subjectList);
                }
                break;
            case "amountunit":
                // A new amount unit re-runs the search so the figures are rebuilt;
                // getAnalysisHeader reads the unit from the model, not from the filter items.
                ReportFilter control = getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
        }

    }


    @Override
    public void refreshBook(Book book) {
        // A null book means the controller found no template content, so an error is shown and the
        // sheet is left untouched.
        if (null == book) {
            String err = ResManager.loadKDString("当前无定制模板数据，无法预览。",
                    "TemplateManageBasePlugin_0", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return;
        }
        // 获取row参数
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class))
                .map(o -> o).orElseGet(() -> 0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);

        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        // The lock of Sheet1 is appended as the tail command, so it runs after the whole
        // initialization chain has written the book.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Stores the largest row and column index of the new sheet, to be read as the previous
        // extents by the next refresh.
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    @Override
    public void refreshAnalysisBook(Book book) {
        // 资金部头寸表分析表无此逻辑
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // Null or empty lists show nothing. Several messages are joined by newlines into one
        // dialog, e.g. ["a", "b"] becomes "a\nb"; a single message becomes an error notification.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。"
                                , "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // A null message shows nothing.
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    @Override
    public IPageCache getCache() {
        // The controller keeps its state in this page cache, shared with FpmPageCacheHelper reads
        // such as maxrow and maxcol.
        return getView().getPageCache();
    }

    @Override
    public void initAnalysisTpl(ReportTemplate template) {
        // 资金部头寸表分析表无此逻辑
    }

    /**
     * Lazy creation lets the controller receive this plugin as its view.
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    @Override
    protected String getSpreadKey() {
        // Key of the spreadsheet control that getSpreadCommandInvoker works on.
        return "spreadap";
    }

    @Override
    public void rebuildSpreadJs(String json) {
        // js构件报文重建Spread
        getSpreadCommandInvoker().rebuildSpread(json);
    }


    private void initF7Widget() {
        IDataModel model = this.getModel();
        // Both tips are loaded once and thrown as KDBizException from the listeners below, which
        // stops the lookup and shows the tip to the user.
        String errTip1 = ResManager.loadKDString("请选择资金计划体系。", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin");
        String errTip2 = ResManager.loadKDString("请先选择编报类型。", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin");
        // 资金计划体系
        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        bodysystemEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The system list is limited by the system permission filter for this application and
            // form, including the manager check.
            QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(getView().getFormShowParameter().getAppId(), "fpm_fundpositiontable");
            showParameter.getListFilterParameter().setFilter(systemAuthFilter);
            showParameter.setShowTitle(false);
        });
        // 编报类型
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Only report types listed in the chosen system's report-type entry rows can be
            // picked.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                    .map(o -> o.getDynamicObject("rerporttype").getPkValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        // 期间
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            if (reporttype == null) {
                throw new KDBizException(errTip2);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and("reporttype", "=", reporttype.getPkValue());
            // 处理周期，期间类型为月-周时，期间过滤为年、月-周和年-周
            String periodType = reporttype.getString("orgreportcycle");
            // A month-week cycle also offers year and year-week periods; any other cycle offers
            // only periods of exactly that cycle type.
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[]{PeriodType.YEAR.getNumber(), PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", "in", new Object[]{periodType});
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            String appId = getView().getFormShowParameter().getAppId();
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Organizations must belong to the chosen system and also pass the org permission
            // filter for this form.
            filter.and(ModelHelper.getOrgAuthWithCheckManagerFilter(appId, "fpm_fundpositiontable"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //核算项目
        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // 屏蔽余额项
            filter.and("flow", "!=", FlowEnum.BALANCE.getValue());
            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //币种
        BasedataEdit currencyEdit = this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            // Currency, report currency, company and settlement lookups are each restricted to
            // members of the chosen system.
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        // 报表币种
        BasedataEdit reportCurrencyEdit = this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //公司维
        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
        //结算方式维度
        BasedataEdit settlementmethodEdit = this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        MulBasedataEdit fundPositionEdit = this.getControl("fundpositionacct");
        fundPositionEdit.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Bank organizations the current user is authorized for under this app and form; with
            // none, the lookup is cancelled rather than opened unfiltered.
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
            if (CollectionUtils.isEmpty(orgIds)){
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 授权有效的银行账户
            String sql = "select fdataid from t_bd_accountbanks_U where fuseorgid in ("+ StringUtils.join(orgIds.toArray(), ",") +");";
            List<Long> dataIdList = DB.query(DBRouteConst.SYS, sql, resultSet -> {
                List<Long> dataIds = new ArrayList<>(100);
                while (resultSet.next()) {
                    dataIds.add(resultSet.getLong(1));
                }
                return dataIds;
            });
            // No usable account means the lookup is cancelled.
            if (CollectionUtils.isEmpty(dataIdList)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter filter2 = new QFilter("id", "in", dataIdList);
            QFilter filter1 = new QFilter("enable", "=","1");
            // The enabled and id filters are added to the list's existing filters instead of
            // replacing them as the other lookups do.
            showParameter.getListFilterParameter().getQFilters().add(filter1);
            showParameter.getListFilterParameter().getQFilters().add(filter2);
            // Passes "false" as the isclearcorefilter custom parameter to the list form.
            showParameter.setCustomParam("isclearcorefilter","false");
            showParameter.setCaption(ResManager.loadKDString("头寸账户","FundPositionTableReportPlugin_5","tmc-fpm-formplugin"));
            showParameter.setShowTitle(false);
            // Logs the authorized org ids behind the account filter.
            logger.info(String.format("头寸条件: %s", orgIds.toString()));
        });
    }

    private void initBodySystem(Object pkValue) {
        // Selecting report-type entry fields returns one row per entry row of the system; header
        // fields such as id and currency are read from the first row.
        String prop = String.join(",", "id", "applyrereportentry.rereporttypestatus", "applyrereportentry.rerporttype.id",
                "applyrereportentry.rerporttype.orgreportcycle", "currency.id");
        DynamicObjectCollection bodySystem = QueryServiceHelper.query("fpm_bodysysmanage", prop, new QFilter[]{new QFilter("id", "=", pkValue)});
        // An unknown system id leaves the form unchanged.
        if (CollectionUtils.isEmpty(bodySystem)) {
            return;
        }
        DynamicObject dynamicObject = bodySystem.get(0);
        long bodySysPk = dynamicObject.getLong("id");
        // Writes the system by primary key, which also covers the default-system path where no
        // system is set yet.
        getModel().setValue("bodysystem", bodySysPk);
        // All of the system's dimensions except period are loaded to decide which optional filter
        // fields apply.
        QFilter memberFilter = new QFilter("bodysystem", "=", bodySysPk).and("number", "!=", DimensionType.PERIOD.getNumber());
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension", "id,number,name", new QFilter[]{memberFilter}, "id");
        // Both fields start hidden, so a system lacking company or settlement dimensions never
        // shows them.
        getView().setVisible(false, "company", "settlementmethod");
        boolean companyVisible = false;
        boolean settlementVisible = false;
        for (DynamicObject dimtype : dimtypes) {
            String number = dimtype.getString("number");
            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
            } else if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
            } else if (companyVisible && settlementVisible) {
                break;
            }
        }
        getView().setVisible(companyVisible, "company");
        getView().setVisible(settlementVisible, "settlementmethod");
        // The first entry row whose report type status is "enable" becomes the default report
        // type.
        Optional<DynamicObject> reportTypeOptional = bodySystem.stream().filter(item -> "enable".equals(item.getString("applyrereportentry.rereporttypestatus"))).findFirst();
        if (reportTypeOptional.isPresent()) {
            DynamicObject reportTypeObj = reportTypeOptional.get();
            long reportTypeId = reportTypeObj.getLong("applyrereportentry.rerporttype.id");
            String periodType = reportTypeObj.getString("applyrereportentry.rerporttype.orgreportcycle");
            getModel().setValue("reporttype", reportTypeId);
            QFilter filter = new QFilter("bodysystem", "=", bodySysPk).and("reporttype", "=", reportTypeId);
            // Candidate periods have that type's cycle and a start date not later than now; sorted
            // by longnumber descending, the first one is taken as the default.
            filter.and("periodtype", "=", periodType);
            filter.and("startdate", "<=", new Date());
            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
            if (!CollectionUtils.isEmpty(periodMems)) {
                // The period field takes an array of ids, so the single default is wrapped in one.
                getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
            }
        }
        // The report currency is the currency-dimension member of this system whose source id is
        // the system's own currency; without such a member the field is set to null.
        QFilter qFilter = new QFilter("sourceid", "=", dynamicObject.getLong("currency.id"));
        qFilter.and(new QFilter("bodysystem", "=", bodySysPk));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));
    }

    @SuppressWarnings("unchecked")
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        // Search passes its own parameters; export passes null and the cached ones for this page
        // are used.
        if (Objects.isNull(reportQueryParam)) {
            // 导出时从缓存获取查询参数
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(getView().getPageId());
        }
        // Items with null values are dropped, so a missing key means an empty filter; for a
        // duplicate property name the first value wins.
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        // 资金计划体系
        DynamicObject bodysystem = (DynamicObject) filterItemMap.get("bodysystem");
        // 头寸账户
        DynamicObjectCollection fundPositions = (DynamicObjectCollection) filterItemMap.get("fundpositionacct");
        // 编报类型
        DynamicObject reporttype = (DynamicObject) filterItemMap.get("reporttype");
        // 期间
        DynamicObjectCollection periods = (DynamicObjectCollection) filterItemMap.get("period");
        // 报表币种
        DynamicObject reportcurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        // System, position account, report type, period and report currency are mandatory; if any
        // is missing the error is shown and false is returned without filling the header.
        if (bodysystem == null || fundPositions == null || reporttype == null || periods == null || reportcurrency == null) {
            String err = ResManager.loadKDString("请填写必录项。", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return false;
        }
        // 内部抵消状态
        String state = null != filterItemMap.get("internaloffsetstate") ? filterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber();
        header.setInternalOffsetState(state);
        // 设置订报头固定维度
        Long systemId = bodysystem.getLong("id");
        header.setBodySystemId(systemId);
        header.setReportTypeId(reporttype.getLong("id"));
        // Periods are multi-select, so every selected period id is passed.
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        //是否包含明细报表
        boolean isContainDeatilReport = (boolean) filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);
        // 核算主体
        DynamicObjectCollection mainReports = (DynamicObjectCollection) filterItemMap.get("org");
        // Optional multi-select filters are copied as id lists only when present; an absent filter
        // leaves that header field unset.
        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        }
        // 资金流向
        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);
        // 核算项目
        DynamicObjectCollection planAccts = (DynamicObjectCollection) filterItemMap.get("subjects");
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        // 原币
        DynamicObjectCollection currencys = (DynamicObjectCollection) filterItemMap.get("currency");
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        // 本位币
        header.setReportCurrency(reportcurrency.getLong("id"));
        // 头寸账户
        if (Objects.nonNull(fundPositions)) {
            List<Long> fundPositionIds = fundPositions.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setFundPositionAcctIds(fundPositionIds);
        }
        //公司
        DynamicObjectCollection companys = (DynamicObjectCollection) filterItemMap.get("company");
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }
        //是否展现多币种
        boolean displaycurrency = (boolean) filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);
        // 结算方式
        DynamicObjectCollection settlementmethods = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }
        // 设置自定义维度成员
        Map<String, List<Long>> customMember = new HashMap<>(8);
        header.setCustomDimension(customMember);

        //金额单位
        String amountunit = (String) getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));

        // 自定义维度
        Object custom1 = filterItemMap.get("custommember1");
        Object custom2 = filterItemMap.get("custommember2");
        Object custom3 = filterItemMap.get("custommember3");
        // With no custom member chosen, the header keeps an empty custom dimension map.
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return true;
        }
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember1"));
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember2"));
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember3"));
        return true;
    }

    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        // The dimension of the first member keys the whole list, e.g. two members of a dimension
        // numbered X give X mapped to both member ids; null or empty selections add nothing.
        if (!CollectionUtils.isEmpty(custom)) {
            DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    private void handleCustomDimension() {
        // All three slots are shown first and hidden again when there is no system or the system
        // has no custom dimension.
        getView().setVisible(Boolean.TRUE, "custommember1", "custommember2", "custommember3");
        DynamicObject bodysystem = (DynamicObject) getModel().getValue("bodysystem");
        if (bodysystem == null) {
            getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
            return;
        }
        String selectProp = "id,number,basedata,name,memberfrom,relbasedata";

        // Only dimensions of the chosen system whose basedata is the custom type fill the slots,
        // in the order the query returns them.
        DynamicObjectCollection customDimension = QueryServiceHelper.query("fpm_dimension", selectProp,
                new QFilter[]{
                        new QFilter("bodysystem", "=", bodysystem.getPkValue()),
                        new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())
                });
        if (CollectionUtils.isEmpty(customDimension)) {
            getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
            return;
        }
        int index = 1;
        for (DynamicObject dimension : customDimension) {
            // Slots are numbered from 1, so the first custom dimension goes to custommember1.
            String customName = "custommember" + index;
            String name = dimension.getString("name");
            String dimType = dimension.getString("basedata");
            Object dimId = dimension.getLong("id");
            BasedataEdit mulBasedataEdit = this.getControl(customName);
            // The slot caption becomes the dimension's name, so the user sees the dimension
            // instead of a generic label.
            mulBasedataEdit.setCaption(new LocaleString(name));
            mulBasedataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                // The lookup shows only enabled members of this dimension and dimension type in
                // the chosen system.
                QFilter qFilter = new QFilter("dimension", "=", dimId).and("dimtype", "=", dimType)
                        .and("bodysystem", "=", bodysystem.getPkValue()).and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
            index++;
        }

        // Slots left over are hidden and cleared; for example, with two custom dimensions the
        // index ends at 3, so custommember3 is hidden and emptied.
        for (int i = index; i < 4; i++) {
            String customName = "custommember" + i;
            getView().setVisible(Boolean.FALSE, customName);
            getModel().setValue(customName, null);
        }


    }


}
