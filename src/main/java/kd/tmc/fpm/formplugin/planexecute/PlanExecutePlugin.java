/*
 * Drives the single execution-record form. After loading, it fills the relate_entryentity grid
 * with execution records linked to this one, newest first. Clicks in that grid open either the
 * linked record or its business bill, after checking that the target still exists. After binding,
 * base-data extension fields that hold primary keys are replaced with the base data's display
 * name, using the dimension mapping of the record's body system. When opened from a link search,
 * the new and modify buttons are hidden; deletion is always refused.
 */
package kd.tmc.fpm.formplugin.planexecute;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ExecutePlanOpTypeEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.ExecutePlanProp;

/**
 * @desc 执行记录表单
 */
public class PlanExecutePlugin extends AbstractBasePlugIn {
    /**
     * Used only in afterBindData, to load the fund plan system of the record's body system.
     */
    DimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = getView();
        EntryGrid entryGrid = view.getControl("relate_entryentity");
        // The row is read from the model at click time, so the handler works on whatever
        // afterLoadData last put in the grid.
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("relate_entryentity");
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject currentRow = entryEntity.get(rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            // Default target: the relate_billno column opens the linked execution record itself.
            String entityType = "fpm_executeplan";
            Long pkId;
            String message;
            switch (fieldName) {
                case "relate_billno":
                    pkId = currentRow.getLong("relate_id");
                    message = ResManager.loadKDString("执行记录已删除。", "PlanExecutePlugin_0", "tmc-fpm-formplugin", new Object[]{});
                    break;
                case "relate_bizbillcode":
                    // The business bill's entity key is the primary key of the row's billbizetype
                    // object; this is why afterLoadData keeps that column as an object instead of
                    // a name.
                    entityType = (String) currentRow.getDynamicObject("relate_billbizetype").getPkValue();
                    pkId = currentRow.getLong("relate_bizbillid");
                    message = ResManager.loadKDString("业务单据已删除。", "PlanExecutePlugin_1", "tmc-fpm-formplugin", new Object[]{});
                    break;
                default:
                    // Clicks on other columns do nothing.
                    return;
            }
            // The entity and id checked here are the ones the form opens; if the target is
            // missing, the message chosen for the clicked column is shown instead.
            boolean exists = QueryServiceHelper.exists(entityType, pkId);
            if (!exists) {
                view.showTipNotification(message);
                return;
            }
            MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(entityType);
            showParameter.setCaption(srcMainET.getDisplayName().getLocaleValue());
            showParameter.setPkId(pkId);
            showParameter.setFormId(entityType);
            showParameter.setAppId("fpm");
            // The target opens read-only in the fpm app, in a new main tab.
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        });
    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long recordId = dataEntity.getLong("id");
        long originalId = dataEntity.getLong("originalrecordid");
        long relateRecordId = dataEntity.getLong("relaterecordid");
        // The filter matches records that point back to this one and the two records this one
        // points to. Example: record 10 with originalrecordid 5 and relaterecordid 7 matches
        // records 5 and 7, plus every record whose originalrecordid or relaterecordid is 10.
        QFilter filter = new QFilter("originalrecordid", "=", recordId)
                .or(new QFilter("relaterecordid", "=", recordId))
                .or(new QFilter("id", "in", ListHelper.asList(new Long[]{originalId, relateRecordId})));
        DynamicObject[] query = BusinessDataServiceHelper.load("fpm_executeplan", ExecutePlanProp.SELECT_RELATE_QUERY_PROPS, new QFilter[]{filter});
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("relate_entryentity");
        // The grid is cleared before refilling so that reloading does not duplicate rows; if
        // nothing matches, the grid stays empty.
        entryEntity.clear();
        if (EmptyUtil.isEmpty(query)) {
            return;
        }
        // Sorted by createtime, newest first.
        Arrays.sort(query, Comparator.comparing((DynamicObject dy) -> dy.getDate("createtime")).reversed());
        for (DynamicObject dynamicObject : query) {
            DynamicObject entryRow = entryEntity.addNew();
            // Each query property is copied into the grid column of the same name with the prefix
            // relate_.
            for (String queryProp : ExecutePlanProp.SELECT_RELATE_PROPS) {
                String relateProp = "relate_" + queryProp;
                Object o = dynamicObject.get(queryProp);
                // Base-data references are stored as their name text, except billbizetype, which
                // keeps the object so that the link handler can read its primary key.
                if (!Objects.equals(queryProp, "billbizetype") && o instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) o;
                    entryRow.set(relateProp, dy.getString("name"));
                } else {
                    if (Objects.equals(queryProp, "planexecuteop")) {
                        // The stored operation code is turned into its display name through
                        // ExecutePlanOpTypeEnum.
                        o = ExecutePlanOpTypeEnum.getName(StringHelper.getStringValue(o));
                    }
                    entryRow.set(relateProp, o);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object modelVal = this.getModel().getValue("bodysys");
        if (Objects.isNull(modelVal)) {
            // Without a body system there is no dimension mapping; this early return also skips
            // super.afterBindData and the link-search button hiding.
            return;
        }
        DynamicObject system = (DynamicObject) modelVal;
        Long primaryKey = (Long) system.getPkValue();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(primaryKey);
        transferExtraFieldValue(fundPlanSystem);
        // super.afterBindData runs after the extension fields have been rewritten and before the
        // buttons are hidden.
        super.afterBindData(e);
        disableFieldAfterLinkSearch(getView().getFormShowParameter());
    }

    // 基础资料类型的扩展维度字段中保存的是主键，此处替换为基础资料名称显示
    private void transferExtraFieldValue(FundPlanSystem fundPlanSystem) {
        // The map goes from a detail dimension type number to the key of the fpm_executeplan field
        // that holds that dimension.
        Map<String, String> executePlanMappingWithoutEntry = DimensionMappingHelper.getDetailExtraFieldsMapping
                (fundPlanSystem.getId(), "fpm_executeplan");

        // Only dimensions that have a detail type, appear in the mapping and have BASE_DATA
        // members are kept, because only those fields hold base-data keys.
        List<Dimension> extraBaseDataDimList = fundPlanSystem.getDimList().stream().filter(dimension -> dimension.getDetailDimType
                        () != null)
                .filter(dimension -> executePlanMappingWithoutEntry.containsKey(dimension.getDetailDimType().getNumber()))
                .filter(dimension -> dimension.getMemberType() == MemberType.BASE_DATA)
                .collect(Collectors.toList());
        for (Dimension dimension : extraBaseDataDimList) {
            String fieldName = executePlanMappingWithoutEntry.get(dimension.getDetailDimType().getNumber());
            Object value = this.getModel().getValue(fieldName);
            // Empty fields are left unchanged.
            if (EmptyUtil.isNoEmpty(value)) {
                String baseDataType = dimension.getBaseDataType();
                BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                String nameProperty = basedataEntityType.getNameProperty();
                // Only the name property is loaded. Example: if the field holds key 42 of the
                // dimension's base-data type, it is overwritten with record 42's name.
                DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(value, baseDataType, nameProperty);
                this.getModel().setValue(fieldName, dynamicObject.getString(nameProperty));
            }
        }
    }

    public void disableFieldAfterLinkSearch(FormShowParameter formShowParameter) {
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        // The same link-search flag as in the list; a missing value counts as false.
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            getView().setVisible(Boolean.FALSE, "bar_new", "bar_modify");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "delete":
                // Uses the list's resource key PlanExecuteList_1, so the form and the list show
                // the same refusal text.
                getView().showTipNotification(ResManager.loadKDString("不允许删除执行记录，请从业务单据进行逆向操作。", "PlanExecuteList_1", "tmc-fpm-formplugin", new Object[]{}));
                args.setCancel(true);
                break;
        }
    }
}
