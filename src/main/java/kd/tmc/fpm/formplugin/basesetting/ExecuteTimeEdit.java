/*
 * Edits one execution-timing configuration (fpm_executetime) for the selected bodysys, which holds
 * two grids: pre-occupation rows in entryentity and actual-occupation rows in entryentity_actual.
 * Clicking an operation name field first runs prerequisite checks in beforeClick. It then opens a
 * modal picker (fpm_billoperation, or fpm_actualamountfield for amount fields), and closedCallBack
 * writes the returned name and key into the current row. Choosing actual bills on a pre-occupation
 * row adds rows to the actual grid or updates them, keeps each actual row's entry_preemptedbill
 * links in step, and presets default operations from BILL_ACTUAL_DEFAULT_OPERATOR. F7 filters
 * limit every bill choice to enabled match rules of the chosen bodysys, and row deletion passes
 * through confirm dialogs whose callbacks start the real delete operation.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleBusinessBillEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * Keeps no instance state of its own; every method reads and writes through getModel and getView,
 * so the current row of each grid is the shared context that the click, callback and
 * property-change handlers rely on.
 */
public class ExecuteTimeEdit extends AbstractBasePlugIn {

    /**
     * Separator between operation keys stored in a code field: getCurrentSelectKey splits on it,
     * and setDefaultOperatorIfNeed joins keys with it, while display names are joined with a
     * semicolon instead.
     */
    private static final String FIELD_SEPARATOR = ",";


    private static final String ID = "id";

    /**
     * The three attributes copied from each operation metadata map in
     * getAllOperationForBusinessBill; the resulting maps are what the operation picker receives
     * and what the default-operator logic reads by "key" and "name".
     */
    private static final Set<String> OPERATOR_PROP = Collections.unmodifiableSet(new HashSet<String>(8) {{
        add("key");
        add("name");
        add("type");
    }});


    /**
     * 付款单的确认支付操作
     */
    private static final String PAYMENT_ORDER_OPERATOR_CONFIRM_PAY = "pay";

    /**
     * 付款单的退款保存操作
     */
    private static final String PAYMENT_ORDER_OPERATOR_BACK_PAY = "refundsave";

    /**
     * 付款单的取消退款操作
     */
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY = "";

    /**
     * 付款单的取消支付操作
     */
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";


    /**
     * 生单单的确认付款操作
     */
    private static final String GENERATION_ORDER_OPERATOR_CONFIRM_PAY = "pay";

    /**
     * 生单单的返款操作，目前为默认查询出来的没有这个操作
     */
    private static final String GENERATION_ORDER_OPERATOR_BACK_PAY = "";


    /**
     * 生单单的取消退款操作，目前为默认查询出来的没有这个操作
     */
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_BACK_PAY = "";


    /**
     * 生单单的取消付款操作
     */
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";

    /**
     * 收款单的确认收款操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM = "receivingrec";

    /**
     * 收款单的取消退款操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_BACK_PAY = "cancelrefund";

    /**
     * 收款单的变更收款信息操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_CHANGE_CONFIRM = "recinfochg";

    /**
     * 收款单的取消收款操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION = "cancelrec";

    /**
     * 收款单的确认退回操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_CONFIRM_BACK_TICKET = "refund";


    /**
     * 收款单的返款操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_BACK_PAY = "returnmoney";


    /**
     * 机构拆分操作
     */
    private static final String COLLECTION_ORDER_OPERATOR_ORGS_DIVIDE = "orgsdivide";

    private static final String COLLECTION_ORDER_OPERATOR_SUPPLE_CONTRACT = "supplecontract";

    /**
     * Default operations per business bill type, keyed by a code field of the actual grid;
     * setDefaultOperatorIfNeed finds the matching name field through the inverse of
     * OPERATOR_NAME_KEY_MAP and only writes operations the bill's metadata really has, so an empty
     * set, as for entry_releaseacltimecode, leaves that field untouched.
     */
    private static final Map<MatchRuleBusinessBillEnum, Map<String, Set<String>>> BILL_ACTUAL_DEFAULT_OPERATOR = Collections.unmodifiableMap(
            new HashMap<MatchRuleBusinessBillEnum, Map<String, Set<String>>>(8) {{
                put(MatchRuleBusinessBillEnum.PAYMENT_ORDER, new HashMap<String, Set<String>>(4) {{
                    put("entry_acldeductioncode", new HashSet<String>(8) {{
                        add(PAYMENT_ORDER_OPERATOR_CONFIRM_PAY);
                        add(PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY);
                    }});
                    put("entry_unacldeductioncode", new HashSet<String>(2) {{
                        add(PAYMENT_ORDER_OPERATOR_CANCEL_PAY);
                    }});
                    put("entry_releaseacltimecode", new HashSet<String>(2) {{
                    }});
                }});


                put(MatchRuleBusinessBillEnum.GENERATION_ORDER, new HashMap<String, Set<String>>(4) {{
                    put("entry_acldeductioncode", new HashSet<String>(8) {{
                        add(GENERATION_ORDER_OPERATOR_CONFIRM_PAY);
                    }});
                    put("entry_unacldeductioncode", new HashSet<String>(2) {{
                        add(GENERATION_ORDER_OPERATOR_CANCEL_PAY);
                    }});
                    put("entry_releaseacltimecode", new HashSet<String>(2) {{
                    }});
                }});


                put(MatchRuleBusinessBillEnum.COLLECTION_ORDER, new HashMap<String, Set<String>>(4) {{
                    put("entry_acldeductioncode", new HashSet<String>(8) {{
                        add(COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM);
                    }});
                    put("entry_unacldeductioncode", new HashSet<String>(8) {{
                        add(COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION);
                    }});
                    put("entry_releaseacltimecode", new HashSet<String>(2) {{
                    }});
                }});
            }}
    );

    /**
     * Click listeners sit on the name fields of both grids so a click can open a picker instead of
     * free editing, item listeners catch the delete buttons of the two toolbars, and initF7Model
     * attaches the lookup filters once per form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("entry_preemptedtime", "entry_unpreempted", "entry_release", "entry_acldeduction",
                "entry_unacldeduction", "entry_releaseacltime", "entry_factbackamountname",
                "entry_aclupdatetime", "entry_aclupdateamtname");
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        initF7Model();
    }

    /**
     * Every key first needs a business bill on its row (checkBusinessField); some keys then need
     * an earlier timing, for example entry_factbackamountname needs entry_releaseacltimecode and
     * entry_aclupdateamtname needs entry_aclupdatetimecode. Any failed check cancels the click, so
     * no picker opens; if all checks pass, showOperatorForm opens the right one.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // checkBusinessField shows its own tip when it fails, and each case below skips its own
        // check in that case, so the user sees at most one message per click.
        boolean flag = checkBusinessField(key);
        switch (key) {
            case "entry_unpreempted":
            case "entry_release":
                if (!flag) {
                    break;
                }
                flag = checkPreemptedTime();
                break;
            case "entry_unacldeduction":
            case "entry_releaseacltime":
            case "entry_aclupdatetime":
                if (!flag) {
                    break;
                }
                // The && stops early, so the exclusivity check only runs (and only shows its tip)
                // once a deduction timing exists.
                flag =  checkAclDeductionTime() && checkUpdateReleaseTimeOnlyOne(key);
                break;
            case "entry_factbackamountname":
                if (!flag) {
                    break;
                }
                flag = checkActualReleaseTime();
                break;
            case "entry_aclupdateamtname":
                if (!flag) {
                    break;
                }
                flag = checkActualUpdateTime();
                break;
            default:
                break;
        }
        if (!flag) {
            evt.setCancel(true);
            return;
        }
        showOperatorForm(key);
    }

    /**
     * Release timing and update timing are mutually exclusive on one actual row. Choosing release
     * is blocked when entry_aclupdatetimecode is filled, and choosing update is blocked when the
     * release name field entry_releaseacltime is filled. Any other key passes.
     */
    private boolean checkUpdateReleaseTimeOnlyOne(String key) {
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");

        switch (key) {
            case "entry_releaseacltime":
                if (EmptyUtil.isNoEmpty(currentDynamicObject.getString("entry_aclupdatetimecode"))) {
                    String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
                    getView().showTipNotification(String.format(ResManager.loadKDString("业务单据【%1$s】已配置实占更新时机操作时机，请确认。", "ExecuteTimeEdit_12", "tmc-fpm-formplugin"), businessBillName));
                    return false;
                }
                break;
            case "entry_aclupdatetime":
                if (EmptyUtil.isNoEmpty(currentDynamicObject.getString("entry_releaseacltime"))) {
                    String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
                    getView().showTipNotification(String.format(ResManager.loadKDString("业务单据【%1$s】已配置实占返还（释放）操作时机，请确认。", "ExecuteTimeEdit_13", "tmc-fpm-formplugin"), businessBillName));
                    return false;}
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Both handlers cancel the button click themselves whenever they show a confirm, so the real
     * deletion happens only later from confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_del":
                showConfirmForDelete(evt);
                break;
            case "btn_delacl":
                checkIfCanDelete(evt);
                break;
            default:
                break;
        }
    }

    /**
     * The callback id is the button key given to ConfirmCallBackListener. For btn_del,
     * confirmOrCancle decides; for btn_delacl, any answer other than No runs deleteentryrow on the
     * actual grid.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "btn_del":
                confirmOrCancle(result);
                break;
            case "btn_delacl":
                if (MessageBoxResult.No.equals(result)) {
                    return;
                }
                getView().invokeOperation("deleteentryrow");
                break;
            default:
                break;
        }
    }

    /**
     * The action id is the clicked field key that showOperatorForm or the amount selector stored
     * in the CloseCallBack; it decides which grid's current row receives the result, and unknown
     * ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String entryEntity = "";
        switch (actionId) {
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release":
                entryEntity = "entryentity";
                break;
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime":
            case "entry_factbackamountname":
            case "entry_aclupdatetime":
            case "entry_aclupdateamtname":
                entryEntity = "entryentity_actual";
                break;
            default:
                break;
        }

        if(EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // The picker is expected to return a map with "name" and "key"; a closed dialog with no
        // data returns early inside setValueAndCode.
        setValueAndCode(actionId, entryEntity, returnData);



    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "bodysys":
                // Every bill choice and match-rule lookup depends on bodysys, so changing it
                // clears both grids rather than keeping rows that may not fit the new value.
                resetData();
                break;
            case "entry_businessbill":
                cleanOperator(name);
                break;
            case "entry_actualbusinessbill":
                /**
                 * 新增业务单据时，若已经勾选了旧值，则不需要对新增的行触发更新旧值的逻辑
                 * 若之前没勾选旧值，那么就需要对新值在实占中配置了提供预占数据的单据的行的更新逻辑
                 */
                addOrUpdateAclEntryEntityIfNeed(e);
                break;
            case "entry_aclbusinessbill":
                /**
                 * 若是发生了对义务单据的修改，且本行的当次操作是配置了预占单据的，那么本行需要设置默认实占操作
                 */
                setDefaultOperatorIfNeed(e);
                break;
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release":
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime":
            case "entry_factbackamountname":
            case "entry_aclupdatetime":
            case "entry_aclupdateamtname":
                // cleanCodeIfEmpty runs for every name field, but
                // setDefaultValueForUpdateAmtFieldIfNeed only acts on entry_aclupdatetime and
                // returns at once for the others.
                cleanCodeIfEmpty(e);
                setDefaultValueForUpdateAmtFieldIfNeed(e);
                break;
            case "autorelease":
                setTimeLimitRequiredIfNeed(e);
                break;
            default:
                break;
        }
    }


    /**
     * When entry_aclupdatetime is first filled, finds the plan-amount detail field of bodysys and
     * the enabled match rule of the row's bill that maps it, then copies that rule's bill field
     * path into entry_aclupdateamtfield and its display label into entry_aclupdateamtname. Any
     * lookup that finds nothing leaves both fields unchanged.
     */
    private void setDefaultValueForUpdateAmtFieldIfNeed(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (!Objects.equals("entry_aclupdatetime", name)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null ||  changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();

        // Only the empty-to-filled change qualifies; replacing an existing timing or clearing it
        // keeps whatever amount field the user already chose.
        if (!EmptyUtil.isEmpty(oldValue) || !EmptyUtil.isNoEmpty(newValue)) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObject businessBill = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        if (EmptyUtil.isEmpty(businessBill)) {
            return;
        }

        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        //在设置默认值之前要看看是否有设置金额字段
        QFilter qFilter = new QFilter("bodysys", QCP.equals, bodySys.getPkValue())
                .and(new QFilter("detaildimtype", QCP.equals, DetailDimTypeEnum.PLAN_AMOUNT.getValue()));

        // At most one PLAN_AMOUNT detail field is fetched, and only that first key is matched
        // against rule entries below.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_detailplanfields", new QFilter[]{qFilter}, null, 1);

        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        String entryBusinessBillProp = String.join(".", "entryentity", "entry_businessbillfield");
        // The business bill's primary key is its entity number string, so it serves both as the
        // rule filter value and as the metadata key below.
        String entityName = StringHelper.getStringValue(businessBill.getPkValue());
        QFilter qFilter_ = new QFilter("bodysys", QCP.equals, bodySys.getPkValue())
                .and(new QFilter("businessbill", QCP.equals, entityName))
                .and(new QFilter(String.join(".", "entryentity", "entry_dimensiondetail"), QCP.equals, list.get(0)))
                .and(new QFilter("enable", QCP.equals, "1"))
                .and(new QFilter(String.join(".", "entryentity", "entry_dimensiontype"), QCP.equals, "fpm_detailplanfields"));


        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_matchrule", String.join(",", entryBusinessBillProp, "linkentity"), new QFilter[]{qFilter_});

        if(EmptyUtil.isEmpty(dynamicObject)) {
            return;
        }


        String planAmountFiled =  dynamicObject.getString(entryBusinessBillProp);
        if(EmptyUtil.isEmpty(planAmountFiled)) {
            return;
        }
        String linkEntry = dynamicObject.getString("linkentity");
        String propertyName = planAmountFiled;
        String entryPrefix = "";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Object property = dataEntityType.getProperty(propertyName);
        // A linkentity different from the bill number means the field sits on that entry: for
        // example, path "entry.amount" with linkentity "entry" is resolved as "amount" on the
        // entry type, and the label becomes the entry's display name plus "." plus the field
        // label.
        if (StringUtils.isNotBlank(linkEntry) && !Objects.equals(linkEntry, entityName)) {
            // 字段属于关联分录，从关联分录实体上取
            propertyName = planAmountFiled.replace(linkEntry + ".", "");
            EntityType entityType = dataEntityType.getAllEntities().get(linkEntry);
            entryPrefix = entityType.getDisplayName().getLocaleValue() + ".";
            property = entityType.getProperties().get(propertyName);
        }
        // A field the metadata cannot resolve gives no default, so no label is shown for a path
        // that may not exist.
        if (Objects.isNull(property)) {
            return;
        }



        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity_actual");
        getModel().setValue("entry_aclupdateamtfield", planAmountFiled, entryCurrentRowIndex);
        getModel().setValue("entry_aclupdateamtname", entryPrefix +  ((IDataEntityProperty) property).getDisplayName().getLocaleValue(), entryCurrentRowIndex);





    }

    /**
     * A successful save reloads the form so the grids show the stored state; a failed save leaves
     * the edited data on screen.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }



    /**
     * 当更换业务单据字段时，需要清空操作
     */
    private void cleanOperator(String name) {
        String entityName = ExecuteTimeProp.BUSINESS_BILL_ENTRY_ENTITY_MAP.get(name);
        if(EmptyUtil.isEmpty(entityName)) {
            return;
        }

        Set<String> propCodeSet = ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.get(entityName);

        if(EmptyUtil.isEmpty(propCodeSet)) {
            return;
        }
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entityName);

        // OPERATOR_NAME_KEY_MAP maps name field to code field; inverting it with Collectors.toMap
        // throws if two name fields share a code field, so code fields must stay unique.
        Map<String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        for (String codeProp : propCodeSet) {
            model.setValue(valueFieldMapToName.get(codeProp), "", entryCurrentRowIndex);
        }

        //同时重置实占业务单据
        model.setValue("entry_actualbusinessbill", null, entryCurrentRowIndex);

    }

    /**
     * 设置名称，而code需要跟着置空
     */
    private void cleanCodeIfEmpty(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.isNull(changeSet)) {
            return;
        }
        if (changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        if (!EmptyUtil.isEmpty(newValue)) {
            return;
        }
        String name = e.getProperty().getName();
        String codeProp = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(name);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name));
        getModel().setValue(codeProp, "", entryCurrentRowIndex);

        String amountFieldProp = ExecuteTimeProp.OPERATOR_NAME_AMOUNT_FIELD_MAP.get(name);
        if (EmptyUtil.isNoEmpty(amountFieldProp)) {
            getModel().setValue(amountFieldProp, "", entryCurrentRowIndex);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if(Objects.isNull(modelId)) {
                return;
            }
            if(modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // Long.parseLong throws on a value that is not numeric, so the cache must hold a
            // numeric id or a bracketed list of them.
            QFilter qFilter = new QFilter("bodysys", QCP.equals, Long.parseLong(modelId));
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_executetime", new QFilter[]{qFilter}, null, -1);
            if(idList.size() == 1) {
                Object pkValue = idList.get(0);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_executetime");
                // Sets a floor on the time limit, for example a stored 10 becomes 30 on the loaded
                // data.
                if (dynamicObject.getInt("timelimit") < 30) {
                    dynamicObject.set("timelimit", 30);
                }
                e.setDataEntity(dynamicObject);
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if(Objects.isNull(modelId)) {
                return;
            }
            if(modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId );

        }
    }

    /**
     * With no bodysys, or with no saved configuration for it, both grids are cleared. Otherwise
     * actual rows that store entry_factbackamountfield but lack its display name get the name
     * rebuilt from bill metadata. When bodysys is empty the method returns before permissionContr
     * runs.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject value = (DynamicObject) getModel().getValue("bodysys");
        if(Objects.isNull(value)) {
            resetData();
            return;
        }else {
            QFilter qFilter = new QFilter("bodysys", QCP.equals, value.getPkValue());
            // The ids are only tested for emptiness; the modifytime ordering does not affect the
            // result.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_executetime", new QFilter[]{qFilter}, "modifytime", -1);
            //数据不为空就进行数据的绑定操作
            if(EmptyUtil.isEmpty(ids)) {
                resetData();
            }else {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_actual");
                boolean flag = false;
                for (DynamicObject dynamicObject : entryEntity) {
                    String factBackAmountField = dynamicObject.getString("entry_factbackamountfield");
                    if(StringUtils.isEmpty(factBackAmountField)) {
                        continue;
                    }
                    String factBackAmountName = dynamicObject.getString("entry_factbackamountname");
                    if(EmptyUtil.isNoEmpty(factBackAmountName)) {
                        continue;
                    }

                    DynamicObject businessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");

                    // The bill's primary key is its entity number string, which the metadata
                    // lookup needs.
                    String billPkValue = (String) businessBill.getPkValue();
                    String factBackAmountNameIfEmpty = getFactBackAmountNameIfEmpty(billPkValue, factBackAmountField);
                    // The value is set on the row object directly rather than through the model,
                    // so updateView is needed for the grid to show it, and it runs once only if
                    // any row changed.
                    dynamicObject.set("entry_factbackamountname", factBackAmountNameIfEmpty);
                    flag = true;
                }
                if(flag) {
                    getView().updateView("entryentity_actual");
                }
            }
        }
        permissionContr();
    }

    /**
     * Builds a display name for a stored field path. Example: "entry.amount" splits into entry
     * "entry" and field "amount"; the label of "amount" is looked up among the bill's field
     * columns and, when "entry" is a known entity, combined as entry name plus "." plus label. A
     * bare "amount" returns just the label, and an unknown field returns "", which leaves the
     * row's name empty.
     */
    private String getFactBackAmountNameIfEmpty(String businessBillNumber, String factBackAmountField) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
        int index = factBackAmountField.indexOf(".");
        String entryNumber = index == -1 ? "" : factBackAmountField.substring(0, index);
        if (index != -1) {
            factBackAmountField = factBackAmountField.substring(index + 1);
        }
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        // 字段名称
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(dataEntityType.getName(), false, true);
        LocaleString localeString = fieldColumn.get(factBackAmountField);
        if(Objects.isNull(localeString)) {
            return "";
        }
        //若没有实体id，则说明是一个主字段，直接返回
        if(EmptyUtil.isEmpty(entryNumber)) {
            return localeString.getLocaleValue();
        }
        //若在分录实体中找不到分录实体信息，则说明就没有分录关联到了
        EntityType entityType = allEntities.get(entryNumber);
        if(EmptyUtil.isEmpty(entityType)) {
            return localeString.getLocaleValue();
        }
        return getFullDisplayName(localeString, entityType.getDisplayName(), new StringBuilder()).getLocaleValue();
    }

    /**
     * entry.field
     * @param localeString  实体字段的，简单字段名
     * @param entryDisplayName  实体名
     * @param sb  字符串连接器
     * @return 最后组成实体字段的全名称，比如分录名称与字段名的组合
     */
    private LocaleString getFullDisplayName(LocaleString localeString, LocaleString entryDisplayName, StringBuilder sb) {
        sb.delete(0, sb.length());
        LocaleString displayName = LocaleString.fromMap(localeString);
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }

    /**
     * 获取实体的名字
     * @param queryResult 查询结果
     * @return  返回分录名
     */
    private String getOrDetermineEntry(DynamicObjectCollection queryResult) {
        DynamicObject dynamicObject = queryResult.get(0);
        String entryName = dynamicObject.getString("linkentity");
        if(StringUtils.isNotBlank(entryName)) {
            return entryName;
        }
        if(CollectionUtils.isEmpty(queryResult)) {
            return entryName;
        }

        //只有通过选中具体业务单据字段了，才能够有所表述，不唯一的情况就直接返回linkentity
        String businessBillField = dynamicObject.getString("entryentity.entry_businessbillfield");
        int index = businessBillField.indexOf(".");
        if(index != -1) {
            return businessBillField.substring(0, index);
        }
        return entryName;
    }

    /**
     * Presets default operations only when the new bill is present and equals the bill now on the
     * current actual row, so the change being handled belongs to the row that will be written.
     */
    private void setDefaultOperatorIfNeed(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.isNull(changeSet)) {
            return;
        }
        if (changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();

        if (Objects.isNull(newValue)) {
            return;
        }
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        if (dynamicObject.getPkValue().equals(newValue.getPkValue())) {
            setDefaultOperatorIfNeed(newValue, entryCurrentRowIndex);
        }

    }

    /**
     * 删除操作业务确认
     */
    private void checkIfCanDelete(BeforeItemClickEvent args) {
        EntryGrid entryGrid = getControl("entryentity_actual");
        int[] selectRows = entryGrid.getSelectRows();

        if(Objects.isNull(selectRows) || selectRows.length == 0) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");

        DynamicObjectCollection dynamicObjectCollection = currentDynamicObject.getDynamicObjectCollection("entry_preemptedbill");
        if (!EmptyUtil.isEmpty(dynamicObjectCollection)) {
            DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
            String detailMessage = ResManager.loadKDString("无法删除业务单据“%s”的实占时机设置记录。请先在预占时机配置中移除实占信息的关联。", "ExecuteTimeEdit_7", "tmc-fpm-formplugin",
                    Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name"));
            getView().showErrorNotification(detailMessage);
            args.setCancel(true);
            return;
        }
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        if(Objects.isNull(dynamicObject)) {
            return;
        }
        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();
        QFilter qFilter = new QFilter("bodysys", QCP.equals, bodySys)
                .and("billbizetype", QCP.equals, dynamicObject.getString("number"))
                .and("planexecuteop", QCP.equals, PlanExecuteOpType.WRITE.getValue())
                .and("deleteflag", QCP.equals, "0");

        boolean exists = TmcDataServiceHelper.exists("fpm_executeplan", new QFilter[]{qFilter});
        if(!exists) {
            return;
        }
        String detailMessage = ResManager.loadKDString("业务单据【%1$s】在体系下存在实占执行记录，若删除配置信息，可能会导致存续业务单据逆向或返还操作所关联的实际数额度返还不准确，请再次确认是否删除。", "ExecuteTimeEdit_8", "tmc-fpm-formplugin",
                dynamicObject.getString("name"));
        getView().showConfirm("",
                detailMessage,
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("btn_delacl", this));
        args.setCancel(true);
    }

    /**
     * 处理预占确认
     */
    private void confirmOrCancle(MessageBoxResult result) {
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) currentDynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
        updateAclEntryEntityIfNeedForOldValue(dynamicObjectCollection);
        getView().invokeOperation("deleteentry");
    }

    /**
     * 删除操作业务确认
     */
    private void showConfirmForDelete(BeforeItemClickEvent args) {

        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        if(Objects.isNull(selectRows) || selectRows.length == 0) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_businessbill");
        if(Objects.isNull(dynamicObject)) {
            return;
        }
        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();
        QFilter qFilter = new QFilter("bodysys", QCP.equals, bodySys)
                .and("billbizetype", QCP.equals, dynamicObject.getString("number"))
                .and("planexecuteop", QCP.equals, PlanExecuteOpType.PRE_OCCUPY_WRITE.getValue())
                .and("deleteflag", QCP.equals, "0");

        boolean exists = QueryServiceHelper.exists("fpm_executeplan", new QFilter[]{qFilter});
        String billName = dynamicObject.getString("name");

        String detailMessage = ResManager.loadKDString("确认是否需要删除业务单据“%s”的预占时机设置记录信息。", "ExecuteTimeEdit_2", "tmc-fpm-formplugin",
                billName);
        if(exists) {
            detailMessage = ResManager.loadKDString("业务单据【%1$s】在体系下存在预占执行记录，请确认该单据关联的所有预占记录已被释放后再执行删行操作，避免出现预占数据不准确。", "ExecuteTimeEdit_9", "tmc-fpm-formplugin",
                    billName);
        }
        getView().showConfirm("",
                detailMessage,
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("btn_del", this));
        args.setCancel(true);

    }

    /**
     * The actual release amount field can only be chosen after a release timing code exists on the
     * current actual row.
     */
    private boolean checkActualReleaseTime() {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclReleaseCode = entryRowEntity.getString("entry_releaseacltimecode");
        if (EmptyUtil.isEmpty(aclReleaseCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
            getView().showTipNotification(ResManager.loadKDString("请先设置业务单据【%s】的实占返还（释放）时机", "ExecuteTimeEdit_10", "tmc-fpm-formplugin",  businessBillName));
            return false;
        }
        return true;
    }

    /**
     * The update amount field can only be chosen after an update timing code exists on the current
     * actual row.
     */
    private boolean checkActualUpdateTime() {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclUpdateCode = entryRowEntity.getString("entry_aclupdatetimecode");
        if (EmptyUtil.isEmpty(aclUpdateCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
            getView().showTipNotification(String.format(ResManager.loadKDString("请先设置业务单据【%1$s】的实占更新时机", "ExecuteTimeEdit_14", "tmc-fpm-formplugin"),  businessBillName));
            return false;
        }
        return true;
    }

    /**
     * Reversal, release and update timings all build on the deduction timing, so they are blocked
     * until entry_acldeductioncode is filled.
     */
    private boolean checkAclDeductionTime() {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclDeductionCode = entryRowEntity.getString("entry_acldeductioncode");
        if (EmptyUtil.isEmpty(aclDeductionCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
            getView().showTipNotification(ResManager.loadKDString("请先设置业务单据“%s”的实占操作时机。", "ExecuteTimeEdit_3", "tmc-fpm-formplugin",  businessBillName));
            return false;
        }
        return true;
    }

    /**
     * Cancelling or releasing pre-occupation needs the pre-occupation timing code first.
     */
    private boolean checkPreemptedTime() {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entryCurrentRowIndex);
        String preemptedTimeCode = entryRowEntity.getString("entry_preemptedtimecode");
        if (EmptyUtil.isEmpty(preemptedTimeCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_businessbill");
            // The bill is read without a null check because beforeClick only reaches this after
            // checkBusinessField confirmed the bill exists.
            getView().showTipNotification(ResManager.loadKDString("请设置业务单据“%s”的预占记录操作时机。", "ExecuteTimeEdit_4", "tmc-fpm-formplugin", dynamicObject.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * Clears the actual grid and the pre-occupation grid, in that order.
     */
    private void resetData() {
        getModel().deleteEntryData("entryentity_actual");
        getModel().deleteEntryData("entryentity");
    }


    /**
     * 这部分主要是处理是否需要更新实占单据分录的逻辑，主要分为新旧值两个大块
     * @param propertyChangedArgs
     */
    private void addOrUpdateAclEntryEntityIfNeed(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        // Starting from empty collections lets both passes run unchanged when the event carries no
        // change set.
        MulBasedataDynamicObjectCollection newValue = new MulBasedataDynamicObjectCollection();
        MulBasedataDynamicObjectCollection oldValue = new MulBasedataDynamicObjectCollection();
        if (Objects.nonNull(changeSet)) {
            if (changeSet.length > 0) {
                ChangeData changeData = changeSet[0];
                newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
                oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
            }
        }
        updateAclEntryEntityIfNeedForOldValue(oldValue);
        addOrUpdateAclEntryEntityIfNeedForNewValue(newValue);
    }

    /**
     * 当选中旧值的时候，实占单据分录都要根据预占单据是否提供数据更新分录
     * @param oldValue  旧值
     */
    private void updateAclEntryEntityIfNeedForOldValue(MulBasedataDynamicObjectCollection oldValue) {
        if (EmptyUtil.isEmpty(oldValue)) {
            return;
        }
        Map<Object, Set<Object>> entryBusinessBillSetByOldValue = getEntryBusinessBillSetByOldValue(oldValue);
        IDataModel model = getModel();
        DynamicObjectCollection entryEntityActual = model.getEntryEntity("entryentity_actual");
        for (int i = 0; i < entryEntityActual.size(); i++) {
            DynamicObject dynamicObject = entryEntityActual.get(i);
            for (Map.Entry<Object, Set<Object>> entry : entryBusinessBillSetByOldValue.entrySet()) {
                Object aclBusinessBillId = entry.getKey();
                Set<Object> preemptedBusinessBillSet = entry.getValue();
                DynamicObject aclBusinessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
                if(Objects.isNull(aclBusinessBill)) {
                    // A row without a bill or a key leaves the inner loop, so that row keeps its
                    // links untouched.
                    break;
                }
                Object pkValue = aclBusinessBill.getPkValue();
                if (Objects.isNull(pkValue)) {
                    break;
                }
                if (aclBusinessBillId.equals(pkValue)) {
                    getModel().setValue("entry_preemptedbill", preemptedBusinessBillSet.toArray(), i);
                }
            }
        }

    }

    /**
     * Maps each old actual bill id to the bills of the other pre-occupation rows that still list
     * it. Example: old {X}; current row A lists X, row B with bill P lists X, row C with bill Q
     * lists Y gives X mapped to {P}. Rows without a bill, its key or any actual bill are skipped.
     */
    private Map<Object, Set<Object>> getEntryBusinessBillSetByOldValue(MulBasedataDynamicObjectCollection oldValue) {
        Set<Object> currentOldActualBillSet = oldValue.stream().map(dynamicObject1 -> dynamicObject1.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        IDataModel model = getModel();
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        Map<Object, Set<Object>> resultMap = new HashMap<>(currentOldActualBillSet.size());
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject entryBusinessBill = dynamicObject.getDynamicObject("entry_businessbill");
            if (Objects.isNull(entryBusinessBill)) {
                continue;
            }
            Object entryBusinessBillPkValue = entryBusinessBill.getPkValue();
            if (Objects.isNull(entryBusinessBillPkValue)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            Set<Object> actualBusinessBillIdSet = dynamicObjectCollection.stream().map(dObject -> dObject.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            if(EmptyUtil.isEmpty(actualBusinessBillIdSet)) {
                continue;
            }
            for (Object currentOldActualBillId : currentOldActualBillSet) {
                Set<Object> preemptedBusinessBillSet = resultMap.get(currentOldActualBillId);
                if(Objects.isNull(preemptedBusinessBillSet)) {
                    preemptedBusinessBillSet = new HashSet<>(8);
                    resultMap.put(currentOldActualBillId, preemptedBusinessBillSet);
                }
                // Compared by identity, because the current row and the loop rows come from the
                // same model collection; the entry is still created first so the current row's ids
                // appear in the map.
                if (dynamicObject == currentDynamicObject) {
                    continue;
                }
                if (actualBusinessBillIdSet.contains(currentOldActualBillId)) {
                    preemptedBusinessBillSet.add(entryBusinessBillPkValue);
                }
            }
        }
        for (Object currentOldActualBillId : currentOldActualBillSet) {
            // Ensures an empty set for every old id even when no row qualified, so every old id
            // still gets its links cleared in the caller.
            resultMap.putIfAbsent(currentOldActualBillId, Collections.emptySet());
        }
        return resultMap;
    }

    /**
     * 这部分处理都是基于有新值时的处理，更新实占列表
     * @param newValue 新值
     */
    private void addOrUpdateAclEntryEntityIfNeedForNewValue(MulBasedataDynamicObjectCollection newValue) {
        if(EmptyUtil.isEmpty(newValue)) {
            return;
        }
        Map<Object, DynamicObject> objectMap =  newValue
                .stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_actual");
        if (EmptyUtil.isEmpty(entryEntity)) {
            addRows(objectMap.values());
            return;
        }
        Set<DynamicObject> addSet = updateRowsAndGetAddSet(objectMap, entryEntity);
        addRows(addSet);
    }

    /**
     * @param objectMap 新选中的值，通过主键确认
     * @param entryEntity 已存在的行
     * @return 应该新加的值
     */
    private Set<DynamicObject> updateRowsAndGetAddSet(Map<Object, DynamicObject> objectMap, DynamicObjectCollection entryEntity) {
        Set<Object> updateObjectSet = new HashSet<>(4);
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject currentBusinessBIll = currentDynamicObject.getDynamicObject("entry_businessbill");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject businessBillObj = dynamicObject.getDynamicObject("entry_aclbusinessbill");
            if(Objects.isNull(businessBillObj)) {
                continue;
            }
            Object pkValue = businessBillObj.getPkValue();
            if(objectMap.containsKey(pkValue)){
                updateRow(i, currentBusinessBIll);
                updateObjectSet.add(pkValue);
            }

        }
        return objectMap.entrySet().stream().filter(entry -> !updateObjectSet.contains(entry.getKey()))
                .map(entry -> entry.getValue()).collect(Collectors.toSet());
    }

    /**
     * Rebuilds the links as a set of ids plus the given bill, so selecting the same pair twice
     * adds no duplicate link; an index with no row does nothing.
     */
    private void updateRow(int index, DynamicObject dynamicObject) {
        IDataModel model = getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", index);
        if(Objects.isNull(entryRowEntity)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entry_preemptedbill");
        Set<Object> preemptedBillIdSet = dynamicObjectCollection.stream().map(dObject -> dObject.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());

        preemptedBillIdSet.add(dynamicObject.getPkValue());
        model.setValue("entry_preemptedbill", preemptedBillIdSet.toArray(), index);
    }

    /**
     * Creates all rows in one batch and fills them in order. Without a bill on the current
     * pre-occupation row only the actual bill is set; otherwise the row also gets that link and
     * its default operations. The index advances in both branches so it stays aligned with
     * addRowArr.
     */
    private void addRows(Collection<DynamicObject> collection) {
        if (EmptyUtil.isEmpty(collection)) {
            return;
        }
        IDataModel model = getModel();
        int[] addRowArr = model.batchCreateNewEntryRow("entryentity_actual", collection.size());
        int index = 0;
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject businessBillObject = currentDynamicObject.getDynamicObject("entry_businessbill");

        for (DynamicObject dynamicObject : collection) {
            model.setValue("entry_aclbusinessbill", dynamicObject.getPkValue(), addRowArr[index]);
            if(Objects.isNull(businessBillObject)) {
                index ++;
                continue;
            }
            model.setValue("entry_preemptedbill", new Object[]{businessBillObject.getPkValue()}, addRowArr[index]);
            setDefaultOperatorIfNeed(dynamicObject, addRowArr[index]);
            index ++;
        }
    }

    /**
     * Bills whose number matches no MatchRuleBusinessBillEnum get no defaults. For each default
     * code field, the names of operations the bill's metadata offers are joined with ";" and their
     * keys with ","; for example COLLECTION_ORDER's entry_acldeductioncode gets key "receivingrec"
     * and its metadata name if present. Fields where nothing matched are left untouched.
     */
    private void setDefaultOperatorIfNeed(DynamicObject dynamicObject, int index) {
        String number = dynamicObject.getString("number");
        MatchRuleBusinessBillEnum enumByCode = MatchRuleBusinessBillEnum.getEnumByCode(number);
        if(Objects.isNull(enumByCode)) {
            return;
        }
        List<Map<String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);
        // Collectors.toMap throws on a repeated key, so each operation key of a bill must be
        // unique in its metadata.
        Map<String, Map<String, String>> operatorValueMapOperator = mapList.stream().collect(Collectors.toMap(map1 -> map1.get("key"), Function.identity()));
        Map<String, Set<String>> map = BILL_ACTUAL_DEFAULT_OPERATOR.get(enumByCode);
        if(Objects.isNull(map)) {
            return;
        }
        IDataModel model = getModel();
        Map<String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            String valueFieldName = entry.getKey();
            String nameField = valueFieldMapToName.get(valueFieldName);
            // Skips default entries whose code field has no matching name field, since a code
            // alone would be cleared on the next name edit.
            if(EmptyUtil.isEmpty(valueFieldName) || EmptyUtil.isEmpty(nameField)) {
                continue;
            }
            StringBuilder name = new StringBuilder();
            StringBuilder value = new StringBuilder();
            for (String operatorKey : entry.getValue()) {
                Map<String, String> operatorMap = operatorValueMapOperator.get(operatorKey);
                if (Objects.isNull(operatorMap)) {
                    continue;
                }
                name.append(operatorMap.get("name")).append(";");
                value.append(operatorMap.get("key")).append(",");
            }
            // Removes the trailing separator from both strings; because each found operation
            // appends to both, value is non-empty whenever name is.
            if(name.length() > 0) {
                name.deleteCharAt(name.length() - 1);
                value.deleteCharAt(value.length() - 1);
                model.setValue(nameField, name, index);
                model.setValue(valueFieldName, value, index);
            }
        }
    }



    /**
     * 设置单据的值
     */
    private void setValueAndCode(String fieldName, String entryEntity, Object returnData) {
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        String codeField = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(fieldName);
        Map<String, String> map  = (Map<String, String>) returnData;

        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntity);

        model.setValue(fieldName, map.get("name"), entryCurrentRowIndex);
        model.setValue(codeField, map.get("key"), entryCurrentRowIndex);


    }


    /**
     * Amount-name fields open the amount selector instead. Any other key opens fpm_billoperation
     * modally with all operations of the row's bill and the keys already chosen. The CloseCallBack
     * id is the field key, which closedCallBack later uses to pick the grid and field.
     */
    private void showOperatorForm(String key) {
        if(Objects.equals(key, "entry_factbackamountname") || Objects.equals(key, "entry_aclupdateamtname")) {
            //点击，选择金额字段
            doShowActualReleaseAmountFieldSelector(key);
            return;
        }
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);

        DynamicObject dynamicObject = getCurrentDynamicObject(entryEntityName);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_billoperation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        DynamicObject businessBillObj = dynamicObject.getDynamicObject(billField);
        // Without a bill the form is not shown; beforeClick normally catches this earlier through
        // checkBusinessField.
        if(Objects.isNull(businessBillObj)){
            showTipNotificationForBusinessBill();
            return;
        }
        String number = businessBillObj.getString("number");
        List<Map<String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);
        showParameter.getCustomParams().put("operator", mapList);
        Set<String> currentSelectKey =getCurrentSelectKey(dynamicObject, key);
        showParameter.getCustomParams().put("operator_selected", currentSelectKey);
        getView().showForm(showParameter);
    }

    /**
     * Looks up the enabled match rules of the current actual row's bill for this bodysys; with
     * none, a tip names the bodysys and bill and nothing opens. Otherwise the selector gets the
     * entity number, the entry that the rule points to and the amount field path already stored,
     * so it can show that as the current choice.
     */
    private void doShowActualReleaseAmountFieldSelector(String key) {
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObject businessBillDy = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        String businessBillNumber = (String) businessBillDy.getPkValue();

        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();
        //找到对应的生效的取数规则
        QFilter qFilter = new QFilter("bodysys", QCP.equals, bodySys)
                .and("businessbill", QCP.equals, businessBillNumber)
                .and("enable", QCP.equals, "1");

        //还需要把分录查出来，因为要知道是哪一个分录进行处理，从该分录中获取义务单据引用的字段地址前辍
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_matchrule", String.join(",", "id", "linkentity", "entryentity.entry_businessbillfield"), new QFilter[]{qFilter});
        if(CollectionUtils.isEmpty(queryResult)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
            String billName = dataEntityType.getDisplayName().getLocaleValue();
            String detailMessage =  String.format(ResManager.loadKDString("体系:【%1$s】业务单据：【%2$s】，不存在有效的执行取数规则", "ExecuteTimeEdit_1", "tmc-fpm-formplugin"),
                    bodySysDy.getString("name"),
                    billName);
            getView().showTipNotification(detailMessage);
            return;
        }

        String entryName = getOrDetermineEntry(queryResult);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_actualamountfield");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setCustomParam("businessEntityType", businessBillNumber);
        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("amountField", currentDynamicObject.getString(ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(key)));
        getView().showForm(showParameter);
    }

    /**
     * 校验业务单据字段不为空
     */
    private boolean checkBusinessField(String key) {
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);

        DynamicObject currentDynamicObject = getCurrentDynamicObject(entryEntityName);
        DynamicObject businessBill = currentDynamicObject.getDynamicObject(billField);
        if(Objects.isNull(businessBill)) {
            showTipNotificationForBusinessBill();
            return false;
        }
        return true;
    }

    private void showTipNotificationForBusinessBill() {
        getView().showTipNotification(ResManager.loadKDString("请选择业务单据字段。", "ExecuteTimeEdit_5", "tmc-fpm-formplugin"));
    }


    /**
     * Splits the stored code string into the keys the picker should show as selected, for example
     * "pay,cancelpay" gives {pay, cancelpay}; an empty code gives a new empty set.
     */
    private Set<String> getCurrentSelectKey(DynamicObject  dynamicObject, String key) {
        String string = dynamicObject.getString(ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(key));
        if (EmptyUtil.isEmpty(string)) {
            return new HashSet<>(2);
        }
        String[] split = string.split(FIELD_SEPARATOR);
        return new HashSet<>(Arrays.asList(split));
    }

    /**
     * 获取所有的操作
     * @return key 标识的实际上是code值，name、type分别是单据操作的名称和类型
     */
    private List<Map<String, String>> getAllOperationForBusinessBill(String number, Supplier<Set<String>> supplier) {
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(number);
        Set<String> codeSet = supplier.get();
        List<Map<String, String>> operatorMapList = new ArrayList<>(64);
        for (Map<String, Object> map : dataEntityOperate) {
            Map<String, String> operatorProp = new HashMap<>(8);
            boolean flag = false;
            for (String prop : OPERATOR_PROP) {
                String value = getValue(map, prop);
                if(EmptyUtil.isEmpty(value)) {
                    continue;
                }
                if (StringUtils.equals(prop, "key") && codeSet.contains(value)) {
                    flag = true;
                    break;
                }
                operatorProp.put(prop, value);
            }
            if(!flag) {
                operatorMapList.add(operatorProp);
            }
        }
        return operatorMapList;
    }

    /**
     * @param operatorKey 操作名称缩写 key, name, type
     */
    private String getValue(Map<String, Object> map, String operatorKey) {
        if(!map.containsKey(operatorKey)) {
            return "";
        }
        Object obj = map.get(operatorKey);
        return getValue(obj);
    }

    /**
     * 按多语言 Map、集合、字符串、数组递归取出第一个字符串值
     */
    private String getValue(Object obj) {
        if(EmptyUtil.isEmpty(obj)) {
            return "";
        }
        if(Map.class.isAssignableFrom(obj.getClass())) {
            Map map = (Map) obj;
            if(map.isEmpty()) {
                return "";
            }
            Object val = map.get(Lang.get().getLocale().toString());
            return getValue(val);
        }
        if(Collection.class.isAssignableFrom(obj.getClass())) {
            Collection collection = (Collection) obj;
            return getValue(collection.iterator().next());
        }
        if(String.class.isAssignableFrom(obj.getClass())) {
            return (String) obj;
        }
        if(Object[].class.isAssignableFrom(obj.getClass())) {
            Object[] arr = (Object[]) obj;
            if(EmptyUtil.isEmpty(arr)) {
                return "";
            }
            return getValue(arr[0]);
        }
        return "";
    }



    /**
     * The grid must have a current row; its index is used directly on the entry collection, and
     * every caller treats the returned row as present.
     */
    private DynamicObject getCurrentDynamicObject(String entryEntityName) {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntityName);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityName);
        return entryEntity.get(entryCurrentRowIndex);
    }

    /**
     * Attaches the F7 filters for bodysys, both business bill fields, the actual grid's bill field
     * and the controlled report type.
     */
    private void initF7Model() {
        bodySysF7Model();
        businessBillPreemptedF7Model();
        businessBillAclF7Model();
        aclBusinessBillPreemptedF7Model();
        controledReportTypeF7Model();
    }

    /**
     * Requires bodysys, then limits the list to report types whose row in the cached body system's
     * applyrereportentry has status "enable".
     */
    private void controledReportTypeF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("controlledreporttype");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            bodySys = FpmDataServiceHelper.getBodySystemByCache((Long) bodySys.getPkValue());
            //过滤受控报告类型，只显示已经启用的
            DynamicObjectCollection applyrereportentry = bodySys.getDynamicObjectCollection("applyrereportentry");
            List<Object> ids = applyrereportentry.stream().filter((o) -> o.getString("rereporttypestatus").equals( "enable") )
                    .map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());

            QFilter qFilter = new QFilter("id", QCP.in, ids);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Actual bills are chosen from the bills of enabled execute-control match rules of bodysys,
     * and several may be picked at once, which is why the change handling works on collections.
     */
    private void businessBillAclF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("entry_actualbusinessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            QFilter businessBillFilter = new QFilter("id", QCP.in, objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
        modelBE.setF7MultipleSelect(true);
    }

    /**
     * Same rule source as the other bill fields, but leaves out bills already listed as actual
     * bills on any pre-occupation row, since those rows are created and linked through that grid
     * instead.
     */
    private void aclBusinessBillPreemptedF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("entry_aclbusinessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }


            Set<Object> configedPreemptedBill = getConfigedPreemptedBill(bodySys);

            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> !configedPreemptedBill.contains(obj));
            QFilter businessBillFilter = new QFilter("id", QCP.in, objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }


    /**
     * 返回已经设置了预占单据的义务单据id
     * @param bodySys 体系
     * @return 已经设置了预占单据的义务单据id
     */
    private Set<Object> getConfigedPreemptedBill(DynamicObject bodySys) {

        if(Objects.isNull(bodySys)) {
            return new HashSet<>(2);
        }
        //首先把满足条件的预占单据查出来
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        return entryEntity.stream()
                .filter(dynamicObject -> !EmptyUtil.isEmpty(dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill")))
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill").stream())
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());
    }

    private void businessBillPreemptedF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("entry_businessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            QFilter businessBillFilter = new QFilter("id", QCP.in, objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }

    /**
     * Returns the businessbill value of every enabled match rule of bodysys with the
     * execute-control purpose that passes the filter; several rules for one bill give repeated
     * ids, which the "in" filter tolerates.
     */
    private List<Object> getMatchRuledBusinessBillIdList(DynamicObject bodySys, Predicate<Object> filter) {
        if (Objects.isNull(bodySys)) {
            return new ArrayList<>(2);
        }

        String selectFields = String.join(",", "id", "businessbill");

        QFilter qFilter = new QFilter("bodysys", QCP.equals, bodySys.getPkValue())
                .and(new QFilter("enable", QCP.equals, "1"))
                .and("fetchpurpose", QCP.equals, MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode());

        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        if(CollectionUtils.isEmpty(queryResult)){
            return new ArrayList<>(0);
        }

       return queryResult.stream().map(dynamicObject -> dynamicObject.get("businessbill"))
                .filter(filter).collect(Collectors.toList());
    }


    private void showBodySysNotification() {
        getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "ExecuteTimeEdit_6", "tmc-fpm-formplugin"));
    }

    /**
     * The bodysys list is limited by the authorization filter from ModelHelper, so only permitted
     * body systems can be chosen.
     */
    private void bodySysF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * Makes timelimit mandatory exactly while autorelease is ticked, and optional again once it is
     * cleared.
     */
    private void setTimeLimitRequiredIfNeed(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if(Objects.nonNull(changeSet)) {
            if (changeSet.length > 0) {
                ChangeData changeData = changeSet[0];
                Boolean autoRelease = (Boolean) changeData.getNewValue();
                DecimalEdit timeLimit = (DecimalEdit) getControl("timelimit");
                timeLimit.setMustInput(autoRelease);
            }
        }
    }

    /**
     * A "view" pageType from the caller hides save, modify, disable and both entry toolbars, so
     * the configuration can be read but not changed here.
     */
    private void permissionContr(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("view".equals(pageType)){
            this.getView().setVisible(false, "bar_save", "bar_modify", "bar_disable", "advcontoolbarap", "advcontoolbarap1");
        }
    }
}
