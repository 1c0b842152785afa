/*
 * Drives the report template manage form: on open it creates, copies or loads a template through a
 * lazily built controller, and it redraws the form whenever header, layout or preview data come
 * back. Form data is converted to a ReportTemplate on demand (property changes, operations, dialog
 * callbacks) and handed to the controller, which receives this plugin as its view. The public
 * update and show methods are that view side: they rebuild the page dimension entry, the layout
 * entry, the header fields and the spread preview. The page cache carries state between calls: the
 * row and column counts of the last drawn sheet, and a one-shot "skipCheck" flag that lets a
 * re-invoked save or release pass the subject scope check. Order matters on open: the template is
 * loaded before the base spread plugin initialises and before toolbar and right-click items are
 * generated.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for the template manage form; subclasses can hook in through createNewTemplate,
 * afterInitTemplate, beforeShowDimLayoutPage and the member F7 methods.
 */
public abstract class TemplateManageBasePlugin extends AbstractSpreadPlugin implements ITemplateManageView {
    /**
     * Built on first use by getOrCreateController and kept for the plugin's lifetime, so every
     * template action shares one controller bound to this view.
     */
    private ITemplateManageController controller;

    /**
     * Key of the spread control the base spread plugin draws the preview into; subclasses may
     * return another key.
     */
    protected String getSpreadKey() {
        return "reportdata";
    }


    /**
     * Listeners and F7 filters are registered here so they are in place before the user can click
     * or open a selector.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the member text field opens the custom member tree in click() instead of a
        // plain edit.
        this.addClickListeners(new String[]{"pagedimmembertext"});
        // Toolbar item clicks reach itemClick, which handles the test "new" button.
        this.addItemClickListeners(new String[]{"toolbar"});
        // 查看的编制类型过滤
        initViewReportTypeF7();
        // 页维度的默认显示成员过滤
        initDefaultDisplayMemberF7();
    }

    /**
     * Picks the create, copy or load branch from the show status, then sets the default view
     * report type and lets the base spread plugin initialise.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // 根据传入的参数，判断走哪个分支：新增、编辑、复制
        FormShowParameter sp = this.getView().getFormShowParameter();
        // ADDNEW goes to createNewTemplate, which itself tells a copy from a new template by
        // whether a templateId param was passed.
        OperationStatus status = sp.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            createNewTemplate();
        } else if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // For EDIT and VIEW the caller must pass templateId as a Long custom parameter;
            // another type fails this cast.
            Long templateId = (Long)sp.getCustomParam("templateId");

            // 加载模板
            this.loadTemplate(templateId);
            // 判断是否有失效的编制类型
            if (getModel().getDataEntity(true).getBoolean("releasestatus")) {
                // The check runs only for released templates, comparing the template's report
                // types against the statuses in the model's report type entry.
                DynamicObject model = getModel().getDataEntity(true).getDynamicObject("model");
                DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
                DynamicObjectCollection reportTypeList = getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
                // Ids of the report types selected on this template, used to pick out matching
                // model entries.
                List<Long> reportTypeIds = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
                // Keeps model entries whose report type is used by the template and whose status
                // is not "enable"; e.g. template types {1, 2} with type 2 not enabled in the model
                // puts type 2 in the list.
                List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportTypeIds.contains(item.getLong("rerporttype.id"))
                        && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
                // A single error names the model, however many report types are disabled.
                if (!CollectionUtils.isEmpty(unEnableList)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("模板已发布，引用的编报类型已在体系%s中禁用。如需继续使用此模板，请复制后在模板基本信息中进行调整。", "TemplateManageBasePlugin_1", "tmc-fpm-formplugin", new Object[0]), model.get("name")));
                }
            }
        }
        // After create or load, the first selected report type becomes the default view report
        // type; with none selected the field is left as it is.
        DynamicObjectCollection doc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
        if (null != doc && doc.size() > 0) {
            this.getView().getModel().setValue("viewreporttype", doc.get(0).get("fbasedataid.id"));
        }

        // 供子类初始化模板
        afterInitTemplate();

        // 调用SpreadPlugin的初始化逻辑，初始化页面及相关变量
        super.afterCreateNewData(e);

        // 初始化页面上的工具栏按钮及右键菜单
        new InitialToolbarAndRightKeyItemGenerator().generatorChain(getSpreadCommandInvoker()).execCommand();
    }

    /**
     * Keeps dependent fields consistent and refreshes the preview when the viewed report type
     * changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; its new value drives each branch below.
        Object newValue = changeSet[0].getNewValue();

        // Clearing the member text also clears the member collection, so text and collection
        // cannot disagree; a non-empty text is not parsed because fillMemberInfo sets both
        // together.
        if ("pagedimmembertext".equals(fieldKey)) {
            // 值联动：页维度成员
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                getModel().setValue("pagedimmember", null);
            }

        } else if ("viewreporttype".equals(fieldKey)) {
            // 选择查看的编制类时，需要进行模板的刷新
            ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
            // The new value is the chosen report type base data object, or null when the field is
            // cleared, which is passed on as a null id.
            DynamicObject periodType = (DynamicObject)newValue;

            // Converting the current form data means unsaved edits show up in the refreshed
            // preview.
            getOrCreateController().refreshReport(reportTemplate, periodType!=null ? Long.valueOf(periodType.getPkValue().toString()) : null);

        } else if ("pagedimmember".equals(fieldKey)) {
            // 页维度成员修改，且要影响到默认显示成员
            DynamicObjectCollection dimMemberCollection = (DynamicObjectCollection) newValue;
            // With no page members a default display member cannot be valid, so it is cleared and
            // nothing else is checked.
            if (CollectionUtils.isEmpty(dimMemberCollection)) {
                getModel().setValue("defaultdisplaymember", null);
                return;
            }

            // 获取页维度的默认显示成员
            List<Long> ids = dimMemberCollection.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            // The default member is checked against the member ids just collected from the new
            // collection.
            DynamicObject defaultDisplayMember = (DynamicObject) getModel().getValue("defaultdisplaymember");

            // 若不在其中，则需置空默认显示成员
            if (defaultDisplayMember != null && !ids.contains((Long) defaultDisplayMember.getPkValue())) {
                getModel().setValue("defaultdisplaymember", null);
            }
        }
    }

    /**
     * Rebuilds the page dimension entry from scratch, one row per visible layout, filling members,
     * their joined names and the default member from the matching dimension settings.
     */
    public void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        // Clearing first lets repeated calls replace the rows instead of appending duplicates.
        getModel().deleteEntryData("pagedimentry");

        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            // Hidden layouts get no page dimension row at all.
            if (!layoutInfo.isVisible()) {
                continue;
            }

            // Each visible layout gets its own row index, which every setValue below targets.
            int newEntryRow = getModel().createNewEntryRow("pagedimentry");
            getModel().setValue("pagedim", layoutInfo.getDimensionId(), newEntryRow);

            if (dimList != null && dimList.size() > 0) {
                // Settings are matched to the layout by dimension id; if several match, the first
                // one wins.
                Optional<TemplateDim> first = dimList.stream().filter(e -> e.getDimensionId().equals(layoutInfo.getDimensionId())).findFirst();

                if (first.isPresent()) {
                    TemplateDim templateDim = first.get();
                    List<Long> memberScope = templateDim.getMemberScope();
                    // A null member scope leaves both the members and their text empty for this
                    // row.
                    if (memberScope != null) {
                        getModel().setValue("pagedimmember", memberScope.toArray(), newEntryRow);
                        // The stored collection is read back because the model resolves the ids
                        // into base data rows that carry the names.
                        DynamicObjectCollection value = (DynamicObjectCollection)getModel().getValue("pagedimmember", newEntryRow);
                        List<String> collect = value.stream()
                                .map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
                        // Names are joined with commas, e.g. members A and B give "A,B".
                        getModel().setValue("pagedimmembertext", String.join(",", collect), newEntryRow);
                    }

                    // The default display member is set only when the settings carry one.
                    if (templateDim.getDefaultDisplayMember() != null) {
                        getModel().setValue("defaultdisplaymember", templateDim.getDefaultDisplayMember(), newEntryRow);
                    }
                }
            }
            // Reads the template use and the base data type of the row's dimension to decide
            // whether the member text is replaced.
            String templateUse = (String)getModel().getValue("templateuses");
            DynamicObject dimObj = (DynamicObject)getModel().getValue("pagedim",newEntryRow);
            // Java groups && before ||, so a period dimension always gets the fixed "confirm at
            // reporting" label, while an org dimension gets it only for planning templates; the
            // label overwrites any joined names.
            if (Objects.equals(templateUse, TemplateUsesEnum.PLANING.getValue()) &&
                    DimsionEnums.ORG.getNumber().equals(dimObj.get("basedata")) || DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))) {
                getModel().setValue("pagedimmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), newEntryRow);
            }
        }

        // Pushes the rebuilt entry to the client; model changes alone are not redrawn.
        getView().updateView("pagedimentry");
    }

    /**
     * Rebuilds the layout entry from scratch with one row per layout info, hidden ones included,
     * unlike updatePageDim.
     */
    public void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template) {
        getModel().deleteEntryData("layoutentry");

        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            int newEntryRow = getModel().createNewEntryRow("layoutentry");
            getModel().setValue("layoutdim", layoutInfo.getDimensionId(), newEntryRow);
            // The location enum is mapped to RowColType by constant name, so both enums must share
            // names; valueOf throws IllegalArgumentException otherwise.
            getModel().setValue("dimtype", RowColType.valueOf(layoutInfo.getDimLocation().name()).getValue(), newEntryRow);
            getModel().setValue("dimlevel", layoutInfo.getLevel(), newEntryRow);
            getModel().setValue("isopen", layoutInfo.isExpand(), newEntryRow);
            getModel().setValue("iscontaintotal", layoutInfo.isIncludeSum(), newEntryRow);
            if (layoutInfo.getExpandMembers() != null) {
                // Expanded members are written only when the list is present, leaving the field
                // empty for a new row.
                getModel().setValue("expandmember", layoutInfo.getExpandMembers().toArray(), newEntryRow);
            }
            // The entry stores a hidden flag, so it is the negation of the layout's visible flag.
            getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
            getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
            getModel().setValue("memberscope",TypeEnumUtil.getNumberOrDefault(layoutInfo.getScopeType()), newEntryRow);
            getModel().setValue("filterdim",layoutInfo.isFilterDim(), newEntryRow);
        }

        getView().updateView("layoutentry");
    }

    /**
     * Redraws the spread preview from a Book: it clears the previous grid, appends rows and
     * columns, then writes values, spans, styles, sizes and the sheet lock.
     */
    public void updateReport(Book book) {
        if (null == book) {
            // With no book a tip is shown and the previous grid stays as it was.
            getView().showTipNotification(ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = book.getSheet();
        List<Cell> cells = sheet.getCellList();
        // Row and column counts of the last drawn sheet come from the page cache; both are absent
        // on the first draw, so nothing is deleted then.
        String rowStr = this.getView().getPageCache().get("book_pagecache_row");
        String colStr = this.getView().getPageCache().get("book_pagecache_col");

        // Every previously drawn row and column is deleted before drawing; e.g. a cached 5 by 3
        // sheet deletes rows 0 to 4 and columns 0 to 2.
        if (null != rowStr && null != colStr) {
            int maxRowCnt = Integer.parseInt(rowStr);
            int maxColCnt = Integer.parseInt(colStr);

            List<Integer> rows = new ArrayList<>(maxRowCnt);
            List<Integer> cols = new ArrayList<>(maxColCnt);
            for (int i = 0;i < maxRowCnt; i++) {
                rows.add(Integer.valueOf(i));
            }
            for (int i = 0;i < maxColCnt; i++) {
                cols.add(Integer.valueOf(i));
            }

            getSpreadCommandInvoker().deleteRowCol(rows, cols);
        }

        // The new size is cached so the next call knows how much to delete.
        Integer maxRow= sheet.getRows().size();
        Integer maxCol = sheet.getCols().size();
        this.getView().getPageCache().put("book_pagecache_row", maxRow.toString());
        this.getView().getPageCache().put("book_pagecache_col", maxCol.toString());

        // Rows and columns must be appended before cell values, spans and styles are applied to
        // them.
        getSpreadCommandInvoker().appendRowCols(sheet.getRows().size(), sheet.getCols().size());
        this.getSpreadCommandInvoker().updateCellValue2(sheet.getCellList());

        // A cell counts as merged when either its row span or its column span is non-zero.
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull).filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0).collect(Collectors.toList());

        List<CellArea> spanCellAreas = spanCells.stream()
                .filter(Objects::nonNull)
                .map(o -> new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1)))
                .collect(Collectors.toList());
        getSpreadCommandInvoker().setSpan(spanCellAreas);

        // Styles are applied per styled cell, each over the same area a span would cover.
        List<Cell> lst = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(o -> Objects.nonNull(o.getStyleInfo())).collect(Collectors.toList());
        List<AreasStyle> areasStyles = lst.stream().filter(Objects::nonNull).map(o -> {
            AreasStyle as = new AreasStyle();
            CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
            as.setRange(Collections.singletonList(ca));
            as.setStyle(o.getStyleInfo());
            return as;
        }).collect(Collectors.toList());

        getSpreadCommandInvoker().setCellStyle(areasStyles);

        // 设置列宽、行高
        getSpreadCommandInvoker().setColsAutoFit(sheet.getCols());
        getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows());

        // 设置锁定不允许编辑的页签
        getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
    }

    /**
     * Hides the given rows in the spread; an empty set does nothing.
     */
    public void hideRows(Set<Integer> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }

        // Delegates to the base plugin's controlEmptyRow with false and the rows copied into a
        // list.
        controlEmptyRow(false, getSpreadCommandInvoker(), new ArrayList<>(rows));
    }

    /**
     * Copies every header field of a template onto the form, then rebuilds the report type entry
     * and its mirror multi-select.
     */
    public void updateBaseInfo(ReportTemplate template) {
        getModel().setValue("id", template.getId());
        getModel().setValue("model", template.getSystemId());
        getModel().setValue("number", template.getNumber());
        getModel().setValue("name", template.getMultiLanguageName());
        // Template and amount unit enums are mapped to their form enums by constant name, so the
        // names must match in both.
        getModel().setValue("templatetype", TemplateTypeEnum.valueOf(template.getTemplateType().name()).getValue());
        getModel().setValue("ismaintable", template.isMainTable());
        getModel().setValue("startcell", template.getStartLocation());
        getModel().setValue("maxnum", template.getMaxLineCount());
        getModel().setValue("amountunit", AmountUnitEnum.valueOf(template.getAmountUnit().name()).getValue());
        getModel().setValue("enable", template.isEnable());
        getModel().setValue("isincludesum", template.isDetailIncludeSum());
        getModel().setValue("comment", template.getDescription());
        getModel().setValue("creator", template.getCreatorId());
        getModel().setValue("releasestatus", template.isRelease());
        getModel().setValue("effectivedate", template.getEffectiveDate());
        getModel().setValue("templateuses", TypeEnumUtil.getNumberOrDefault(template.getTemplateUse()));
        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        // An empty or missing analysis template list clears the multi-select rather than leaving
        // the old value.
        if (EmptyUtil.isNoEmpty(statAnalysisTemplateList)) {
            getModel().setValue("statanalysistemplate",statAnalysisTemplateList.stream().map(ReportTemplate::getId).toArray());
        } else {
            getModel().setValue("statanalysistemplate",null);
        }
        // This runs after the creator was set from the template, so in ADDNEW status the current
        // user replaces it.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            getModel().setValue("creator", RequestContext.get().getUserId());
        }
        List<TemplateReportType> reportTypeList = template.getReportTypeList();
        // The report type entry is always cleared, but the "reporttype" multi-select below is set
        // only when the list has items, so an empty list leaves its earlier value.
        getModel().deleteEntryData("reporttypeentry");
        if (!CollectionUtils.isEmpty(reportTypeList)) {
            for (TemplateReportType templateReportType : reportTypeList) {
                int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                getModel().setValue("e_reporttype", templateReportType.getReportTypeId(), newEntryRow);
                if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                    // Reference position types are stored as their numbers joined by commas, e.g.
                    // "A,B".
                    getModel().setValue("refrencepos", String.join(",", templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList())), newEntryRow);
                }
                // The reference position and auxiliary field id lists must not be null, since
                // toArray is called on them directly.
                getModel().setValue("newreferencepos", templateReportType.getReferencePosIds().toArray(new Long[0]), newEntryRow);
                getModel().setValue("auxiliaryfield", templateReportType.getAuxiliaryFieldIds().toArray(new Long[0]), newEntryRow);
                getModel().setValue("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()), newEntryRow);
                getModel().setValue("e_refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
                getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
            }

            // Mirrors the entry's report type ids into the "reporttype" multi-select, which
            // afterCreateNewData reads to pick the default view report type.
            List<Long> collect = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
            getModel().setValue("reporttype", collect.toArray());
        }
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        // A null smart value setting leaves the field unchanged.
        if (smartGetValSetType != null) {
            getModel().setValue("smartgetvalset",smartGetValSetType.getNumber());
        }

        List<Long> userIdList = template.getUserIdList();
        // An empty user list leaves the user field unchanged.
        if(!CollectionUtils.isEmpty(userIdList)) {
            getModel().setValue("user", userIdList.toArray());
        }
    }

    /**
     * Several errors go into one message box joined by newlines, e.g. ["a", "b"] shows "a\nb"; one
     * error becomes an error notification; an empty list shows nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {

                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "TemplateManageBasePlugin_2", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> {
                            return a + '\n' + b;
                        }).orElseGet(() -> {
                            return "";
                        }),
                MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message shows nothing.
     */
    public void showSuccessMessage(String successMsg) {
        if (successMsg != null) {
            getView().showSuccessNotification(successMsg);
        }
    }

    /**
     * Page cache of this view, also used by this class for the sheet size and the skipCheck flag.
     */
    public IPageCache getCache() {
        return getView().getPageCache();
    }

    /**
     * Only save-and-preview and the release check run the subject scope check; other operations
     * pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = ((AbstractOperate) args.getSource());
        String key = op.getOperateKey();
        switch (key) {
            case "saveandview":
            case "releasecheckop":
                // 检查科目模板范围
                checkSubjectScope(args);
                break;
            default:
                break;
        }
    }

    /**
     * 检查模板科目范围：模板科目为期初或公式项时，要求其保存在科目范围内
     * @param args，事件参数
     */
    private void checkSubjectScope(BeforeDoOperationEventArgs args) {
        // The operation key decides which operation is run once the check passes or the user
        // confirms.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The skipCheck flag is set just before an operation is re-invoked, so the re-entered call
        // skips the check once.
        Object skipCheck = this.getPageCache().get("skipCheck");
        if (Objects.nonNull(skipCheck) && Boolean.parseBoolean(skipCheck.toString())) {
            // The flag is removed at once so it covers only one call.
            getPageCache().remove("skipCheck");

            // For the release check with the flag set, the real release operation is started.
            if (StringUtils.equals("releasecheckop", key)) {
                getView().invokeOperation("releaseop");
            }
            return;
        }

        // 发布检查通过后实际执行的是发布操作
        String opKey = key;
        if (StringUtils.equals("releasecheckop", key)) { opKey = "releaseop"; }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Only main table templates whose use is planning are checked; every other template
        // proceeds straight to the operation.
        boolean mainTable = dataEntity.getBoolean("ismaintable");
        String templateUse = dataEntity.getString("templateuses");
        boolean isPlan = StringUtils.equals(templateUse, TemplateUsesEnum.PLANING.getValue());

        // 计划编制主表模板才校验科目范围
        if (!(mainTable && isPlan)) {
            // Each early exit sets the flag and invokes the target operation: releasecheckop
            // invokes releaseop, while saveandview invokes saveandview again, which re-enters here
            // and consumes the flag.
            this.getPageCache().put("skipCheck", "true");
            getView().invokeOperation(opKey);
            return;
        }

        // 1.根据账套获取其下计划科目集合：启用状态、期初类型或公式项的科目id-科目id、科目名称、科目编号
        long bodySystemId = dataEntity.getLong("model.id");
        String number = dataEntity.getString("number");
        // Account settings are read from the current form data; with none configured there is
        // nothing to compare.
        List<TemplateAccountSetting> templateAccountSettings = TemplateVOConverter.convertSetting(dataEntity);
        if (EmptyUtil.isEmpty(templateAccountSettings)) {
            this.getPageCache().put("skipCheck", "true");
            getView().invokeOperation(opKey);
            return;
        }

        // Enabled members of the model's body system are queried with the fields needed to
        // classify and name them.
        String prop = String.join(",", "id", "name", "number", "beginorendmark", "ways");
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_member", prop, new QFilter[]{
                new QFilter("bodysysmanage", "=", bodySystemId),
                new QFilter("enable", "=", "1")
        });
        if (EmptyUtil.isEmpty(queryResult)) {
            this.getPageCache().put("skipCheck", "true");
            getView().invokeOperation(opKey);
            return;
        }
        // Keeps members whose mark is "begin" or whose input way is formula, mapped id to number
        // plus name, e.g. number "1001" and name "Cash" give "1001Cash".
        Map<Long, String> subjectIdMap = queryResult.stream()
                .filter(item -> {
                    boolean begin = BeginOrEndMarkEnum.isBegin(item.getString("beginorendmark"));
                    boolean formula = ReportInputType.isFormula(item.getString("ways"));
                    return begin || formula;
                })
                .collect(Collectors.toMap(k -> k.getLong("id"),
                        v -> v.getString("number") + v.getString("name")));
        if (EmptyUtil.isEmpty(subjectIdMap)) {
            this.getPageCache().put("skipCheck", "true");
            getView().invokeOperation(opKey);
            return;
        }

        // 2.当前主表模板已配置的科目集合
        Set<Long> subjectIdSet = templateAccountSettings.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

        // 3.校验提示：模板科目（的期初或公式项）是否被分配。若多个，则字符串拼接后统一提示
        StringBuilder errorMsg = new StringBuilder();
        // Each begin or formula member missing from the template is appended with the "、"
        // separator.
        for (Map.Entry<Long, String> entry : subjectIdMap.entrySet()) {
            if (subjectIdSet.contains(entry.getKey())) {
                continue;
            }
            errorMsg.append(entry.getValue()).append("、");
        }

        // Nothing missing means the operation proceeds without asking.
        if (errorMsg.length() == 0) {
            this.getPageCache().put("skipCheck", "true");
            getView().invokeOperation(opKey);
            return;
        }

        // Drops the trailing separator: "1001A、1002B、" becomes "1001A、1002B".
        errorMsg.deleteCharAt(errorMsg.length()-1);

        // 配置科目为期初或公式类型的计划科目，建议将该计划科目配置到主表的科目范围中，避免影响后续汇总组织的合并计算准确性。
        String msg = String.format(ResManager.loadKDString("计划编制主表模板“%1$s”中缺少可用状态下的期初或公式项计划科目成员“%2$s”，" +
                "将会影响汇总组织下这些计划科目汇总数据的计算准确性，请确认是否继续当前操作。", "TemplateManageBasePlugin_8", "tmc-fpm-formplugin", new Object[0]),
                number, errorMsg);

        // The confirm callback id is the original operation key, which confirmCallBack uses to
        // decide what to run on Yes.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));

        // The current operation is cancelled; whether it continues depends on the user's answer in
        // confirmCallBack.
        args.setCancel(true);
    }

    /**
     * Runs the follow-up work for each operation after the framework has run it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The base info and layout dialogs open after their operations, and their results come
        // back through closedCallBack.
        if ("baseinfoop".equals(operateKey)) {
            // 跳转编辑模板基本信息界面
            this.showTemplateBaseInfoPage();

        } else if ("dimlayoutop".equals(operateKey)) {
            // 跳转编辑维度布局界面
            showDimLayoutPage(TemplateVOConverter.convertToDimLayoutModel(this.getModel().getDataEntity()));
        } else if ("saveandview".equals(operateKey)) {
            // 保存并预览：通过Controller保存
            ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
            // Save and release both convert the current form data and leave the work to the
            // controller.
            getOrCreateController().saveTemplate(template);
        } else if ("releaseop".equals(operateKey)) {
            ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
            getOrCreateController().releaseTemplate(template);
        } else if ("cancelrelease".equals(operateKey)) {
            // An id of 0 means the form holds no stored template, so only a tip is shown and
            // nothing is cancelled.
            long templateId = this.getModel().getDataEntity(true).getLong("id");
            if (templateId == 0L) {
                getView().showTipNotification(ResManager.loadKDString("模板未发布，无法撤销发布。", "TemplateManageBasePlugin_3", "tmc-fpm-formplugin", new Object[0]));
            } else {
                // The cancel operation runs on the stored record loaded from the database, not on
                // the form data.
                DynamicObject dbData = TmcDataServiceHelper.loadSingle(Long.valueOf(templateId), MetadataServiceHelper.getDataEntityType("fpm_template"));
                OperationResult cancelrelease = TmcOperateServiceHelper.execOperate("cancelrelease", "fpm_template", new DynamicObject[]{dbData}, OperateOption.create());
                if (cancelrelease.isSuccess()) {
                    // Only a successful cancel resets the form's release flag; on failure the flag
                    // stays and no message is shown here.
                    getModel().setValue("releasestatus", "0");
                }
            }
        }
    }

    /**
     * Action ids match the ones set in showTemplateBaseInfoPage, showDimLayoutPage and the member
     * F7 key passed to showMemberTreeCustomF7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // Null return data leaves the template unchanged.
        if ("baseinfoop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData) closedCallBackEvent.getReturnData();
            TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
            // The current form data is converted afresh so the controller merges the returned base
            // info with any unsaved edits.
            ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));

            getOrCreateController().updateBaseInfo(reportTemplate, baseInfo);
        } else if ("dimlayoutop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The layout dialog returns a TemplateLayout, which the controller applies to the
            // freshly converted template.
            TemplateLayout returnData = (TemplateLayout) closedCallBackEvent.getReturnData();

            ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
            getOrCreateController().updateDimLayout(reportTemplate, returnData);
        } else if ("pagedimmembertext".equals(actionId)) {
            // 页维度成员值联动，为成员选择F7的回调（主表）
            // 取
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();

            // 填
            this.fillMemberInfo(returnData);
        }
    }

    /**
     * Handles the answer to the subject scope confirm raised in checkSubjectScope; any answer but
     * Yes leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {
            case "saveandview":
                // 点击是，进行保存操作
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // The flag makes the re-invoked saveandview skip the scope check it has just
                    // passed.
                    this.getPageCache().put("skipCheck", "true");

                    getView().invokeOperation(callBackId);
                }
                break;
            case "releasecheckop":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // The release operation is invoked directly; beforeDoOperation does not check
                    // releaseop, so no flag is needed.
                    getView().invokeOperation("releaseop");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The test button reruns createNewTemplate, which reads the same show parameters as the ADDNEW
     * branch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btnnewtest".equals(itemKey)) {
            createNewTemplate();
        }
    }

    /**
     * Opens the member tree F7 for the page dimension member text field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("pagedimmembertext".equals(key)) {
            // 获取当前页维度的值
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue("pagedim");
            Object templateType = this.getModel().getValue("templatetype");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("pagedimmember");
            // Ids of the members already selected, so the tree opens with them checked.
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            TreeDataSelectedCascadeType treeDataSelectedCascadeType = null;
            // 单据页面，默认不显示科目树
            TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.NOTREESTRU;

            // The dimension enum is resolved from the dimension's base data number and decides
            // which member tree is built.
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));

            // 在固定模板下，期初表对于科目维度应支持半级联，且需要勾选父节点，对所有所相关的期初数据进行查询和计算
            if (DimsionEnums.SUBJECT == dimEnum && TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                treeDataSelectedCascadeType = TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT;
                // 设置成数据层级可选
                treeDataSelectedType = TreeDataSelectedType.DEFAULT;
            }

            // The dimension's primary key goes along as the dimension id for the tree.
            this.showMemberTreeCustomF7(dimEnum, key, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType,(Long)dimObj.getPkValue());
        }
    }

    /**
     * Public entry point that forwards a preview refresh to the controller.
     */
    public void refreshReport(ReportTemplate reportTemplate, Long reportTypeId) {
        getOrCreateController().refreshReport(reportTemplate, reportTypeId);
    }

    /**
     * 新建或复制模板，子类可覆盖
     */
    protected void createNewTemplate() {

        // The controller is created here if needed, since this can run before any other controller
        // call.
        ITemplateManageController contr = getOrCreateController();
        FormShowParameter sp = this.getView().getFormShowParameter();

        // A templateId parameter means copy that template; otherwise a new template is built from
        // base info.
        Object templateIdObj = sp.getCustomParam("templateId");
        if (templateIdObj != null) {
            // 复制
            contr.copyTemplate((Long)templateIdObj);
        } else {
            // 新建
            JSONObject baseInfoJson = (JSONObject) sp.getCustomParam(TemplateBaseInfo.class.getName());
            // A new template with no base info parameter throws IllegalArgumentException, which
            // ends form initialisation.
            if (baseInfoJson == null) {
                throw new IllegalArgumentException();
            }

            // The JSONObject is serialised and parsed again to turn it into a typed
            // TemplateBaseInfo.
            TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson), TemplateBaseInfo.class);
            contr.newTemplate(baseInfo);
        }
    }

    /**
     * 加载模板
     *
     * @param templateId 模板id
     */
    protected void loadTemplate(Long templateId) {
        getOrCreateController().loadTemplate(templateId);
    }

    /**
     * Lazily builds one controller bound to this view; subclasses may override to supply another.
     */
    protected ITemplateManageController getOrCreateController() {
        if (controller == null) {
            controller = new TemplateManageController(this);
        }

        return controller;
    }

    /**
     * Opens the base info editor as a modal form filled from the current form data.
     */
    private void showTemplateBaseInfoPage() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_templatebaseinfo");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        // The source parameter tells the dialog which plugin opened it.
        showParameter.setCustomParam("source", TemplateManageBasePlugin.class.getName());
        showParameter.setCustomParam(TemplateBaseInfo.class.getName(), TemplateVOConverter.convertToBaseInfoModel(this.getModel().getDataEntity(true)));
        // The result comes back to closedCallBack under the "baseinfoop" action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, "baseinfoop"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the layout editor as a modal form, passing the layout as JSON and the model id.
     */
    protected void showDimLayoutPage(TemplateLayout layout) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_dimlayout");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam(TemplateLayout.class.getName(), JSON.toJSONString(layout));
        // The model field must be set, since its primary key is read without a null check.
        showParameter.setCustomParam("modelId", ((DynamicObject) this.getModel().getValue("model")).getPkValue());

        showParameter.setCloseCallBack(new CloseCallBack(this, "dimlayoutop"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Subclasses can add parameters here before the form is shown.
        beforeShowDimLayoutPage(showParameter);

        getView().showForm(showParameter);
    }

    /**
     * By default the dialog gets the template use and the main table flag.
     */
    protected void beforeShowDimLayoutPage(FormShowParameter showParameter) {
        showParameter.getCustomParams().put("templateUses", getModel().getValue("templateuses"));
        showParameter.getCustomParams().put("maintable", getModel().getValue("ismaintable"));
    }

    /**
     * 填充成员信息
     * @param returnData TreeDataCheckBox树返回数据
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
        // Null return data leaves the members and text unchanged.
        if (returnData !=null ) {
            // Ids from the right-hand tree are converted to Long so they can be set on the member
            // field.
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
            this.getModel().setValue("pagedimmember", selectedPkList.toArray());

            // 取
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue("pagedimmember");
            // 填
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            // The text is rebuilt from the stored member names, so the text and the collection
            // stay in step.
            this.getModel().setValue("pagedimmembertext", String.join(",", selectedNameList));

            // 更新页面数据实体
            getView().updateView("pagedimentry");
        }
    }

    /**
     * Limits the default display member F7 to members already selected for the current page
     * dimension row.
     */
    private void initDefaultDisplayMemberF7() {
        BasedataEdit basedataEdit = this.getControl("defaultdisplaymember");
        IDataModel model = getModel();
        // The model value is read once when the listener is registered, and every later F7 open
        // reuses it.
        DynamicObject modelValue = (DynamicObject) model.getValue("model");
        basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The current page dimension row gives the dimension and its selected members.
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("pagedimentry");
            DynamicObjectCollection entryEntity = model.getEntryEntity("pagedimentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            DynamicObject dimension = dynamicObject.getDynamicObject("pagedim");
            String dimType = dimension.getString("basedata");
            String dimName = dimension.getString("name");
            // 获取当前页维度的成员id
            List<Long> idList = dynamicObject.getDynamicObjectCollection("pagedimmember").stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());

            // 为空，则不允许选取
            if (CollectionUtils.isEmpty(idList)) {
                // With no members chosen the F7 is cancelled and a tip names the dimension.
                getView().showTipNotification(String.format(ResManager.loadKDString("请选择“%s”维度的成员。", "TemplateManageBasePlugin_6", "tmc-fpm-formplugin", new Object[0]), dimName));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Only members of the same body system, among the selected ids and of the same
            // dimension type, are listed.
            QFilter filter = new QFilter("bodysystem", "=", modelValue.getPkValue());
            filter.and(new QFilter("id", "in", idList));
            filter.and(new QFilter("dimtype","=",dimType));
            showParameter.getListFilterParameter();

            // 设置标题
            showParameter.setCaption(ResManager.loadKDString("默认显示成员", "TemplateManageBasePlugin_7", "tmc-fpm-formplugin", new Object[0]));
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * 查看编制类型过滤：只可选模板已配置的编制类型
     */
    protected void initViewReportTypeF7() {
        BasedataEdit viewReportType = this.getControl("viewreporttype");
        viewReportType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The report type entry is read each time the F7 opens, so later changes to the entry
            // are reflected.
            DynamicObjectCollection reportType = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("reporttypeentry");

            List<Long> idList = reportType.stream().map(o -> o.getDynamicObject("e_reporttype"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());

            // Only report types in the template's entry can be chosen.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList));
        });
    }

    /**
     * 页维度成员选择，自定义F7
     * @param dimEnum 维度值
     * @param prop 控件标识
     * @param selectedIdList 已选成员id
     * @param treeDataSelectedCascadeType 是否在有选择成员时，自动选中数据对象相关的父节点（null即不进行处理）
     * @param treeDataSelectedType 树型结构的选择方式
     */
    protected void showMemberTreeCustomF7(DimsionEnums dimEnum, String prop, List<Object> selectedIdList,
                                        TreeDataSelectedCascadeType treeDataSelectedCascadeType,
                                        TreeDataSelectedType treeDataSelectedType) {
        // Passes 0L as the dimension id when none is known.
        showMemberTreeCustomF7(dimEnum, prop, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType, 0L);
    }

    /**
     * 页维度成员选择，自定义F7
     * @param dimEnum 维度值
     * @param prop 控件标识
     * @param selectedIdList 已选成员id
     * @param treeDataSelectedCascadeType 是否在有选择成员时，自动选中数据对象相关的父节点（null即不进行处理）
     * @param treeDataSelectedType 树型结构的选择方式
     * @param dimensionId 维度id
     */
    protected void showMemberTreeCustomF7(DimsionEnums dimEnum, String prop, List<Object> selectedIdList,
                                        TreeDataSelectedCascadeType treeDataSelectedCascadeType,
                                        TreeDataSelectedType treeDataSelectedType, Long dimensionId) {


        // Primary key of the model selected on the form.
        Object modelId = ((DynamicObject) this.getModel().getValue("model")).getPkValue();// 当前应用体系
        // The summary template org case is handled first; when it returns true, the general tree
        // is not opened.
        boolean isShow = showOrgMemberByDimLocation(dimEnum, prop, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType);
        if (isShow) {
            return;
        }
        // Opens the general custom member tree for the model and dimension.
        DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, prop,
                selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType, dimensionId); // 唤起自定义F7
    }

    /**
     * Returns true for an org dimension on a summary template, whether or not a tree was opened,
     * and false otherwise.
     */
    protected boolean showOrgMemberByDimLocation(DimsionEnums dimEnum, String prop, List<Object> selectedIdList, TreeDataSelectedCascadeType treeDataSelectedCascadeType, TreeDataSelectedType treeDataSelectedType){
        String templateUse = (String)getModel().getValue("templateuses");
        if (Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue()) && dimEnum == DimsionEnums.ORG) {
            // 汇总模板的组织维度，按维度布局中的成员范围配置决定是否展示组织成员
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("layoutentry");
            // A layout row for the org dimension must exist, since get() on an empty Optional
            // throws NoSuchElementException.
            DynamicObject dy = entryEntity.stream().filter(dynamicObject -> (Objects.equals(dynamicObject.getDynamicObject("layoutdim").getString("number"), dimEnum.getNumber()))).findFirst().get();
            // 应用体系
            Long modelId = (Long) ((DynamicObject) this.getModel().getValue("model")).getPkValue();// 当前应用体系
            String memberScope = dy.getString("memberscope");
            // The tree opens only when that layout row's member scope is fixed member, filtering
            // disabled members and using the layout dimension's id.
            if (Objects.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
                DimMemberHelper.buildMemberTreeCustomF7(DimMemberHelper.memberTreeCustomParamBuilder().filterDisable(true).
                        modelId(modelId).dimensionId((Long) dy.getDynamicObject("layoutdim").getPkValue()).plugin(this).
                        dimensionEnum(dimEnum).key(prop).treeDataSelectedCascadeType(treeDataSelectedCascadeType).
                        treeDataSelectedType(treeDataSelectedType).selectedIds(selectedIdList).build());
            }
            // Returning true stops the caller from opening the general tree, even when no tree was
            // shown here.
            return true;
        }
        return false;
    }

    /**
     * 供子类继承处理
     */
    protected void afterInitTemplate() {
    }
}
