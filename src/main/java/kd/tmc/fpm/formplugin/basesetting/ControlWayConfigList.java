/*
 * Drives a list page of control-way configuration records: it limits the rows shown to the systems
 * and report orgs the user is authorized for, fills the system and report-type filter choices, and
 * checks toolbar operations before they run. Page-cache flags link the steps across requests.
 * setFilter stores the chosen system id, which the "new" check later needs.
 * filterContainerSearchClick and setFilter together decide whether the tree entry entity is in
 * use. The enable operation can pause for a confirm dialog, whose callback disables conflicting
 * records and then runs enable again.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.UserAuthModel;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.utils.control.ControlWayUtil;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * currModelId is a field inherited from FpmBaseFilterPlugin and holds the chosen system id,
 * mirrored in the page cache under "currModelId".
 */
public class ControlWayConfigList extends FpmBaseFilterPlugin {
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW = "new";
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY = "copy";
    private static final String CONTROL_WAY_CONFIG_LIST_TOOLBAR_ENABLE = "enable";
    /**
     * Page-cache key that is blank until filterContainerInit first runs, so the entry-entity reset
     * happens only once per page.
     */
    private static final String CONTROL_WAY_CONFIG_LIST_INIT = "CONTROL_WAY_CONFIG_LIST_INIT";
    /**
     * Page-cache key holding "Y" or "N": whether the last filtered query targeted the tree entry
     * entity, so a refresh that was not started by a search keeps that choice.
     */
    private static final String CONTROL_WAY_CONFIG_LIST_TREE_ENTITY = "CONTROL_WAY_CONFIG_LIST_TREE_ENTITY";
    /**
     * Page-cache key set to "Y" by a search click and reset to "N" at the end of every setFilter
     * call.
     */
    private static final String FROM_FILTER = "FROM_FILTER";

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Only the first filter whose property starts with "bodysys" is used; bodySysId stays 0
        // when none exists or when its property is not exactly "bodysys.id".
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysys")).findFirst();
        Long bodySysId = 0L;
        QFilter bodySysFilter = first.orElse(null);
        if (Objects.nonNull(bodySysFilter)) {
            String property = bodySysFilter.getProperty();
            if (StringUtils.equals(property, "bodysys.id")) {
                // This cached id is what checkBodySysIfNeedCancel requires before the "new"
                // operation may run.
                this.getPageCache().put("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY", bodySysFilter.getValue().toString());
                bodySysId = Long.parseLong(bodySysFilter.getValue().toString());
            }
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        UserAuthModel userAuthModel = ModelHelper.getAuthScopeModelWithCheckManager(appId, "fpm_controlwayconfig");
        List<Long> systemIds = userAuthModel.getSystemIds();
        List<Long> orgIds = userAuthModel.getOrgIds();
        BillList source = (BillList) e.getSource();
        ControlContext context = source.getContext();
        // Starts as an always-true condition, so a query with no system id filter is limited only
        // by the org and intensity conditions added below.
        QFilter notAuth = new QFilter("1", "=", 1);
        // A selected system outside the user's authorized systemIds turns the base condition into
        // 1 != 1, so the list shows no rows; for example, bodySysId 5 with systemIds [3, 4] gives
        // an empty list.
        if (!NumberUtils.equalsZero(bodySysId)) {
            boolean notContains = !systemIds.contains(bodySysId);
            if (notContains) {
                notAuth = new QFilter("1", "!=", 1);
            }
        }
        // Entry rows with no report org stay visible, and rows with an org are kept only if that
        // org is in the user's authorized orgIds.
        QFilter orgFilter = new QFilter("entryentity.entry_reportorg", "is null", null)
                .or(new QFilter("entryentity.entry_reportorg", "in", orgIds));

        notAuth.and(orgFilter);
        String entryEntity = context.getEntryEntity();
        // When this refresh was not started by a search click, the previously cached tree-entity
        // choice overrides the context's entry entity. After a search, the context value is used
        // as is.
        if (StringUtils.equals(getPageCache().get(FROM_FILTER), "N")) {
            entryEntity = StringUtils.equals(this.getPageCache().get(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY), "Y")
                    ? "treeentryentity" : entryEntity;
        }
        getPageCache().put(FROM_FILTER, "N");
        // Querying the tree entry entity also restricts rows to rigid control intensity.
        if (StringUtils.equals(entryEntity, "treeentryentity")) {
            this.getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "Y");
            notAuth.and(new QFilter("treeentryentity.entry_controlintensity", "=", ControlIntensityEnum.RIGID.getValue()));
        } else {
            this.getPageCache().put(CONTROL_WAY_CONFIG_LIST_TREE_ENTITY, "N");
        }
        qFilters.add(notAuth);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "new", "copy" and "enable" are checked; every other operation passes through
        // unchanged.
        switch (operateKey) {
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_NEW:
                this.checkBodySysIfNeedCancel(args);
                break;
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_COPY:
                this.setCopyId();
                break;
            case CONTROL_WAY_CONFIG_LIST_TOOLBAR_ENABLE:
                // Enabling works on exactly one record, because both the pre-check and the later
                // disable step read only the first selected row.
                if (this.getSelectedRows().size() != 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择一条记录进行启用。", "ControlWayConfigList_1", "tmc-fpm-formplugin"));
                    args.setCancel(true);
                    return;
                }

                ListSelectedRow listSelectedRow = this.getSelectedRows().get(0);
                Tuple<Boolean, String> checkBeforeEnable = ControlWayUtil.checkBeforeEnable(listSelectedRow.getPrimaryKeyValue());
                // item1 false means the check failed, and item2 carries the message shown in the
                // confirm. The operation is cancelled here and resumed through confirmCallBack
                // under the id "save".
                if (!checkBeforeEnable.item1) {
                    this.getView().showConfirm("",
                            checkBeforeEnable.item2, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("save", this));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the "save" confirm opened by the enable check is handled here; other callback ids
        // fall through to the superclass.
        if(callBackId.equals("save")){
            this.disableThenEnable(result);
        }
    }

    //禁用存在的规则
    private void disableThenEnable(MessageBoxResult result){
        if(MessageBoxResult.No.equals(result)){
            return;
        }
        ListSelectedRow listSelectedRow = this.getSelectedRows().get(0);
        List<Object> needDisablePkIdList = ControlWayUtil.getNeedDisablePkIdList(listSelectedRow.getPrimaryKeyValue());
        OperationResult disable = TmcOperateServiceHelper.execOperate("disable",
                "fpm_controlwayconfig", needDisablePkIdList.toArray(), OperateOption.create());
        if (disable.isSuccess()) {
            this.getView().invokeOperation(CONTROL_WAY_CONFIG_LIST_TOOLBAR_ENABLE);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        FilterContainer source = (FilterContainer) filterContainerInitEvent.getSource();
        ControlContext context = source.getContext();
        String initFlag = this.getPageCache().get(CONTROL_WAY_CONFIG_LIST_INIT);
        // The flag is blank only before the first init, so later inits leave the context's entry
        // entity untouched, for example after the tree entity was chosen.
        if (StringUtils.isBlank(initFlag)) {
            context.setEntryEntity("fpm_controlwayconfig");
            getPageCache().put(CONTROL_WAY_CONFIG_LIST_INIT, "N");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        getPageCache().put(FROM_FILTER, "Y");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Reloads the current system id from the page cache, because a new request may not keep
        // the field's value.
        currModelId = getPageCache().get("currModelId");
        //核算主体体系过滤
        if (fieldName.startsWith("bodysys")) {
            String appId = this.getView().getFormShowParameter().getAppId();
            final List<Long> systemIds = ModelHelper.getSystemAuthScopeWithCheckManager(appId, "fpm_controlwayconfig");
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", systemIds)
                    .and(new QFilter("enable", "=", "1"))));
        } else if (fieldName.startsWith("reporttype") && EmptyUtil.isNoEmpty(currModelId)) {
            final DynamicObject bodySys = FpmDataServiceHelper.getBodySystemByCache(Long.parseLong(currModelId.toString()));
            final List<Object> reportTypeIdList = bodySys.getDynamicObjectCollection("applyrereportentry")
                    .stream()
                    .filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus")))
                    .map(dynamicObject -> dynamicObject.getDynamicObject("rerporttype"))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", reportTypeIdList)));
        }
    }

    /**
     * 有权限的体系下拉项
     *
     * @return List<ComboItem>
     */
    @Override
    protected List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        List<Long> systemIds = ModelHelper.getSystemAuthScopeWithCheckManager(this.getView().getFormShowParameter().getAppId(),
                "fpm_controlwayconfig");
        DynamicObjectCollection colls = QueryServiceHelper.query("fpm_bodysysmanage",
                "id,name,number",
                new QFilter[]{new QFilter("id", "in", systemIds)}, "number");

        if (!CollectionUtils.isEmpty(colls)) {
            for (DynamicObject model : colls) {
                final ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }


    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FilterColumn systemColumn = filterColumns.stream()
                .filter(f -> f.getFieldName().startsWith("bodysys"))
                .findFirst().orElse(null);
        // A default system is looked up only when the system column exists and no system is chosen
        // yet. When the lookup finds one, it is stored in the field, the page cache and the column
        // default.
        if (systemColumn != null && EmptyUtil.isEmpty(currModelId)) {
            Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(), "fpm_controlwayconfig");
            if (EmptyUtil.isNoEmpty(systemId)) {
                currModelId = systemId;
                getPageCache().put("currModelId", currModelId.toString());
                systemColumn.setDefaultValue(currModelId.toString());
            }
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("bodysys")) {
                if (currModelId != null) {
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // The system combo items are rebuilt on every init, so they follow the user's
                // current authorization.
                commonFilterColumn.setComboItems(this.initModelItemsList());
            }
            if (fieldName.startsWith("reporttype")) {
                // The report-type default is cleared each time, because report types belong to one
                // system and an old value may not apply.
                commonFilterColumn.setDefaultValue("");
                if (currModelId != null) {
                    final DynamicObject bodySys = FpmDataServiceHelper.getBodySystemByCache(Long.parseLong(currModelId.toString()));
                    List<ComboItem> comboItems =
                            bodySys.getDynamicObjectCollection("applyrereportentry").stream()
                                    .filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus")))
                                    .map(dynamicObject -> {
                                        ComboItem comboItem = new ComboItem();
                                        DynamicObject reportType = dynamicObject.getDynamicObject("rerporttype");
                                        comboItem.setValue(reportType.getPkValue().toString());
                                        comboItem.setCaption(new LocaleString(reportType.getString("name")));
                                        return comboItem;
                                    }).collect(Collectors.toList());
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    // With no current system the method returns at once, so any common filter
                    // columns after this one are not processed.
                    return;
                }
            }
        }
    }


    /**
     * Cancels "new" with a tip when setFilter has not yet cached a system id; the cache is filled
     * only from a "bodysys.id" filter, so a system must be chosen and a query run first.
     */
    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        final String modelId = this.getPageCache().get("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系过滤条件。", "ControlWayConfigList_0", "tmc-fpm-formplugin"));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }

    /**
     * Stores the primary key of the row under the list cursor in the page cache as "COPY_ID". It
     * uses the current row info rather than the checked selection that enable uses.
     */
    private void setCopyId() {
        IListView listView = (IListView) this.getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        this.getPageCache().put("COPY_ID", currentSelectedRowInfo.getPrimaryKeyValue().toString());
    }
}
