/*
 * Drives the edit form for a fund-plan control-strategy configuration: it fills a tree grid with
 * the subjects of the chosen body system and lets users batch-set or clear per-subject strategy
 * fields. When a record opens, afterCreateNewData takes the body system from the parent view's
 * page cache, and afterBindData either builds subject rows for a new record, copying values from a
 * copy source, or reloads formula-subject data for a saved one. The page cache holds two values
 * that later redraws depend on: the comma-joined formula subject ids and a whole-page lock flag.
 * Expand, collapse and refresh read both to lock cells again. Saving runs a conflict check first;
 * if the user confirms, conflicting configs are disabled and save is invoked again, while
 * batch-set results return through a modal close callback.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.ControlWayConfigProp;
import kd.tmc.fpm.utils.control.ControlWayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 控制策略通用配置编辑界面插件
 */
public class ControlWayConfigEdit extends AbstractBasePlugIn {

    /**
     * 页面缓存中标记整页禁用的键
     */
    private static final String DISABLE_VALUE_FOR_REFRESH = "DISABLE_VALUE_FOR_REFRESH";

    /**
     * 批量设置的字段集
     * key：树形单据体字段key
     * value：批量设置返回数据中的key
     */
    private static Map<String, String> BATCH_SET_FIELD_MAP = Collections.unmodifiableMap(new HashMap<String, String>(8) {{
        // Keys are the tree-row fields that disnableAll locks and batch set writes; values are the
        // keys read from the map parsed from the batch-set form's JSON, so a key absent there
        // passes null to setValue.
        put("entry_controlintensity", "controlintensity");
        put("entry_controlcoefficient", "controlcoefficient");
        put("entry_detailcontrol", "detailcontrol");
        put("entry_detailcontrolbasis", "detailcontrolbasis");
    }});

    /**
     * 细节管控维度中排除的维度类型
     */
    public static Set<DimensionType> RULE_OUT_DIMENSION_TYPE = Collections.unmodifiableSet(new HashSet<DimensionType>(8) {{
        // initDetailControlBasis skips these types, together with METRIC, when it builds the
        // detail-control basis combo.
        add(DimensionType.ORG);
        add(DimensionType.PERIOD);
        add(DimensionType.CURRENCY);
        add(DimensionType.SUBJECTS);
    }});

    /**
     * The plain buttons and their "des" twins are registered together because click() handles both
     * names of each pair alike.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7 filters are attached at registration so they are in place before any lookup can open.
        this.addClickListeners(new String[]{"expandall", "expandalldes", "closeall", "closealldes"});
        this.addItemClickListeners("batchset", "clean");
        //设置f7过滤
        this.initF7();
    }

    /**
     * A record is treated as new only when no saved fpm_controlwayconfig row has the same number;
     * this decides whether subject rows are rebuilt or left as loaded.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //默认隐藏收起按钮
        this.getView().setVisible(false, new String[]{"closeall", "closealldes"});
        IDataModel model = this.getModel();
        Object value = model.getValue("bodysys");
        //体系没数据，直接返回
        if (Objects.isNull(value)) {
            // With no body system, neither the combo setup nor the whole-page lock below is
            // applied, even for an enabled saved record.
            return;
        }
        DynamicObject bodySys = (DynamicObject) value;

        // The detail-basis combo items live on the control, not in the record, so they are built
        // for new and saved records alike.
        this.initDetailControlBasis((Long) bodySys.getPkValue());
        String enable = (String) model.getValue("enable");
        String number = (String) model.getValue("number");
        QFilter qFilter = new QFilter("number", "=", number);
        // A limit of -1 fetches every matching primary key; flag becomes true when none are found.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_controlwayconfig", new QFilter[]{qFilter}, null, -1);
        boolean flag = EmptyUtil.isEmpty(idList);
        if (flag) {
            //新增时按体系加载科目，并带出复制源的数据
            this.doGrabSubjectsByBodySys(bodySys);
            // The copy is applied after the subject rows are created, because entry values are
            // written into the rows that already exist.
            this.setCopyValueIfNeed();
            //更新时间掌控策略默认为当前掌控
            this.getModel().setValue("periodstrategy", PeriodControlStrategyEnum.CURRENT_CONTROL.getValue());
        } else {
            // For a saved record the rows already exist, so the tree is built only to find formula
            // subjects, and no rows are created.
            DynamicObjectCollection subjectsByBodySys = this.getSubjectsByBodySys((Long) bodySys.getPkValue());
            List<SubjectTree> subjectTreeList = this.convertToSubjectTree(subjectsByBodySys);
            //缓存公式科目，用于展开收起操作时禁用控制强度
            this.cacheFormulaSubject(subjectTreeList);
            this.disableControlIntensityForFormula();
            MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) model.getValue("reporttype");

            // Unlike a reporttype change, this path builds the combo without resetting
            // periodstrategy, so the saved choice is kept.
            this.initPeriodStrategyCombo(dynamicObjectCollection);
        }
        //已保存且已启用的配置整页禁用，并隐藏保存按钮
        if (!flag && StringUtils.equals(enable, "1")) {
            // The flag stays in the page cache so that disableIfNeed can lock everything again
            // after expand, collapse or refresh redraw the grid.
            this.getPageCache().put(DISABLE_VALUE_FOR_REFRESH, DISABLE_VALUE_FOR_REFRESH);
            this.disnableAll();
            this.getView().setVisible(Boolean.FALSE, "bar_save");
        }
    }

    /**
     * Changing the body system rebuilds both entries; changing report types rebuilds the
     * period-strategy options.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "bodysys":
                //体系变化重新加载科目与细节管控维度
                this.grabSubjectsByBodySys(e);
                break;
            case "reporttype":
                //下拉框逻辑
                this.setPeriodStrategyComboIfNeed(e);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新后收起树形单据体
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                this.closeAll(true);
                break;
            default:
                break;
        }
    }

    /**
     * Each action has two button keys, and both keys of a pair lead to the same handler.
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
        }
    }

    /**
     * Both handlers cancel the operation and show a tip when no tree row is selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "batchset":
                this.showBatchSetForm(args);
                break;
            case "clean":
                this.clean(args);
                break;
        }
    }

    /**
     * If the check fails (item1 false), the save click is cancelled and item2 is shown in a Yes/No
     * confirm; a save happens only later, from disableThenSave, after Yes.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                Tuple<Boolean, String> checkBeforeSave = ControlWayUtil.checkBeforeSave(this.getModel().getDataEntity(), this.getModel().getEntryEntity("entryentity"));
                if (!checkBeforeSave.item1) {
                    //弹出是否确认，点是则禁用冲突的配置后保存，并取消本次操作
                    this.getView().showConfirm("", checkBeforeSave.item2, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("bar_save", this));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The callback ids match the ones passed to ConfirmCallBackListener in clean and
     * beforeItemClick.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "clean":
                this.cleanOrCancel(result);
                break;
            case "bar_save":
                this.disableThenSave(result);
                break;
            default:
                break;
        }
    }

    /**
     * 被{@link #confirmCallBack}调用
     */
    private void disableThenSave(MessageBoxResult result) {
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        List<Object> needDisablePkIdList = ControlWayUtil.getNeedDisablePkIdList(this.getModel().getDataEntity(), this.getModel().getEntryEntity("entryentity"));
        OperationResult disable = TmcOperateServiceHelper.execOperate("disable", "fpm_controlwayconfig", needDisablePkIdList.toArray(), OperateOption.create());
        if (disable.isSuccess()) {
            //直接invoke save操作
            this.getView().invokeOperation("save");
        }
    }

    /**
     * The "batchset" action id is the one set on the CloseCallBack in showBatchSetForm.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "batchset":
                this.batchSetEntry(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Presets the body system from the parent view's page cache so that a form opened from a list
     * starts with the list's system selected.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // The cached value may be a bracketed list; for "[12, 34]" the brackets are removed,
            // the text is split on commas and "12" is used.
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            this.getModel().setValue("bodysys", modelId);
        }
    }

    /**
     * 新增时，如果是复制，则需要把复制源的字段值带入
     */
    private void setCopyValueIfNeed() {
        DynamicObject dynamicObject = this.getFromCopy();
        //没复制，则为正常新增
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : ControlWayConfigProp.COPY_PROP_MAP.entrySet()) {
            String entityName = entry.getKey();
            List<String> propList = entry.getValue();
            // A blank entity name in COPY_PROP_MAP marks header fields, which are copied directly
            // from the source object.
            if (StringUtils.isBlank(entityName)) {
                for (String prop : propList) {
                    this.getModel().setValue(prop, dynamicObject.get(prop));
                }
                continue;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
            // Subject rows are matched by subject; other rows by position. Rows without a source
            // row keep their current values.
            boolean bySubject = StringUtils.equals(entityName, "treeentryentity");
            // Keyed by subject primary key; if two source rows share a subject, the later one
            // wins.
            Map<Object, DynamicObject> sourceBySubject = new HashMap<>(dynamicObjectCollection.size());
            if (bySubject) {
                for (DynamicObject sourceRow : dynamicObjectCollection) {
                    DynamicObject sourceSubject = sourceRow.getDynamicObject("entry_subjectnumber");
                    if (sourceSubject != null) {
                        sourceBySubject.put(sourceSubject.getPkValue(), sourceRow);
                    }
                }
            }
            // Iterates the target rows, so source rows with no matching target row are ignored.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject sourceRow;
                if (bySubject) {
                    DynamicObject subject = entryEntity.get(i).getDynamicObject("entry_subjectnumber");
                    sourceRow = subject == null ? null : sourceBySubject.get(subject.getPkValue());
                } else {
                    // Positional match: with 3 target rows and 2 source rows, rows 0 and 1 are
                    // copied and row 2 keeps its values.
                    sourceRow = i < dynamicObjectCollection.size() ? dynamicObjectCollection.get(i) : null;
                }
                if (sourceRow == null) {
                    continue;
                }
                for (String prop : propList) {
                    this.getModel().setValue(prop, sourceRow.get(prop), i);
                }
            }
        }
    }

    /**
     * 获得复制的原单据数据
     */
    private DynamicObject getFromCopy() {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return null;
        }
        String id = parentView.getPageCache().get("COPY_ID");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        //清除缓存
        parentView.getPageCache().put("COPY_ID", null);
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "fpm_controlwayconfig");
    }

    /**
     * 设置时间掌控策略的下拉值
     * 当所选报表类型中任一项的组织报表类型不为空时，才可以选择细节期间掌控。
     */
    private void setPeriodStrategyComboIfNeed(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObjectCollection newValue = new DynamicObjectCollection();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = (DynamicObjectCollection) changeData.getNewValue();
        }
        this.initPeriodStrategyCombo(newValue);
        //更新时间掌控策略默认为当前掌控
        this.getModel().setValue("periodstrategy", PeriodControlStrategyEnum.CURRENT_CONTROL.getValue());
    }

    /**
     * 初始化时间掌控策略控件
     */
    private void initPeriodStrategyCombo(DynamicObjectCollection newValue) {
        boolean flag = false;
        //所选报表类型中任一项的组织报表类型不为空时，可以选择细节期间掌控
        if (!EmptyUtil.isEmpty(newValue)) {
            List<Long> objectIds = newValue.stream().map(dynamicObject -> {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                // The pk is read through toString so the id parses to Long whatever numeric type
                // the base data returns.
                return Long.parseLong(fbasedataid.getPkValue().toString());
            }).collect(Collectors.toList());
            String selectProp = String.join(",", "id", "orgreporttype");
            DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_orgreporttype", selectProp, new QFilter[]{new QFilter("id", "in", objectIds)});
            flag = queryResult.stream().anyMatch((dynamicObject) -> {
                return !EmptyUtil.isEmpty(dynamicObject.getString("orgreporttype"));
            });
        }
        ComboEdit comboEdit = this.getControl("periodstrategy");
        PeriodControlStrategyEnum[] strategyEnums = PeriodControlStrategyEnum.values();
        List<ComboItem> comboItemList = new ArrayList<>(strategyEnums.length);
        for (PeriodControlStrategyEnum periodControlStrategyEnum : strategyEnums) {
            if (flag || periodControlStrategyEnum != PeriodControlStrategyEnum.DETAIL_PERIOD_CONTROL) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(periodControlStrategyEnum.getValue());
                comboItem.setCaption(new LocaleString(periodControlStrategyEnum.getName()));
                comboItemList.add(comboItem);
            }
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 禁用页面上所有可编辑的字段与按钮
     */
    private void disnableAll() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //禁用表头字段
        view.setEnable(Boolean.FALSE, "bodysys");
        view.setEnable(Boolean.FALSE, "name");
        view.setEnable(Boolean.FALSE, "reporttype");
        view.setEnable(Boolean.FALSE, "periodstrategy");
        view.setEnable(Boolean.FALSE, "unavailablewarn");
        view.setEnable(Boolean.FALSE, "comment");
        //设置树形单据体所有值不可编辑
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        String[] batchSetFields = BATCH_SET_FIELD_MAP.keySet().toArray(new String[0]);
        for (int i = 0; i < entryEntity.size(); i++) {
            // Locks the four batch-set fields on each tree row.
            view.setEnable(Boolean.FALSE, i, batchSetFields);
        }
        //设置编报组织不可编辑
        DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < modelEntryEntity.size(); i++) {
            view.setEnable(Boolean.FALSE, i, "entry_reportorg");
        }
        //设置批量设置、清除不可编辑
        view.setEnable(Boolean.FALSE, "batchset", "clean");
        //设置分录新增删除按钮不可编辑
        view.setEnable(Boolean.FALSE, "btn_add", "btn_del");
    }

    /**
     * 清除选择的数据
     */
    private void clean(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要清除的记录。", "ControlWayConfigEdit_1", "tmc-fpm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String detailMessage = ResManager.loadKDString("请确认是否需要清除所选记录的控制策略相关设置项，恢复到初始默认状态。", "ControlWayConfigEdit_2", "tmc-fpm-formplugin", new Object[0]);
        //弹出确认，点是则清除所选行的设置
        this.getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clean", this));
    }

    /**
     * 被confirmCallBack调用，
     * 恢复已选择行的默认值
     */
    private void cleanOrCancel(MessageBoxResult result) {
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        // Resets intensity and basis to empty and detail control to false on each selected row.
        for (int i : selectRows) {
            model.setValue("entry_controlintensity", "", i);
            model.setValue("entry_detailcontrol", false, i);
            model.setValue("entry_detailcontrolbasis", "", i);
        }
    }

    /**
     * 批量设置单据体
     */
    private void batchSetEntry(ClosedCallBackEvent closedCallBackEvent) {
        //得到map的json,解析得到map，取得对应的值设置到对应的字段上
        String jsonString = (String) closedCallBackEvent.getReturnData();
        if (EmptyUtil.isEmpty(jsonString)) {
            return;
        }
        Map resultMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        //获得所有选择行
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        for (int selectIndex : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectIndex);
            this.setStrategyConfigValue(model, dynamicObject, selectIndex, resultMap);
        }
    }

    /**
     * 设置策略配置对应的值
     */
    private void setStrategyConfigValue(IDataModel model, DynamicObject dynamicObject, int index, Map resultMap) {
        DynamicObject subjectObj = dynamicObject.getDynamicObject("entry_subjectnumber");
        String subjectFlow = subjectObj.getString("flow");
        for (Map.Entry<String, String> entry : BATCH_SET_FIELD_MAP.entrySet()) {
            //余额类科目不设置策略配置项
            if (StringUtils.equals(subjectFlow, FlowEnum.BALANCE.getValue())) {
                return;
            }
            model.setValue(entry.getKey(), resultMap.get(entry.getValue()), index);
        }
    }

    /**
     * 展示批量设置界面
     */
    private void showBatchSetForm(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        //获得所有选择行
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要批量设置的记录。", "ControlWayConfigEdit_6", "tmc-fpm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //打开批量设置界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_batchset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        if (Objects.isNull(bodySys)) {
            this.showBodySysNotification();
            return;
        }
        // The batch-set form receives the body system id under the custom parameter "bodysys".
        showParameter.getCustomParams().put("bodysys", bodySys.getPkValue());
        this.getView().showForm(showParameter);
    }

    /**
     * 展开所有
     */
    private void expandAll() {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(false, "expandall", "expandalldes");
        this.getView().setVisible(true, "closeall", "closealldes");
        //设置公式科目不可编辑
        this.disableControlIntensityForFormula();
        //是否需要整页禁用
        this.disableIfNeed();
    }

    /**
     * 页面被标记为禁用时，重新禁用所有字段
     */
    private void disableIfNeed() {
        String disable = this.getPageCache().get(DISABLE_VALUE_FOR_REFRESH);
        if (EmptyUtil.isEmpty(disable)) {
            return;
        }
        this.disnableAll();
    }

    /**
     * 关闭所有
     *
     * @param needUpdateView 是否需要更新视图
     */
    private void closeAll(boolean needUpdateView) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        if (needUpdateView) {
            treeEntryGrid.setCollapse(true);
            this.getView().updateView("treeentryentity");
        }
        //设置公式科目不可编辑
        this.disableControlIntensityForFormula();
        this.getView().setVisible(true, "expandall", "expandalldes");
        this.getView().setVisible(false, "closeall", "closealldes");
        //是否需要整页禁用
        this.disableIfNeed();
    }

    /**
     * 公式科目禁用掉‘控制强度’
     */
    private void disableControlIntensityForFormula() {
        String formulaSubject = this.getPageCache().get("FORMULA_SUBJECT");
        if (StringUtils.isEmpty(formulaSubject)) {
            return;
        }
        String[] split = formulaSubject.split(",");
        Set<Long> formulaIds = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Long subjectId = (Long) dynamicObject.getDynamicObject("entry_subjectnumber").getPkValue();
            if (formulaIds.contains(subjectId)) {
                this.getView().setEnable(Boolean.FALSE, i, "entry_controlintensity");
            }
        }
    }

    /**
     * 根据体系获取指标（即根据体系获取明细科目）
     */
    private void grabSubjectsByBodySys(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
        }
        if (Objects.isNull(newValue)) {
            this.showBodySysNotification();
            return;
        }
        this.doGrabSubjectsByBodySys((DynamicObject) newValue);
    }

    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "ControlWayConfigEdit_7", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * 处理体系变更逻辑
     */
    private void doGrabSubjectsByBodySys(DynamicObject newValue) {

        Long bodySysPkValue = (Long) newValue.getPkValue();
        //初始化细节管控维度
        this.initDetailControlBasis(bodySysPkValue);
        //获取该体系下的所有明细科目
        DynamicObjectCollection subjectsByBodySys = this.getSubjectsByBodySys(bodySysPkValue);

        //清除原有指标数据与编报组织数据
        IDataModel model = this.getModel();
        // Both entries are emptied so that rows from the previous system do not remain alongside
        // the new subjects.
        model.deleteEntryData("treeentryentity");
        model.deleteEntryData("entryentity");

        //由subjectsByBodySys，生成树形实体subjectTree
        List<SubjectTree> subjectTreeList = this.convertToSubjectTree(subjectsByBodySys);
        //将subjectTree设置进单据体
        this.setEntrySubjectsField(subjectTreeList);
        //缓存公式科目，用于展开收起操作时禁用控制强度
        this.cacheFormulaSubject(subjectTreeList);

        //初始化其他字段
        this.cleanData();
        this.closeAll(false);
    }

    /**
     * 扫描树，并缓存包含公式的科目
     */
    private void cacheFormulaSubject(List<SubjectTree> subjectTreeList) {
        Set<Long> formulaWaySubjectId = new HashSet<>(16);
        for (SubjectTree subjectTree : subjectTreeList) {
            this.hasFormulaWay(subjectTree, formulaWaySubjectId);
        }
        this.getPageCache().put("FORMULA_SUBJECT", formulaWaySubjectId.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    /**
     * 收集树中包含公式的科目.
     * 子节点为公式方式时，其父节点也一并添加至set
     */
    private boolean hasFormulaWay(SubjectTree subjectTree, Set<Long> formulaWaySubjectId) {
        boolean flag = false;
        //公式方式
        if (Objects.equals(subjectTree.getWays(), WaysEnum.FORMULA_TERM.getValue())) {
            formulaWaySubjectId.add(subjectTree.getId());
            flag = true;
        }
        List<SubjectTree> children = subjectTree.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return flag;
        }
        for (SubjectTree child : children) {
            boolean hasFormulaWay = this.hasFormulaWay(child, formulaWaySubjectId);
            if (hasFormulaWay) {
                if (formulaWaySubjectId.add(subjectTree.getId())) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 清掉报表类型、时间掌控策略与编报组织
     */
    private void cleanData() {
        IDataModel model = this.getModel();
        model.setValue("reporttype", "");
        model.setValue("periodstrategy", null);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            model.setValue("entry_reportorg", "", i);
        }
    }

    /**
     * 设置细节管控维度
     */
    private void initDetailControlBasis(Long bodySysPkValue) {
        List<Dimension> listByBodySysId = this.getDimensionListByBodySysId(bodySysPkValue);
        ComboEdit detailControlBasis = this.getControl("entry_detailcontrolbasis");
        List<ComboItem> detailControlBasisComboItemList = new ArrayList<>(listByBodySysId.size());
        for (Dimension dimension : listByBodySysId) {
            DimensionType dimType = dimension.getDimType();
            if (RULE_OUT_DIMENSION_TYPE.contains(dimType) || (dimType == DimensionType.METRIC)) {
                continue;
            }
            //细节维度判断其是否可见，且成员类型不能为日期与金额
            if (dimType == DimensionType.DETAILDIM) {
                if (!dimension.isVisible()) {
                    continue;
                }
                MemberType memberType = dimension.getMemberType();
                if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
                    continue;
                }
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dimension.getName()));
            comboItem.setValue(this.getValue(dimension));
            detailControlBasisComboItemList.add(comboItem);
        }
        detailControlBasis.setComboItems(detailControlBasisComboItemList);
    }

    /**
     * 获得维度值
     */
    private String getValue(Dimension dimension) {
        DimensionType dimType = dimension.getDimType();
        StringBuilder sb = new StringBuilder();
        if (DimensionType.DETAILDIM != dimType) {
            sb.append(dimType.getNumber()).append("#").append(dimension.getId());
        } else {
            sb.append(dimension.getDetailDimType().getNumber()).append("#").append(dimension.getId());
        }
        return sb.toString();
    }

    /**
     * 根据体系获取维度列表
     */
    private List<Dimension> getDimensionListByBodySysId(Long bodySysPkValue) {
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(bodySysPkValue);
        List<Dimension> dimensionList;
        if (Objects.isNull(fundPlanSystem) || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
            dimensionList = new ArrayList<>(2);
        }
        return dimensionList;
    }

    /**
     * 科目动态对象集合转树
     */
    private List<SubjectTree> convertToSubjectTree(Collection<DynamicObject> subjectsByBodySys) {
        List<SubjectTree> subjectTreeList = new ArrayList<>(subjectsByBodySys.size());
        //先按level从小到大排序，保证父级先于子级处理
        List<DynamicObject> dynamicObjectList = subjectsByBodySys.stream().sorted(Comparator.comparing(ControlWayConfigEdit::getLevel)).collect(Collectors.toList());
        //把父子级关系捋顺
        Map<Long, SubjectTree> subjectTreeMap = new HashMap<>(subjectsByBodySys.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            SubjectTree subjectTree = SubjectTree.getInstanceFormDynamicObject(dynamicObject);
            Long parentId = subjectTree.getParentId();
            // A row is a root when EmptyUtil.isEmpty holds for its parent id.
            if (EmptyUtil.isEmpty(parentId)) {
                subjectTreeList.add(subjectTree);
            }
            // A non-root row whose parent was not returned, for example because the parent is not
            // enabled, is attached nowhere and does not appear in the tree.
            if (subjectTreeMap.containsKey(parentId)) {
                SubjectTree parentSubjectTree = subjectTreeMap.get(parentId);
                List<SubjectTree> children = parentSubjectTree.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    children = new ArrayList<>(4);
                    parentSubjectTree.setChildren(children);
                }
                children.add(subjectTree);
            }
            subjectTreeMap.put(subjectTree.getId(), subjectTree);
        }
        return subjectTreeList;
    }

    /**
     * 设置指标单据体
     * 利用树形结构，深度遍历去设置单据体
     */
    private void setEntrySubjectsField(List<SubjectTree> subjectTreeList) {
        IDataModel model = this.getModel();
        boolean dataChanged = model.getDataChanged();
        for (SubjectTree subjectTree : subjectTreeList) {
            // Roots are appended as new top-level rows; their descendants are inserted under them
            // depth-first.
            int newEntryRow = model.createNewEntryRow("treeentryentity");
            this.setValue(model, subjectTree, newEntryRow);
            List<SubjectTree> children = subjectTree.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                this.createChildrenEntryAndSet(children, newEntryRow);
            }
        }
        if (!dataChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * 创建节点与给子节点的字段赋值
     *
     * @param children    子节点
     * @param parentIndex 父级的下标
     */
    private void createChildrenEntryAndSet(List<SubjectTree> children, int parentIndex) {
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        IDataModel model = this.getModel();
        for (SubjectTree subjectTree : children) {
            int insertEntryRow = model.insertEntryRow("treeentryentity", parentIndex);
            this.setValue(model, subjectTree, insertEntryRow);
            List<SubjectTree> childList = subjectTree.getChildren();
            if (CollectionUtils.isNotEmpty(childList)) {
                this.createChildrenEntryAndSet(childList, insertEntryRow);
            }
        }
    }

    /**
     * 给单据体设值
     */
    private void setValue(IDataModel model, SubjectTree subjectTree, int newEntryRow) {
        //指标
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_subjectnumber", subjectTree.getId(), newEntryRow);
        //科目流向
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_subjectflow", subjectTree.getFlow(), newEntryRow);
    }

    /**
     * 根据体系获取已启用的{@link DimensionType#SUBJECTS}维度成员
     */
    private DynamicObjectCollection getSubjectsByBodySys(Long bodySysPkValue) {
        String selectFields = String.join(",", "id", "number", "name", "level", "flow", "parent", "ways");
        QFilter qFilter = new QFilter("bodysysmanage", "=", bodySysPkValue)
                .and("dimtype", "=", DimensionType.SUBJECTS.getNumber())
                .and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("fpm_membersubject", selectFields, new QFilter[]{qFilter}, "sortcode");
    }

    private static int getLevel(DynamicObject dynamicObject) {
        return dynamicObject.getInt("level");
    }

    /**
     * 初始化F7
     */
    private void initF7() {
        //设置体系
        this.bodySysF7Model();
        //设置报表类型
        this.reportTypeF7Model();
        //设置编报组织
        this.reportOrgModel();
    }

    /**
     * 设置编报组织，使其可选择编报主体
     */
    private void reportOrgModel() {
        BasedataEdit modelBE = this.getControl("entry_reportorg");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 获取分录中已选择的编报组织
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Object> idList = entryEntity.stream().map((dynamicObject) -> {
                return dynamicObject.getDynamicObject("entry_reportorg");
            }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());

            String appId = this.getView().getFormShowParameter().getAppId();
            QFilter filter = new QFilter("bodysystem", "=", bodySys.getPkValue());
            filter.and(new QFilter("dimtype", "=", DimensionType.ORG.getNumber()));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(ModelHelper.getOrgAuthWithCheckManagerFilter(appId, "fpm_controlwayconfig"));
            filter.and(new QFilter("id", "not in", idList));
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));
            //修改f7列表名称
            showParameter.setCaption(ResManager.loadKDString("编报主体", "ControlWayConfigEdit_3", "tmc-fpm-formplugin", new Object[0]));
        });
    }


    /**
     * If the user can see the system, org members are filtered by system, enabled state and
     * dimension type; otherwise the members are matched by caporg or relcaporg against authorized
     * org ids, or by the system, together with an enabled-org filter.
     */
    private QFilter[] getqFilter(DynamicObject bodySys) {

        QFilter authQFilter = ModelHelper.getAuthQFilter();
        authQFilter.and(new QFilter("id", "=", bodySys.getPkValue()));
        boolean exists = QueryServiceHelper.exists("fpm_bodysysmanage", new QFilter[]{authQFilter});
        //有体系权限时，根据体系过滤就行了
        if (exists) {
            QFilter qFilter = new QFilter("bodysystem", "=", bodySys.getPkValue())
                    .and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("dimtype", "=", DimensionType.ORG.getNumber()));
            return new QFilter[]{qFilter};
        }
        // 体系-管理用户
        DynamicObject bodySysObj = FpmDataServiceHelper.getBodySystemByCache((Long) bodySys.getPkValue());
        DynamicObjectCollection dynamicObjectCollection = bodySysObj.getDynamicObjectCollection("usermanage");
        List<Object> userIdList = dynamicObjectCollection.stream().map(dynamicObject -> {
            return dynamicObject.getPkValue();
        }).collect(Collectors.toList());
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgList = userIdList.stream().map(userObjId -> {
            // 处理获取组织权限
            return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig", "47150e89000000ac");
        }).flatMap(Collection::stream).collect(Collectors.toList());


        QFilter qFilter = new QFilter("caporg", "in", authOrgList)
                .or("relcaporg", "in", authOrgList)
                .or("bodysystem", "=", bodySys.getPkValue());
        QFilter orgFilter = new QFilter("dimtype", "=", DimensionType.ORG.getNumber())
                .and("enable", "=", "1");
        return new QFilter[]{qFilter, orgFilter};

    }


    /**
     * 设置报表类型，使其可以选择启用，且被体系申请启用的报表类型
     */
    private void reportTypeF7Model() {
        BasedataEdit modelBE = this.getControl("reporttype");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            bodySys = FpmDataServiceHelper.getBodySystemByCache((Long) bodySys.getPkValue());
            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
            List<Object> objectList = dynamicObjectCollection.stream().filter((dynamicObject) -> {
                return StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"));
            }).map((dynamicObject) -> {
                return dynamicObject.get("rerporttype.id");
            }).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", objectList).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 设置体系，使其可以选择有权限的体系
     */
    private void bodySysF7Model() {
        BasedataEdit modelBE = this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // 处理获取组织权限
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig", "47150e89000000ac");

            QFilter qFilter = new QFilter("caporg", "in", authOrgList).or("relcaporg", "in", authOrgList);
            QFilter orgFilter = new QFilter("dimtype", "=", DimensionType.ORG.getNumber());
            // 通过条件找到对应的成员集合
            DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_member", "bodysystem", new QFilter[]{orgFilter, qFilter});
            // 获取成员集合中对应的体系集合
            List<Object> bodySysIdList = queryResult.stream().map(dynamicObject -> {
                return dynamicObject.get("bodysystem");
            }).filter(Objects::nonNull).collect(Collectors.toList());
            // 启用状态
            QFilter filter = new QFilter("id", "in", bodySysIdList).and(new QFilter("enable", "=", "1"));
            authQFilter.or(filter);
            // 将过滤条件更新到展示参数中
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 树视图数据结构
     */
    static class SubjectTree {
        private Long id;
        //父级id
        private Long parentId;
        private String number;
        private String name;
        private int level;
        private String flow;
        //子级科目树
        private List<SubjectTree> children;
        //方式
        private String ways;

        public SubjectTree() {
        }

        public SubjectTree(Long id, Long parentId, String number, String name, Integer level, String flow, String ways) {
            this.id = id;
            this.parentId = parentId;
            this.number = number;
            this.name = name;
            this.level = level;
            this.flow = flow;
            this.ways = ways;
        }

        /**
         * Reads the same columns that getSubjectsByBodySys selects; "parent" is read with getLong,
         * so the parent id comes back as a number even when no parent is set.
         */
        public static SubjectTree getInstanceFormDynamicObject(DynamicObject dynamicObject) {
            long parentId = dynamicObject.getLong("parent");
            Long id = dynamicObject.getLong("id");
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            int level = dynamicObject.getInt("level");
            String flow = dynamicObject.getString("flow");
            String ways = dynamicObject.getString("ways");
            return new SubjectTree(id, parentId, number, name, level, flow, ways);
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public List<SubjectTree> getChildren() {
            return children;
        }

        public void setChildren(List<SubjectTree> children) {
            this.children = children;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getFlow() {
            return flow;
        }

        public void setFlow(String flow) {
            this.flow = flow;
        }

        public String getWays() {
            return ways;
        }

        public void setWays(String ways) {
            this.ways = ways;
        }

    }
}
