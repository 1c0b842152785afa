/*
 * Backs the form that configures a collection plan. A user picks a source bill and a link entity,
 * which is either the source bill's head or one of its entries. The plugin then fills the
 * field-mapping grid with the header fields of the target bill. afterBindData runs initPage, and
 * initPage writes the target bill before any helper reads its number. Later changes to source
 * bill, link entity, value type, sync or source field reset the dependent values and recompute
 * which controls in each row can be edited. Click handlers open modal condition, formula and
 * operation pickers, and their results come back through closedCallBack under matching callback
 * ids. On save, the apply condition and the mapping rows are checked before the save may go on.
 */
package kd.tmc.fpm.formplugin.collet.plan;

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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.common.enums.DataSyncStrategyEnum;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.ExpressionFormHelper;

/**
 * @Description 智能归集方案界面插件
 */
public class SmartCollectPlanPlugin extends AbstractFormPlugin {

    /**
     * Registers clicks for the apply condition, the value description and the sync operation name.
     * Each key must match a case in click(), or the click is ignored.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 给字段加点击事件
        this.addClickListeners("applycondition", "getvaluedesc", "entry_syncopname");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The org field's list selector is narrowed before it opens, based on the chosen source
        // bill's main organization property and on the current user's permissions.
        BasedataEdit orgRangeF7 = (BasedataEdit) this.getView().getControl("org");
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // With no source bill there is no entity to check permissions against, so the selector
            // is cancelled and a tip is shown.
            DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("sourcebill");
            Optional<DynamicObject> sourceBillOp = Optional.ofNullable(sourceBill);
            if (!sourceBillOp.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择来源业务单据。", "SmartCollectPlanPlugin_06", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The source bill's number is used as the entity id for both the metadata lookup and
            // the permission query.
            String sourceBillEntityId = sourceBillOp.get().getString("number");

            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillEntityId);
            String mainOrg = dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp) dataEntityType.findProperty(mainOrg);
            // When the source bill has no main org property, the handler returns early. The list
            // then opens with no org function parameter and no id filter.
            if (EmptyUtil.isEmpty(mainOrgProp)) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The org function is passed to the list form as a custom parameter.
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());

            // 获取用户在当前业务单据指定组织功能的数据权限
            HasPermOrgResult userPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), mainOrgProp.getOrgFunc(),
                    dataEntityType.getAppId(), sourceBillEntityId, "47150e89000000ac");
            // With permission on all orgs, no filter is added. Otherwise the list shows only the
            // ids in the permitted set.
            if (!userPermOrgResult.hasAllOrgPerm()) {
                QFilter filter = new QFilter("id", "in", userPermOrgResult.getHasPermOrgs());
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key picks which picker to open. Keys not listed in the switch do nothing.
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            case "applycondition":
                String applyCondition = ResManager.loadKDString("适用条件", "SmartCollectPlanPlugin_02", "tmc-fpm-formplugin", new Object[0]);
                // The row argument is null, so openExpressionForm reads the stored condition from
                // the header. The callback id equals the tag field name, which closedCallBack
                // handles. With the advanced panel off, the picker opens at the compact 780x300
                // size.
                this.openExpressionForm("saveapplycondition_tag", null, applyCondition,
                        "saveapplycondition_tag", false, true, false);
                break;
            case "getvaluedesc":
                // Works on the field-mapping row that currently has focus. Only rows whose value
                // type is calculated formula open the formula picker; any other value type ignores
                // the click.
                int index = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                DynamicObject fieldMappingEntry = this.getModel().getEntryRowEntity("entry_fieldmapping", index);
                String valType = fieldMappingEntry.getString("valtype");
                if (GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType)) {
                    openFormulaForm();
                }
                break;
            case "entry_syncopname":
                DynamicObject sourceEntityType = (DynamicObject) this.getModel().getValue("sourcebill");
                // Operations can only be listed once a source bill is known, so an empty source
                // bill gets a tip and no picker.
                if (EmptyUtil.isEmpty(sourceEntityType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择来源业务单据。", "SmartCollectPlanPlugin_06",
                            "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                int currSelectRow = this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                // Reads the comma-joined operation keys already stored on the current strategy
                // row, so the picker can show them as selected.
                String opKeyStr = (String) this.getModel().getValue("entry_syncopkey", currSelectRow);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fpm_billoperation");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The picker's selection comes back in closedCallBack under CALLBACK_OP and is
                // written to the same strategy row.
                showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_OP"));

                // Each operation's name comes from metadata as a map keyed by language. It is
                // replaced in place with the text for the current language before the list goes to
                // the picker.
                List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(sourceEntityType.getString("number"));
                for (Map<String, Object> opMap : opList) {
                    Map<String, String> name = (Map<String, String>) opMap.get("name");
                    opMap.put("name", name.get(Lang.get().toString()));
                }
                showParameter.getCustomParams().put("operator", opList);
                if (EmptyUtil.isNotEmpty(opKeyStr)) {
                    // Splits the stored keys on commas, so "save,submit" becomes the list [save,
                    // submit] and both show as preselected.
                    String[] selectedKeyArr = opKeyStr.split(",");
                    showParameter.getCustomParams().put("operator_selected", Arrays.asList(selectedKeyArr));
                }
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        // Only the save operation is checked. Other operations pass through without checks.
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {  // 保存时校验
            boolean cancel = existMoreThan3LevelFieldInApplyFilter();
            // The || short-circuits. When the apply condition already fails, mappingEntryCheck is
            // skipped, so only the first failure's message appears and no mapping rows are
            // changed.
            cancel = cancel || mappingEntryCheck();
            evt.setCancel(cancel);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates to the base class. Page set-up happens in afterBindData, once data is
        // bound.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 页面初始化
        this.initPage();

        // 初始化同步策略
        int strategyCnt = this.getModel().getEntryRowCount("entry_syncstrategy");
        // Only an empty strategy grid is seeded. It gets two rows: row 0 is UPDATE and row 1 is
        // DISCARD. Both are written without change events, so propertyChanged does not react.
        // Plans that already have strategy rows keep them unchanged.
        if (strategyCnt == 0) {
            this.getModel().batchCreateNewEntryRow("entry_syncstrategy", 2);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "entry_strategy", DataSyncStrategyEnum.UPDATE.getValue(), 0);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "entry_strategy", DataSyncStrategyEnum.DISCARD.getValue(), 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handlers below act on a single
        // changed value per event.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        // row defaults to 0 and is reassigned by each case that works on a grid row.
        int row = 0;
        switch (propName) {
            case "sourcebill":
                // Clearing the source bill leaves the link entity, the mappings and the apply
                // condition as they are.
                if (newValue == null) {
                    break;
                }
                DynamicObject sourceBillDy = (DynamicObject) newValue;
                // The link entity is cleared before its combo is refilled, so a key from the
                // previous bill cannot stay selected.
                this.getModel().setValue("linkentity", null);
                this.initLinkEntity(sourceBillDy.getString("number"));

                // 初始化目标单据字段到标准字段映射中
                this.initTargetBillFieldIntoEntry();

                // The apply condition refers to fields of the previous source bill, so its display
                // text, saved value and JSON tag are all cleared together.
                this.getModel().setValue("applycondition", null);
                this.getModel().setValue("saveapplycondition", null);
                this.getModel().setValue("saveapplycondition_tag", null);
                break;
            case "valtype":
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                // A new value type makes the row's source field and saved expression meaningless,
                // so all four are cleared before the sync controls are recomputed for the new
                // type.
                this.getModel().setValue("sourcefieldsave", null, row);
                this.getModel().setValue("getvaluedesc", null, row);
                this.getModel().setValue("getvaluesave", null, row);
                this.getModel().setValue("getvaluesave_tag", null, row);
                boolean enableSync = (boolean) this.getModel().getValue("sync", row);
                // The source field value is passed as null because it was just cleared. A
                // source-field row is therefore treated as empty, and its sync is turned off.
                updateSyncPropStatus((String) newValue, null, enableSync, row);
                break;
            case "sync":
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                // Recomputes the row from its current value type and source field, using the new
                // sync flag.
                String valueType = (String) this.getModel().getValue("valtype", row);
                Object val = this.getModel().getValue("sourcefieldsave", row);
                updateSyncPropStatus(valueType, val, (boolean) newValue, row);
                break;
            case "entry_syncopname":
                // When the operation names are cleared, the stored keys are cleared as well, so
                // names and keys on a strategy row stay paired.
                if (EmptyUtil.isEmpty((String) newValue)) {
                    row = this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                    this.getModel().setValue("entry_syncopkey", null, row);
                }
                break;
            case "judgeunique":

                // 一次最多只能选5个
                List<DynamicObject> enableUniqueJudgeFields = this.getModel().getEntryEntity("entry_fieldmapping").stream()
                        .filter(Objects::nonNull)
                        .filter(o -> o.getBoolean("judgeunique"))
                        .collect(Collectors.toList());
                // The count includes the row just checked. For example, checking a sixth row gives
                // a size of 6, which is more than 5, so that row is unchecked again.
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                if (enableUniqueJudgeFields.size() > 5) {
                    this.getModel().setValue("judgeunique", Boolean.FALSE, row);
                    this.getView().showTipNotification(ResManager.loadKDString("最多只能选择5个字段作为“数据判断规则唯一值”。", "SmartCollectPlanPlugin_07", "tmc-fpm-formplugin", new Object[0]));
                }

                // 基础资料的多选要禁止，取值出错
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_fieldmapping", row);
                // Looks up the row's target field in the target bill's metadata. A multi-select
                // basedata field cannot be a unique key, so its check is reverted. Both checks run
                // independently, so one change can show two tips.
                String targetBill = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("targetbill"))
                        .map(o -> o.getString("number")).orElseGet(() -> null);
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetBill);
                IDataEntityProperty property = mainEntityType.findProperty(rowEntity.getString("targetfieldprop"));
                if (property instanceof MulBasedataProp) {
                    this.getModel().setValue("judgeunique", Boolean.FALSE, row);
                    this.getView().showTipNotification(ResManager.loadKDString("数据判断规则唯一值不支持多选基础资料类型。", "SmartCollectPlanPlugin_08", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            case "linkentity":
                // Rebuilds the mapping grid because the excluded field set depends on the link
                // entity: sourcebillentryid is kept only for entry links. It then clears the apply
                // condition and reloads the source field combos for the new entity.
                this.initTargetBillFieldIntoEntry();
                this.getModel().setValue("applycondition", null);
                this.getModel().setValue("saveapplycondition", null);
                this.getModel().setValue("saveapplycondition_tag", null);
                this.initSourceBillDownBox(newValue == null ? null : newValue.toString());
                break;
            case "sourcefieldsave":
                // A new source field value can enable or disable sync on the row, and for
                // source-field rows it is copied into syncprop.
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                String valueType2 = (String) this.getModel().getValue("valtype", row);
                boolean isSync = (boolean) this.getModel().getValue("sync", row);
                updateSyncPropStatus(valueType2, newValue, isSync, row);
                break;
        }
    }

    /**
     * Sets the sync, syncprop and judgeunique controls for one mapping row. Sync can be edited
     * only when the row is a formula or has a source value, and the form is new or the plan is
     * disabled. For example, a source-field row holding a value on an enabled plan opened for
     * editing gives (false||true)&&(false||true)=true? No: isAddNew is false and billDisable is
     * false, so enableSync is false and the row stays locked.
     */
    private void updateSyncPropStatus(String valType, Object val, boolean sync, int row) {
        boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
        boolean isSourceField = GetValueTypeEnum.SOURCE_FIELD.getValue().equals(valType);
        boolean isConst = GetValueTypeEnum.CONSTANT.getValue().equals(valType);
        boolean valIsEmpty = EmptyUtil.isEmpty(val);
        boolean billDisable = !this.getModel().getDataEntity().getBoolean("enable");
        boolean isAddNew = this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;

        // 表达式：新增状态 || 未启用
        // 非表达式：新增状态 || 未启用， 源字段不为空
        boolean enableSync = (isFormula || !valIsEmpty) && (isAddNew || billDisable);

        // 启用同步：表达式 || 非表达式，启用同步的同步字段激活：表达式
        boolean enableSyncProp = enableSync && sync && isFormula;
        // syncprop can be edited only for formula rows with sync on and sync allowed. For
        // source-field rows it is filled automatically from the source field below.
        this.getView().setEnable(enableSyncProp, row, "syncprop");
        this.getView().setEnable(enableSync, row, "sync");
        String currTargetProp = (String) this.getModel().getValue("targetfieldprop", row);
        // Rows targeting the source bill id or the source entry id are forced to be unique keys
        // and locked. Writing without a change event keeps the judgeunique handler, with its
        // five-field limit, from running.
        boolean sourceIdProp = "sourcebillid".equals(currTargetProp) || "sourcebillentryid".equals(currTargetProp);

        // 源单ID字段强制开启数据唯一值，且不能取消
        if (sourceIdProp) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "judgeunique", true, row);
            this.getView().setEnable(false, row, "judgeunique");
        }

        // 固定值取值，或源字段取值且源字段为空时，清除同步标识
        if (isConst || (isSourceField && valIsEmpty)) {
            // A constant value, or a source-field row with no field, has nothing to sync, so the
            // sync flag is cleared without firing a change event.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "sync", false, row);
        }

        // 源字段取值，自动同步同步字段表达式为源字段表达式
        if (isSourceField && sync) {
            // For source-field rows with sync on, the sync expression is the source field itself,
            // so the selected field key is copied into syncprop.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "syncprop", val, row);
        }

        // 关闭同步时，自动清空同步字段表达式
        if (!sync) {
            // The sync argument drives this step, so turning sync off always clears the row's sync
            // expression.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "syncprop", null, row);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the callback id given when the picker was opened, and it decides how
        // the returned data is stored.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "CALLBACK_BYCONDITION":
                // The returned data is JSON for a CRValByConditions. The raw JSON goes into the
                // tag field, and the readable description, cut to 1024 characters, goes into the
                // description field. Blank data changes nothing.
                String condition = Optional.ofNullable(evt.getReturnData()).map(Objects::toString).orElseGet(() -> null);
                if (!StringUtils.isBlank(condition)) {
                    CRValByConditions byCondi = SerializationUtils.fromJsonString(condition, CRValByConditions.class);
                    getModel().setValue("getvaluesave_tag", condition);
                    getModel().setValue("getvaluedesc", cutStr(byCondi.getDescription(), 1024));
                }
                break;
            case "CALLBACK_FORMULA":
                // Handles the return from openFormulaForm. The CRFormula JSON is stored as the
                // row's tag, and its expression description, cut to 1024 characters, becomes the
                // visible text.
                String formula = Optional.ofNullable(evt.getReturnData()).map(Objects::toString).orElseGet(() -> null);
                if (!EmptyUtil.isBlank(formula)) {
                    this.getModel().setValue("getvaluesave_tag", formula);
                    CRFormula crFormula = SerializationUtils.fromJsonString(formula, CRFormula.class);
                    this.getModel().setValue("getvaluedesc", cutStr(crFormula.getExprDesc(), 1024));
                }
                break;
            case "saveapplycondition_tag":
                String fieldSign = "applycondition";
                String tagSign = "saveapplycondition_tag";
                // The helper is given the display field name and the tag field name, so it writes
                // the returned condition into both header fields.
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, fieldSign, tagSign, this);
                break;
            case "CALLBACK_OP":
                // The operation picker returns a map with comma-joined "key" and "name" strings.
                // An empty map, as when nothing is selected, leaves the strategy row unchanged.
                Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }

                String opKeyStr = returnData.get("key");
                String opNameStr = returnData.get("name");

                // Both strings must fit 2000 characters. A longer selection shows an error and
                // keeps the row's previous keys and names.
                if (opKeyStr.length() > 2000 || opNameStr.length() > 2000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作数量过多，文本长度应小于等于2000。请重新选择。", "SmartCollectPlanPlugin_12", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // Writes to whichever strategy row currently has focus, which is the row whose
                // name field opened the picker.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                this.getModel().setValue("entry_syncopkey", opKeyStr, rowIndex);
                this.getModel().setValue("entry_syncopname", opNameStr, rowIndex);
                break;
        }
    }

    /**
     * 初始化取数关联实体
     * 对接源单实体的时候用到
     */
    private void initLinkEntity(String billNumber) {
        // Fills the link entity combo from the source bill's metadata. Its choices are the bill
        // head and the entries of the bill.
        ComboEdit linkEntityControl = (ComboEdit) this.getControl("linkentity");
        if (EmptyUtil.isEmpty(billNumber)) {
            // With no bill number the combo is emptied, so no stale choices from another bill
            // remain.
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        List<ComboItem> comboItemList = new ArrayList<>(allEntities.size());

        // 单据体实际可取数
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue = entry.getValue();
            // Link entries and sub-entries are skipped, leaving only the head and the first-level
            // entries as choices.
            if (LinkEntryType.class.isInstance(entry.getValue()) || SubEntryType.class.isInstance(entry.getValue())) {
                continue;
            }

            String key = entry.getKey();
            // The head is labelled with the bill-head name from the enum, and entries use their
            // own display names. The item value is always the entity key, which is what linkentity
            // stores.
            comboItemList.add(new ComboItem(BillEntityType.class.isInstance(entryValue) ? new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()) : entryValue.getDisplayName(), key));
        }
        linkEntityControl.setComboItems(comboItemList);
    }

    /**
     * 页面初始化
     */
    private void initPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Fixes the target bill before anything reads it. The entry helpers below all load
        // metadata by the target bill's number.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "targetbill", "fpm_inoutcollect");
        int entryRowCount = this.getModel().getEntryRowCount("entry_fieldmapping");
        boolean enable = dataEntity.getBoolean("enable");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // An empty grid gets a full build from the target bill's fields. An existing grid is left
        // alone unless the plan is disabled or new; then fields added to the target bill since the
        // last save are appended, and every row's control states are reapplied.
        if (entryRowCount == 0) {
            this.initTargetBillFieldIntoEntry();
        } else {
            // 未启用时，需要动态获取字段插入
            // 新增时，需要动态获取字段插入
            if (!enable || OperationStatus.ADDNEW == status) {
                this.fillTargetBillNewFieldIntoEntry();
                this.fixedEntryFieldFeatures();
            }
        }

        if (OperationStatus.ADDNEW != status) {
            // Plans that already exist refresh the currency row's description from current
            // metadata, so a renamed field shows its present name.
            renameTargetFieldDesc(Collections.singletonList("currency"));
        }
        DynamicObject sourceBillDy = dataEntity.getDynamicObject("sourcebill");
        // For a saved plan, the link entity combo and the source field combos are rebuilt from the
        // stored source bill and link entity, so the saved selections have matching items.
        if (sourceBillDy != null) {
            this.initLinkEntity(sourceBillDy.getString("number"));
            this.initSourceBillDownBox(dataEntity.getString("linkentity"));
        }
        if (OperationStatus.EDIT == status) {
            // When editing, an enabled plan has its configuration locked and a disabled plan has
            // it unlocked. Number, source bill and link entity stay locked in edit mode whether or
            // not the plan is enabled.
            if (enable) {
                this.getView().setEnable(false, new String[]{
                        "name", "targetbill",
                        "applycondition", "remark",
                        "entry_fieldmapping", "entry_applyorg",
                        "sync", "entry_syncimm",
                        "entry_syncopkey", "entry_syncopname",
                        "entry_syncstrategy", "entryup", "entrydown",
                        "addrow", "delrow"
                });
            } else {
                this.getView().setEnable(true, new String[]{
                        "name", "targetbill",
                        "applycondition", "remark",
                        "entry_fieldmapping", "entry_applyorg",
                        "sync", "entry_syncimm",
                        "entry_syncopkey", "entry_syncopname",
                        "entry_syncstrategy", "entryup", "entrydown",
                        "addrow", "delrow"
                });
            }
            this.getView().setEnable(false, new String[]{
                    "number", "sourcebill",
                    "linkentity"
            });
        }
    }

    /**
     * 固定标准字段映射分录字段特性
     */
    private void fixedEntryFieldFeatures() {
        // Reapplies each row's control states from its stored values. It is used after rows are
        // loaded rather than created here.
        DynamicObjectCollection fieldMappingEntrys = this.getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        String billNumber = this.getModel().getDataEntity().getDynamicObject("targetbill")
                .getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        for (int index = 0; index < fieldMappingEntrys.size(); index++) {
            DynamicObject entry = fieldMappingEntrys.get(index);
            String targetField = entry.getString("targetfieldprop");
            Object fieldProp = dataEntityType.findProperty(targetField);
            boolean isIntercept = false;
            //单行文本才允许设置截取字符串
            if (fieldProp instanceof TextProp) {
                // Only single-line text targets can be truncated, so isintercept is enabled for
                // TextProp fields and disabled for all others.
                isIntercept = true;
            }
            this.getView().setEnable(isIntercept, index, "isintercept");
            String valueType = entry.getString("valtype");
            boolean isSync = entry.getBoolean("sync");
            Object val = entry.get("sourcefieldsave");

            // Recomputes the sync controls from the row's saved value type, source field and sync
            // flag.
            updateSyncPropStatus(valueType, val, isSync, index);

            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(targetField)) {
                // Target fields in the constant-value set are locked after the sync recompute, so
                // their value type, source field, unique flag and sync cannot be edited.
                this.getView().setEnable(false, index, "valtype", "sourcefieldsave", "judgeunique", "sync");
            }
        }
    }

    /**
     * 初始化目标单据字段到标准字段映射中
     */
    private void initTargetBillFieldIntoEntry() {
        // Rebuilds the whole mapping grid from the target bill's header fields, minus the excluded
        // set.
        String billNumber = this.getModel().getDataEntity().getDynamicObject("targetbill")
                .getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> billAllPropMaps = this.getBillAllProps(allEntities, this.getExcludeProp());
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        if (EmptyUtil.isNoEmpty(billAllPropMaps)) {
            // Sorts required fields first. For example, when a is not required and b is,
            // true.compareTo(false) is positive, so b comes before a. Apart from that, the order
            // follows the HashMap's iteration order.
            List<String> props = billAllPropMaps.entrySet().stream()
                    .filter(Objects::nonNull)
                    // 必录排在前面
                    .sorted((a, b) -> {
                        Boolean abool = isMustInput(mainEntityType, a.getKey());
                        Boolean bbool = isMustInput(mainEntityType, b.getKey());
                        return bbool.compareTo(abool);
                    })
                    .map(Map.Entry::getKey)
                    .filter(o -> !o.equals("opusertype") && !o.equals("opusername"))
                    .collect(Collectors.toList());
            // opusertype和opusername挪到最后
            props.add("opusertype");
            props.add("opusername");
            // Existing rows are deleted only when the target bill yields fields. Every previous
            // mapping is then lost, including source fields and expressions.
            this.getModel().deleteEntryData("entry_fieldmapping");
            this.insertFieldMappingEntryRow(props, billAllPropMaps, mainEntityType);
        }
    }

    /**
     * 补充填写目标单据新增字段到标准字段映射中
     */
    private void fillTargetBillNewFieldIntoEntry() {

        // Appends only target fields that have no mapping row yet and keeps existing rows as they
        // are. Unlike a full build, it does not move opusertype or opusername to the end.
        String billNumber = this.getModel().getDataEntity().getDynamicObject("targetbill")
                .getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> billAllPropMaps = this.getBillAllProps(allEntities, this.getExcludeProp());
        if (EmptyUtil.isNoEmpty(billAllPropMaps)) {

            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
            DynamicObjectCollection dbFieldMappingEntry = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("entry_fieldmapping");

            // The set of targetfieldprop values already in the grid decides which fields count as
            // new.
            Set<String> dbTargetFieldSet = dbFieldMappingEntry.stream()
                    .map(mapping -> mapping.getString("targetfieldprop"))
                    .collect(Collectors.toSet());

            List<String> props = billAllPropMaps.entrySet().stream()
                    .filter(Objects::nonNull)
                    .filter(o -> !dbTargetFieldSet.contains(o.getKey()))
                    .sorted((a, b) -> {
                        Boolean abool = isMustInput(mainEntityType, a.getKey());
                        Boolean bbool = isMustInput(mainEntityType, b.getKey());
                        return bbool.compareTo(abool);
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            insertFieldMappingEntryRow(props, billAllPropMaps, mainEntityType);
        }
    }

    /**
     * Appends one row per property, in the order of the list. It sets whether the row is required,
     * the truncation flag, the description, the target field key and the initial sync state.
     */
    private void insertFieldMappingEntryRow(List<String> props, Map<String, LocaleString> billAllPropMaps, MainEntityType mainEntityType) {
        // An empty list creates no rows and leaves the grid unchanged.
        if (EmptyUtil.isEmpty(props)) {
            return;
        }

        // 新增加入末尾
        DynamicObjectCollection fieldMappingEntry = this.getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        // New rows are appended after the existing ones. index starts at the old size and rises by
        // one per property. For example, with 10 existing rows and 3 properties, rows 10, 11 and
        // 12 are filled.
        int index = fieldMappingEntry.size();
        this.getModel().batchCreateNewEntryRow("entry_fieldmapping", props.size());
        for (String prop : props) {
            LocaleString displayName = billAllPropMaps.get(prop);
            // The required flag comes from the target property's metadata, for basedata and
            // ordinary field properties only. Any other property counts as not required.
            Object fieldProp = mainEntityType.findProperty(prop);
            boolean mustInput = false;
            if (fieldProp instanceof BasedataProp) {
                mustInput = ((BasedataProp) fieldProp).isMustInput();
            } else if (fieldProp instanceof FieldProp) {
                mustInput = ((FieldProp) fieldProp).isMustInput();
            }
            // 固定值取值时，不需要必录
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)
                    || InOutPlanCollectProp.LINK_VAL_PROP.contains(prop)) {
                // Constant-value and link-value targets are never required, so the save check does
                // not demand an expression for them.
                mustInput = false;
            }
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "mustinput",
                    mustInput, index);

            //单行文本，默认不截取字符串
            boolean isIntercept = fieldProp instanceof TextProp;
            // Truncation can be enabled only for text fields, and it starts off for every new row.
            this.getView().setEnable(isIntercept, index, "isintercept");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "isintercept",
                    false, index);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "targetfielddesc", displayName, index);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "targetfieldprop", prop, index);

            // Constant-value targets get the source-field value type and are locked, matching
            // fixedEntryFieldFeatures.
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                        "valtype", GetValueTypeEnum.SOURCE_FIELD.getValue(), index);
                this.getView().setEnable(false, index,
                        "valtype", "sourcefieldsave", "judgeunique", "sync");
            }

            // Starts the row as a source-field row with no value and sync off. Sync is therefore
            // not allowed, and syncprop is cleared.
            updateSyncPropStatus(GetValueTypeEnum.SOURCE_FIELD.getValue(), null, false, index);
            index++;
        }
    }

    /**
     * 返回不允许的字段
     * 1.创建人、修改人、审核人、审核日期、创建时间、修改时间
     * 2.公共字段：数据来源、来源应用、源单、源单编号、源单分录id、策略模板id
     * 3.审批相关字段：审批单号、审批单ID
     * 4.废弃状态/废弃原因
     * 5.批次号
     */
    private Set<String> getExcludeProp() {
        // Builds the header fields that never get a mapping row: audit fields, source-tracking
        // fields, approval fields, abandon fields and the batch number.
        Set<String> excludeProps = new HashSet<>(10);
        excludeProps.add("creator");
        excludeProps.add("modifier");
        excludeProps.add("auditdate");
        excludeProps.add("createtime");
        excludeProps.add("modifytime");
        excludeProps.add("datasource");
        excludeProps.add("sourceapp");
        excludeProps.add("sourcebill");
        excludeProps.add("sourcebillnumber");
        excludeProps.add("sourcebillentryid");
        excludeProps.add("abandonstatus");
        excludeProps.add("abandonreason");
        excludeProps.add("batchno");
        excludeProps.add("approvalbillno");
        excludeProps.add("approvalbillid");
        excludeProps.add("crontemplateid");
        excludeProps.add("auditor");
        // 取数关联实体为分录时，保留源单分录ID字段
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sourcebill = dataEntity.getDynamicObject("sourcebill");
        // sourcebillentryid is kept in the grid only when the link entity resolves to an entry
        // property on the source bill. With a head link or no source bill, it stays excluded.
        if (EmptyUtil.isNoEmpty(sourcebill)) {
            String billNumber = sourcebill.getString("number");
            String linkEntity = dataEntity.getString("linkentity");
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billNumber).findProperty(linkEntity);
            if (linkEntity != null && property instanceof EntryProp) {
                excludeProps.remove("sourcebillentryid");
            }
        }
        return excludeProps;
    }

    /**
     * 获取单据所有字段属性
     */
    private Map<String, LocaleString> getBillAllProps(Map<String, EntityType> allEntities, Set<String> excludeBillFields) {
        // Collects the target bill's header fields as key to display name. Link entries and
        // entries are skipped, so entry fields never become mapping rows.
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        Map<String, LocaleString> billAllFields = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType entityType = entry.getValue();
            if (LinkEntryType.class.isInstance(entityType) || EntryType.class.isInstance(entityType)) {
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : fields.entrySet()) {
                String fieldName = fieldPropEntry.getValue().getDisplayName().toString();
                String fieldProp = fieldPropEntry.getKey();
                // Excluded keys are dropped. When the same key appears in more than one entity,
                // the one read last wins.
                if (excludeBillFields.contains(fieldProp)) {
                    continue;
                }
                // The label is stored as a LocaleString built from the display name's string form.
                billAllFields.put(fieldProp, new LocaleString(fieldName));
            }
        }
        return billAllFields;
    }

    /**
     * 打开公式气泡栏
     */
    public void openExpressionForm(String fieldSign, Integer row, String fromTitle, String callbackId, boolean showAdvancePanel, boolean showBasePanel, boolean showOpBtn) {
        // Opens the condition picker for a header field, or for an entry field when row is given.
        // A source bill and a link entity must both be chosen first, or an error is shown and
        // nothing opens.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
                .map(o -> o.getString("number")).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型。", "SmartCollectPlanPlugin_01",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String linkEntity = dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。", "SmartCollectPlanPlugin_14",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String conditionJson = null;
        // 行号不为空为分录上数据
        if (row != null) {
            // A non-null row means the stored condition sits on that field-mapping row. Otherwise
            // it is read from the header.
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_fieldmapping", row);
            conditionJson = rowEntity.getString(fieldSign);
        } else {
            conditionJson = dataEntity.getString(fieldSign);
        }
        // The field-tree cache key joins page id, source bill and link entity, so each page and
        // link combination gets its own tree.
        String cacheKey = String.format("%s:%s:%s", this.getView().getPageId(), sourceBillId, linkEntity);
        // When nothing has been saved yet, the source bill's field tree is passed as the initial
        // formula, so the picker opens on the bill's fields.
        String fieldNodesJson = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this, linkEntity);
        // 默认带出来源单据的字段树
        conditionJson = EmptyUtil.isNoEmpty(conditionJson) ? conditionJson : fieldNodesJson;
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("fpm_abnormal_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        showParameter.getCustomParams().put("treenodes", fieldNodesJson);
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", showAdvancePanel);
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", showBasePanel);
        showParameter.getCustomParams().put("SHOW_OP_BTN", showOpBtn);
        showParameter.getCustomParams().put("FORM_TITLE", fromTitle);
        // 可选实体限定为来源单据及取数关联实体
        Set<String> selectedEntryEntities = new HashSet<>(2, 1);
        // Limits selectable entities to the source bill and the link entity. When the two keys are
        // equal, the set holds one entry.
        selectedEntryEntities.add(sourceBillId);
        selectedEntryEntities.add(linkEntity);
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", selectedEntryEntities);
        // Without the advanced panel, the picker opens at a fixed compact size.
        if (!showAdvancePanel) {
            StyleCss css = new StyleCss();
            css.setWidth("780px");
            css.setHeight("300px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }

        // Function types are serialized once per page and stored in the page cache under
        // "functiontypes". openFormulaForm reads and fills the same entry.
        String funcsXML = this.getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开公式弹窗
     */
    private void openFormulaForm() {
        // Opens the formula picker for the focused mapping row. It requires the same source bill
        // and link entity as openExpressionForm and returns through CALLBACK_FORMULA.
        int row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
                .map(o -> o.getString("number")).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型。", "SmartCollectPlanPlugin_01",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String linkEntity = dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。", "SmartCollectPlanPlugin_14",
                    "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_fieldmapping", row);
        // The row's stored CRFormula JSON is reopened for editing. An empty row starts from a
        // serialized empty CRFormula.
        String formula = rowEntity.getString("getvaluesave_tag");
        if (EmptyUtil.isEmpty(formula)) {
            formula = SerializationUtils.toJsonString(new CRFormula());
        }
        showParameter.getCustomParams().put("formula", formula);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        String cacheKey = String.format("%s:%s:%s", this.getView().getPageId(), sourceBillId, linkEntity);
        // Uses the same field-tree cache key format as openExpressionForm, so both pickers share
        // one cached tree per page, bill and link entity.
        String fieldNodes = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this, linkEntity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = this.getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_FORMULA"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 判断字段是否必录，用于必录字段排序前置
     */
    private boolean isMustInput(MainEntityType mainEntityType, String prop) {
        // Returns true only for basedata or ordinary field properties marked required. Unknown
        // keys and other property types return false.
        Object fieldProp = mainEntityType.findProperty(prop);
        boolean mustInput = false;
        if (fieldProp instanceof BasedataProp) {
            mustInput = ((BasedataProp) fieldProp).isMustInput();
        } else if (fieldProp instanceof FieldProp) {
            mustInput = ((FieldProp) fieldProp).isMustInput();
        }
        return mustInput;
    }

    /**
     * 初始化源单字段和同步字段下拉框列表
     */
    private void initSourceBillDownBox(String linkEntity) {
        // The source field combo and the sync expression combo get the same items. That keeps
        // syncprop values valid when updateSyncPropStatus copies a source field into it.
        List<ComboItem> comboItems = getComboItemList(linkEntity);
        ComboEdit sourcebillCombo = (ComboEdit) this.getControl("sourcefieldsave");
        ComboEdit syncOpNameCombo = (ComboEdit) this.getControl("syncprop");
        sourcebillCombo.setComboItems(comboItems);
        syncOpNameCombo.setComboItems(comboItems);
    }

    private List<ComboItem> getComboItemList(String linkEntity) {
        // An empty link entity gives an empty list, which clears both combos.
        if (EmptyUtil.isEmpty(linkEntity)) {
            return new ArrayList<>(0);
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // When a link entity is set, a source bill must be set too, since its number selects the
        // metadata.
        String sourcebillNumber = dataEntity.getDynamicObject("sourcebill").getString("number");
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(sourcebillNumber);
        // Entry fields are added only when the link entity is one of the source bill's entries.
        // For a head link, the list holds head fields only.
        boolean isEntrys = sourceMainType.findProperty(linkEntity) instanceof EntryProp;

        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map.Entry<String, EntityType> entityTypeEntry : sourceMainType.getAllEntities().entrySet()) {
            // 排除两个分录之间的关联
            if (LinkEntryType.class.isInstance(entityTypeEntry.getValue())) {
                // Link entries are skipped because they join two entries and have no fields of
                // their own to map.
                continue;
            }

            // 来源单据的字段
            if (BillEntityType.class.isInstance(entityTypeEntry.getValue())) {
                // Head fields are listed by plain display name, with the field key as the value.
                EntityType entityType = entityTypeEntry.getValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    String fieldProp = propertyEntry.getKey();
                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }

            // 来源单据分录的字段
            String entryNumber = entityTypeEntry.getKey();
            if (isEntrys && linkEntity.equals(entryNumber)) {
                EntityType entityType = entityTypeEntry.getValue();
                String entryName = entityType.getDisplayName().getLocaleValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    // Entry fields are prefixed with the entry's display name. For example, field
                    // "Amount" in entry "Details" shows as "Details.Amount". The value is still
                    // the bare field key.
                    fieldName = String.format("%s.%s", entryName, fieldName);
                    String fieldProp = propertyEntry.getKey();
                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
        }
        return comboItems;
    }

    private String cutStr(String descript, int range) {
        // Null or empty input returns an empty string, so the description field is never set to
        // null by this path.
        if (EmptyUtil.isEmpty(descript)) {
            return "";
        }
        if (descript.length() > range) {
            // Text longer than range keeps only its first range characters. For example, a
            // 1030-character description with range 1024 keeps characters 0 to 1023.
            descript = descript.substring(0, range);
        }
        return descript;
    }

    /**
     * 字段映射分录保存校验
     */
    private boolean mappingEntryCheck() {
        // Runs every mapping check and collects the cancel flag instead of stopping early, so one
        // save can show several tips. The formula depth check runs only when all other checks
        // pass.
        boolean isCancle = false;
        DynamicObjectCollection fieldMappingItems = this.getModel().getEntryEntity(
                "entry_fieldmapping");

        // 固定值页面不维护，需要存入表达式
        fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> {
                    // For constant rows, the text typed into the description is copied into the
                    // tag field on the live entity before validation. Later checks and the saved
                    // data then see the constant as the expression, even when the save is
                    // cancelled.
                    String valType = o.getString("valtype");
                    return GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType);
                })
                .forEach(o -> {
                    String constantVal = o.getString("getvaluedesc");
                    o.set("getvaluesave_tag", constantVal);
                });

        // 选择字段映射分录中的字段作为数据判断规则的唯一值。
        Optional<DynamicObject> anyOp = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("judgeunique"))
                .findAny();
        // At least one row must be marked as a unique key. Otherwise the save is cancelled.
        boolean isSelUniqueField = anyOp.isPresent();
        if (!isSelUniqueField) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段映射分录中的字段作为数据判断规则的唯一值。", "SmartCollectPlanPlugin_05",
                    "tmc-fpm-formplugin", new Object[0]));
            isCancle = true;
        }

        // 作为数据唯一值的字段不为固定字段的，其取值表达式不能为空
        anyOp = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("judgeunique"))
                .filter(o -> {
                    String targetFieldProp = o.getString("targetfieldprop");
                    // Unique rows whose target is in the default unique set are exempt. Every
                    // other unique row needs a non-empty expression, chosen by
                    // getFieldMappingExpress according to value type. The first failing row's
                    // description is named in the tip.
                    return !InOutPlanCollectProp.DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS.contains(targetFieldProp);
                })
                .filter(o -> {
                    String express = getFieldMappingExpress(o);
                    return EmptyUtil.isEmpty(express);
                })
                .findAny();
        if (anyOp.isPresent()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，目标字段【%s】作为数据唯一性判断字段时，源单字段或取值表达式不能全为空，请检查配置",
                    "SmartCollectPlanPlugin_13",
                    "tmc-fpm-formplugin", new Object[0]), anyOp.get().getString("targetfielddesc")));
            isCancle = true;
        }
        // 必录字段没有设置取值表达式，提示并取消保存
        Set<Boolean> isWriteSet = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("mustinput"))
                .map(item -> {
                    // Maps each required row to whether it has an expression. A false in the set
                    // means at least one required row is empty. With no required rows, the set is
                    // empty and the check passes.
                    String express = getFieldMappingExpress(item);
                    return EmptyUtil.isNoEmpty(express);
                }).collect(Collectors.toSet());
        if (isWriteSet.contains(false)) {
            this.getView().showTipNotification(ResManager.loadKDString("必录字段未设置表达式。",
                    "SmartCollectPlanPlugin_09", "tmc-fpm-formplugin", new Object[0]));
            isCancle = true;
        }

        // 校验常量取值与目标单据下拉字段的匹配
        DynamicObject targetBillObj = this.getModel().getDataEntity().getDynamicObject("targetbill");
        // Checks constant rows whose target is a combo field. The constant must equal one of the
        // combo values exactly. For example, constant "3" against values {1, 2} fails. Rows whose
        // target is not found, or whose combo has no items, are skipped.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetBillObj.getString("number"));
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<String> errMessageList = new ArrayList<>(fieldMappingItems.size());
        for (DynamicObject fieldMappingItem : fieldMappingItems) {
            String valType = fieldMappingItem.getString("valtype");
            if (!GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType)) {
                continue;
            }
            String targetFieldProp = fieldMappingItem.getString("targetfieldprop");
            IDataEntityProperty iDataEntityProperty = allFields.get(targetFieldProp);
            if (iDataEntityProperty == null) {
                continue;
            }
            LocaleString displayName = iDataEntityProperty.getDisplayName();
            String value = fieldMappingItem.getString("getvaluedesc");
            if (iDataEntityProperty instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) iDataEntityProperty).getComboItems();
                if (CollectionUtils.isEmpty(comboItems)) {
                    continue;
                }
                boolean noneMatch = comboItems.stream().noneMatch(item -> StringUtils.equals(item.getValue(), value));
                if (noneMatch) {
                    errMessageList.add(String.format(ResManager.loadKDString("保存失败，目标字段“%1$s”所设置的常量取值表达式无法匹配对应“下拉值”，请检查取值表达式配置。",
                            "SmartCollectPlanPlugin_15",
                            "tmc-fpm-formplugin", new Object[0]), displayName.getLocaleValue()));

                }
            }
        }

        // All combo mismatches are gathered first and then shown together by showErrMessage.
        if (errMessageList.size() > 0) {
            isCancle = true;
            showErrMessage(errMessageList);
        }
        // The formula depth check runs only when nothing above failed, so its tip never stacks on
        // theirs.
        isCancle = isCancle || existMoreThan3LevelFieldInCalcFormula(fieldMappingItems);
        return isCancle;
    }

    public void showErrMessage(List<String> errMessageList) {
        // An empty or null list shows nothing. One message uses an error notification. Two or more
        // are joined with newlines in a single message box.
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1",
                        "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * Rewrites the description of the given target fields on their existing rows with the display
     * name from current metadata. Fields missing from either the metadata or the grid are skipped.
     */
    private void renameTargetFieldDesc(List<String> targetFieldProps) {
        if (EmptyUtil.isEmpty(targetFieldProps)) {
            return;
        }
        String billNumber = this.getModel().getDataEntity().getDynamicObject("targetbill")
                .getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> billAllPropMaps = this.getBillAllProps(allEntities, this.getExcludeProp());
        DynamicObjectCollection fieldMappingDyColl = this.getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        if (EmptyUtil.isEmpty(fieldMappingDyColl)) {
            return;
        }
        // Maps each target field key to its row index. If two rows share a key, the later row's
        // index wins.
        Map<String, Integer> fieldMappingIndexMap = new HashMap<>(fieldMappingDyColl.size());
        for (int i = 0; i < fieldMappingDyColl.size(); i++) {
            DynamicObject fieldMapping = fieldMappingDyColl.get(i);
            fieldMappingIndexMap.put(fieldMapping.getString("targetfieldprop"), i);
        }
        for (String targetFieldProp : targetFieldProps) {
            if (billAllPropMaps.containsKey(targetFieldProp) && fieldMappingIndexMap.containsKey(targetFieldProp)) {
                LocaleString displayName = billAllPropMaps.get(targetFieldProp);
                int index = fieldMappingIndexMap.get(targetFieldProp);
                // Written without a change event, because only the label is refreshed and no
                // dependent logic should run.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                        "targetfielddesc", displayName, index);
            }
        }
    }

    /**
     * Picks the value that counts as a row's expression. For constants it is the tag text. For
     * formulas it is the expression inside the tag's CRFormula JSON. For every other value type it
     * is the selected source field.
     */
    private String getFieldMappingExpress(DynamicObject fieldMapping) {
        String express;
        GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(fieldMapping.getString("valtype"));
        switch (valueTypeEnum) {
            case CONSTANT:
                express = fieldMapping.getString("getvaluesave_tag");
                break;
            case CALC_FORMULA:
                express = fieldMapping.getString("getvaluesave_tag");
                // An empty formula tag is returned as is, and is not deserialized.
                if (EmptyUtil.isNoEmpty(express)) {
                    CRFormula formula = FpmSerializeUtil.deserialize(express, CRFormula.class);
                    express = formula.getExpression();
                }
                break;
            default:
                express = fieldMapping.getString("sourcefieldsave");
                break;
        }
        return express;
    }

    /**
     * 适用条件存在三级以上的分录字段
     */
    private boolean existMoreThan3LevelFieldInApplyFilter() {
        // Rejects the save when a field in the apply condition's filter rows is too deep. It reads
        // the source bill's field relation map and tests each row's field name in order.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 构建来源单据字段信息：fieldId:fieldName
        DynamicObject sourceBillDy = dataEntity.getDynamicObject("sourcebill");
        String sourceBillId = sourceBillDy.getString("number");
        Map<String, String> fieldMappingRelation = SchemeGatherHelper.getFieldMappingRelation(sourceBillId);

        // 适用条件不能存在三级以上
        String formula = dataEntity.getString("saveapplycondition_tag");
        // A blank apply condition has no fields to check and passes.
        if (StringUtils.isBlank(formula)) {
            return false;
        }
        CRCondition applyFilter = SerializationUtils.fromJsonString(formula, CRCondition.class);
        List<SimpleFilterRow> filterFiledRows = applyFilter.getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            if (existMoreThan3LevelField(fieldName, fieldMappingRelation)) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，适用条件中分录属性只支持【分录.基础资料.基础属性】三级格式，请修改！",
                        "SmartCollectPlanPlugin_16",
                        "tmc-fpm-formplugin", new Object[0]));
                // Stops at the first failing field, so one tip is shown even if several rows fail.
                return true;
            }
        }
        return false;
    }

    /**
     * 字段映射分录字段取值表达式支持 分录 的基础资料
     */
    private boolean existMoreThan3LevelFieldInCalcFormula(DynamicObjectCollection fieldMappingItems) {
        // Applies the same depth rule to variables in formula expressions. Only calculated-formula
        // rows with a non-empty expression are checked.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 构建来源单据字段信息：fieldId:fieldName
        DynamicObject sourceBillDy = dataEntity.getDynamicObject("sourcebill");
        String sourceBillId = sourceBillDy.getString("number");
        Map<String, String> fieldMappingRelation = SchemeGatherHelper.getFieldMappingRelation(sourceBillId);

        // 取值表达式不能存在三级以上
        for (DynamicObject fieldMapping : fieldMappingItems) {
            if (fieldMapping == null) {
                continue;
            }
            GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(fieldMapping.getString("valtype"));
            if (valueTypeEnum != GetValueTypeEnum.CALC_FORMULA) {
                continue;
            }
            String express = getFieldMappingExpress(fieldMapping);
            if (EmptyUtil.isEmpty(express)) {
                continue;
            }
            // Field references are pulled from the expression by the parser, and each one is
            // tested against the relation map from the source bill.
            String[] exprVariables = CalcExprParser.getExprVariables(express);
            for (String fieldName : exprVariables) {
                if (existMoreThan3LevelField(fieldName, fieldMappingRelation)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，目标字段【%1$s】取值表达式，分录属性只支持【分录.基础资料.基础属性】三级格式，不可选择【%2$s】表达式！",
                            "SmartCollectPlanPlugin_17",
                            "tmc-fpm-formplugin", new Object[0]), fieldMapping.getString("targetfielddesc"), fieldName));
                    // Returns on the first failing variable. The tip names the target field and
                    // the variable that failed.
                    return true;
                }
            }
        }
        return false;
    }

    private boolean existMoreThan3LevelField(String fieldId, Map<String, String> fieldMappingRelation) {
        // Splits the field id on literal dots. Only ids whose first segment maps to a non-empty
        // value in the relation map are tested. For those, three or more segments return true; for
        // example "a.b.c" gives 3 > 2. Ids whose first segment does not map return false at any
        // depth.
        String[] splitFieldIdArr = fieldId.split("\\.");
        if (splitFieldIdArr.length == 0) {
            // A string made only of dots splits into no segments and is treated as passing.
            return false;
        }
        String entryId = fieldMappingRelation.get(splitFieldIdArr[0]);
        if (EmptyUtil.isNoEmpty(entryId)) {
            return splitFieldIdArr.length > 2;
        }
        return false;
    }
}
