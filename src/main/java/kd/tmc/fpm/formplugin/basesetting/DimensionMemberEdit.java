/*
 * Backs the edit form that maps records of a chosen base data entity, plus an optional assist
 * entity, onto dimension members of a body system, one mapping per row of the "entryentity" grid.
 * The header picks the body system, dimension and base data types, and F7 listeners registered up
 * front filter each picker by what the header already holds. Replacing a header value that rows
 * depend on raises a confirm: propertyChanged stores old and new primary keys in the page cache,
 * and confirmCallBack either clears every row's mapping or restores the old value. Row details
 * come from a modal list dialog whose result closedCallBack writes into the selected row. Entry
 * import runs in three steps: beforeDoOperation checks the header, beforeImportEntry passes the
 * rows through ImportManager (which resolves codes or names via BaseDataProvider and drops failing
 * or duplicate rows), and queryImportBasedata limits dimension member matches.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.formop.ImportEntry;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no instance fields of its own; state that must survive between events, such as the value
 * being replaced while a confirm box is open, lives in the page cache under the two keys below.
 */
public class DimensionMemberEdit extends AbstractBasePlugIn {
    /**
     * Page cache key for the primary key, as a string, of the value being replaced in bizbasedata,
     * assistbizbasedata or dimension; confirmCallBack puts it back when the user answers No or
     * when the new choice duplicates the other base data field.
     */
    private static final String CACHE_KEY_F7_OLD_VALUE = "CACHE_KEY_F7_OLD_VALUE";
    /**
     * Page cache key for the primary key string of the newly chosen base data, which
     * confirmCallBack checks for duplicates; it can also hold the "break" marker that makes
     * propertyChanged skip one base data change.
     */
    private static final String CACHE_KEY_F7_NEW_VALUE = "CACHE_KEY_F7_NEW_VALUE";

    @Override
    public void registerListener(EventObject e) {
        // Adds the click handlers for the two detail fields, then an F7 listener for each of the
        // dimension member, body system, dimension and base data pickers.
        super.registerListener(e);
        this.addClickListeners(new String[]{"bizbasedatadetail", "assistbasedatadetail"});
        initDimMemberF7();
        initModelF7();
        initDimF7();
        initBaseDataF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the form is opened from a parent view, the parent's page cache may hold a model id,
        // which is used to prefill the body system; with no parent or no id the field stays empty.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("KEY_MODEL_ID");
            if(Objects.isNull(modelId)){
                return;
            }
            // The cached id may be a bracketed list; only its first element is kept, so "[1001,
            // 1002]" becomes "1001" after brackets are stripped, the string is split on commas and
            // the first part is trimmed.
            if (modelId.indexOf('[') != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // Any id that is not all digits after that step is ignored, so setValue only ever
            // receives a numeric id string.
            if(!StringUtils.isNumeric(modelId)){
                return;
            }
            this.getModel().setValue("bodysysmanage", modelId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Both detail fields open the same kind of lookup dialog; buildBaseDataDialog picks the
        // source entity from the key.
        if ("bizbasedatadetail".equals(key) || "assistbasedatadetail".equals(key)) {
            buildBaseDataDialog(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = null;
        Object oldValue = null;
        ChangeData changeData = null;
        // Only the first change record is read; with an empty or missing change set, old and new
        // values stay null and the null branches below apply.
        if (changeSet != null && changeSet.length > 0) {
            changeData = changeSet[0];
            newValue = changeData.getNewValue();
            oldValue = changeData.getOldValue();
        }
        if ("bizbasedata".equals(name) || "assistbizbasedata".equals(name)) {
            // A "break" marker in the page cache makes the next change of either base data field
            // skip all handling once; the marker is removed as it is consumed.
            if ("break".equals(getPageCache().get(CACHE_KEY_F7_NEW_VALUE))) {
                getPageCache().remove(CACHE_KEY_F7_NEW_VALUE);
                return;
            }
            // The two base data fields may not hold the same value; a new value equal to the
            // current value of the other field fails this check.
            Boolean isPass = true;
            if ("bizbasedata".equals(name)) {
                Object assBizData = getModel().getValue("assistbizbasedata");
                if (null != assBizData && newValue != null && newValue.equals(assBizData)) {
                    isPass = false;
                }
            }
            if ("assistbizbasedata".equals(name)) {
                Object bizData = getModel().getValue("bizbasedata");
                if (null != bizData && newValue != null && newValue.equals(bizData)) {
                    isPass = false;
                }
            }
            if (!isPass) {
                // A duplicate entered into an empty field is rejected on the spot. When the field
                // already held a value, the duplicate falls through to the confirm box, and
                // confirmCallBack rejects it there by comparing primary keys.
                if (oldValue == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("业务基础资料和辅助基础资料不可重复。", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                    // The marker is set around the reset so that, if clearing the field raises
                    // this event again, the check at the top of the method consumes the marker and
                    // returns without handling it a second time.
                    this.getPageCache().put(CACHE_KEY_F7_NEW_VALUE, "break");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), name, (Object) "");
                    this.getPageCache().remove(CACHE_KEY_F7_NEW_VALUE);
                    return;
                }
            }
            // The new primary key is cached because confirmCallBack runs in a later request and
            // has no access to this event's change data.
            if (newValue != null) {
                getPageCache().put(CACHE_KEY_F7_NEW_VALUE, ((DynamicObject) newValue).getPkValue().toString());
            } else {
                getPageCache().put(CACHE_KEY_F7_NEW_VALUE, null);
            }
            // Only replacing an existing value asks for confirmation, since rows may already map
            // against it; a first choice just records a null old value and leaves the rows alone.
            if (oldValue != null) {
                getPageCache().put(CACHE_KEY_F7_OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm("", ResManager.loadKDString("重新选择业务基础资料将清除当前所有维度成员映射关系，是否继续？", "DimensionMemberEdit_6", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(name, this));
            } else {
                getPageCache().put(CACHE_KEY_F7_OLD_VALUE, null);

            }
        } else if ("dimension".equals(name)) {
            // Changing the dimension follows the same confirm flow, but no new value is cached
            // because no duplicate rule applies to it.
            if (oldValue != null) {
                getPageCache().put(CACHE_KEY_F7_OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm("", ResManager.loadKDString("重新选择维度信息将清除当前所有维度成员映射关系，是否继续？", "DimensionMemberEdit_7", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(name, this));
            }
        } else if ("useassistbasedata".equals(name)) {
            // Turning the assist flag on makes the assist base data field and both assist detail
            // fields required; turning it off makes them optional again.
            if (Boolean.TRUE.equals(newValue)) {
                ((FieldEdit) this.getView().getControl("assistbizbasedata")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("assistbasedatadetail")).setMustInput(true);
                ((FieldEdit) this.getView().getControl("assistbasedatadetailcode")).setMustInput(true);
            } else {
                ((FieldEdit) this.getView().getControl("assistbizbasedata")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("assistbasedatadetail")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("assistbasedatadetailcode")).setMustInput(false);
            }
        }

        // Runs for every property change after the checks above: emptying a row's detail name also
        // clears that row's code.
        switch (name) {
            case "bizbasedatadetail":
                clearBaseDataDetailCodeIfNeed("bizbasedatadetailcode", changeData, newValue);
                break;
            case "assistbasedatadetail":
                clearBaseDataDetailCodeIfNeed("assistbasedatadetailcode", changeData, newValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is the name of the field whose change raised the confirm box, as passed
        // to ConfirmCallBackListener in propertyChanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("bizbasedata".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                Object assBizData = getModel().getValue("assistbizbasedata");
                String newValuePk = getPageCache().get(CACHE_KEY_F7_NEW_VALUE);
                // On Yes, the duplicate check is run again against the cached new primary key
                // string; a match puts the old value back, shows the tip and leaves the rows
                // untouched.
                if (assBizData != null && ((DynamicObject) assBizData).getPkValue().equals(newValuePk)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), callBackId, (Object) getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
                    this.getView().showTipNotification(ResManager.loadKDString("业务基础资料和辅助基础资料不可重复。", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // Accepting the change wipes the mapping fields of every row. The rows themselves
                // remain, and updateView is needed because the collection is changed directly,
                // bypassing the model setters.
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                clearEntryData(entryEntity);
                this.getView().updateView("entryentity");
            } else {
                // On No, the previous value is written back from its cached primary key string
                // through TmcViewInputHelper.setValWithoutPropChgEvt.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizbasedata", (Object) getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        } else if ("assistbizbasedata".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                Object bizData = getModel().getValue("bizbasedata");
                String newValuePk = getPageCache().get(CACHE_KEY_F7_NEW_VALUE);
                if (bizData != null && ((DynamicObject) bizData).getPkValue().equals(newValuePk)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), callBackId, (Object) getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
                    this.getView().showTipNotification(ResManager.loadKDString("业务基础资料和辅助基础资料不可重复。", "DimensionMemberEdit_8", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                clearEntryData(entryEntity);
                this.getView().updateView("entryentity");
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "assistbizbasedata", (Object) getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        } else if ("dimension".equals(callBackId)) {
            // A dimension change has no duplicate rule, so Yes clears the rows and No restores the
            // cached old dimension.
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                clearEntryData(entryEntity);
                this.getView().updateView("entryentity");
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "dimension", (Object) getPageCache().get(CACHE_KEY_F7_OLD_VALUE));
            }
        }
    }


    /**
     * Sets the mapping fields of each row to null in place, without removing rows; callers refresh
     * the grid themselves.
     */
    private void clearEntryData(DynamicObjectCollection entryEntity) {
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("bizbasedatadetail", null);
            dynamicObject.set("bizbasedatadetailcode", null);
            dynamicObject.set("bizbasedatadetailid", null);
            dynamicObject.set("bizbdrange", null);
            dynamicObject.set("assistbasedatadetail", null);
            dynamicObject.set("assistbasedatadetailcode", null);
            dynamicObject.set("bizbasedatadetail", null);
            dynamicObject.set("assistbasedatadetailid", null);
            dynamicObject.set("dimmember", null);
        }
    }

    private void buildBaseDataDialog(String key) {
        // The base data field on the header holds an entity definition whose "number" is used as
        // the form id of the list to open, so the dialog shows records of that entity.
        String formId = "";
        CloseCallBack closeCallBack = null;
        Object bizBaseData;
        if ("bizbasedatadetail".equals(key)) {
            bizBaseData = this.getModel().getValue("bizbasedata");
            if (bizBaseData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-业务基础资料。", "DimensionMemberEdit_0", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            formId = ((DynamicObject) bizBaseData).getString("number");
            // The close callback's action id is the clicked key, which is how closedCallBack and
            // fillBaseDataInfo know whether to fill the business or the assist columns.
            closeCallBack = new CloseCallBack(this, "bizbasedatadetail");
        } else {
            // Keys other than the two detail fields open nothing.
            if (!"assistbasedatadetail".equals(key)) {
                return;
            }
            bizBaseData = this.getModel().getValue("assistbizbasedata");
            if (bizBaseData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基本信息>辅助业务基础资料。", "DimensionMemberEdit_1", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            formId = ((DynamicObject) bizBaseData).getString("number");
            closeCallBack = new CloseCallBack(this, "assistbasedatadetail");
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        // The dialog needs the entity's list form configuration; without one the user gets a tip
        // and no dialog opens.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        if (formConfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前基础资料的列表不存在，请通知管理员进行设置。", "DimensionMemberEdit_2", "tmc-fpm-formplugin", new Object[0]));
            return;
        } else {
            String f7ListFormId = formConfig.getF7ListFormId();
            // The F7 list form named in that configuration is the form actually shown; the entity
            // number stays as the bill form id.
            showParameter.setFormId(f7ListFormId);
        }
        // Single-select lookup, so the close event carries at most one row for fillBaseDataInfo to
        // read.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(false);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setStatus(OperationStatus.ADDNEW);

        // Opens as a modal window, 900 wide and 550 high.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("550");
        css.setWidth("900");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // Only records whose "enable" field equals "1" are listed.
        QFilter baseQFilter = new QFilter("enable", "=", "1");
        showParameter.getListFilterParameter().setFilter(baseQFilter);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the two detail dialogs are handled here; close events with other action ids fall
        // through to the base class alone.
        if ("bizbasedatadetail".equals(actionId) || "assistbasedatadetail".equals(actionId)) {
            fillBaseDataInfo(e, actionId);
        }
    }

    /**
     * 回调获得的结果，填充数据
     */
    private void fillBaseDataInfo(ClosedCallBackEvent e, String action) {
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // A cancelled dialog or empty selection returns no rows, and the grid is left unchanged.
        if (selectedRowCollection == null || selectedRowCollection.size() == 0) {
            return;
        }
        ListSelectedRow returnData = (ListSelectedRow) selectedRowCollection.get(0);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // The values go into the first selected row of the grid, so a row has to be selected when
        // the dialog closes.
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        Long primaryKeyValue = 0L;
        // The returned primary key is turned into a Long: a String is parsed, for example "1001"
        // gives 1001L, and any other type is cast. A non-numeric string or a non-Long key throws,
        // is caught, and shows the "ID should be an integer" tip.
        try {
            if (returnData.getPrimaryKeyValue() instanceof String) {
                primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
            } else {
                primaryKeyValue = (Long) returnData.getPrimaryKeyValue();
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数据ID应为整数。", "DimensionMemberEdit_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String formId = "";
        // The entity number is read again from the header field for the side that opened the
        // dialog, because the full record must be loaded from that entity.
        if ("bizbasedatadetail".equals(action)) {
            Object bizBaseData = this.getModel().getValue("bizbasedata");
            formId = ((DynamicObject) bizBaseData).getString("number");
        } else if ("assistbasedatadetail".equals(action)) {
            Object bizBaseData = this.getModel().getValue("assistbizbasedata");
            formId = ((DynamicObject) bizBaseData).getString("number");
        }

        DynamicObject bdObj = TmcDataServiceHelper.loadSingle(primaryKeyValue, formId);
        // If no record exists for the key, the grid is only refreshed and the row keeps its
        // previous values.
        if (bdObj == null) {
            this.getView().updateView("entryentity");
            return;
        }
        String bdDetailKey = "bizbasedatadetail";  //基础简称
        String bdCodeKey = "bizbasedatadetailcode"; //编码简称
        String bdCodeId = "bizbasedatadetailid"; //id 简称
        if ("assistbasedatadetail".equals(action)) {
            bdDetailKey = "assistbasedatadetail";  //辅助基础简称
            bdCodeKey = "assistbasedatadetailcode"; //辅助编码简称
            bdCodeId = "assistbasedatadetailid"; //辅助id 简称
        }
        // The id column is written before the code and name lookups; each lookup is guarded
        // separately because bdObj.get throws when the entity lacks that property.
        dynamicObject.set(bdCodeId, primaryKeyValue);
        try {
            Object number = bdObj.get("number");
            dynamicObject.set(bdCodeKey, number);
        } catch (Exception exception) {
            this.getView().showTipNotification(ResManager.loadKDString("该数据没有编码字段，请联系管理员添加。", "DimensionMemberEdit_4", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        try {
            Object name = bdObj.get("name");
            dynamicObject.set(bdDetailKey, name);
        } catch (Exception exception) {
            this.getView().showTipNotification(ResManager.loadKDString("该数据没有名称字段，请联系管理员添加。", "DimensionMemberEdit_5", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Only the business side gets a range. Entities without a parent hierarchy, and records
        // with no children, get ONLYSELF; records that do have children get SUBLEVEL.
        if ("bizbasedatadetail".equals(action)) {  //非层级数据或叶子节点时，业务基础资料范围置为仅本级
            List<String> filed = new ArrayList<>(10);
            boolean levelData = isLevelData(formId, filed);
            boolean isLeaf = !levelData ? true : isLeaf(bdObj, formId, filed);
            if (isLeaf) {
                dynamicObject.set("bizbdrange", BizBDRangeEnum.ONLYSELF.getValue());
            } else {
                dynamicObject.set("bizbdrange", BizBDRangeEnum.SUBLEVEL.getValue());
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 判断是否是层级数据，是则返回true
     *
     * @param filed 返回父级的字段（filed中的数据有且只有一个）
     */
    public boolean isLevelData(String form, List<String> filed) {
        // An empty new object of the entity is created only to read its type's property list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent = dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentId = dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        // The entity counts as hierarchical when "parent" or "parentid" exists with a non-empty
        // alias. Since && binds tighter than ||, each property is checked on its own.
        if (parent != null && !parent.getAlias().isEmpty() || parentId != null && !parentId.getAlias().isEmpty()) {

            // The name added to the list depends only on which property exists: "parent" wins when
            // both are present, and exactly one name is added whenever true is returned.
            if (parent != null) {
                filed.add("parent");
            } else if (parentId != null) {
                filed.add("parentid");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 确定是否是叶子节点
     */
    private boolean isLeaf(DynamicObject doj, String formId, List<String> filed) {
        // Takes the parent property name that isLevelData put into the list, so isLeaf must only
        // be called after isLevelData has returned true.
        String value = filed.get(0);
        List<QFilter> qfBuilder = new ArrayList<>();
        // For the two organization structure entities, children point at the organization, so
        // org.id is matched; other entities match the record's own id.
        if (formId.equals("bos_org_structure") || formId.equals("bos_adminorg_structure")) {  //组织结构按org.id查询
            qfBuilder.add(new QFilter(value, "=", doj.getLong("org.id")));
        } else {
            qfBuilder.add(new QFilter(value, "=", doj.getLong("id")));
        }
        // Selects the constant "1" from every record whose parent field equals that id, so the
        // result size is the number of direct children.
        DynamicObjectCollection query = QueryServiceHelper.query(formId, "1",
                qfBuilder.toArray(new QFilter[0]));

        // No children means the record is a leaf.
        return query.size() <= 0 ? true : false;

    }

    protected void initDimMemberF7() {
        // The body system and dimension are read here, before the listener is added, and the
        // lambda checks those two values.
        IDataModel model = this.getView().getModel();
        BasedataEdit dimMember = (BasedataEdit) this.getControl("dimmember");
        Object dim = model.getValue("dimension");
        Object bodySys = model.getValue("bodysysmanage");

        // Before the dimension member picker opens, it requires a body system and then a
        // dimension, cancelling with a tip for the first one missing; otherwise it passes both ids
        // as custom parameters and lists only members of that body system and dimension.
        dimMember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (bodySys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "DimensionMemberEdit_9", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (dim == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>维度。", "DimensionMemberEdit_10", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long dimId = ((DynamicObject) dim).getLong("id");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            showParameter.setCustomParam("dimension", dimId);
            showParameter.setCustomParam("modelId", ((DynamicObject) bodySys).getPkValue());
            QFilter qFilter = new QFilter("bodysystem", "=", ((DynamicObject) bodySys).getPkValue()).and("dimension", "=", dimId);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

    }

    /**
     * 选择主体系f7初始化
     */
    protected void initModelF7() {
        // The body system picker lists only what ModelHelper.getAuthQFilter allows.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("bodysysmanage");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 选择维度f7初始化
     */
    protected void initDimF7() {
        IDataModel model = this.getView().getModel();
        BasedataEdit dim = (BasedataEdit) this.getControl("dimension");
        // Before the dimension picker opens, it needs a body system, read at that moment; it lists
        // that system's dimensions, leaving out the period and metric dimensions, which are
        // matched on the "basedata" field.
        dim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object bodySys = model.getValue("bodysysmanage");
            if (bodySys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "DimensionMemberEdit_9", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<String> hideDimList = new ArrayList<>(8);
            hideDimList.add(DimsionEnums.PERIOD.getNumber());
            hideDimList.add(DimsionEnums.METRIC.getNumber());
            QFilter qFilter = new QFilter("bodysystem", "=", ((DynamicObject) bodySys).getPkValue());
            qFilter.and(new QFilter("basedata", "not in", hideDimList));
            showParameter.setCloseCallBack(new CloseCallBack(this, "dimension"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * 初始化基础资料f7
     */
    protected void initBaseDataF7() {
        BasedataEdit bdBE = (BasedataEdit) this.getControl("bizbasedata");
        bdBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        });
        BasedataEdit assBdBE = (BasedataEdit) this.getControl("assistbizbasedata");
        assBdBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        });
    }

    private void clearBaseDataDetailCodeIfNeed(String propertyName, ChangeData changeData, Object newValue) {
        // Clears the code field at the changed row only when the new value is empty per EmptyUtil;
        // with no change record nothing happens.
        if (Objects.nonNull(changeData) && EmptyUtil.isEmpty(newValue)) {
            this.getModel().setValue(propertyName, null, changeData.getRowIndex());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only the import-entry operation is checked. The body system, business base data and
        // dimension must be set in that order, plus assist base data when the assist flag is on;
        // the first one missing cancels the import and names that field.
        if (source instanceof ImportEntry) {
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysysmanage");
            if (Objects.isNull(bodySys)) {
                args.setCancel(true);
                showNotification("bodysysmanage");
                return;
            }
            DynamicObject baseData = (DynamicObject) this.getModel().getValue("bizbasedata");
            if (Objects.isNull(baseData)) {
                args.setCancel(true);
                showNotification("bizbasedata");
                return;
            }
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
            if (Objects.isNull(dimension)) {
                args.setCancel(true);
                showNotification("dimension");
                return;
            }
            // The flag is unboxed directly, so the model has to return a non-null Boolean here.
            boolean useAssistBaseData = (boolean) this.getModel().getValue("useassistbasedata");
            if (useAssistBaseData) {
                Object assisBaseData = this.getModel().getValue("assistbizbasedata");
                if (Objects.isNull(assisBaseData)) {
                    args.setCancel(true);
                    showNotification("assistbizbasedata");
                }
            }
        }
    }

    @Override
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
        super.beforeImportEntry(e);
        // The entry data map carries the import logger for "entryentity" as the first element of
        // that entry's list.
        Map<String, List<Object>> logMap = e.getEntryDataMap();
        ImportLogger importLogger = (ImportLogger) logMap.get("entryentity").get(0);

        // The event source is the parsed import rows keyed by entry name. ImportManager works on
        // the "entryentity" list in place, so rows it removes are not imported.
        Map<String, List<ImportEntryData>> entryDataMap = (Map) e.getSource();
        ImportManager importManager = new ImportManager(this, importLogger, entryDataMap.get("entryentity"));
        importManager.checkData();
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        // Relies on beforeDoOperation having required a body system and dimension, since
        // getDimMemberIds dereferences both without null checks.
        Set<Long> dimMemberIds = getDimMemberIds();
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            BasedataItem basedataItem = entry.getKey();
            String fieldKey = basedataItem.getFieldKey();
            List<Object> objectList = entry.getValue();
            if (Objects.equals(fieldKey, "dimmember")) {
                // Dimension member matches found by the import are narrowed to members of the
                // current body system and dimension; other candidate ids are removed from the
                // result list in place.
                objectList.removeIf(id -> !dimMemberIds.contains(id));
            }
        }
    }

    private Set<Long> getDimMemberIds() {
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysysmanage");
        Object systemId = bodySys.getPkValue();
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        Object dimensionId = dimension.getPkValue();
        QFilter qFilter = new QFilter("bodysystem", "=", systemId).and(new QFilter("dimension", "=", dimensionId));
        // Reads the primary keys of fpm_member records for the header's body system and dimension;
        // each key is cast to Long to match the ids compared in queryImportBasedata.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{qFilter}, null, -1);
        return list.stream().map(Long.class::cast).collect(Collectors.toSet());
    }

    private void showNotification(String field) {
        // Looks up the field's display name in the fpm_dimensionmember metadata and puts it into
        // the "please select basic info" message.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_dimensionmember");
        DynamicProperty property = dataEntityType.getProperty(field);
        this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择基本信息-%1$s。", "DimensionMemberEdit_15", "tmc-fpm-formplugin", new Object[0]), property.getDisplayName().getLocaleValue()));
    }

    /**
     * Indexes every existing grid row under six keys: business and assist names, codes and ids,
     * with ids turned into strings. checkData uses this index to find import rows that repeat a
     * row already in the grid.
     */
    private BitMap<String, IndexDynamicObject> getEntryDynamicObjectBitMap() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        BitMap<String, IndexDynamicObject> entryBitMap = new BitMap<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);

            IndexDynamicObject indexDynamicObject = new IndexDynamicObject(i, dynamicObject);
            entryBitMap.addValue(dynamicObject.getString("bizbasedatadetail"), indexDynamicObject);
            entryBitMap.addValue(dynamicObject.getString("bizbasedatadetailcode"), indexDynamicObject);
            entryBitMap.addValue(dynamicObject.getString("assistbasedatadetail"), indexDynamicObject);
            entryBitMap.addValue(dynamicObject.getString("assistbasedatadetailcode"), indexDynamicObject);

            entryBitMap.addValue(StringHelper.getStringValue(dynamicObject.getLong("bizbasedatadetailid")), indexDynamicObject);
            entryBitMap.addValue(StringHelper.getStringValue(dynamicObject.getLong("assistbasedatadetailid")), indexDynamicObject);
        }
        return entryBitMap;
    }

    /**
     * Pairs a grid row with its zero-based position; checkData adds one to the position to report
     * a row number to the user.
     */
    static class IndexDynamicObject {
        private int index;
        private DynamicObject dynamicObject;

        public IndexDynamicObject(int index, DynamicObject dynamicObject) {
            this.index = index;
            this.dynamicObject = dynamicObject;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }
    }

    /**
     * 基础资料数据提供者
     */
    static class BaseDataProvider {
        /**
         * Entity number that both queries run against.
         */
        private String entityType;
        /**
         * Index from each record's name and number to the record, filled by init.
         */
        private BitMap<String, DynamicObject> bitMap;
        /**
         * Values to look up, matched against conditionProp.
         */
        private Set<String> numbers;
        private boolean queryParent;
        /**
         * Ids of loaded records that at least one record of the same entity names as its parent;
         * it stays empty unless parent lookup was requested and the entity has a parent property
         * with an alias.
         */
        private Set<Long> hasChildIds;
        /**
         * Property the values are matched on, "number" unless a constructor passes another one.
         */
        private String conditionProp;

        public BaseDataProvider(String entityType, Set<String> numbers) {
            // Matches on number, without parent lookup.
            this(entityType, numbers, "number", false);
        }

        public BaseDataProvider(String entityType, Set<String> numbers, boolean queryParent) {
            this(entityType, numbers, "number", queryParent);
        }

        public BaseDataProvider(String entityType, Set<String> numbers, String conditionProp,  boolean queryParent) {
            this.entityType = entityType;
            this.numbers = numbers;
            this.queryParent = queryParent;
            bitMap = new BitMap<>(numbers.size());
            hasChildIds = new HashSet<>(16);
            this.conditionProp = conditionProp;
            // Both database queries run inside the constructor, so the provider is ready to use as
            // soon as it is built.
            init();
        }

        private void init() {
            // An empty value set skips every query, which leaves the index empty so every lookup
            // finds nothing.
            if (EmptyUtil.isEmpty(numbers)) {
                return;
            }
            String selectFields = String.join(",", "name", "id", "number");
            String parentProp = "";
            // The parent property is resolved the same way as in isLevelData: "parent" first, then
            // "parentid", each only when it has a non-empty alias.
            if (queryParent) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
                IDataEntityProperty parent = dataEntityType.getProperties().get("parent");
                IDataEntityProperty parentId = dataEntityType.getProperties().get("parentid");
                if (Objects.nonNull(parent) && EmptyUtil.isNoEmpty(parent.getAlias())) {
                    parentProp = parent.getName();
                } else if (Objects.nonNull(parentId) && EmptyUtil.isNoEmpty(parentId.getAlias())) {
                    parentProp = parentId.getName();
                }

            }
            // One query fetches name, id and number of every record whose conditionProp is among
            // the values; each record is indexed under both its name and its number.
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityType, selectFields,
                    new QFilter[]{new QFilter(conditionProp, "in", numbers)});
            Set<Long> needQueryParentId = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                bitMap.addValue(dynamicObject.getString("name"), dynamicObject);
                bitMap.addValue(dynamicObject.getString("number"), dynamicObject);
                if (EmptyUtil.isNoEmpty(parentProp)) {
                    needQueryParentId.add(dynamicObject.getLong("id"));
                }
            }
            // Without a parent property no ids are collected and the children query is skipped.
            if (EmptyUtil.isEmpty(needQueryParentId)) {
                return;
            }
            String finalParentProp = parentProp;
            // The second query finds records whose parent is one of the loaded ids and collects
            // those parent values. For example, loaded records with ids 1 and 2 plus a child whose
            // parent is 1 give hasChildIds = {1}.
            String parentSelectFields = String.join(",", parentProp, "id");
            DynamicObjectCollection query = QueryServiceHelper.query(entityType, parentSelectFields,
                    new QFilter[]{new QFilter(parentProp, "in", needQueryParentId)});
            query.stream().map(dy -> dy.getLong(finalParentProp)).forEach(hasChildIds::add);
        }

        public List<DynamicObject> getDynamicObjectList(String name, String number) {
            // Looks up records indexed under the given name and number together; checkData treats
            // an empty result as not found and more than one as ambiguous.
            return bitMap.findList(new HashSet<>(ListHelper.asList(name, number)));
        }
    }

    static class ImportManager {
        private DimensionMemberEdit dimensionMemberEdit;
        private ImportLogger importLogger;
        /**
         * Parsed import rows; checkData removes failing rows from this list in place.
         */
        private List<ImportEntryData> importEntryDataList;
        /**
         * Resolves business rows that carry a code, with parent lookup so ranges can be set.
         */
        private BaseDataProvider bizBaseDataProvider;
        /**
         * Resolves business rows that carry only a name, matching on "name".
         */
        private BaseDataProvider bizBaseDataNameProvider;
        /**
         * Resolves assist rows by code, without parent lookup.
         */
        private BaseDataProvider secondBaseDataProvider;
        /**
         * Resolves assist rows by name.
         */
        private BaseDataProvider secondBaseDataNameProvider;
        /**
         * Import row numbers, from each row's "rowNum", that failed at least one check.
         */
        private Set<Integer> errorRows;

        public ImportManager(DimensionMemberEdit dimensionMemberEdit, ImportLogger importLogger, List<ImportEntryData> importEntryDataList) {
            this.dimensionMemberEdit = dimensionMemberEdit;
            this.importLogger = importLogger;
            this.importEntryDataList = importEntryDataList;
            errorRows = new HashSet<>(16);
            // The providers are built here, so the database lookups for every import row run once,
            // when the manager is constructed.
            init();
        }

        private void init() {
            Set<String> bizNumbers = new HashSet<>(importEntryDataList.size());
            Set<String> secondsNumbers = new HashSet<>(importEntryDataList.size());

            Set<String> bizNames = new HashSet<>(importEntryDataList.size());
            Set<String> secondsNames = new HashSet<>(importEntryDataList.size());
            for (ImportEntryData importEntryData : importEntryDataList) {
                JSONObject jsonObject = importEntryData.getData();
                String bizCode = jsonObject.getString("bizbasedatadetailcode");
                // A row with a code adds only its code; its name is collected only when the code
                // is empty, so each side of a row is resolved either by code or by name.
                if (EmptyUtil.isNoEmpty(bizCode)) {
                    bizNumbers.add(bizCode);
                } else {
                    String bizName = jsonObject.getString("bizbasedatadetail");
                    if (EmptyUtil.isNoEmpty(bizName)) {
                        bizNames.add(bizName);
                    }
                }
                String secondCode = jsonObject.getString("assistbasedatadetailcode");
                if (EmptyUtil.isNoEmpty(secondCode)) {
                    secondsNumbers.add(secondCode);
                } else {
                    String secondName = jsonObject.getString("assistbasedatadetail");
                    if (EmptyUtil.isNoEmpty(secondName)) {
                        secondsNames.add(secondName);
                    }
                }
            }
            DynamicObject baseData = (DynamicObject) dimensionMemberEdit.getModel().getValue("bizbasedata");
            // The primary key of the selected base data type is the entity number string, which is
            // why it is cast to String and used as the entity to query. Both business providers
            // are created even when their value sets are empty.
            bizBaseDataProvider = new BaseDataProvider((String) baseData.getPkValue(), bizNumbers, true);
            bizBaseDataNameProvider = new BaseDataProvider((String) baseData.getPkValue(), bizNames, "name", true);

            DynamicObject secondBaseData = (DynamicObject) dimensionMemberEdit.getModel().getValue("assistbizbasedata");
            // Assist providers are created only when assist base data is chosen and the rows carry
            // matching values, so either may stay null.
            if (Objects.nonNull(secondBaseData) && EmptyUtil.isNoEmpty(secondsNumbers)) {
                secondBaseDataProvider = new BaseDataProvider((String) secondBaseData.getPkValue(), secondsNumbers);
            }
            if (Objects.nonNull(secondBaseData) && EmptyUtil.isNoEmpty(secondsNames)) {
                secondBaseDataNameProvider = new BaseDataProvider((String) secondBaseData.getPkValue(), secondsNames, "name", false);
            }
        }

        public void checkData() {
            // Holds the existing grid rows; entryDataBitMap collects import rows accepted so far,
            // so repeats inside the file are also caught.
            BitMap<String, IndexDynamicObject> entryDynamicObjectBitMap = dimensionMemberEdit.getEntryDynamicObjectBitMap();
            BitMap<String, ImportEntryData> entryDataBitMap = new BitMap<>(importEntryDataList.size());

            boolean useAssistBaseData = (boolean) dimensionMemberEdit.getModel().getValue("useassistbasedata");
            for (int idx = 0; idx < importEntryDataList.size(); idx++) {
                ImportEntryData importEntryData = importEntryDataList.get(idx);
                JSONObject jsonObject = importEntryData.getData();
                String bizCode = StringHelper.getStringValue(jsonObject.getString("bizbasedatadetailcode"));
                String bizName = StringHelper.getStringValue(jsonObject.getString("bizbasedatadetail"));

                String secondBizCode = StringHelper.getStringValue(jsonObject.getString("assistbasedatadetailcode"));
                String secondBizName = StringHelper.getStringValue(jsonObject.getString("assistbasedatadetail"));

                // The assist side is checked only when the business side passes, and assist values
                // are rejected outright while the assist flag is off.
                if (doCheckData(importEntryData, bizCode, bizName, "bizbasedata")) {
                    if (!useAssistBaseData && (EmptyUtil.isNoEmpty(secondBizCode) || EmptyUtil.isNoEmpty(secondBizName))) {
                        String errorMsg = ResManager.loadKDString("未开启是否使用辅助业务基础资料。", "DimensionMemberEdit_19", "tmc-fpm-formplugin", new Object[0]);
                        fail(importEntryData, errorMsg);
                        continue;
                    }

                    doCheckData(importEntryData, secondBizCode, secondBizName, "assistbizbasedata");
                }

                // Rows that already failed skip the duplicate checks, so each row gets at most one
                // resolution error.
                if (errorRows.contains(importEntryData.getData().getInteger("rowNum"))) {
                    continue;
                }
                // Names and codes are read again because doCheckData may have filled the resolved
                // name and a missing code into the row's JSON.
                bizName = jsonObject.getString("bizbasedatadetail");
                secondBizName = jsonObject.getString("assistbasedatadetail");
                if (EmptyUtil.isEmpty(bizCode)) {
                    bizCode = jsonObject.getString("bizbasedatadetailcode");
                }
                if (EmptyUtil.isEmpty(secondBizCode)) {
                    secondBizCode = jsonObject.getString("assistbasedatadetailcode");
                }
                Set<String> keys = ListHelper.asSet(bizCode, bizName, secondBizCode, secondBizName);
                // A row that shares any of these keys with a grid row fails as a repeat of that
                // grid row, reported one-based.
                IndexDynamicObject one = entryDynamicObjectBitMap.findOne(keys);
                if (one != null) {
                    String errorMsg = String.format(ResManager.loadKDString("与分录中的第%1$s行数据重复。", "DimensionMemberEdit_20", "tmc-fpm-formplugin", new Object[0]), one.index + 1);
                    fail(importEntryData, errorMsg);
                } else {
                    // The ids written by doCheckData are also compared with the grid's id keys, so
                    // a record entered under a different name or code is still found.
                    IndexDynamicObject oneById = entryDynamicObjectBitMap.findOne(ListHelper.asSet(jsonObject.getString("bizbasedatadetailid"), jsonObject.getString("assistbasedatadetailid")));
                    if (oneById != null) {
                        String errorMsg = String.format(ResManager.loadKDString("与分录中的第%1$s行数据重复。", "DimensionMemberEdit_20", "tmc-fpm-formplugin", new Object[0]), oneById.index + 1);
                        fail(importEntryData, errorMsg);
                    }

                    // The first import row with a given key set is kept and later ones fail,
                    // citing the first row's number.
                    ImportEntryData entryData = entryDataBitMap.findOne(keys);
                    if (Objects.isNull(entryData)) {
                        entryDataBitMap.addValue(keys, importEntryData);
                    } else {
                        String errorMsg = String.format(ResManager.loadKDString("与导入数据中的第%1$s行数据重复。", "DimensionMemberEdit_18", "tmc-fpm-formplugin", new Object[0]), entryData.getData().getInteger("rowNum"));
                        fail(importEntryData, errorMsg);
                    }
                }
            }
            // Failed rows are removed from the shared list in place, so the framework goes on to
            // import only the rows that passed.
            importEntryDataList.removeIf(importEntryData -> errorRows.contains(importEntryData.getData().getInteger("rowNum")));
        }

        private boolean doCheckData(ImportEntryData importEntryData, String bizCode, String bizName, String bizFieldProp) {
            // A side with neither code nor name counts as passed; this is how an import row with
            // no assist values gets through.
            if (EmptyUtil.isEmpty(bizCode) && EmptyUtil.isEmpty(bizName)) {
                return true;
            }
            // A non-empty code selects the number provider, otherwise the name provider; a
            // provider that is null, such as one for an assist side with no assist base data
            // chosen, makes the check fail.
            BaseDataProvider baseDataProvider = getBaseDataProvider(bizFieldProp, bizCode);
            if (baseDataProvider == null) {
                return false;
            }
            // Exactly one match resolves the row; none or several fail it with a message built
            // from getPrefix and the entity and field display names.
            List<DynamicObject> dynamicObjectList = baseDataProvider.getDynamicObjectList(bizName, bizCode);
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                String prefix = getPrefix(bizFieldProp, bizCode, bizName);
                fail(importEntryData, String.format(ResManager.loadKDString("“%1$s”，符合“%2$s”基础资料字段查询条件的“%3$s”在系统中不存在。", "DimensionMemberEdit_16", "tmc-fpm-formplugin", new Object[0]),
                        prefix, getBizEntityName(bizFieldProp), getBizPropName(bizFieldProp)));
                return false;
            } else if (dynamicObjectList.size() > 1) {
                String bizFieldName = getBizPropName(bizFieldProp);
                String prefix = getPrefix(bizFieldProp, bizCode, bizName);
                fail(importEntryData, String.format(ResManager.loadKDString("“%1$s”，符合“%2$s”基础资料字段查询条件的“%3$s”在系统中查询到多个重复的数据。", "DimensionMemberEdit_17", "tmc-fpm-formplugin", new Object[0]),
                        prefix, getBizEntityName(bizFieldProp), bizFieldName));
                return false;
            } else {
                DynamicObject dynamicObject = dynamicObjectList.get(0);
                Long pkValue = dynamicObject.getLong("id");

                JSONObject jsonObject = importEntryData.getData();
                BizFieldInfo bizFieldInfo = getBizFieldInfo(bizFieldProp);
                // On success the row's JSON gets the record id and name, and also its number when
                // the row gave only a name.
                jsonObject.put(bizFieldInfo.getBizIdField(), pkValue);
                jsonObject.put(bizFieldInfo.getBizNameField(), dynamicObject.getString("name"));
                if (EmptyUtil.isEmpty(bizCode)) {
                    jsonObject.put(bizFieldInfo.getBizCodeField(), dynamicObject.getString("number"));
                }

                // SUBLEVEL is chosen only for business rows resolved by code whose record has
                // children; rows resolved by name, and assist rows, get ONLYSELF because their
                // providers are not bizBaseDataProvider.
                BizBDRangeEnum range = BizBDRangeEnum.ONLYSELF;
                if (baseDataProvider.hasChildIds.contains(pkValue) && baseDataProvider == bizBaseDataProvider) {
                    range = BizBDRangeEnum.SUBLEVEL;
                }
                // An existing bizbdrange on a business row resolved by code is overwritten with
                // the enum name; in every other case the enum value is added only if the key is
                // missing.
                if (jsonObject.containsKey("bizbdrange") && baseDataProvider == bizBaseDataProvider) {
                    jsonObject.put("bizbdrange", range.getName());
                } else {
                    jsonObject.putIfAbsent("bizbdrange", range.getValue());
                }
                return true;
            }
        }

        /**
         * Builds a readable condition for error messages. With code "A01" and name "Cash" it gives
         * the field label, ".", the number label, "=【A01】", then " && ", the field label again,
         * ".", the name label and "=【Cash】"; a missing part is left out.
         */
        private String getPrefix(String bizFieldProp, String bizCode, String bizName) {
            StringBuilder prefix = new StringBuilder();
            String bizPropName = getBizPropName(bizFieldProp);
            prefix.append(bizPropName);
            boolean flag = false;
            if (EmptyUtil.isNoEmpty(bizCode)) {
                prefix.append(".").append(getBizPropName("number"))
                        .append("=").append("【").append(bizCode).append("】");
                flag = true;
            }
            if (EmptyUtil.isNoEmpty(bizName)) {
                if(flag){
                    prefix.append(" && ").append(bizPropName);
                }
                prefix.append(".").append(getBizPropName("name")).append("=")
                        .append("【").append(bizName).append("】");
            }
            return prefix.toString();
        }

        /**
         * Logs the message against the row number, counts a failure, raises the logger's total by
         * one and marks the row as failed for checkData.
         */
        private void fail(ImportEntryData importEntryData, String errorMsg) {
            int rowIndex = importEntryData.getData().getInteger("rowNum");
            importLogger.log(rowIndex, errorMsg);
            importLogger.fail();
            importLogger.setTotal(importLogger.getTotal() + 1);
            errorRows.add(rowIndex);
        }

        private BaseDataProvider getBaseDataProvider(String bizFieldProp, String bizCode) {
            if (Objects.equals(bizFieldProp, "bizbasedata")) {
                return EmptyUtil.isEmpty(bizCode) ? bizBaseDataNameProvider : bizBaseDataProvider;
            }
            return EmptyUtil.isEmpty(bizCode) ? secondBaseDataNameProvider : secondBaseDataProvider;
        }

        private String getBizPropName(String bizFieldProp) {
            // Reads the display name of the given property from the fpm_dimensionmember metadata;
            // it is also used with "number" and "name" to label those columns.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_dimensionmember");
            return dataEntityType.getProperty(bizFieldProp).getDisplayName().getLocaleValue();
        }

        private String getBizEntityName(String bizFieldProp) {
            // The header field holds the entity definition, and its primary key is the entity
            // number whose display name is returned.
            DynamicObject value = (DynamicObject) dimensionMemberEdit.getModel().getValue(bizFieldProp);
            return EntityMetadataCache.getDataEntityType((String) value.getPkValue()).getDisplayName().getLocaleValue();
        }

        private BizFieldInfo getBizFieldInfo(String bizFieldProp) {
            // Maps a header field to the three JSON keys that doCheckData fills for that side.
            if (Objects.equals(bizFieldProp, "bizbasedata")) {
                return new BizFieldInfo("bizbasedatadetailcode", "bizbasedatadetail", "bizbasedatadetailid");
            }
            return new BizFieldInfo("assistbasedatadetailcode", "assistbasedatadetail", "assistbasedatadetailid");
        }
    }

    /**
     * Names of the code, name and id JSON keys for one side of an import row.
     */
    static class BizFieldInfo {
        private String bizCodeField;
        private String bizNameField;
        private String bizIdField;

        public BizFieldInfo(String bizCodeField, String bizNameField, String bizIdField) {
            this.bizCodeField = bizCodeField;
            this.bizNameField = bizNameField;
            this.bizIdField = bizIdField;
        }

        public String getBizCodeField() {
            return bizCodeField;
        }

        public void setBizCodeField(String bizCodeField) {
            this.bizCodeField = bizCodeField;
        }

        public String getBizNameField() {
            return bizNameField;
        }

        public void setBizNameField(String bizNameField) {
            this.bizNameField = bizNameField;
        }

        public String getBizIdField() {
            return bizIdField;
        }

        public void setBizIdField(String bizIdField) {
            this.bizIdField = bizIdField;
        }
    }
}
