/*
 * Edits the per-account rows of a report template in a tree entry grid named "entry" and hands the
 * edited rows back to the opening form as a JSON list of TemplateAccountSetting objects. The
 * template arrives as a JSON string custom parameter. getReportTemplate parses it once and caches
 * it in reportTemplate. afterCreateNewData fills the grid from the template's account settings and
 * links each row to its parent row through pid. Row clicks, the formula, batch-setting and
 * expand/collapse buttons, the child-template F7 and the number hyperlink all act on that grid,
 * and the formula and batch forms return their results through closedCallBack. On confirm,
 * beforeDoOperation rejects a grid in which every row is hidden; a successful confirm serializes
 * the rows, returns them to the parent view and closes this form.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 模板科目设置编辑界面
 *
 */
public class TemplateAccountSettingEdit extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    /**
     * Key of the confirm button, registered for clicks and hidden when the parent template is
     * already released.
     */
    private static final String BTNOK = "btnok";
    /**
     * Lazily parsed template that every method reaches through getReportTemplate. It is parsed
     * once per plugin instance, so changes made to it stay visible to later callers, such as
     * batchCreateEntry turning detail input into manual input for summary templates.
     */
    private ReportTemplate reportTemplate;

    /**
     * Settings tree built from the grid rows by getAndSetSettingObject and reused by the
     * hide-in-report handlers. It is rebuilt only while null or empty, so it reflects the rows as
     * they were when first used.
     */
    private List<TemplateAccountSetting> accountSettings;

    /**
     * Wires all listeners of this form. The same "entry" control is cast to both EntryGrid and
     * TreeEntryGrid, so the form's entry must be a tree entry grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getView().getControl("entry");
        entry.addHyperClickListener(this);
        Button okBtn = this.getControl(BTNOK);
        okBtn.addClickListener(this);
        initControlEvi();
        // Every key listed here is dispatched through click(), where the expand keys and the
        // collapse keys each come as a pair that does the same thing.
        addClickListeners("formula", "clear", "batchset", "expandall", "closeall", "expandalldes", "closealldes");
        TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl("entry");
        treeentry.addRowClickListener(this);
    }


    /**
     * 初始化一些基础字段的F7选择器的事件
     */
    private void initControlEvi() {

        BasedataEdit templateF7 = (BasedataEdit) this.getView().getControl("template");
        // The child-template filter is rebuilt each time the selector opens, so it follows the
        // current template and the account of the current row. A row holds one child template, so
        // multi-selection is turned off.
        templateF7.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> templateQFilters = createTemplateQFilter(evt.getRow());
            sp.getListFilterParameter().setQFilters(templateQFilters);
            sp.setMultiSelect(false);
        });
    }

    /**
     * After binding, collapses the tree without a view refresh and hides the hide-in-report column
     * for summary or non-main templates. It then locks the hide-in-report box of rows under hidden
     * top-level rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With false, closeAll skips setCollapse and updateView and only swaps the expand and
        // collapse buttons and reapplies the row locks.
        closeAll(false);
        ReportTemplate reportTemplate = getReportTemplate();
        boolean notMainTable = !reportTemplate.isMainTable();
        boolean summary = reportTemplate.getTemplateUse().isSummary();
        // The hide-in-report column stays visible only for a main template that is not used for
        // summary.
        if (summary || notMainTable) {
            TreeEntryGrid treeEntryGrid = this.getControl("entry");
            treeEntryGrid.getView().setVisible(false, "hideinreport");
        }
        handleHideInReportEntryTree();
    }


    /**
     * Runs when the form's data is created. It adjusts the visible columns and way choices, fills
     * the grid from the template, and then locks the grid if the parent template is released.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ReportTemplate reportTemplate = getReportTemplate();
        boolean mainTable = reportTemplate.isMainTable()
                && reportTemplate.getTemplateUse() != TemplateUseType.SUMMARY;
        // Both the child-template column and the batch-setting button show only for a main
        // template not used for summary; otherwise they are hidden.
        this.getView().setVisible(mainTable, "template", "batchset");

        // 新建汇总表模板时，“填报方式”不允许选择“明细录入”
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            // Rebuilds the way dropdown from WaysEnum without DETAILED_REPORT. batchCreateEntry
            // likewise converts stored detail input rows of summary templates to manual input.
            ComboEdit comboEdit = this.getControl("ways");
            List<ComboItem> comboItemList = new ArrayList<>(4);
            for (WaysEnum waysEnum : WaysEnum.values()) {
                if (waysEnum != WaysEnum.DETAILED_REPORT) {
                    comboItemList.add(new ComboItem(new LocaleString(waysEnum.getName()), waysEnum.getValue()));
                }
            }
            comboEdit.setComboItems(comboItemList);
        }
        // Rows must exist before the release check below, which disables the whole grid rather
        // than single rows.
        batchCreateEntry();

        // 已经发布的模板不允许再修改
        IDataModel model = this.getView().getParentView().getModel();
        Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
        if (releaseFlag) {
            this.getView().setEnable(false, "entry");
            this.getView().setVisible(false, BTNOK);
        }
    }

    /**
     * Builds the settings tree from the full data entity only when the cache is null or empty, and
     * otherwise returns the cached list.
     */
    private List<TemplateAccountSetting> getAndSetSettingObject() {
        if (CollectionUtils.isEmpty(accountSettings)) {
            accountSettings = convertAccountSetting(this.getModel().getDataEntity(true));
        }
        return accountSettings;
    }

    /**
     * Handles the registered button clicks. The formula and batchset keys open modal forms whose
     * results come back through closedCallBack under the action ids close_formulaedit and
     * batchset.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("formula".equals(key)) {
            // Works on the current row, which closedCallBack later writes the formula back into.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject entry = this.getModel().getEntryRowEntity("entry", rowIndex);
            String ways = entry.getString("ways");
            // A row whose way is not the formula input type does nothing here, so the formula
            // editor opens only for formula rows.
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("fpm_subjectformula");
            // batchCreateEntry stores the name-based text in the formula column and the id-based
            // expression in formuladesc, so express receives the ids and expressDesc the names.
            String expressdesc = entry.getString("formula");
            String express = entry.getString("formuladesc");
            DynamicObject subject = entry.getDynamicObject("account");
            Object subjectPK = subject.getPkValue();
            Map<String, Object> params = new HashMap<>();
            params.put("id", subjectPK);
            params.put("express", express);
            params.put("expressDesc", expressdesc);
            // The formula form gets the body system key of the row's account as its model.
            params.put("model", subject.getDynamicObject("bodysystem").getPkValue());

            // 可选择的公式项
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            List<Long> asList = entrys.stream().map(v -> v.getDynamicObject("account").getLong("id"))
                    .collect(Collectors.toList());
            params.put("enableIds", JSON.toJSONString(asList));
            // 检查当前引用为其他科目公式的科目项的是否存在父子次科目, 存在父子次科目关系则收集返回
            List<DynamicObject> cacheSubjectList = entrys.stream()
                    .filter(item -> {
                        Object entryAccountId = item.getDynamicObject("account").getPkValue();
                        boolean isFormulaTerm = WaysEnum.isFormulaTerm(item.getString("ways"))
                                && !Objects.equals(subjectPK, entryAccountId);
                        if (isFormulaTerm) {
                            return true;
                        }
                        return WaysEnum.isSummaryItem(item.getString("ways"));
                    })
                    .collect(Collectors.toList());
            // Account ids of those rows, with rows that lack an account dropped.
            List<Long> subjectIds = cacheSubjectList
                    .stream()
                    .map((item) -> item.getDynamicObject("account"))
                    .filter(Objects::nonNull)
                    .map(item -> Long.valueOf(item.getPkValue().toString()))
                    .collect(Collectors.toList());

            // key - 科目主键, value - 作用域类型, 公式或者汇总
            Map<Long, Object> cacheSubjectMap = new HashMap<>(10);
            // Only the member id and its parent id are read, giving the formula form each
            // collected account's parent.
            String prop = String.join(",", "id", "parent.id");
            DynamicObjectCollection subjectMemberCollection = QueryServiceHelper.query("fpm_member", prop,
                    new QFilter[]{
                            new QFilter("id", "in", subjectIds),
                    }
            );
            // 查找父科目id
            // Ids come from a query on distinct member ids, so toMap needs no merge function.
            Map<Long, DynamicObject> subjectMemberMap = subjectMemberCollection.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
            // Each collected row becomes a map of parent id, way and id-based formula, keyed by
            // member id. Rows whose account is not found among the members are skipped, and a
            // later row with the same account replaces an earlier one.
            for (DynamicObject cacheSubject : cacheSubjectList) {
                Object pkValue = cacheSubject.getDynamicObject("account").getPkValue();
                DynamicObject subjectMember = subjectMemberMap.get(Long.valueOf(pkValue.toString()));
                if (Objects.isNull(subjectMember)) {
                    continue;
                }
                Map<String, Object> subjectMap = new HashMap<>(3);
                subjectMap.put("parent.id", subjectMember.getLong("parent.id"));
                subjectMap.put("ways", cacheSubject.getString("ways"));
                subjectMap.put("formulavalue", cacheSubject.getString("formuladesc"));
                cacheSubjectMap.put(subjectMember.getLong("id"), subjectMap);
            }
            params.put("cachesubject", JSON.toJSONString(cacheSubjectMap));
            parameter.setCustomParams(params);
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        } else if ("batchset".equals(key)) {
            // Opens the batch-setting form in edit status with the ids of the selected accounts it
            // may change.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fpm_batchsetting");
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
            Map<String, Object> params = new HashMap<>(4);
            getReportTemplate();

            EntryGrid entryGrid = this.getControl("entry");
            int[] selectRows = entryGrid.getSelectRows();
            // Without a selection, only a tip is shown and no form opens.
            if (selectRows == null || selectRows.length == 0) {
                String tipMessage = ResManager.loadKDString("请选择要批量设置的记录。", "TemplateAccountSettingEdit_1", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showTipNotification(tipMessage);
                return;
            }
            List<Long> acctIds = new ArrayList<>(10);
            // getParentIds returns the pid values, that is, the entry ids of rows that have child
            // rows.
            Set<Long> parentIds = getParentIds();
            //跳过已经配置公式及汇总数项
            for (int selectRow : selectRows) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entry", selectRow);
                // Formula terms, summary items and rows that have children are left out, the same
                // rules closedCallBack applies when writing results back. For example, selecting a
                // parent row and two of its leaf children sends only the two children's account
                // ids.
                if (entry.getString("ways").equals(WaysEnum.FORMULA_TERM.getValue())
                        || (entry.getString("ways").equals(WaysEnum.SUMMARY_ITEM.getValue()))
                        || parentIds.contains(entry.getLong("id"))
                ) {
                    continue;
                }
                // account_id reads the account's key straight from the row.
                acctIds.add(entry.getLong("account_id"));
            }
            params.put("acctIds", acctIds);
            params.put("reportTemplate", getReportTemplate());
            showParameter.setCustomParams(params);

            this.getView().showForm(showParameter);
        } else if ("expandalldes".equals(key) || "expandall".equals(key)) {
            expandAll();
        } else if ("closealldes".equals(key) || "closeall".equals(key)) {
            closeAll(true);
        }
    }


    /**
     * When the header option containsublevel is on, clicking a row gives every row beneath it the
     * same selection state as the clicked row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int currClickRow = evt.getRow();
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", currClickRow);
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
        boolean isContainSubLevel = this.getModel().getDataEntity().getBoolean("containsublevel");
        if (isContainSubLevel) {
            TreeEntryGrid entryGrid = (TreeEntryGrid) evt.getSource();
            List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
            Set<Long> parentIds = getParentIds();
            long id = entry.getLong("id");
            // getSelectRows already reflects the click. A clicked row that is now selected selects
            // its descendants, and one now outside the selection deselects them.
            if (rows.contains(currClickRow)) {
                recursiveCheckSubNode(id, entryEntity, parentIds, entryGrid, true);
            } else {
                recursiveCheckSubNode(id, entryEntity, parentIds, entryGrid, false);
            }
        }
    }

    /**
     * Passes whether the template is a main table to every operation as the variable ismaintable,
     * then validates confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        boolean mainTable = getReportTemplate().isMainTable();
        operate.getOption().setVariableValue("ismaintable", String.valueOf(mainTable));
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirm":

                // 校验不允许所有科目都设置为隐藏
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
                // allMatch on an empty collection is true, so a grid with no rows is rejected just
                // like one in which each row is hidden.
                boolean allHide = entry.stream().allMatch(item -> item.getBoolean("hideinreport"));
                if (allHide) {
                    String errorMsg = ResManager.loadKDString("保存失败，模板中不允许所有计划科目均设置为隐藏，请重新设置。", "TemplateAccountSettingEdit_2", "tmc-fpm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    // Cancelling stops the operation, so afterDoOperation sees no successful
                    // confirm and the form stays open.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the results of the two modal forms opened from click().
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("close_formulaedit".equals(actionId)) { // 公式计算返回
            // Null return data means the formula form closed without a result, and the row stays
            // as it is.
            if (event.getReturnData() == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> expressions = (HashMap<String, String>) event.getReturnData();
            // Writes to the current row, which is the row the formula form was opened from as long
            // as the current row has not moved. The names go to formula and the ids to
            // formuladesc, matching the layout batchCreateEntry uses.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            this.getModel().setValue("formula", expressions.get("expressiondesc"), rowIndex);
            this.getModel().setValue("formuladesc", expressions.get("expression"), rowIndex);
        } else if ("batchset".equals(actionId)) {
            if (event.getReturnData() == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            TreeEntryGrid entryGrid = this.getControl("entry");

            // Uses the grid selection as it stands when the batch form closes.
            int[] selectRows = entryGrid.getSelectRows();
            // The chosen template is loaded at most once, and the same object is set on each row.
            DynamicObject templateDy = null;
            Set<Long> parentIds = getParentIds();
            // Applies the same skip rules as when the form was opened: formula terms, summary
            // items and rows with children stay unchanged.
            for (int selectRow : selectRows) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entry", selectRow);
                if (entry.getString("ways").equals(WaysEnum.FORMULA_TERM.getValue())
                        || (entry.getString("ways").equals(WaysEnum.SUMMARY_ITEM.getValue()))) {
                    continue;
                }
                Long entryId = entry.getLong("id");
                if (parentIds.contains(entryId)) {
                    continue;
                }
                // ways is replaced only when the form returned one, while the template is set or
                // cleared on every eligible row. For example, returned data with a way but no
                // templateId changes each eligible row's way and clears its child template.
                if (EmptyUtil.isNoEmpty(returnData.get("ways"))) {
                    entry.set("ways", returnData.get("ways"));
                }

                if (EmptyUtil.isNoEmpty(returnData.get("templateId"))) {
                    if (EmptyUtil.isEmpty(templateDy)) { //减少循环查询数据库
                        templateDy = BusinessDataServiceHelper.loadSingle(returnData.get("templateId"), MetadataServiceHelper.getDataEntityType("fpm_template"));
                    }
                    entry.set("template", templateDy);
                } else {
                    entry.set("template", null);
                }
            }
            // The rows were changed on their data objects rather than through model.setValue, so
            // the grid is refreshed here and the way locks of parent rows are reapplied
            // afterwards.
            this.getView().updateView("entry");
            handleSubjectEntryTree();
        }
    }


    /**
     * After a successful confirm, turns each row into a TemplateAccountSetting and returns the
     * list to the parent as one JSON string before closing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if ("confirm".equals(operateKey) && eventArgs.getOperationResult().isSuccess()) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            List<TemplateAccountSetting> settings = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                TemplateAccountSetting setting = new TemplateAccountSetting();
                // The setting keeps the settingid carried in from the template, not the entry
                // row's own id.
                setting.setId(entry.getLong("settingid"));
                setting.setAccountMemId(entry.getDynamicObject("account").getLong("id"));
                // formuladesc holds the id-based expression, so the returned formula uses account
                // ids, not names.
                setting.setFormula(entry.getString("formuladesc"));

                DynamicObject sonTemplate = entry.getDynamicObject("template");
                if (null != sonTemplate) {
                    setting.setChildTemplateId(sonTemplate.getLong("id"));
                }

                String ways = entry.getString("ways");
                // ways holds the number of a ReportInputType, which is looked up back into the
                // enum.
                ReportInputType reportInputType = ReportInputType.getByNumber(ways);
                setting.setInputType(reportInputType);
                setting.setHideInReport(entry.getBoolean("hideinreport"));
                settings.add(setting);
            }
            this.getView().returnDataToParent(JSON.toJSONString(settings));
            this.getView().close();
        }
    }

    /**
     * When the number column link is clicked, opens the row's account read-only in the member form
     * fpm_member_subject, in a 600 by 446 modal.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("number".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            DynamicObject entryRow = this.getModel().getEntryRowEntity("entry", rowIndex);
            Object accountId = entryRow.getDynamicObject("account").getPkValue();
            BillShowParameter sp = new BillShowParameter();
            sp.setPkId(accountId);
            sp.setBillStatus(BillOperationStatus.VIEW);
            sp.setStatus(OperationStatus.VIEW);
            sp.setFormId("fpm_member_subject");
            sp.setCaption(ResManager.loadKDString("维度成员模板", "TemplateAccountSettingEdit_0", "tmc-fpm-formplugin", new Object[0]));
            sp.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("600");
            css.setHeight("446");
            sp.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(sp);
        }

    }

    /**
     * Keeps a row's formula and child-template cells consistent with its way, and cascades
     * hide-in-report changes to child rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changePrpName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (changePrpName) {
            case "ways":
                int rowIndex = model.getEntryCurrentRowIndex("entry");
                DynamicObject entryRowEntity = model.getEntryRowEntity("entry", rowIndex);
                String ways = entryRowEntity.getString("ways");
                // Leaving the formula way clears both formula texts and locks the formula cell, so
                // afterDoOperation returns no leftover expression for that row.
                if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                    model.setValue("formula", null, rowIndex);
                    model.setValue("formuladesc", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "formula");
                } else {
                    this.getView().setEnable(true, rowIndex, "formula");
                }
                // Only detail input rows can hold a child template. For example, switching a row
                // from detail input to formula clears its template, locks the template cell and
                // unlocks the formula cell.
                if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                    this.getView().setEnable(true, rowIndex, "template");
                } else {
                    model.setValue("template", null, rowIndex);
                    this.getView().setEnable(false, rowIndex, "template");
                }
                break;
            case "hideinreport":
                handleHideInReportChange();
                break;
            default:
                break;
        }

    }

    /**
     * 创建可选子模板的过滤条件
     */
    private List<QFilter> createTemplateQFilter(int currRowIndex) {
        // 判断将被选择的子模板是否适用于当前指标构建
        ReportTemplate reportTemplate = getReportTemplate();
        // The report periods feed rule 5 below, and the visible dimensions feed rule 4.
        List<Long> reportPeriods = reportTemplate.getReportPeriods();
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        List<Long> visibleDimIds = allTemplateDim.stream().filter(TemplateDim::isVisible).map(TemplateDim::getId)
                .collect(Collectors.toList());
        // The basedata of each visible dimension gives the set of dimension types the current
        // template shows.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("fpm_dimension", "basedata",
                new QFilter[]{
                        new QFilter("id", "in", visibleDimIds.toArray())
                }
        );
        // 当前被引用的维度类型
        Set<String> mainTableDimTypes = dimensions.stream().map(v -> v.getString("basedata")).collect(Collectors.toSet());

        // 过滤条件：启用的、ismaintable为false的、已经发布的、同一体系的、模板用途一致的
        List<QFilter> qFilters = Arrays.asList(
                new QFilter("ismaintable", "=", "0"),
                new QFilter("releasestatus", "=", "1"),
                new QFilter("enable", "=", "1"),
                new QFilter("model.id", "=", reportTemplate.getSystemId()),
                new QFilter("templateuses", "=", reportTemplate.getTemplateUse().getNumber())
        );


        // Account of the current row. Its id is checked against each candidate's subject ids, so
        // the row needs an account.
        DynamicObject subject = (DynamicObject) this.getModel().getValue("account");
        // Candidates are the templates matching the fixed filters above. Each is then loaded in
        // full and checked against five rules.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_template",
                qFilters.toArray(new QFilter[0]), null, -1);
        // Without candidates, the selector gets the same id = 0 filter used when no candidate
        // passes the checks.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.singletonList(new QFilter("id", "=", 0));
        }
        // A full load is needed because the rules read the layout, subject, dimension setting,
        // currency and report type entries.
        DynamicObject[] templates = TmcDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));

        List<Long> templateIds = new ArrayList<>();
        for (DynamicObject template : templates) {

            // 1、维度布局：当前模板的可见布局维度是子模板可见布局维度的子集
            // 子模板设置的布局的ID集合
            DynamicObjectCollection dimSetEntry = template.getDynamicObjectCollection("layoutentry");
            // Visible layout dimensions of the candidate, that is, its layout rows not marked
            // dimhide.
            List<Long> subDimIdList = dimSetEntry.stream().filter(item -> !item.getBoolean("dimhide")).map(item -> item.getLong("layoutdim.id"))
                    .collect(Collectors.toList());
            TemplateLayout dimLayout = reportTemplate.getDimLayout();
            List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
            // Visible layout dimensions of the current template, compared against the candidate's
            // by rules 1 and 2.
            List<Long> currDimIdList = dimLayoutInfoList.stream().filter(TemplateLayout.LayoutInfo::isVisible)
                    .map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
            // 规则1、子模板维度个数要大于或等于当前科目维度个数
            if (subDimIdList.size() < currDimIdList.size()) {
                continue;
            }
            // 规则2、当前科目的维度是子模板维度的子集或相等
            if (!subDimIdList.containsAll(currDimIdList)) {
                continue;
            }


            // 2、判断子模板和当前指标的是否共用同一个科目
            Set<String> subjectIds;

            // 2、适用数据来源：适用于计划模板，当前分录的计划科目组必须在子模板设置的计划科目组范围内
            if (template.getString("templatetype").equals(TemplateTypeEnum.FIXED.getValue())) {
                DynamicObjectCollection subjectEntrys = template.getDynamicObjectCollection("subjecttentry");
                List<DynamicObject> subjectObjs = subjectEntrys.stream()
                        .map(item -> item.getDynamicObject("subject")).filter(item -> item.getBoolean("isleaf"))
                        .collect(Collectors.toList());
                subjectIds = new HashSet<>(subjectObjs.size());
                for (DynamicObject subjectObj : subjectObjs) {
                    subjectIds.add(subjectObj.getString("id"));
                    subjectIds.add(subjectObj.getString("parent.id"));
                }
            } else {
                // 2、适用数据来源：适用于场景模板，当前分录的计划科目组必须为子模板设置的科目维度值的子集
                dimSetEntry = template.getDynamicObjectCollection("dimsettingentry");
                // For other template types, the subject ids come from the members of the
                // candidate's first dimension-setting row of type DIM whose basedata is the
                // subject dimension. A candidate without such a row is dropped.
                Optional<DynamicObject> first = dimSetEntry.stream()
                        .filter(item -> TemplateDimBDTypeEnum.DIM.getValue().equals(item.getString("dimbdtype"))
                                && DimsionEnums.SUBJECT.getNumber().equals(item.get("dimbd.basedata")))
                        .findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                DynamicObject subjectDimEntry = first.get();
                DynamicObjectCollection subjectMember = subjectDimEntry
                        .getDynamicObjectCollection("plantemplatemember");
                subjectIds = subjectMember.stream()
                        .map(item -> item.getString("fbasedataid.id")).collect(Collectors.toSet());
            }
            // Ids are compared as strings because both sets above were built with getString.
            if (!subjectIds.contains(subject.getString("id"))) {
                continue;
            }

            // 3、币种范围：当前模板的币种范围为空，或者每一个币种都被子模板的币种范围所包含
            List<Long> currencyIds = reportTemplate.getCurrencyMemberIdList();
            // 子模板-币种维度约束范围
            DynamicObjectCollection currencys = template.getDynamicObjectCollection("currencymember");
            List<Long> currencyFromDBIds = currencys.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            // An empty currency range on the current template accepts any candidate. Otherwise,
            // each of its currencies must be among the candidate's currency members.
            boolean currencyScopeCheck = CollectionUtils.isEmpty(currencyIds)
                    || currencyFromDBIds.containsAll(currencyIds);
            if (!currencyScopeCheck) {
                continue;
            }

            // 4、必填维度：子模板隐藏的维度类型包含当前模板所有可见维度的类型

            // 子模板中隐藏的维度
            DynamicObjectCollection layoutEntrys = template.getDynamicObjectCollection("layoutentry");
            // Every dimension type visible in the current template must be among the types the
            // candidate hides. For example, if the current template shows types X and Y, a
            // candidate hiding only X is dropped.
            Set<String> subDimTypes = layoutEntrys.stream().filter(v -> v.getBoolean("dimhide"))
                    .map(v -> {
                        return v.getDynamicObject("layoutdim").getString("basedata");
                    })
                    .collect(Collectors.toSet());
            boolean subDimCheck = subDimTypes.containsAll(mainTableDimTypes);
            if (!subDimCheck) {
                continue;
            }

            // 5、填报频率：当前模板的每一个填报频率都被子模板的填报频率所包含
            DynamicObjectCollection reporttypes = template.getDynamicObjectCollection("reporttype");
            List<Long> reporttypeFromDBIds = reporttypes.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            // containsAll on an empty list is true, so a template without report periods accepts
            // any candidate's report types.
            boolean reportTypeCheck = reporttypeFromDBIds.containsAll(reportPeriods);
            if (!reportTypeCheck) {
                continue;
            }

            // Only candidates that passed all five rules reach this line.
            templateIds.add(template.getLong("id"));
        }
        // The single returned filter restricts the selector list to the ids that passed.
        if (!CollectionUtils.isEmpty(templateIds)) {
            return Collections.singletonList(new QFilter("id", "in", templateIds.toArray()));
        } else {
            return Collections.singletonList(new QFilter("id", "=", 0));
        }
    }

    /**
     * 批量给界面账户分录赋值
     */
    private void batchCreateEntry() {
        // Rebuilds all grid rows from the template's account settings, then links rows to their
        // parent rows and applies per-row locks.
        ReportTemplate reportTemplate = getReportTemplate();
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        // For summary templates, stored detail input rows become manual input, changing the cached
        // template's settings themselves.
        if (!EmptyUtil.isEmpty(accountSettings) && reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            accountSettings.stream()
                    .filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT)
                    .forEach(as -> as.setInputType(ReportInputType.MANUAL_INPUT));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The field order here must match the argument order of addRow below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("account");
        vs.addField("ways");
        vs.addField("formula");
        vs.addField("formuladesc");
        vs.addField("template");
        vs.addField("settingid");
        vs.addField("hideinreport");
        // Existing rows are removed first, so calling this again replaces the grid instead of
        // appending to it.
        model.deleteEntryData("entry");
        model.beginInit();
        // accountSettings is streamed without an empty check, so the template must provide a
        // non-null list.
        List<Long> accountMemIds = accountSettings.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        //查询科目的父节点，用于设置分录层级
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_member", "id,parent",
                new QFilter[]{
                        new QFilter("id", "in", accountMemIds)
                }
        );

        // Keeps the first row when ids repeat.
        Map<Long, DynamicObject> accountMap = queryResult.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v, (o1, o2) -> o1, HashMap::new));
        for (TemplateAccountSetting templateAccountSetting : accountSettings) {
            String inputType = templateAccountSetting.getInputType().getNumber();
            String formula = templateAccountSetting.getFormula();
            //过滤不存在科目
            formula = filterNotExistSubject(formula, accountMemIds);
            String formulaExpressDesc = EmptyUtil.isEmpty(formula) ? "" :
                    initExpressDesc(getSubjectIdByFormula(formula), formula);
            // Arguments follow the addField order: the name text goes to formula and the id
            // expression goes to formuladesc.
            vs.addRow(templateAccountSetting.getAccountMemId(), inputType, formulaExpressDesc, formula, templateAccountSetting.getChildTemplateId(),
                    templateAccountSetting.getId(), templateAccountSetting.isHideInReport());
        }
        // Rows are created in settings order, so the rowIndex counted below matches each row's
        // position.
        model.batchCreateNewEntryRow("entry", vs);
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        for (DynamicObject entry : entrys) {
            String ways = entry.getString("ways");
            // Formula rows lock both the way and formula cells, leaving the formula button as the
            // way to edit them. Other rows lose any name text and have the formula cell locked.
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                model.setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else {
                this.getView().setEnable(false, rowIndex, "ways");
                this.getView().setEnable(false, rowIndex, "formula");
            }

            // Applies the same template rule as propertyChanged: only detail input rows keep a
            // child template.
            if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                this.getView().setEnable(true, rowIndex, "template");
            } else {
                model.setValue("template", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "template");
            }
            // 设置父科目
            DynamicObject accountObj = entry.getDynamicObject("account");
            // Each account must be found among the queried members, because its parent is read
            // without a null check.
            DynamicObject accountMemFromDB = accountMap.get(accountObj.getLong("id"));
            Object parentId = accountMemFromDB.get("parent");
            // pid becomes the entry id of the row whose account is this account's parent; an
            // account whose parent is not in the grid stays a top-level row. Each row searches the
            // whole grid, so the work grows with the square of the row count.
            if (parentId != null) {
                Optional<DynamicObject> first = entrys.stream().filter(item -> item.getString(String.join(".", "account", "id"))
                                .equals(parentId.toString()))
                        .findFirst();
                if (first.isPresent()) {
                    model.setValue("pid", first.get().get("id"), rowIndex);
                }
            }
            rowIndex++;
        }
        // Rows now have parents, so the way cell of each parent row is locked.
        handleSubjectEntryTree();
    }

    /**
     * Drops every reference to an account id missing from accountIds, together with one adjacent
     * plus or minus sign. An empty formula gives "".
     */
    private String filterNotExistSubject(String formula, List<Long> accountIds) {
        String newFormula = formula;
        if (EmptyUtil.isEmpty(formula)) {
            return "";
        }
        Set<String> subjectIds = getSubjectIdByFormula(formula);
        // A sign before the reference is removed first, then a sign after it for a leading term,
        // then the bare reference. For example, with 7 missing, "[5]-[7]+[9]" becomes "[5]+[9]";
        // with 5 missing, "[5]-[7]" becomes "[7]".
        for (String subjectId : subjectIds) {
            if (!accountIds.contains(Long.valueOf(subjectId))) {
                newFormula = newFormula.replace(String.format("-[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("+[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]+", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]-", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]", subjectId), "");
            }
        }
        return newFormula;
    }

    /**
     * 根据公式获取涉及到的科目id
     */
    private Set<String> getSubjectIdByFormula(String formula) {
        // Splits the formula on plus and minus and keeps the digits of each term written exactly
        // as a bracketed number. For example, "[100001]+12-[100002]" gives {"100001", "100002"}.
        Set<String> subjectIds = new HashSet<>();
        // 判断是否纯数字
        String isDigitalRegex = "^[0-9]*$";
        // 判断是否是科目， [100001]
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";

        // 按加减号拆解公式
        String regex = "\\+|\\-";
        String[] expressUnits = formula.split(regex);
        for (String expressUnit : expressUnits) {
            // 跳过纯数字
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            // Plain numbers are constants, not accounts. An empty term, such as one produced by a
            // leading minus, also matches and is skipped.
            if (isDigit) {
                continue;
            }
            // 校验是否是科目
            boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
            // A term with anything besides the brackets and digits, such as a multiplication, is
            // not collected.
            if (isDoubleBracket) {
                subjectIds.add(Optional.ofNullable(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
            }
        }
        return subjectIds;
    }

    /**
     * Turns an id-based expression into display text, making one plain text replacement of id by
     * member name for each member found. For example, "[100001]+[100002]" with those members named
     * Cash and Bank gives "[Cash]+[Bank]". An empty expression is returned unchanged without a
     * query.
     */
    private String initExpressDesc(Set<String> ids, String express) {
        DynamicObjectCollection datas = null;
        if (!express.isEmpty()) {
            List<Long> collect = ids.stream().map(Long::valueOf).collect(Collectors.toList());
            datas = QueryServiceHelper.query("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", collect)});
            for (DynamicObject data : datas) {
                String id = data.getString("id");
                String name = data.getString("name");
                express = express.replace(id, name);
            }
        }
        return express;
    }

    /**
     * On first use only, parses the template from the custom parameter keyed by ReportTemplate's
     * class name, which must hold a JSON string.
     */
    private ReportTemplate getReportTemplate() {
        if (reportTemplate == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String reportTemplateStr = (String) customParams.get(ReportTemplate.class.getName());
            reportTemplate = JSON.parseObject(reportTemplateStr, new TypeReference<ReportTemplate>() {
            }, new Feature[0]);
        }
        return reportTemplate;
    }

    /**
     * Collects the pid values that EmptyUtil reports as non-empty, that is, the entry ids of rows
     * that have at least one child row.
     */
    private Set<Long> getParentIds() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        Set<Long> parentIds = new HashSet<>(10);
        entrys.forEach(o -> {
            long pid = o.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                parentIds.add(pid);
            }
        });
        return parentIds;
    }

    /**
     * Walks the subtree under rootId depth-first and adds or removes each descendant's row index
     * in the grid selection.
     */
    private void recursiveCheckSubNode(Long rootId, DynamicObjectCollection entrys, Set<Long> parentIds, TreeEntryGrid entryGrid, boolean isCheck) {
        if (EmptyUtil.isEmpty(rootId)) {
            return;
        }
        for (int inx = 0; inx < entrys.size(); inx++) {
            DynamicObject entry = entrys.get(inx);
            long pid = entry.getLong("pid");
            if (rootId.compareTo(pid) == 0) {
                // The selection is read again for each child, so changes made for earlier children
                // and deeper levels are kept.
                List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
                if (isCheck) {
                    rows.add(inx);
                } else {
                    rows.remove(Integer.valueOf(inx));
                }
                entryGrid.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(), inx);
                long id = entry.getLong("id");
                // Recursion continues only into rows that are themselves parents, so it ends at
                // leaf rows.
                if (parentIds.contains(id)) {
                    recursiveCheckSubNode(id, entrys, parentIds, entryGrid, isCheck);
                }
            }
        }
    }

    /**
     * 展开
     */
    private void expandAll() {

        // Expands the tree, refreshes it and swaps the buttons so only the collapse pair shows.
        TreeEntryGrid treeEntryGrid = this.getControl("entry");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("entry");
        this.getView().setVisible(false, "expandall", "expandalldes");
        this.getView().setVisible(true, "closeall", "closealldes");
        // After the refresh, reapplies the formula and way locks of each row.
        disableFormula();
        handleSubjectEntryTree();
    }

    /**
     * Reapplies the formula cell locks per row. Non-formula rows get their name text cleared and
     * the formula cell locked, while formula rows get both the way and formula cells locked.
     */
    private void disableFormula() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        for (DynamicObject entry : entrys) {
            String ways = entry.getString("ways");
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                model.setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else {
                this.getView().setEnable(false, rowIndex, "ways");
                this.getView().setEnable(false, rowIndex, "formula");
            }
            rowIndex++;
        }
    }

    /**
     * 关闭
     */
    private void closeAll(boolean needUpdateView) {
        // Collapses and refreshes the tree only when needUpdateView is true; afterBindData passes
        // false.
        TreeEntryGrid treeEntryGrid = this.getControl("entry");
        if (needUpdateView) {
            treeEntryGrid.setCollapse(true);
            this.getView().updateView("entry");
        }
        // Shows the expand pair and hides the collapse pair, then reapplies the row locks.
        this.getView().setVisible(true, "expandall", "expandalldes");
        this.getView().setVisible(false, "closeall", "closealldes");
        disableFormula();
        handleSubjectEntryTree();
    }

    /**
     * Locks the way cell of every row that is some row's parent, found by comparing each row's id
     * with the collected pid values.
     */
    private void handleSubjectEntryTree() {
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        // pid values are collected as Objects, so a row matches only when its id is equal by
        // equals to one of them.
        Set<Object> parentIdSet = entrys.stream().map(item -> item.get("pid")).collect(Collectors.toSet());
        for (DynamicObject entry : entrys) {
            if (parentIdSet.contains(entry.get("id"))) {
                this.getView().setEnable(false, rowIndex, "ways");
            }
            rowIndex++;
        }
    }

    /**
     * 是否在填报界面显示，只有非汇总的主表模板可以配置
     */
    private void handleHideInReportEntryTree() {
        // Builds the settings tree and maps each setting by its settingid, keeping the first one
        // on duplicates.
        List<TemplateAccountSetting> settings = getAndSetSettingObject();
        Map<Long, TemplateAccountSetting> accountMap = settings.stream().collect(Collectors.toMap(TemplateAccountSetting::getId
                , Function.identity(), (a, b) -> a));
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        int rowIndex = 0;
        //获取分录下标
        Map<Long, Integer> rowIdMap = new HashMap<>(entrys.size());
        for (DynamicObject entry : entrys) {
            rowIdMap.put(entry.getLong("settingid"), rowIndex);
            rowIndex++;
        }
        //子类禁用逻辑
        Set<Long> offHideParentId = entrys.stream().filter(item -> item.getBoolean("hideinreport")).
                filter(item -> EmptyUtil.isEmpty(item.get("pid"))).map(item -> item.getLong("settingid")).collect(Collectors.toSet());
        for (Long id : offHideParentId) {
            TemplateAccountSetting setting = accountMap.get(id);
            // Each child setting that has a row in the grid gets its hide-in-report cell locked;
            // children without a row are skipped.
            List<TemplateAccountSetting> children = setting.getAllChildSetting();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            for (TemplateAccountSetting child : children) {
                Integer index = rowIdMap.get(child.getId());
                if (Objects.isNull(index)) {
                    continue;
                }
                this.getView().setEnable(false, index, "hideinreport");
            }
        }
    }

    /**
     * 是否在填报界面显示，只有非汇总的主表模板可以配置
     */
    private void handleHideInReportChange() {
        // Cascades the current row's hide-in-report value to the rows of its child settings.
        List<TemplateAccountSetting> settings = getAndSetSettingObject();
        Map<Long, TemplateAccountSetting> accountMap = settings.stream().collect(Collectors.toMap(TemplateAccountSetting::getId
                , Function.identity(), (a, b) -> a));
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry", rowIndex);
        long settingId = entryRowEntity.getLong("settingid");
        boolean hide = entryRowEntity.getBoolean("hideinreport");
        TemplateAccountSetting setting = accountMap.get(settingId);
        // A row without a setting in the tree, or with no child settings, changes nothing else.
        if (Objects.isNull(setting)) {
            return;
        }
        //查找子节点
        List<TemplateAccountSetting> allChildSetting = setting.getAllChildSetting();
        if (CollectionUtils.isEmpty(allChildSetting)) {
            return;
        }
        Set<Long> childSet = allChildSetting.stream().map(TemplateAccountSetting::getId).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
        // This is the set of pid values, meaning the entry ids of rows that have children.
        // isParent is true only when the changed row has child rows in the grid.
        Set<Long> parentEntryIds = entryEntity.stream().filter(i -> !EmptyUtil.isEmpty(i.getLong("pid"))).map(i -> i.getLong("pid")).collect(Collectors.toSet());
        boolean isParent = parentEntryIds.contains(entryRowEntity.getLong("id"));
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            long childSetId = dynamicObject.getLong("settingid");
            // Each child row takes the parent's value. The lock changes only when the changed row
            // is a parent in the grid, locking children while hidden and unlocking them when shown
            // again.
            if (childSet.contains(childSetId)) {
                // The value is written through TmcViewInputHelper rather than model.setValue.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "hideinreport", hide, i);
                if (isParent) {
                    this.getView().setEnable(!hide, i, "hideinreport");
                }
            }
        }

    }


    /**
     * 从账户分录特定结构的内存编辑框的数据转为模板的账户配置对象
     */
    public List<TemplateAccountSetting> convertAccountSetting(DynamicObject template) {
        List<TemplateAccountSetting> accountSettingList = new ArrayList<>();
        DynamicObjectCollection accountEntry = template.getDynamicObjectCollection("entry");
        // 记录父节点与子节点的映射关系(Map<父节点计划科目id, 子节点的计划科目id集合>)
        Map<Long, Set<Long>> parentChildNodeMappings = new HashMap<>(16);
        for (DynamicObject entry : accountEntry) {
            TemplateAccountSetting accSetting = new TemplateAccountSetting();

            // 设置id使用settingid，而不是分录id
            accSetting.setId(entry.getLong("settingid"));
            Long acctId = entry.getDynamicObject("account").getLong("id");
            accSetting.setAccountMemId(acctId);
            accSetting.setFormula(entry.getString("formuladesc"));

            // 记录下当前科目id与父科目id
            DynamicObject parentAcct = entry.getDynamicObject("account")
                    .getDynamicObject("parent");
            // A row whose account has no parent is not recorded as any account's child.
            if (null != parentAcct) {
                Long parentAcctId = parentAcct.getLong("id");
                boolean isContain = parentChildNodeMappings.containsKey(parentAcctId);
                if (isContain) {
                    Set<Long> sonIds = parentChildNodeMappings.get(parentAcctId);
                    sonIds.add(acctId);
                } else {
                    Set<Long> sonIds = new HashSet<>(16);
                    sonIds.add(acctId);
                    parentChildNodeMappings.put(parentAcctId, sonIds);
                }
            }

            DynamicObject childTemplate = entry.getDynamicObject("template");
            if (childTemplate != null) {
                accSetting.setChildTemplateId(childTemplate.getLong("id"));
            }
            // ways holds a ReportInputType number, which is turned back into the enum.
            ReportInputType inputType = ReportInputType.getByNumber(entry.getString("ways"));
            accSetting.setInputType(inputType);
            accountSettingList.add(accSetting);
        }
        // 根据父子映射关系设置各分录的子节点
        for (TemplateAccountSetting acctSetting : accountSettingList) {
            Long accountMemId = acctSetting.getAccountMemId();
            Set<Long> sonIds = parentChildNodeMappings.get(accountMemId);
            if (sonIds != null && sonIds.size() > 0) {
                List<TemplateAccountSetting> childAcctSettings = accountSettingList.stream()
                        .filter(Objects::nonNull)
                        .filter(o -> sonIds.contains(o.getAccountMemId()))
                        .collect(Collectors.toList());
                acctSetting.setChildren(childAcctSettings);
            }
        }
        return accountSettingList;
    }

}
