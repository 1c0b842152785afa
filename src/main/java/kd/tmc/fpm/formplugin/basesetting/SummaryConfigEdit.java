/*
 * Drives the edit form of a summary configuration. A new record takes its body system id from the
 * parent view's page cache. On binding, if no record with this number exists yet, the enabled org
 * members of that body system are loaded and written into the tree entry "treeentryentity", with
 * each child row inserted under its parent row. Toolbar clicks expand or collapse the tree, open a
 * modal currency-map form for the current row, or open a batch-set form whose returned values are
 * written to the selected rows. One page-cache flag keeps "needlock" true on saved, enabled
 * records, and another stops the property-change handler from clearing a currency-map value that
 * the close callback just wrote.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.SummaryConfigProp;
import kd.tmc.fpm.formplugin.domain.BaseMemberTree;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 动态表单-汇总设置的编辑界面
 *
 */
public class SummaryConfigEdit extends TmcBaseDataEdit {

    /** 刷新禁用 */
    private static final String DISABLE_VALUE_FOR_REFRESH = "DISABLE_VALUE_FOR_REFRESH";
    /** 属性变更事件处理是否来自于回调 */
    private static final String PROPERTY_CHANGE_IS_FROM_CALL_BACK = "PROPERTY_CHANGE_IS_FROM_CALL_BACK";

    /**
     * Wires click handlers for the expand/collapse buttons and the currency-map field, the item
     * handler for "batchset", and the F7 selection listener on each field of
     * SummaryConfigProp.F7_FIELDS.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"expandall", "expandalldes", "closeall", "closealldes", "sum_currencymapcase"});
        this.addItemClickListeners(new String[]{"batchset"});
        this.initF7();
    }

    /**
     * Reads the body system id from the parent view's page cache, under the same key that
     * SummaryConfigList.setFilter writes; with no parent view or no cached value, bodysys stays
     * unset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if(null != parentView){
            String modelId = parentView.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // A cached list such as "[123, 456]" loses its brackets and is split on commas, so
            // only "123" is used.
            if(modelId.contains("[")){
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // An id that is still not numeric after trimming, such as an empty string, leaves
            // bodysys unset.
            if (!StringUtils.isNumeric(modelId)) {
                return;
            }
            this.getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始隐藏合并按钮
        this.getView().setVisible(false, new String[]{"closeall", "closealldes"});

        // Without a body system nothing is loaded and the lock state is left as it is.
        IDataModel model = this.getModel();
        Object value = model.getValue("bodysys");
        if(Objects.isNull(value)){
            return;
        }
        DynamicObject bodySys = (DynamicObject)value;

        String enable = (String) model.getValue("enable");
        String number = (String) model.getValue("number");

        // 如果表中没有该单据，进行自动抓取
        // 之后根据汇总方案启用状态和是否已经配置过了，进行锁定
        QFilter qFilter = new QFilter("number", "=", number);
        // Existence is checked by number in fpm_summaryconfig, so until a record is saved, every
        // bind clears the tree and rebuilds it from the body system.
        boolean existConfig = QueryServiceHelper.exists("fpm_summaryconfig", new QFilter[]{qFilter});
        boolean doGrab = !existConfig;
        if (doGrab) {
            doGrabReportOrgByBodySys(bodySys);
        }

        // 进行启用状态和配置状态检查，看是否要锁定
        if (!doGrab && StringUtils.equals(enable, "1")) {
            // Only a saved record whose enable value is "1" is locked; the page-cache flag
            // outlasts this bind, so disableIfNeed keeps needlock true after later expand and
            // collapse clicks.
            this.getPageCache().put(DISABLE_VALUE_FOR_REFRESH, DISABLE_VALUE_FOR_REFRESH);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "needlock", true);
        }
    }

    /**
     * Dispatches on the changed property; properties other than these two are left to the base
     * class.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        switch (name) {
            case "sum_currencymapcase":
                this.cleanCaseIfNeed(args);
                break;
            case "sum_issumaudit":
                // 是否汇总审批改变时，为 false 时，一并清空币别套用方案
                this.triggerByIsSumAudit(args);
                break;
        }
    }

    /**
     * Reads only the first change; when "sum_issumaudit" becomes false, the currency-map display
     * field on that row is cleared.
     */
    private void triggerByIsSumAudit(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean isSumAudit = (Boolean) changeData.getNewValue();
        if(!isSumAudit) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "sum_currencymapcase", null, rowIndex);
        }
    }

    /**
     * Expand and collapse each have two button keys that behave the same; clicking the
     * currency-map field opens its modal form instead of editing it inline.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "expandall":
            case "expandalldes":
                this.expandAll();
                break;
            case "closeall":
            case "closealldes":
                this.closeAll(true);
                break;
            case "sum_currencymapcase":
                this.showCurrencyMapConfigForm();
                break;
        }
    }

    /**
     * For "batchset", showBatchSetForm may cancel the operation when no rows are selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "batchset":
                this.showBatchSetForm(args);
                break;
        }
    }

    /**
     * Runs only when an operation result is present and successful; after a save, the refresh
     * rebinds the form, so afterBindData now finds the record and can lock it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 保存，保存完刷新下页面，保证视图是最新的
            case "save": {
                this.getView().invokeOperation("refresh");
                break;
            }
        }
    }

    /**
     * Action ids match those given to CloseCallBack in showBatchSetForm and
     * showCurrencyMapConfigForm.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "batchset":
                this.batchSetEntry(closedCallBackEvent);
                break;
            case "sum_currencymapcase":
                this.setCurrencyMapCase(closedCallBackEvent.getReturnData());
                break;
        }
    }

    private void cleanCaseIfNeed(PropertyChangedArgs args) {
        // 回调赋值时也会触发该监听事件，所以要屏蔽当次的值，否则会将刚赋值的地方清空
        if(Objects.equals(this.getView().getPageCache().get(PROPERTY_CHANGE_IS_FROM_CALL_BACK), PROPERTY_CHANGE_IS_FROM_CALL_BACK)) {
            this.getView().getPageCache().remove(PROPERTY_CHANGE_IS_FROM_CALL_BACK);
            return;
        }
        // Only the first change is read; a non-empty new value is kept, and a cleared value also
        // empties the hidden JSON tag of the entry's current row.
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        String newValue = (String)changeData.getNewValue();
        if(EmptyUtil.isNoEmpty(newValue)) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        this.getModel().setValue("sum_currencymapcasereal_tag", "", entryCurrentRowIndex);
    }

    private void showCurrencyMapConfigForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_currencymapconfig");
        // A missing body system shows a tip and no form opens, because the default config is built
        // from the body system's id.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if(Objects.isNull(dynamicObject)){
            this.showBodySysNotification();
            return;
        }
        // The row's stored JSON is sent unless its display field is empty; in that case a new
        // CurrencyMapConfig built from the body system pk is serialized instead.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        DynamicObject entry = dynamicObjectCollection.get(entryCurrentRowIndex);
        String currencyMapConfigJson = entry.getString("sum_currencymapcasereal_tag");
        if(StringUtils.isEmpty(entry.getString("sum_currencymapcase"))) {
            CurrencyMapConfig currencyMapConfig = new CurrencyMapConfig((Long)dynamicObject.getPkValue());
            currencyMapConfigJson =SerializationUtils.toJsonString(currencyMapConfig);
        }
        formShowParameter.setCustomParam("CURRENCY_MAP_CONFIG", currencyMapConfigJson);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "sum_currencymapcase"));

        // Locked records open the currency-map form in view status, so it is read-only there.
        Boolean needLock = (Boolean) this.getModel().getValue("needlock");
        if (needLock != null && needLock) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        this.getView().showForm(formShowParameter);
    }

    /**
     * A return value that is not a String, null included, is ignored.
     */
    private void setCurrencyMapCase(Object returnData) {
        if(!String.class.isInstance(returnData)) {
            return;
        }
        String currencyMapConfigJson = (String)returnData;
        CurrencyMapConfig currencyMapConfig
            = SerializationUtils.fromJsonString(currencyMapConfigJson, CurrencyMapConfig.class);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // The flag is set before the display value is written, so cleanCaseIfNeed uses it up on
        // the change this triggers; number "C01" and name "RMB" display as "C01:RMB".
        this.getView().getPageCache().put(PROPERTY_CHANGE_IS_FROM_CALL_BACK, PROPERTY_CHANGE_IS_FROM_CALL_BACK);
        this.getModel().setValue("sum_currencymapcase",
            String.join(":", currencyMapConfig.getNumber(), currencyMapConfig.getName()),
            entryCurrentRowIndex);
        // The full JSON is kept in the hidden tag so that the form can reopen with the same
        // configuration.
        this.getModel().setValue("sum_currencymapcasereal_tag", currencyMapConfigJson, entryCurrentRowIndex);
    }

    /**
     * An empty result leaves every row unchanged; otherwise the JSON map is applied to each row
     * selected in the grid.
     */
    private void batchSetEntry(ClosedCallBackEvent closedCallBackEvent) {
        String jsonString = (String) closedCallBackEvent.getReturnData();
        if (EmptyUtil.isEmpty(jsonString)) {
            return;
        }

        Map<Object, Object> resultMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // 批量赋值时，只给被选中的行赋值
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");

        // Selection indices from the grid are used directly as indices into the entry collection.
        for(int selectIndex : selectRows){
            DynamicObject dynamicObject = entryEntity.get(selectIndex);
            this.setSummaryConfigValue(model, dynamicObject, selectIndex, resultMap);
        }
    }

    /**
     * Each key of BATCH_SET_FIELDS_FOR_LEAF maps to the field "sum_" plus the key, so "issumaudit"
     * becomes "sum_issumaudit". Only rows whose report org is not a leaf, and only keys flagged
     * true, are written. A key missing from the result map writes null.
     */
    private void setSummaryConfigValue(IDataModel model, DynamicObject dynamicObject, int index, Map<Object, Object> resultMap) {
        DynamicObject orgObj = dynamicObject.getDynamicObject("sum_reportorg");
        boolean isLeaf = orgObj.getBoolean("isleaf");
        for (Map.Entry<String, Boolean> entry : SummaryConfigProp.BATCH_SET_FIELDS_FOR_LEAF.entrySet()) {
            String prop = String.join("_", "sum", entry.getKey());
            // 非叶子行按字段配置进行批量赋值
            if (!isLeaf && entry.getValue()) {
                model.setValue(prop, resultMap.get(entry.getKey()), index);
            }
        }
    }

    /**
     * With no selected rows, a tip is shown and the operation is cancelled so that no form opens.
     */
    private void showBatchSetForm(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要批量设置的记录。",
                "SummaryConfigEdit_1", "tmc-fpm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
        // Without a body system, only a tip is shown and the batch-set form is not opened.
        if (Objects.isNull(bodySys)) {
            this.showBodySysNotification();
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_summaryconfigbatchset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The body system pk is passed as "bodysysid" for the batch-set form to use.
        showParameter.setCustomParam("bodysysid", bodySys.getPkValue());

        showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
        this.getView().showForm(showParameter);
    }

    /**
     * Clears every existing entry row before rebuilding, so rows from an earlier body system never
     * remain.
     */
    private void doGrabReportOrgByBodySys(DynamicObject newValue) {
        // 根据选择的体系，自动抓取孩子信息，给树形列表赋值
        Long bodySysPkValue = (Long)newValue.getPkValue();
        List<DynamicObject> reportOrgByBodySys = this.getReportOrgByBodySys(bodySysPkValue);
        IDataModel model = this.getModel();
        // 清空并重新赋值
        model.deleteEntryData("treeentryentity");

        // BaseMemberTree turns the flat member list into a tree using the parent links set in
        // getReportOrgByBodySys.
        List<BaseMemberTree> baseMemberTreeList = BaseMemberTree.convertToBaseMemberTree(reportOrgByBodySys);
        this.setEntryReportOrgField(baseMemberTreeList);
        // 进行合并
        this.closeAll(false);
    }

    /**
     * Expands the grid, refreshes it, shows the collapse buttons in place of the expand ones, and
     * then re-applies the lock rule.
     */
    private void expandAll() {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(false,
            new String[]{"expandall", "expandalldes"});
        this.getView().setVisible(true,
            new String[]{"closeall", "closealldes"});
        this.disableIfNeed();
    }

    /**
     * Collapses and refreshes the grid only when asked; the buttons are swapped back and the lock
     * rule re-applied in both cases.
     */
    private void closeAll(boolean needUpdateView) {
        TreeEntryGrid control = this.getControl("treeentryentity");
        if(needUpdateView) {
            control.setCollapse(true);
            this.getView().updateView("treeentryentity");
        }
        this.getView().setVisible(true,
            new String[]{"expandall", "expandalldes"});
        this.getView().setVisible(false,
            new String[]{"closeall", "closealldes"});
        this.disableIfNeed();
    }

    /**
     * When the lock flag is absent, needlock is reset to false; when the flag is present, needlock
     * is left unchanged.
     */
    private void disableIfNeed() {
        String disable = this.getPageCache().get(DISABLE_VALUE_FOR_REFRESH);
        if(EmptyUtil.isEmpty(disable)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "needlock", false);
            return;
        }
    }

    /**
     * Queries the enabled org-dimension members of the body system from fpm_member, ordered by
     * sortcode, and copies each into a new instance of the org metadata type so it can carry a
     * parent object.
     */
    private List<DynamicObject> getReportOrgByBodySys(Long bodySysPkValue) {
        String parentIdProp = "parent.id";
        String selectFields = String.join(",", "id", "number", "name", "level",
            parentIdProp, "isleaf");

        QFilter qFilter = new QFilter("bodysystem", "=", bodySysPkValue)
            .and("dimtype", "=", DimsionEnums.ORG.getNumber())
            .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));

        DynamicObjectCollection reportOrgDyColl = QueryServiceHelper.query("fpm_member",
            selectFields,
            new QFilter[]{qFilter}, "sortcode");

        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(DimsionEnums.ORG.getMetadata());

        // Holds each member that has a parent, not only leaves; the sizes are only capacity hints.
        Map<Long, Long> leaf2ParentIdMap = new HashMap<>(reportOrgDyColl.size()/2);
        Map<Long, DynamicObject> orgId2DyMap  = new HashMap<>(reportOrgDyColl.size());
        List<DynamicObject> reportOrgDyList = reportOrgDyColl.stream().map(dy -> {
            DynamicObject newDy = (DynamicObject) orgType.createInstance();
            Long id = dy.getLong("id");
            newDy.set("id", id);
            newDy.set("number", dy.getString("number"));
            newDy.set("name", dy.getString("name"));
            newDy.set("level", dy.getInt("level"));
            newDy.set("isleaf", dy.getBoolean("isleaf"));
            // 与父节点的关系
            Long parentId = dy.getLong(parentIdProp);
            if(EmptyUtil.isNoEmpty(parentId)) {
                leaf2ParentIdMap.put(id, parentId);
            }

            orgId2DyMap.put(id, newDy);
            return newDy;
        }).collect(Collectors.toList());

        // Parents are linked in a second pass, after every instance exists, so a parent that comes
        // later in sortcode order is still found.
        reportOrgDyList.forEach(dy -> {
            Long id = dy.getLong("id");
            // 如果有父节点，则从map中找到父节点了的dy，并设置进去
            if(leaf2ParentIdMap.containsKey(id)) {
                Long parentId = leaf2ParentIdMap.get(id);
                // 如果包含父节点，则直接设置进去，否则需要另起一个父dy
                if(orgId2DyMap.containsKey(parentId)) {
                    DynamicObject parentOrgDy = orgId2DyMap.get(parentId);
                    dy.set("parent", parentOrgDy);
                } else {
                    // A parent not returned by the query gets a stub object that holds only its
                    // id.
                    DynamicObject parentOrgDy = (DynamicObject) orgType.createInstance();
                    parentOrgDy.set("id", parentId);
                    dy.set("parent", parentOrgDy);
                }
            }
        });

        return reportOrgDyList;
    }

    /**
     * Top-level trees get appended rows, and their descendants are inserted recursively under
     * their parent's row.
     */
    private void setEntryReportOrgField(List<BaseMemberTree> baseMemberTreeList) {
        IDataModel model = this.getModel();
        boolean dataChanged = model.getDataChanged();
        for(BaseMemberTree baseMemberTree : baseMemberTreeList){
            int newEntryRow = model.createNewEntryRow("treeentryentity");
            this.setValue(model, baseMemberTree, newEntryRow);
            List<BaseMemberTree> children = baseMemberTree.getChildren();
            if(CollectionUtils.isNotEmpty(children)) {
                this.createChildrenEntryAndSet(children, newEntryRow);
            }
        }
        // If the model was not dirty before filling, it is reset to not dirty, so the automatic
        // load alone does not count as a user edit.
        if (!dataChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * Each child row is inserted at the parent's row index, and that row's own children are then
     * inserted under it.
     */
    private void createChildrenEntryAndSet(List<BaseMemberTree> children, int parentIndex) {
        if(CollectionUtils.isEmpty(children)) {
            return;
        }
        IDataModel model = this.getModel();
        for(BaseMemberTree baseMemberTree : children){
            int insertEntryRow = model.insertEntryRow("treeentryentity", parentIndex);
            this.setValue(model, baseMemberTree, insertEntryRow);
            List<BaseMemberTree> childList = baseMemberTree.getChildren();
            if(CollectionUtils.isNotEmpty(childList)) {
                this.createChildrenEntryAndSet(childList, insertEntryRow);
            }
        }
    }

    /**
     * Only the report org id is written to a row; the other sum_ fields keep their defaults.
     */
    private void setValue(IDataModel model, BaseMemberTree baseMemberTree, int newEntryRow) {
        TmcViewInputHelper.setValWithoutDataChanged(model, "sum_reportorg", baseMemberTree.getId(), newEntryRow);
    }

    /**
     * Every field in F7_FIELDS gets the same listener from F7ListenerHelper, built from this
     * form's model and view.
     */
    private void initF7() {
        for (String field : SummaryConfigProp.F7_FIELDS) {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addBeforeF7SelectListener(F7ListenerHelper.sumPlanBeforeF7SelectListener(this.getModel(), this.getView()));
        }
    }

    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。",
            "SummaryConfigEdit_2", "tmc-fpm-formplugin", new Object[0]));
    }
}
