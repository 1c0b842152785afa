/*
 * Shows the enabled detail plan field records of the selected body system ("bodysys") as rows of
 * "entryentity", and guards edits to each row's visibility, data type and basedata type. Those
 * guards ask DetailPlanFieldsHelper.showChangeValidator whether the field is tied to a template.
 * The isTriggerChange flag is shared state: it is set false around programmatic writes, such as
 * loading rows and reverting rejected edits, so that propertyChanged skips them. A new form starts
 * from a stored default system. Each change of system reloads the rows and stores the chosen id
 * through DefaultModelHelper. After a successful save the rows reload, and "newextraentry" creates
 * the next free EXTRA_n field record.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

public class DetailPlanFieldsEdit extends AbstractFormPlugin {


    /**
     * When false, propertyChanged returns at once, so values written by loadData or by a revert do
     * not run the checks again.
     */
    private boolean isTriggerChange = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 filters are registered here, with the listeners, so they are in place before the
        // user first opens either lookup.
        initModelF7();
    }
    @Override
    public void afterCreateNewData(EventObject e){
        // The default system is loaded as a full fpm_bodysysmanage object because "bodysys" is a
        // basedata field. With no default, loadData only clears the grid.
        Long systemId = DefaultModelHelper.getBaseDataDefaultSystemId();
        if (systemId != null) {
            DynamicObject systemDy = TmcDataServiceHelper.loadSingle(systemId,
                    EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            getModel().setValue("bodysys", systemDy);
        }
        loadData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the checks act on a single row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (!isTriggerChange) {
            return;
        }
        // 根据体系过滤
        if ("bodysys".equals(name)) {
            loadData();

            // Clearing the system also reloads, which leaves an empty grid, but it stores no
            // default.
            if (EmptyUtil.isNoEmpty(newValue)) {
                long systemId = ((DynamicObject) newValue).getLong("id");
                DefaultModelHelper.save(systemId);
            }
        } else if ("isshow".equals(name)) {
            Object bdObj = getModel().getValue("bodysys");
            if (bdObj != null) {
                // Only hiding a field is checked. A false result means the field is used by a
                // template, and the row is set back to visible.
                if (Boolean.FALSE.equals(newValue)) {
                    Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(),
                            ((DynamicObject) getModel().getValue("fieldbd")).getPkValue());
                    if (!validator) {
                        getModel().setValue("isshow", true);
                        getView().showTipNotification(ResManager.loadKDString("此字段不可设置为不可见，它已被模板引用并已被选中。", "DetailPlanFieldsEdit_0", "tmc-fpm-formplugin", new Object[0]));
                        return;
                    }
                }
            }


            // The value is read without a row index, so it is the detaildimtype of the current
            // row.
            String value = (String) getModel().getValue("detaildimtype");
            // 客户类型和客户名称字段特殊处理，勾选或取消勾选一个字段时，自动同步另一个字段
            if (DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value)
                    || DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(value)) {

                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // The partner of the current type is chosen, for example CONNTERPARTY_TYPE maps to
                // COUNTERPARTY_NAME. Only the first row with the partner type is updated, and then
                // the method returns.
                String targetName = DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value) ?
                        DetailDimTypeEnum.COUNTERPARTY_NAME.getValue() : DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue();
                for (int i = 0; i < entryEntity.size(); i++) {
                    // 如果详细类型等于目标名称
                    if (entryEntity.get(i) != null && entryEntity.get(i).get("detaildimtype") != null
                            && entryEntity.get(i).get("detaildimtype").equals(targetName)) {
                        // 将该行的"isshow"属性设置为新值
                        getModel().setValue("isshow", newValue, i);
                        return;
                    }
                }
            }
        } else if ("datatype".equals(name)) {

            // An empty old value means the field had no type yet, so no template check is needed
            // and only the multi-basedata rejection applies.
            if (EmptyUtil.isEmpty(oldValue)) {
                fastFailIfMultiBaseData(newValue, oldValue);
                return;
            }

            // Reference types may not change at all once a template uses the field. Text types may
            // still switch between text and enum.
            List<String> referTypeCodeList = Arrays.asList(
                    DetailPlanFieldDataTypeEnum.BASEDATA.getValue(),
                    DetailPlanFieldDataTypeEnum.DATE.getValue(),
                    DetailPlanFieldDataTypeEnum.AMOUNT.getValue());
            List<String> textTypeCodeList = Arrays.asList(
                    DetailPlanFieldDataTypeEnum.TEXT.getValue(),
                    DetailPlanFieldDataTypeEnum.ENUM.getValue());


            // Multi-basedata is reverted before the group checks so no related setting is cleared.
            if (DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue().equals(newValue)) {
                fastFailIfMultiBaseData(newValue, oldValue);
                return;
            }

            Object bdObj = getModel().getValue("bodysys");
            Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(),
                                    ((DynamicObject) getModel().getValue("fieldbd")).getPkValue());

            // Trace: old BASEDATA and new DATE, with the validator true, clears basedatatype. With
            // the validator false the type reverts and the tip is shown. Old types outside both
            // groups get no handling.
            if (referTypeCodeList.contains(oldValue.toString())) {
                if (!validator) {
                    updateDataTypeWithoutPropertyChanged(oldValue);
                    getView().showTipNotification(ResManager.loadKDString("此字段已被模板关联使用，不允许修改数据类型，请确认。", "DetailPlanFieldsEdit_2", "tmc-fpm-formplugin", new Object[0]));
                } else {
                    if (!DetailPlanFieldDataTypeEnum.BASEDATA.getValue().equals(newValue)) {
                        getModel().setValue("basedatatype", null);
                    }
                }
            } else if (textTypeCodeList.contains(oldValue.toString())) {
                // Trace: old TEXT to new ENUM is allowed even when a template uses the field, and
                // the option is kept. Old TEXT to DATE with the validator true clears option,
                // because only enum uses it.
                if (!textTypeCodeList.contains(String.valueOf(newValue)) && !validator) {
                    updateDataTypeWithoutPropertyChanged(oldValue);
                    getView().showTipNotification(ResManager.loadKDString("此字段已被模板关联使用，不允许将“文本/枚举选择”的数据类型修改为其他类型，请确认。", "DetailPlanFieldsEdit_3", "tmc-fpm-formplugin", new Object[0]));
                } else if (!DetailPlanFieldDataTypeEnum.ENUM.getValue().equals(newValue)) {
                    getModel().setValue("option", null);
                }
            }
        } else if ("basedatatype".equals(name)) {
            Object bdObj = getModel().getValue("bodysys");
            Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(),
                    ((DynamicObject) getModel().getValue("fieldbd")).getPkValue());
            // The old value is restored with the flag off, so the revert does not run this check a
            // second time.
            if (!validator) {
                this.isTriggerChange = false;
                getModel().setValue("basedatatype", oldValue);
                this.isTriggerChange = true;
                getView().showTipNotification(ResManager.loadKDString("该字段已与模板关联，无法修改基础资料类型，请确认。", "DetailPlanFieldsEdit_4", "tmc-fpm-formplugin", new Object[0]));

            }
        }
    }

    /**
     * Writes the previous data type back without running propertyChanged, so the group checks are
     * not repeated for the restored value.
     */
    private void updateDataTypeWithoutPropertyChanged(Object oldValue) {
        this.isTriggerChange = false;
        getModel().setValue("datatype", oldValue);
        this.isTriggerChange = true;
    }


    private void fastFailIfMultiBaseData(Object newValue, Object oldValue) {
        // With no earlier type to restore, the field is cleared instead. That write runs with the
        // flag still on, so propertyChanged sees it.
        if (DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue().equals(newValue)) {
            if (EmptyUtil.isNoEmpty(oldValue)) {
                updateDataTypeWithoutPropertyChanged(oldValue);
            } else {
                getModel().setValue("datatype", null);
            }
            getView().showTipNotification(ResManager.loadKDString("自定义字段暂不支持多类别基础资料类型。", "DetailPlanFieldsEdit_1", "tmc-fpm-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Rows reload only after a successful save, so the grid shows the stored records, sorted
        // by "sort".
        if ("saveop".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            loadData();
        } else if ("newextraentry".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            addNewExtraEntry();
        }
    }

    /**
     * Counts the EXTRA_ fields of the current system, disabled ones included because there is no
     * enable filter, and stops at 22. Trace: the row with the highest sort is EXTRA_5 with sort
     * 30, so the new record is EXTRA_6 with sort 31. If DetailDimTypeEnum has no constant for that
     * value, nothing is created and no tip is shown.
     */
    private void addNewExtraEntry() {
        Object modelObj = getModel().getValue("bodysys");
        String selectFields = String.join(",", "sort", "detaildimtype");
        DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_detailplanfields",
                selectFields, new QFilter[]{new QFilter("bodysys.id", "=", ((DynamicObject) modelObj).getPkValue()),
                        new QFilter("detaildimtype", "like", "EXTRA_%")}, "sort desc");

        if (dataColl.size() >= 22) {
            getView().showTipNotification(ResManager.loadKDString("新增失败，自定义明细计划字段不允许超过22个，请确认。", "DetailPlanFieldsEdit_5", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        DynamicObject dynamicObject = dataColl.get(0);
        int sortPrevious = dynamicObject.getInt("sort");
        String extraTypePrevious = dynamicObject.getString("detaildimtype");
        // For example, "EXTRA_5" splits into "5", which parseInt reads as 5.
        String extraIdxPrevious = extraTypePrevious.split("_")[1];
        String typeNumber = "EXTRA_" + (Integer.parseInt(extraIdxPrevious)+1);
        DetailDimTypeEnum extraDetailType = DetailDimTypeEnum.getByValue(typeNumber);
        if (extraDetailType == null) {
            return;
        }

        // The record is saved as enabled, audited and not system preset, and its field name comes
        // from the enum constant. The view refreshes only when the save succeeds.
        DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
        newObj.set("bodysys", modelObj);
        newObj.set("createtime", new Date());
        newObj.set("creator", RequestContext.get().getUserId());
        newObj.set("enable", "1");
        newObj.set("status", BillStatusEnum.AUDIT.getValue());
        newObj.set("sort", sortPrevious + 1);
        newObj.set("modifytime", new Date());
        newObj.set("modifier", RequestContext.get().getUserId());
        newObj.set("syssetpre", false);
        newObj.set("fieldname", extraDetailType.getName());
        newObj.set("detaildimtype", extraDetailType.getValue());

        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "fpm_detailplanfields", new DynamicObject[]{newObj}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        op.getOperateKey();
    }

    /**
     * Rebuilds the grid from stored records. The flag stays off for the whole rebuild, so the many
     * setValue calls on new rows do not run the edit checks. It is turned back on at the end.
     */
    private void loadData() {
        isTriggerChange = false;
        Object modelObj = getModel().getValue("bodysys");
        getModel().deleteEntryData("entryentity");
        if (modelObj != null) {
            // Only the ids are queried here. The full objects are then loaded so that basedata
            // values such as basedatatype can be copied into the rows.
            DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_detailplanfields", "id",
                    new QFilter[]{new QFilter("bodysys.id", "=", ((DynamicObject) modelObj).getPkValue()),
                            new QFilter("enable", "=", "1")});
            if (dataColl.size() != 0) {
                List<Object> idList = dataColl.stream().map(e->e.get("id")).collect(Collectors.toList());

                DynamicObject[] dataArr = TmcDataServiceHelper.load(idList.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));

                // Rows are sorted by "sort" ascending, so the grid order follows that field and
                // not the order of the loaded array.
                List<DynamicObject> sortedDataList = Stream.of(dataArr).sorted(Comparator.comparing(e -> e.getInt("sort")))
                        .collect(Collectors.toList());
                for (DynamicObject data : sortedDataList) {
                    int newEntryRow = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("fieldbd", data.get("id"), newEntryRow);
                    getModel().setValue("fieldname", data.get("fieldname"), newEntryRow);
                    getModel().setValue("fieldshowname", data.get("name"), newEntryRow);
                    getModel().setValue("syssetpre", data.get("syssetpre"), newEntryRow);
                    getModel().setValue("datatype", data.get("datatype"), newEntryRow);
                    getModel().setValue("option", data.get("option"), newEntryRow);
                    getModel().setValue("isshow", data.get("isshow"), newEntryRow);
                    getModel().setValue("ismustinput", data.get("ismustinput"), newEntryRow);
                    getModel().setValue("detaildimtype", data.get("detaildimtype"), newEntryRow);
                    getModel().setValue("basedatatype", data.get("basedatatype"), newEntryRow);
                }
            }
        }
        isTriggerChange = true;
    }
    /**
     * Registers the two F7 listeners. setFilter replaces the list filter, so the system lookup
     * shows only systems allowed by ModelHelper.getAuthQFilter, and the basedata type lookup hides
     * entities whose number begins with "fpm".
     */
    protected void initModelF7(){
        BasedataEdit modelBE = this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });

        String nonSelectedBaseDataPrefix = "fpm%"; // f7要剔除选中的fpm基础资料
        BasedataEdit baseDataTypeEdit = this.getControl("basedatatype");

        baseDataTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("number", "not like", nonSelectedBaseDataPrefix);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

    }
}
