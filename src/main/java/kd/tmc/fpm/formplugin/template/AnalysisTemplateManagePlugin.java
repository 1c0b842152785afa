/*
 * Drives the form that configures an analysis or statistic template: a fund plan system (the
 * "model" field), a dimension settings entry and a metric entry. When a new template is created or
 * bound, the plugin loads the system's dimensions through DimensionRepository and builds one row
 * per non-metric dimension plus a preset plan-amount metric row; existing templates instead get
 * their enable states restored row by row. propertyChanged sends each edited field to a handler
 * that cascades defaults and keeps cross-row rules, such as at most one row with amount detail
 * tracing and one default sort row. Save checks the chosen members against the system's current
 * members, release runs save first, and F7 listeners registered in registerListener narrow every
 * selection list to the chosen system and current row.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.helper.TemplateHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description：分析模板配置页面动态表单插件
 */
public class AnalysisTemplateManagePlugin extends AbstractBasePlugIn {

    /**
     * 体系维度仓库
     */
    DimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Runs for a new template. The combo lists are reset and the release buttons hidden first. The
     * system id comes from the parent page cache, and every path ends by setting templateuses to
     * the analysis value without marking the form dirty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension location list depends on templatetype, so these resets use whatever
        // template type the new record starts with.
        resetTemplateUses();
        resetDimMemberScope();
        resetDimLocationType();
        hideReleaseBtn();

        // Without a parent view nothing preselects the system, and only the template use is
        // defaulted at the end.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // 父页面缓存中的体系id
            String modelId = parentView.getPageCache().get("TEMPLATE_CONFIG_MODEL_ID_KEY");
            // With no cached id, the system stays empty and the template use is still defaulted
            // before returning.
            if (modelId == null) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "templateuses", TemplateUsesEnum.ANALYSIS.getValue());
                return;
            }

            // The cached value can be a bracketed list; only its first id is kept. For example
            // "[101, 202]" becomes "101, 202", splits into "101" and " 202", and trims to "101".
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // A non-numeric value such as "abc" or an empty string is ignored. The system stays
            // unset and only the template use is defaulted.
            if (!StringUtils.isNumeric(modelId)) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "templateuses", TemplateUsesEnum.ANALYSIS.getValue());
                return;
            }

            // 体系和维度
            getModel().setValue("model", modelId);
            // Rows left over from creation are dropped once the system is set. For a non-copied
            // new template, afterBindData then rebuilds them from the loaded system through
            // doGetDim.
            getModel().deleteEntryData("dimsettingentry");
        }
        // Written with setValWithoutDataChanged, so this default alone does not leave the new form
        // marked as modified.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "templateuses", TemplateUsesEnum.ANALYSIS.getValue());
    }

    /**
     * Besides the toolbar listeners, this attaches the before-F7 filters for member,
     * default-filter, system and metric fields. Most of them read the current model and row only
     * when the selection list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two toolbars reach itemClick and beforeItemClick below; buttons elsewhere are
        // not seen by this plugin.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap4");
        initF7();
    }

    /**
     * Only bar_reset is handled. It rebuilds the dimension rows from the currently selected system
     * while keeping the settings of rows whose dimension still exists.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_reset":
                // The system value may be null; resetDim then shows the choose-a-system tip
                // instead of rebuilding.
                resetDim((DynamicObject) this.getModel().getValue("model"));
                break;
            default:
        }
    }

    /**
     * Cancelling here stops the metric-row delete before it runs whenever couldBeDeleted refuses
     * it.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Deleting a metric row is guarded so the preset plan-amount row created by initMetric
            // cannot be removed.
            case "deleteentryformetric":
                if (!couldBeDeleted()) {
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * 判断是否可以删除
     */
    private boolean couldBeDeleted() {
        // Checks only the current row of metricentry, that is, the row the delete button applies
        // to. It returns false and shows an error when that row is flagged preset.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("metricentry");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("metricentry");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        // The preset flag is set only by initMetric on the plan-amount row, so user-added metric
        // rows can always be deleted.
        boolean isPreset = dynamicObject.getBoolean("preset");
        if (isPreset) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "不允许删除预置指标，请确认。", "AnalysisTemplateManagePlugin_8", "tmc-fpm-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Runs after the form is bound. With no system selected it only hides the release buttons. A
     * new template that was not copied gets its rows built from the system. Every other case keeps
     * the stored rows and reapplies the per-row enable rules that the platform does not keep
     * between binds. In both cases the status field is set last.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideReleaseBtn();

        IDataModel model = this.getModel();
        Object modelVal = model.getValue("model");
        // Every later step needs a loaded FundPlanSystem, so an empty system stops here with the
        // rows as they are.
        if (Objects.isNull(modelVal)) {
            return;
        }
        DynamicObject system = (DynamicObject) modelVal;
        Long primaryKey = (Long) system.getPkValue();
        // The system is loaded from the repository here, so dimension and metric rows reflect the
        // system's current setup, not what was saved with the template.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(primaryKey);

        // TEMPLATE_COPY_FLAG equal to "1" in the parent cache marks a form opened by copying a
        // template. Such a form is in ADDNEW status but already holds rows worth keeping.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 从模板复制创建时虽为新增状态，但不初始化维度和指标
        IFormView parentView = this.getView().getParentView();
        String flag = null;
        if (parentView != null) {
            flag = parentView.getPageCache().get("TEMPLATE_COPY_FLAG");
        }
        // Example: a fresh new form with flag null rebuilds both entries. A copied form (flag "1")
        // or an edit form (status not ADDNEW) goes to the restore branch.
        if ((status == OperationStatus.ADDNEW) && !"1".equals(flag)) {
            doGetDim(fundPlanSystem);
            initMetric(fundPlanSystem);

        } else {
            //获取字段下拉框
            resetTemplateUses();
            // The combo lists are rebuilt in the restore branch as well, since the location list
            // drops the row option for detail templates.
            resetDimMemberScope();
            resetDimLocationType();
            //维度分录,禁用字段
            DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
            // Records the row index of the row that has the default sort item and of the row that
            // has tracing on. If several rows have one set, the last row wins.
            Map<String, Integer> mutexOptionMap = new HashMap<>();
            for (int i = 0; i < dimSets.size(); i++) {
                DynamicObject dynamicObject = dimSets.get(i);
                Dimension dimension = this.getDimension(dynamicObject);
                // Rows of standard dimensions get dimnumber refreshed from the dimension record
                // without marking the form dirty. Detail plan field rows keep the value they were
                // saved with.
                if (dimension.getDimType() != DimensionType.DETAILDIM) {
                    //维度保持数据不变
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                            "dimnumber", dimension.getNumber(), i);
                }
                // The stored row values, not defaults, go into disableDimEntryField, so locks
                // match what the user saved.
                String dimLocation = dynamicObject.getString("type");
                boolean isOpen = dynamicObject.getBoolean("isopen");
                boolean isDefaultSortItem = dynamicObject.getBoolean("isdfsortitem");
                boolean isHide = dynamicObject.getBoolean("ishide");
                boolean isDimFilter = dynamicObject.getBoolean("dimfilterdim");
                String memberScope = dynamicObject.getString("dimmemberscope");
                String level = dynamicObject.getString("level");
                // Each row's fields are disabled according to its dimension type, location, scope,
                // level and flags. See disableDimEntryField for the individual rules.
                disableDimEntryField(dimension, i, dimLocation, isOpen, isHide, isDimFilter, memberScope, level);
                // Only one row may hold each mutex option. Its index is remembered so
                // disableMutexOption can lock the same checkbox on all other rows.
                if (isDefaultSortItem){
                    mutexOptionMap.put("isdfsortitem", i);
                }
                if (isOpen){
                    mutexOptionMap.put("isopen", i);
                }
            }
            // Runs after the loop because it needs the final indexes of both options.
            disableMutexOption(mutexOptionMap, dimSets);
            //指标分录
            DynamicObjectCollection metricSets = model.getEntryEntity("metricentry");
            // Metric rows whose member has the plan-amount preset type are locked again; others
            // stay editable.
            for (int i = 0; i < metricSets.size(); i++){
                DynamicObject metricDO = metricSets.get(i);
                // The type is read through the newmetrictype reference, so an empty member gives a
                // null type and no lock.
                String metricType = metricDO.getString("newmetrictype.metricpresettype");
                this.disableMetricEntryField(metricType, i);
            }
            // The copy flag is cleared once consumed, so a later bind from the same parent is
            // treated as a normal new or edit form.
            if (parentView != null) {
                parentView.getPageCache().put("TEMPLATE_COPY_FLAG", "0");
            }
            // The template use and type become read-only once the template exists. This matches
            // the lock applied after a successful save in afterDoOperation.
            this.getView().setEnable(false, "templateuses", "templatetype");
        }
        // Runs on both branches, so the status shown is always the audited value after binding.
        this.updateStatus();
    }

    /**
     * Disables the mutex checkboxes on every row except the owner. Example: isdfsortitem owned by
     * row 2 in a four-row entry disables it on rows 0, 1 and 3; the two options are handled
     * independently.
     */
    private void disableMutexOption(Map<String, Integer> mutexOptionMap, DynamicObjectCollection dimSets){
        if (mutexOptionMap.isEmpty()){
            return;
        }
        // An empty map means neither option is set anywhere, and all rows keep the enable state
        // from disableDimEntryField.
        for (int i = 0; i < dimSets.size(); i++){
            //默认排序禁用
            if (mutexOptionMap.containsKey("isdfsortitem") && (mutexOptionMap.get("isdfsortitem") != i)){
                // The boxed index from the map is unboxed before comparison with the loop counter,
                // so values match numerically.
                this.getView().setEnable(false, i, "isdfsortitem");
            }
            //开启追溯禁用
            if (mutexOptionMap.containsKey("isopen") && (mutexOptionMap.get("isopen") != i)){
                this.getView().setEnable(false, i, "isopen");
            }
        }
    }

    /**
     * Forces the status field to the audited value while keeping the previous dirty flag, so the
     * forced value alone never makes the form look modified.
     */
    private void updateStatus() {
        boolean isDataChange = getModel().getDataChanged();
        // This setValue goes through the normal model path, which could mark data changed; the
        // next line puts the earlier flag back.
        getModel().setValue("status", BillStatusEnum.AUDIT.getValue());
        getModel().setDataChanged(isDataChange);
    }

    /**
     * Rebuilds the metric entry from the system's metric dimension. All existing metric rows are
     * dropped first. At most one row is added, filled with the first member whose template metric
     * type is plan amount.
     */
    private void initMetric(FundPlanSystem fundPlanSystem) {
        IDataModel model = getModel();
        // Existing metric rows are removed even if the system has no metric members, leaving the
        // entry empty.
        model.deleteEntryData("metricentry");

        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        // No metric dimension, or one without members, leaves the metric entry empty.
        if (metricDim == null || CollectionUtils.isEmpty(metricDim.getAllDimMemberList())) {
            return;
        }

        // The row is created before the plan-amount member is searched for, so a system without a
        // plan-amount member ends with one blank metric row.
        int newEntryRow = model.createNewEntryRow("metricentry");
        // Members are cast to MetricMember to read their template metric type; findFirst keeps
        // list order, so the first plan-amount member found is used.
        Optional<MetricMember> planAmt = metricDim.getAllDimMemberList().stream().map(MetricMember.class::cast).filter(
                metricMember1 -> metricMember1.getTemplateMetricType() == TemplateMetricType.PLANAMT).findFirst();

        IFormView view = this.getView();
        // The preset row gets the metric type code and member id, is marked preset (which blocks
        // deletion) and is on by default filter.
        if (planAmt.isPresent()) {
            MetricMember metricMember = planAmt.get();
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "metrictype", metricMember.getTemplateMetricType().getCode(), newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "newmetrictype", metricMember.getId(), newEntryRow);
            // preset true is what couldBeDeleted checks, so this row cannot be removed from the
            // toolbar.
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "preset", true, newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dffilter", true, newEntryRow);
            // The plan-amount row's formula, member, preset and default-filter fields are locked
            // right away.
            disableMetricEntryField(metricMember.getTemplateMetricType().getCode(), newEntryRow);
        }
    }

    /**
     * Called when the system, template type or template use changes. It rebuilds both entries from
     * scratch, so any row edits made before the change are discarded.
     */
    private void initEntry() {
        IDataModel model = this.getModel();
        Object modelVal = model.getValue("model");
        // Clearing the system empties both entries instead of leaving rows from the previous
        // system.
        if (Objects.isNull(modelVal)) {
            model.deleteEntryData("dimsettingentry");
            model.deleteEntryData("metricentry");
            return;
        }
        // The primary key is cast to Long for the repository; the system reference comes from the
        // model's base data field.
        DynamicObject system = (DynamicObject) modelVal;
        Long primaryKey = (Long) system.getPkValue();
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(primaryKey);
        // Dimensions are rebuilt before metrics. settingUpField reads templatetype and
        // templateuses, so these must already hold their new values.
        doGetDim(fundPlanSystem);
        initMetric(fundPlanSystem);

        // 统计明细模板不作为默认查询模板
        if (Objects.equals(TemplateUsesEnum.STATISTIC.getValue(), getModel().getValue("templateuses"))
                && Objects.equals(TemplateTypeEnum.DETAIL.getValue(), getModel().getValue("templatetype"))) {
            // A statistic detail template never serves as the default query template, so the flag
            // is turned off after the rebuild.
            getModel().setValue("dfquerytpl", false);
        }

    }

    /**
     * 维度获取逻辑
     */
    private void doGetDim(FundPlanSystem fundPlanSystem) {
        // Clears the dimension entry and adds one row per non-metric dimension of the system in
        // getDimensionScore order. A null system or empty list leaves the entry empty.
        List<Dimension> dimensionList;
        // The assignment inside the condition stores getDimList; if it is empty or the system is
        // null, an empty list is used so the stream below adds nothing.
        if (fundPlanSystem == null || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
            dimensionList = new ArrayList<>(2);
        }

        IDataModel model = this.getModel();
        // Old rows are always dropped first, so repeated calls never duplicate rows.
        model.deleteEntryData("dimsettingentry");
        // Metric dimensions go to the metric entry, not here. The sort is stable on this ordered
        // stream, so dimensions with the same score keep the system's order.
        dimensionList.stream().filter(dimension -> dimension.getDimType() != DimensionType.METRIC)
                .sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore))
                .forEach(this::settingUpField);
    }

    /**
     * Rebuilds the dimension entry for the given system while keeping the user's settings for
     * dimensions that already had rows. New dimensions get default rows, and rows for dimensions
     * no longer in the system disappear.
     */
    private void resetDim(DynamicObject system) {
        if (system == null) {
            showBodySysNotification();
            return;
        }

        DimensionRepository dimensionRepository = new DimensionRepository();
        // The system is reloaded here, so dimensions added to or removed from the system since the
        // template was built are picked up.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long) system.getPkValue());
        List<Dimension> dimensionList = fundPlanSystem.getDimList();
        // The current rows are taken into a separate list before the entry is cleared, so their
        // settings can still be read and copied back.
        List<DynamicObject> dimSets = new ArrayList<>(this.getModel().getEntryEntity("dimsettingentry"));
        // The entry is cleared even when the system turns out to have no dimensions; in that case
        // it stays empty.
        this.getModel().deleteEntryData("dimsettingentry");
        if (CollectionUtils.isEmpty(dimensionList)) {
            return;
        }

        // With no previous rows this behaves like doGetDim and adds default rows in score order.
        if (CollectionUtils.isEmpty(dimSets)) {
            dimensionList.stream().filter(dimension -> dimension.getDimType() != DimensionType.METRIC)
                    .sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore))
                    .forEach(this::settingUpField);
        } else {
            // Maps a dimension id to its old row. Rows without dimbd are skipped; if two rows
            // share a dimension, the later row's settings win.
            Map<Long, DynamicObject> dimTypeMap = new HashMap<>();
            dimSets.forEach(dimSet -> {
                DynamicObject dimSetDynamicObject = dimSet.getDynamicObject("dimbd");
                if (dimSetDynamicObject != null) {
                    Long dimId = (Long) dimSetDynamicObject.getPkValue();
                    dimTypeMap.put(dimId, dimSet);
                }
            });
            // The order comes from the system's dimensions, not the old rows, so reset also puts
            // rows back into score order.
            dimensionList.stream().filter(dimension -> dimension.getDimType() != DimensionType.METRIC).
                    sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore)).forEach(dimension -> {
                // Example: old rows for Org and Subject, system now has Org, Currency and Subject.
                // Org and Subject rows are copied and Currency gets a fresh default row.
                if (dimTypeMap.containsKey(dimension.getId())) {
                    DynamicObject dimDO = dimTypeMap.get(dimension.getId());
                    copyAndSaveField(dimDO);
                } else {
                    settingUpField(dimension);
                }
            });
        }
    }

    /**
     * Recreates a dimension row from an old row's values, then reapplies the lock rules for that
     * row. It mirrors settingUpField but takes every value from the old row.
     */
    private void copyAndSaveField(DynamicObject dimDO) {
        IDataModel model = this.getModel();
        String templateType = (String) model.getValue("templatetype");
        String dimType = dimDO.getString("dimnumber");
        boolean isDetail = TemplateTypeEnum.DETAIL.getValue().equals(templateType);
        // Rows whose dimnumber equals the detail-dimension number are not carried into a
        // non-detail template, in line with settingUpField skipping detail fields there.
        if (DimensionType.DETAILDIM.getNumber().equals(dimType) && !isDetail) {
            return;
        }
        // The new row is appended, so rows come out in the order resetDim visits the dimensions.
        int newEntryRow = model.createNewEntryRow("dimsettingentry");
        IFormView view = this.getView();
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbdtype", dimDO.getString("dimbdtype"), newEntryRow);
        // dimbd and dim are both set from the old row's dimbd key, so the row points at the same
        // record in both fields.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbd", dimDO.getDynamicObject("dimbd").getPkValue(), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dim", dimDO.getDynamicObject("dimbd").getPkValue(), newEntryRow);
        String level = dimDO.getString("level");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "level", level, newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimnumber", dimDO.getString("dimnumber"), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isdetaildim", dimDO.getBoolean("isdetaildim"), newEntryRow);
        String dimLocation = dimDO.getString("type");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "type", dimLocation, newEntryRow);
        String memberScope = dimDO.getString("dimmemberscope");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimmemberscope", memberScope, newEntryRow);
        boolean isDimFilter = dimDO.getBoolean("dimfilterdim");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimfilterdim", isDimFilter, newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "plantemplatemember", dimDO.getDynamicObjectCollection("plantemplatemember"), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "defaultfilter", dimDO.getDynamicObjectCollection("defaultfilter"), newEntryRow);
        boolean isOpen = dimDO.getBoolean("isopen");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isopen", isOpen, newEntryRow);
        boolean isHide = dimDO.getBoolean("ishide");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "ishide", isHide, newEntryRow);
        // The dimension is rebuilt from the old row through getDimension, so detail-field and
        // main-dimension rules match the record the row refers to.
        this.disableDimEntryField(this.getDimension(dimDO), newEntryRow, dimLocation, isOpen, isHide, isDimFilter, memberScope, level);
    }

    /**
     * Adds one default row for a dimension of the loaded system and applies the defaults for
     * location, member scope, level and filter flags. Each field is written without marking data
     * changed, and the dirty flag is cleared at the end.
     */
    private void settingUpField(Dimension dimension) {
        if (dimension == null) {
            return;
        }
        // Dimensions with a detail type that are set invisible on the system never get a row.
        if (dimension.getDetailDimType() != null && !dimension.isVisible()) {
            return;
        }
        IDataModel model = this.getModel();
        String templateType = (String) model.getValue("templatetype");
        DimensionType dimType = dimension.getDimType();
        // A detail template and a fixed template get different defaults. Example: a Period
        // dimension goes to the column with an empty level in a detail template, and to the column
        // with level one in a fixed template.
        boolean isDetail = TemplateTypeEnum.DETAIL.getValue().equals(templateType);
        String dimBdType;
        // Detail plan fields exist only in detail templates; their rows reference
        // fpm_detailplanfields instead of fpm_dimension.
        if (dimType == DimensionType.DETAILDIM) {
            // 明细计划字段不支持固定模板
            if (!isDetail) {
                return;
            }
            dimBdType = "fpm_detailplanfields";
        } else {
            dimBdType = "fpm_dimension";
        }
        // The row is created only after the skip checks, so skipped dimensions never leave empty
        // rows.
        int newEntryRow = model.createNewEntryRow("dimsettingentry");
        IFormView view = this.getView();
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbdtype", dimBdType, newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbd", dimension.getId(), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dim", dimension.getId(), newEntryRow);
        // Detail templates leave level empty; fixed templates start at level one, which
        // disableDimEntryField treats as "1" when locking the subtotal.
        String level = isDetail ? "" : DimLevelEnum.ONE.getValue().toString();
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "level", level, newEntryRow);
        // Detail-field rows keep dimnumber null; checkDimMember and other code use an empty
        // dimnumber to recognise detail-field rows.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimnumber", dimType == DimensionType.DETAILDIM ? null : dimension.getNumber(), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isdetaildim", dimType == DimensionType.DETAILDIM, newEntryRow);
        // The location comes from getDimLocation and can be null for types it does not map, such
        // as the account type in a fixed template.
        String dimLocation = this.getDimLocation(dimension);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "type", dimLocation, newEntryRow);

        String memberScope;
        boolean isDimFilter = false;
        // 条件过滤
        if (DimLocation.PAGE.getNumber().equals(dimLocation) ||
                dimType == DimensionType.ORG || dimType == DimensionType.PERIOD) {
            // Example: Currency in a fixed template lands on the page, so it gets
            // select-when-viewing; Subject on the row gets fixed member. Org and Period always get
            // select-when-viewing, wherever they are placed.
            memberScope = DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue();
        } else {
            memberScope = DimensionMemberScopeEnum.FIXED_MEMBER.getValue();
        }
        // Detail fields get neither a member scope nor dimension filtering, so their dimfilterdim
        // stays false.
        if (dimType != DimensionType.DETAILDIM) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimmemberscope", memberScope, newEntryRow);
            isDimFilter = true;
        }

        // Written for every row, so detail fields explicitly carry false instead of an empty
        // value.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimfilterdim", isDimFilter, newEntryRow);

        // 统计明细模板默认以组织维度作为默认排序项，其余维度禁用
        if (isDetail && TemplateUsesEnum.STATISTIC.getValue().equals(model.getValue("templateuses"))) {
            // In a statistic detail template only organisation-type dimensions become the default
            // sort item; every other row has the checkbox locked at creation.
            if (dimension.getDimType().isOrgDim()) {
                TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isdfsortitem", true, newEntryRow);
            } else {
                this.getView().setEnable(false, newEntryRow, "isdfsortitem");
            }
        }

        // Newly built rows start with tracing off and not hidden, and these values decide the
        // initial locks.
        this.disableDimEntryField(dimension, newEntryRow, dimLocation, false, false, isDimFilter, memberScope, level);
        // Row building is a setup step, so the form is reset to unchanged after each default row.
        model.setDataChanged(false);
    }

    /**
     * Picks the default location of a new row. Detail templates put every dimension in the column.
     * Fixed templates choose by type and return null for types not listed.
     */
    private String getDimLocation(Dimension dimension) {
        String templateType = (String) this.getModel().getValue("templatetype");
        DimensionType dimType = dimension.getDimType();
        // 明细模板维度均在列维
        if (TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            // A detail template has no row location at all; resetDimLocationType also drops that
            // option for it.
            return DimLocation.COL.getNumber();
        }

        // Mapping for fixed templates: Subject goes to row; Org, Company, Settlement type, Custom
        // and Currency go to the page; Period goes to the column.
        switch (dimType) {
            case SUBJECTS:
                return DimLocation.ROW.getNumber();
            case ORG:
            case COMPANY:
            case SETTLEMENT_TYPE:
            case CUSTOM:
            case CURRENCY:
                return DimLocation.PAGE.getNumber();
            case PERIOD:
                return DimLocation.COL.getNumber();
            default:
        }

        // Reached by types not in the switch; the row's type then stays empty.
        return null;
    }

    /**
     * 维度分录字段禁用
     */
    private void disableDimEntryField(Dimension dimension, int rowIndex, String dimLocation,
            boolean isOpen, boolean isHide, boolean isDimFilter, String memberScope, String level) {
        // Only disables fields, apart from the member scope on page rows and the total-row
        // checkbox, whose enable state it can also turn on. The blocks run in order, so a later
        // block overrides an earlier one for the same field. Shared by bind, reset and new-row
        // paths, so each path ends with the same locks for the same row values.
        DimensionType dimType = dimension.getDimType();
        // 控制成员枚举范围
        if ((isOpen || !DimLocation.PAGE.getNumber().equals(dimLocation)) && dimType != DimensionType.ORG && dimType != DimensionType.PERIOD) {
            // The scope stays editable only on page rows without tracing, or for Org and Period.
            // Example: Subject on the row is locked; Currency on the page without tracing is not.
            this.getView().setEnable(false, rowIndex, "dimmemberscope");
        }

        // 成员值范围
        if (!DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope)) {
            // Members can be picked only with a fixed member scope; select-when-viewing and empty
            // scope lock the member list.
            this.getView().setEnable(false, rowIndex, "plantemplatemember");
        }
        // A hidden dimension cannot change location, dimension filtering or default sort.
        if (isHide) {
            this.getView().setEnable(false, rowIndex, "type");
            this.getView().setEnable(false, rowIndex, "dimfilterdim");
            this.getView().setEnable(false, rowIndex, "isdfsortitem");
        }

        // 默认过滤
        if (!isDimFilter) {
            // Without dimension filtering the default filter is both locked and cleared, so no
            // stale default survives.
            this.getView().setEnable(false, rowIndex, "defaultfilter");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "defaultfilter", null, rowIndex);
        }

        // Read here because the subtotal rule below differs for detail templates.
        String templateType = (String) getModel().getValue("templatetype");

        // Detail plan fields have no location, level, members, scope, filter or tracing to edit.
        // The plan-amount field additionally cannot be hidden or used as the default sort.
        if (dimType == DimensionType.DETAILDIM) {
            this.getView().setEnable(false, rowIndex, "type");
            this.getView().setEnable(false, rowIndex, "level");
            this.getView().setEnable(false, rowIndex, "plantemplatemember");
            this.getView().setEnable(false, rowIndex, "dimmemberscope");
            this.getView().setEnable(false, rowIndex, "dimfilterdim");
            this.getView().setEnable(false, rowIndex, "defaultfilter");
            this.getView().setEnable(false, rowIndex, "isopen");
            if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                this.getView().setEnable(false, rowIndex, "ishide");
                this.getView().setEnable(false, rowIndex, "isdfsortitem");
            }
        }

        // 组织 期间 科目 币别
        if (Arrays.asList(DimensionType.ORG, DimensionType.PERIOD, DimensionType.SUBJECTS, DimensionType.CURRENCY)
                .contains(dimType)) {
            // Org, Period, Subject and Currency are core dimensions and can never be hidden.
            this.getView().setEnable(false, rowIndex, "ishide");
        }
        // 科目 币别 页面维都禁用包含小计
        // 明细模板未开启金额明细追溯的维度、第1级的维度也禁用包含小计
        if (DimensionType.SUBJECTS == dimType || DimensionType.CURRENCY == dimType
                || DimLocation.PAGE.getNumber().equals(dimLocation)
                || (!isOpen && TemplateTypeEnum.DETAIL.getValue().equals(templateType))
                || "1".equals(level)
        ) {
            // Subtotals are locked for Subject, Currency, any page row, detail-template rows
            // without tracing, and rows at level "1".
            this.getView().setEnable(false, rowIndex, "containsubtotal");
        }

        // Period has no member scope or default filter to choose, whatever its location.
        if (DimensionType.PERIOD == dimType) {
            this.getView().setEnable(false, rowIndex, "dimmemberscope");
            this.getView().setEnable(false, rowIndex, "defaultfilter");
        }

        // Page rows have no level. Their scope is editable only in analysis templates and not for
        // Period. This setEnable overrides the scope lock set earlier in this method.
        if (DimLocation.PAGE.getNumber().equals(dimLocation)) {
            this.getView().setEnable(false, rowIndex, "level");
            String templateUses = (String) getModel().getValue("templateuses");
            // Example: Currency on the page in an analysis template gets an editable scope; the
            // same row in a statistic template does not.
            boolean enableScope = TemplateUseType.ANALYSIS.getNumber().equals(templateUses) && DimensionType.PERIOD != dimType;
            this.getView().setEnable(enableScope, rowIndex, "dimmemberscope");
            this.getView().setEnable(false, rowIndex, "isdfsortitem");
            // The level value is cleared on page rows, not only locked.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "level", null, rowIndex);
        }

        // 列维 是否开启追溯/作为默认排序项
        if (!DimLocation.COL.getNumber().equals(dimLocation)) {
            // Tracing and default sort apply only to column rows; any other location, including
            // null, locks both.
            this.getView().setEnable(false, rowIndex, "isopen");
            this.getView().setEnable(false, rowIndex, "isdfsortitem");
        }
        // The total-row checkbox is enabled only for dimensions with the amount member type. A
        // missing member type, which main dimensions converted without members may have, locks it.
        if (dimension.getMemberType() != null) {
            this.getView().setEnable(dimension.getMemberType() == MemberType.AMOUNT, rowIndex, "totalrow");
        }else {
            this.getView().setEnable(false, rowIndex, "totalrow");
        }

    }

    /**
     * 指标分录字段禁用
     */
    private void disableMetricEntryField(String type, int newEntryRow) {
        // Only the plan-amount metric row is locked; other types stay fully editable.
        if (TemplateMetricType.PLANAMT.getCode().equals(type)) {
            this.getView().setEnable(false, newEntryRow, "computeformula");
            this.getView().setEnable(false, newEntryRow, "newmetrictype");
            this.getView().setEnable(false, newEntryRow, "preset");
            this.getView().setEnable(false, newEntryRow, "dffilter");
        }
    }

    /**
     * Sort key for new rows: Org 1, Currency 2, Period 3, Subject 4,
     * Company/Settlement/Custom/Account type 5, detail fields 6. Any other type scores 0 and comes
     * first.
     */
    private static int getDimensionScore(Dimension dimension) {
        DimensionType dimType = dimension.getDimType();

        switch (dimType) {
            case SUBJECTS:
                return 4;
            case CURRENCY:
                return 2;
            case PERIOD:
                return 3;
            case ORG:
                return 1;
            case COMPANY:
            case SETTLEMENT_TYPE:
            case CUSTOM:
            case ACCOUNTTYPE:
                return 5;
            case DETAILDIM:
                return 6;
            default:
        }

        // Types not in the switch, including the metric type filtered out before sorting, fall
        // through to 0.
        return 0;
    }

    /**
     * Limits the template use list to analysis and statistic, whatever the field's full list
     * holds.
     */
    private void resetTemplateUses() {
        ComboEdit templateUses = this.getControl("templateuses");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(TemplateUsesEnum.ANALYSIS.getName()), TemplateUsesEnum.ANALYSIS.getValue()));
        comboItemList.add(new ComboItem(new LocaleString(TemplateUsesEnum.STATISTIC.getName()), TemplateUsesEnum.STATISTIC.getValue()));
        templateUses.setComboItems(comboItemList);
    }

    /**
     * Limits member scope to fixed member and select-when-viewing; hidden rows use an empty scope,
     * which is outside this list.
     */
    private void resetDimMemberScope() {
        ComboEdit dimMemberScope = this.getControl("dimmemberscope");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(DimensionMemberScopeEnum.FIXED_MEMBER.getName()), DimensionMemberScopeEnum.FIXED_MEMBER.getValue()));
        comboItemList.add(new ComboItem(new LocaleString(DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getName()), DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue()));
        dimMemberScope.setComboItems(comboItemList);
    }

    /**
     * Rebuilds the location list for the current template type, which is why propertyChanged calls
     * it again after templatetype changes.
     */
    private void resetDimLocationType() {
        ComboEdit dimType = this.getControl("type");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("列维",
                "AnalysisTemplateManagePlugin_3", "tmc-fpm-formplugin")), DimLocation.COL.getNumber()));

        // 明细模板不支持行维
        String templateType = (String) getModel().getValue("templatetype");
        // Example: a detail template offers column and page filter only; a fixed template offers
        // column, row and page filter.
        if (!TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("行维",
                    "AnalysisTemplateManagePlugin_4", "tmc-fpm-formplugin")), DimLocation.ROW.getNumber()));
        }

        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("页面过滤条件",
                "AnalysisTemplateManagePlugin_5", "tmc-fpm-formplugin")), DimLocation.PAGE.getNumber()));
        dimType.setComboItems(comboItemList);
    }


    /**
     * A template that has not been saved yet cannot be released or unreleased. afterDoOperation
     * shows the buttons again after save or release.
     */
    private void hideReleaseBtn() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            this.getView().setVisible(false, "btnrelease");
            this.getView().setVisible(false, "cancelrelease");
        }
    }

    /**
     * Builds a Dimension for a stored row. Detail plan fields are filled from their record by
     * hand; standard dimensions go through DimensionPOConverter with an empty member list. Lock
     * rules need only type, member type and detail flags.
     */
    private Dimension getDimension(DynamicObject dynamicObject) {
        long dimensionId = (Long) dynamicObject.getDynamicObject("dimbd").getPkValue();
        String dimType = dynamicObject.getString("dimbdtype");

        DimensionType dimensionType = null;
        // Only dimbdtype tells the two kinds apart; any other value is treated as a standard
        // dimension.
        if (dimType.equals("fpm_detailplanfields")) {
            dimensionType = DimensionType.DETAILDIM;
        }
        if (dimensionType == DimensionType.DETAILDIM) {
            // The detail-field record is loaded by the row's dimbd id, from cache first.
            DynamicObject detailDim = getDynamicObject(dimensionId, "fpm_detailplanfields");
            Dimension dimension = new Dimension();
            dimension.setId(detailDim.getLong("id"));
            dimension.setSystemId(detailDim.getLong("bodysys.id"));
            dimension.setName(detailDim.getString("name"));
            // The number of a detail-field dimension is its detail dim type code, which
            // DetailDimType then resolves.
            dimension.setNumber(detailDim.getString("detaildimtype"));
            dimension.setDimType(DimensionType.DETAILDIM);
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDim.getString("detaildimtype")));
            MemberType memberType = MemberType.getDimsionByNumber(detailDim.getString("datatype"));
            dimension.setMemberType(memberType);
            if (memberType == MemberType.ENUM) {
                String enumVal = detailDim.getString("option");
                // Enum detail fields keep their options split on commas. Example: "A,B,C" gives
                // [A, B, C], with no trimming.
                dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
            }
            dimension.setMustInput(detailDim.getBoolean("ismustinput"));
            dimension.setVisible(detailDim.getBoolean("isshow"));
            return dimension;
        }

        // Standard dimensions are read from fpm_dimension and converted without members, so
        // member-based data is absent from the result.
        DynamicObject mainDimension = getDynamicObject(dimensionId, "fpm_dimension");
        return DimensionPOConverter.convertToMainDimension(mainDimension, Collections.EMPTY_LIST);
    }

    /**
     * Tries the cache helper first and falls back to loadSingle only when the cache returns null.
     */
    private DynamicObject getDynamicObject(Long id, String entityName) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dynamicObject;
    }

    /**
     * Single entry point for field edits. It dispatches by property name and reads only the first
     * change in each handler's change set. Unlisted fields fall to default and do nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            // 选择后,改变维度分录
            case "model":
            // Changing the system, template type or template use rebuilds all rows, the location
            // list and the queryable bill status list.
            case "templatetype":
            case "templateuses":
                // initEntry runs before resetDimLocationType, so new rows are built before the
                // location list is refreshed for the new template type.
                this.initEntry();
                this.resetDimLocationType();
                this.changeBillStatusDownBox();
                break;
            case "ishide":
                this.triggerByIsHide(e);
                break;
            case "isopen":
                this.triggerByIsOpen(e);
                break;
            case "isdfsortitem":
                this.triggerByIsDefaultSortItem(e);
                break;
            case "type":
                this.triggerByDimType(e);
                break;
            case "dimmemberscope":
                this.triggerByMemberScope(e);
                break;
            case "dimfilterdim":
                this.triggerByDimFilter(e);
                break;
            case "plantemplatemember":
                this.triggerByTemplateMember(e);
                break;
            case "level":
                this.triggerByLevel(e);
                break;
            case "queryablerpts":
                this.changeBillStatusDownBox();
                break;
            case "dfquerytpl":
                this.checkIfDefaultTemplateExist(e);
                break;
            case "newmetrictype":
                fillMetricMember(e);
                break;
            case "totalrow":
                //触发默认合计流量顶级逻辑
                handleSubjectFlowTotal();
                break;
            default:
        }
    }

    /**
     * 校验同一体系下是否存在多个默认模板
     */
    private void checkIfDefaultTemplateExist(PropertyChangedArgs e) {
        // Only the first change is handled; an empty change set does nothing.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // dfquerytpl is a header field, so the first change carries the value.
        ChangeData changeData = changeSet[0];
        Boolean newValue = (Boolean) changeData.getNewValue();
        // Turning the flag off needs no check; only enabling it can create a second default
        // template.
        if (newValue) {
            Object id = this.getModel().getValue("id");
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            // Looks up the default template of the selected system through TemplateHelper.
            DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(system.getPkValue());
            // The current template itself does not count as a conflict, so re-ticking on an
            // already-default template passes.
            if (defaultTemplateExist != null && !Objects.equals(defaultTemplateExist.getLong("id"), id)) {
                // 已存在其他默认模板，提示并取消勾选
                String existNumber = defaultTemplateExist.getString("number");
                String existName = defaultTemplateExist.getString("name");
                String message = ResManager.loadKDString("体系下的模板【%s】已开启作为默认查询模板，不允许有多个默认模板，请确认。", "AnalysisTemplateManagePlugin_11", "tmc-fpm-formplugin");
                this.getView().showTipNotification(String.format(message, existNumber + " " + existName));
                // The flag is turned back off, keeping at most one default query template per
                // system.
                getModel().setValue("dfquerytpl", false);
            }
        }
    }

    /**
     * 选取指标成员后，禁用该行指标成员
     */
    private void fillMetricMember(PropertyChangedArgs e) {
        // After a metric member is chosen its field is locked on that row. Together with the F7
        // filter, which excludes members already used, this keeps metric rows distinct.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // The lock is applied to the row carried in the change data, not the current row.
        this.getView().setEnable(false, rowIndex, "newmetrictype");
    }

    private void triggerByLevel(PropertyChangedArgs e) {
        // Level handling: level "1" forces the subtotal off and locks it; any other level goes to
        // handleSubTotal, which may enable it.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();

        // 当选择级次为【第1级】时，“包含小计”必须=false ，且禁用“包含小计”
        if ("1".equals(changeData.getNewValue())) {
            // The value is cleared before locking, so level one never keeps a subtotal chosen
            // earlier.
            TmcViewInputHelper.setValWithoutDataChanged(model, "containsubtotal", false, rowIndex);
            this.getView().setEnable(false, rowIndex, "containsubtotal");
            return;
        }

        // Only enabling happens here; a non-first level never disables the subtotal by itself.
        handleSubTotal(changeData);
    }

    /**
     * @param changeData 该行维度字段变更值
     */

    private void handleSubTotal(ChangeData changeData) {
        // Decides whether the subtotal can be turned back on after a level change. It returns
        // early for an empty level and for Subject or Currency, and enables it for analysis and
        // statistic templates.
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String dimType = dynamicObject.getString("dimnumber");
        String templateUses = (String) this.getModel().getValue("templateuses");
        // 级次
        if (StringUtils.isEmpty((String) changeData.getNewValue())) {
            // An empty level leaves the subtotal state unchanged.
            return;
        }

        // Subject and Currency never get subtotals, matching the lock in disableDimEntryField.
        if (DimensionType.SUBJECTS.getNumber().equals(dimType)
                || DimensionType.CURRENCY.getNumber().equals(dimType)) {
            return;
        }

        // 统计模板、分析模板启用包含小计
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses) || TemplateUsesEnum.ANALYSIS.getValue().equals(templateUses)) {
            // Both listed uses enable the field; any other template use keeps the previous state.
            this.getView().setEnable(true, rowIndex, "containsubtotal");
        }
    }

    /**
     * Keeps the default filter consistent with the chosen members. Clearing the members clears the
     * default. With a fixed scope and filtering on, the default follows the members, except a page
     * Currency row, which keeps a single default.
     */
    private void triggerByTemplateMember(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        IDataModel model = this.getModel();

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection newColl = (DynamicObjectCollection) changeData.getNewValue();
        // No members left means no default can be valid, so it is cleared.
        if (EmptyUtil.isEmpty(newColl)) {
            TmcViewInputHelper.setValWithoutDataChanged(model,
                    "defaultfilter", null, rowIndex);
            return;
        }

        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String memberScope = dynamicObject.getString("dimmemberscope");
        boolean dimFilter = dynamicObject.getBoolean("dimfilterdim");
        // Other scopes, or filtering off, leave the default filter untouched.
        if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue())
                && dimFilter) {
            // A page Currency row allows one default only (its F7 is single-select in
            // initDimFilterF7).
            if (this.currencyInPage(dynamicObject)) {
                DynamicObjectCollection defaultFilterColl = dynamicObject.getDynamicObjectCollection("defaultfilter");
                List<Object> newMemberIdList = newColl.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                // With no existing default, the first chosen member becomes the default.
                if (EmptyUtil.isEmpty(defaultFilterColl)) {
                    TmcViewInputHelper.setValWithoutDataChanged(model,
                            "defaultfilter", new Object[]{newMemberIdList.get(0)}, rowIndex);
                } else {
                    // Example: new members [A, B] and old default B keep B; old default C is
                    // replaced with A.
                    Object oldDefaultFilter = defaultFilterColl.get(0).getDynamicObject("fbasedataid").getPkValue();
                    if (!newMemberIdList.contains(oldDefaultFilter)) {
                        TmcViewInputHelper.setValWithoutDataChanged(model,
                                "defaultfilter", new Object[]{newMemberIdList.get(0)}, rowIndex);
                    }

                }
                return;
            }

            // Other rows default to filtering by every chosen member.
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter", changeData.getNewValue(), rowIndex);
        }
    }

    /**
     * Handles turning dimension filtering on or off for one row. On enables the default filter and
     * may prefill it from the members; off locks and clears it.
     */
    private void triggerByDimFilter(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean dimFilter = (Boolean) changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        // 1,触发“默认过滤选项”选项：
        String memberScope = dynamicObject.getString("dimmemberscope");
        // Rows without a scope, such as hidden rows whose scope was emptied, are ignored.
        if (EmptyUtil.isEmpty(memberScope)) {
            return;
        }

        // Prefill happens only for a fixed scope; select-when-viewing just enables the field.
        if (dimFilter) {
            if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
                DynamicObjectCollection dimMemberDOC = dynamicObject.getDynamicObjectCollection("plantemplatemember");
                // A page Currency row gets only its first member as default, and only when members
                // exist.
                if (this.currencyInPage(dynamicObject)) {
                    if (EmptyUtil.isNoEmpty(dimMemberDOC)) {
                        Object firstMember = dimMemberDOC.get(0).getDynamicObject("fbasedataid").getPkValue();
                        TmcViewInputHelper.setValWithoutDataChanged(model,
                                "defaultfilter", new Object[]{firstMember}, rowIndex);
                    }
                } else {
                    // Other fixed-scope rows take all chosen members as the default, as in
                    // triggerByTemplateMember.
                    TmcViewInputHelper.setValWithoutDataChanged(model,
                            "defaultfilter", dimMemberDOC, rowIndex);
                }
            }
            this.getView().setEnable(true, rowIndex, "defaultfilter");
        } else {
            // Turning filtering off locks the default filter; the value is cleared just below.
            this.getView().setEnable(false, rowIndex, "defaultfilter");

        }
        // The clearing follows the lock so that no default remains once filtering is off.
        if (!dimFilter) {
            TmcViewInputHelper.setValWithoutDataChanged(model,
                    "defaultfilter", null, rowIndex);
        }
    }

    /**
     * Cascades a member scope change. Fixed member turns filtering off and enables member
     * selection. Select-when-viewing turns filtering on, clears default and members, and locks
     * members. The default-filter F7 listener is added again at the end.
     */
    private void triggerByMemberScope(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();

        String memberScope = (String) changeData.getNewValue();
        // 如果维度成员范围=【固定成员】,关闭条件过滤，启用维度成员
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The new value is compared directly, so a null scope would fail here; other values fall
        // through both branches.
        if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim",
                    false, rowIndex);
            view.setEnable(true, rowIndex, "plantemplatemember");
        } else if (memberScope.equals(DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue())) {
            // 如果维度成员范围=【查看时选取】,开启条件过滤
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim",
                    true, rowIndex);
            // Viewing-time selection picks members on the report, so any fixed members and their
            // default are cleared.
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter",
                    null, rowIndex);
            // 维度成员置空
            TmcViewInputHelper.setValWithoutDataChanged(model, "plantemplatemember",
                    null, rowIndex);
            //禁用
            view.setEnable(false, rowIndex, "plantemplatemember");
        }
        //重新注册默认过滤F7
        this.initDimFilterF7();
    }

    /**
     * Cascades a location change for one row. Page rows switch to viewing-time scope and lose
     * level, subtotal and sort. Other locations reopen scope and level. The last step allows
     * tracing only on column rows and only while no row has it on.
     */
    private void triggerByDimType(PropertyChangedArgs e) {

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        String dimLocation = (String) changeData.getNewValue();
        String templateType = (String) this.getModel().getValue("templatetype");
        String templateUses = (String) this.getModel().getValue("templateuses");
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        // The dimension number drives the Period, Org, Subject and Currency cases; detail-field
        // rows may carry a null number here.
        String number = dynamicObject.getString("dimnumber");

        // 维度位置 页面过滤
        if (DimLocation.PAGE.getNumber().equals(dimLocation)) {
            // A hidden row keeps its emptied scope instead of getting select-when-viewing.
            boolean isHide = dynamicObject.getBoolean("ishide");
            //隐藏后,条件过滤禁用,默认过滤条件是不可编辑的,这里要判断
            if (!isHide) {
                // 如果维度位置= "页面过滤", 维度成员范围置为查看时选取
                TmcViewInputHelper.setValWithoutDataChanged(model,
                        "dimmemberscope", DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), rowIndex);
            }
            // 分析模板且非期间维度时启用维度成员范围
            boolean enableScope = TemplateUseType.ANALYSIS.getNumber().equals(templateUses) &&
                    !DimsionEnums.PERIOD.getNumber().equals(number);
            // Example: Currency moved to the page in an analysis template gets an editable scope;
            // Period never does.
            this.getView().setEnable(enableScope, rowIndex, "dimmemberscope");
            // 级次，包含小计置空,
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                // In fixed templates page rows lose level and subtotal, and both are locked.
                TmcViewInputHelper.setValWithoutDataChanged(model, "level", "", rowIndex);
                TmcViewInputHelper.setValWithoutDataChanged(model, "containsubtotal", false, rowIndex);
                this.getView().setEnable(false, rowIndex, "level");
                this.getView().setEnable(false, rowIndex, "containsubtotal");
            }
            // The default sort is allowed only on column rows, so it is turned off and locked.
            this.getView().setEnable(false, rowIndex, "isdfsortitem");
            TmcViewInputHelper.setValWithoutDataChanged(model, "isdfsortitem", false, rowIndex);
        } else {
            // 如果维度位置 ≠ "页面过滤", 启用维度成员范围
            if (!number.equals(DimensionType.PERIOD.getNumber())){
                // Period's scope stays locked wherever it sits.
                this.getView().setEnable(true, rowIndex, "dimmemberscope");
            }

            // Level and subtotal handling applies to fixed templates only.
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                this.getView().setEnable(true, rowIndex, "level");
                // 科目、统计模板的币别不启用包含小计
                if (!number.equals(DimensionType.SUBJECTS.getNumber()) && !(TemplateUseType.STATISTIC.getNumber().equals(templateUses)
                        && number.equals(DimensionType.CURRENCY.getNumber()))) {
                    this.getView().setEnable(true, rowIndex, "containsubtotal");
                }
                // Leaving the page resets the scope to fixed member and locks it, except for
                // Period and Org.
                if (!number.equals(DimensionType.PERIOD.getNumber())&&!number.equals(DimensionType.ORG.getNumber())){
                    this.getView().setEnable(false, rowIndex, "dimmemberscope");
                    TmcViewInputHelper.setValWithoutDataChanged(model, "dimmemberscope", DimensionMemberScopeEnum.FIXED_MEMBER.getValue(), rowIndex);
                }

            }
        }

        //开启追溯和排序只有列维可以开启
        if (DimLocation.COL.getNumber().equals(dimLocation)) {
            // switchOn decides whether the moved row may enable tracing.
            boolean switchOn = true;
            // 已有维度开启追溯时，不允许再开启
            for (DynamicObject dimSet : dimSets) {
                // Every row is checked, including the one being moved, since at most one row may
                // have tracing on.
                boolean hasOn = dimSet.getBoolean("isopen");
                if (hasOn) {
                    switchOn = false;
                    break;
                }
            }
            // The tracing checkbox is enabled only if no row had it on, and the moved row's
            // tracing is then reset to off.
            this.getView().setEnable(switchOn, rowIndex, "isopen");
            TmcViewInputHelper.setValWithoutDataChanged(model, "isopen", false, rowIndex);
            this.getView().setEnable(true, rowIndex, "isdfsortitem");
        } else {
            //金额明细追溯置空,且不能开启
            this.getView().setEnable(false, rowIndex, "isopen");
            // Non-column rows cannot trace amount details, so tracing is turned off and locked.
            TmcViewInputHelper.setValWithoutDataChanged(model, "isopen", false, rowIndex);
        }


    }

    /**
     * Applies hiding to one row. Hiding clears and locks scope, members, filtering and sort, and
     * moves standard dimensions to the page. Unhiding reopens those fields.
     */
    private void triggerByIsHide(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // 维度不为null,隐藏后:维度位置置为页面过滤,禁用维度位置,取消维度过滤,禁用维度过滤,维度成员范围置空  禁用维度成员范围
        Boolean isHide = (Boolean) changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String dimBdType = dynamicObject.getString("dimbdtype");
        // Rows with no dimbdtype are skipped.
        if (EmptyUtil.isEmpty(dimBdType)) {
            return;
        }
        String dimType = dynamicObject.getString("type");
        // The location is read before the hide branch may move the row to the page; the unhide
        // branch uses it to decide about sort.
        if (isHide) {
            // 条件过滤-不需要,维度成员置空
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimmemberscope", "", rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "plantemplatemember", "", rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim", false, rowIndex);

            this.getView().setEnable(false, rowIndex, "dimmemberscope");
            this.getView().setEnable(false, rowIndex, "plantemplatemember");
            this.getView().setEnable(false, rowIndex, "dimfilterdim");

            this.getView().setEnable(false, rowIndex, "isdfsortitem");
            // Detail plan fields keep their location when hidden; only standard dimensions are
            // moved to the page.
            if (!dimBdType.equals("fpm_detailplanfields")) {
                // 维度位置-不需要
                TmcViewInputHelper.setValWithoutDataChanged(model,
                        "type", DimLocation.PAGE.getNumber(), rowIndex);
                this.getView().setEnable(false, rowIndex, "type");
            }

        } else {
            // 启用
            if (!dimBdType.equals("fpm_detailplanfields")){
                // Unhiding reopens scope, location and filtering only for standard dimensions,
                // since detail fields keep these locked.
                this.getView().setEnable(true, rowIndex, "dimmemberscope");
                this.getView().setEnable(true, rowIndex, "type");
                this.getView().setEnable(true, rowIndex, "dimfilterdim");
            }
            // Only column rows may get the default sort back.
            if (DimLocation.COL.getNumber().equals(dimType)){
                this.getView().setEnable(true, rowIndex, "isdfsortitem");
            }
        }
    }

    /*
       当前行
       如果维度【是否开启金额明细追溯】=false 时，计划金额字段【是否隐藏】为 false
       否则计划金额字段【是否隐藏】为 true
       【是否开启金额明细追溯】只有一行值为 TRUE 并且其 【维度位置】=列维
     */
    private void triggerByIsOpen(PropertyChangedArgs e) {
        // Keeps the amount detail tracing rules: at most one row traces, the plan-amount field is
        // hidden while a row traces, and the traced row uses fixed members.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean isOpen = (Boolean) changeData.getNewValue();
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);

        String number = dynamicObject.getString("dimnumber");
        // Turning tracing off: the subtotal is reset and locked, and the plan-amount field is
        // unhidden.
        if (!isOpen) {
            // 包含小计置空，不可编辑
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "containsubtotal", false, rowIndex);
            this.getView().setEnable(false, rowIndex, "containsubtotal");
            //计划金额字段取消隐藏，其余列维可以勾选【是否开启金额明细追溯】
            for (int i = 0; i < dimSets.size(); i++) {
                // Every row is resolved through getDimension to find the plan-amount detail field,
                // which loads its record per row.
                dynamicObject = dimSets.get(i);
                DetailDimType detailDimType = this.getDimension(dynamicObject).getDetailDimType();
                if (detailDimType == DetailDimType.PLAN_AMOUNT) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ishide", false, i);
                }

                // Other standard column rows get their tracing checkbox back, since no row traces
                // any more.
                if (i != rowIndex) {
                    // 开关默认可用，禁用其它字段
                    String dimBdType = dynamicObject.getString("dimbdtype");
                    String dimType = dynamicObject.getString("type");
                    // Detail fields and non-column rows stay locked; only standard column rows are
                    // reopened.
                    if (!dimBdType.equals("fpm_detailplanfields") && DimLocation.COL.getNumber().equals(dimType)) {
                        this.getView().setEnable(true, i, "isopen");
                    }

                }
            }

            //是否是组织和期间
            if (!number.equals(DimensionType.ORG.getNumber())&& !number.equals(DimensionType.PERIOD.getNumber())){
                // Except for Org and Period, the row returns to select-when-viewing with an
                // editable scope.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimmemberscope",
                        DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), rowIndex);
                this.getView().setEnable(true, rowIndex, "dimmemberscope");
            }


        } else {
            //是否开启金额明细追溯=【是】，计划金额字段默认隐藏
            for (int i = 0; i < dimSets.size(); i++) {
                // Turning tracing on hides the plan-amount field and locks tracing on all other
                // rows.
                dynamicObject = dimSets.get(i);
                DetailDimType detailDimType = this.getDimension(dynamicObject).getDetailDimType();
                if (detailDimType == DetailDimType.PLAN_AMOUNT) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ishide", true, i);
                }
                // The row being switched on keeps its own checkbox.
                if (i == rowIndex) {
                    continue;
                }
                //其它维度的【是否开启金额明细追溯】禁用
                this.getView().setEnable(false, i, "isopen");
            }

            //科目不启用包含小计

            if (!number.equals(DimensionType.SUBJECTS.getNumber())){
                // The subtotal is enabled for the traced row unless it is Subject.
                this.getView().setEnable(true, rowIndex, "containsubtotal");
            }

            // Except for Org and Period, a traced row must use fixed members, so scope is set to
            // fixed and locked.
            if (!number.equals(DimensionType.ORG.getNumber())&& !number.equals(DimensionType.PERIOD.getNumber())){
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimmemberscope",
                        DimensionMemberScopeEnum.FIXED_MEMBER.getValue(), rowIndex);
                this.getView().setEnable(false, rowIndex, "dimmemberscope");
            }

        }
    }

    /*
       如果维度【是否作为默认排序项】=true, 则其他维度【是否作为默认排序项】默认=false,禁用
       取消时，非计划金额且维度位置 ≠页面过滤条件的维度恢复可用
     */
    private void triggerByIsDefaultSortItem(PropertyChangedArgs e) {
        // Keeps one default sort row. Ticking a row clears and locks the option on all others.
        // Unticking reopens it on every row that is neither the plan-amount field nor on the page.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean isDefaultSortItem = (Boolean) changeData.getNewValue();
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        // The change data carries the new value; null would fail the unboxing here.
        if (!isDefaultSortItem) {
            for (int i = 0; i < dimSets.size(); i++) {
                DynamicObject dynamicObject = dimSets.get(i);
                DetailDimType detailDimType = this.getDimension(dynamicObject).getDetailDimType();
                // Column and row locations both reopen here; hidden rows are reopened too.
                if (detailDimType != DetailDimType.PLAN_AMOUNT
                        && !dynamicObject.getString("type").equals(DimLocation.PAGE.getNumber())) {
                    this.getView().setEnable(true, i, "isdfsortitem");
                }
            }
        } else {
            // 其他维度默认排序设置为false，且禁用
            for (int i = 0; i < dimSets.size(); i++) {
                // Only other rows are forced to false; the ticked row keeps its value.
                if (i == rowIndex) {
                    continue;
                }
                this.getView().setEnable(false, i, "isdfsortitem");
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "isdfsortitem", false, i);

            }
        }
    }

    /**
     * For save, member validation failure cancels the save; the subject flow total is recalculated
     * whether or not the save was cancelled. For release, save is invoked first and a failed save
     * cancels the release.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // The operation key comes from the AbstractOperate that raised the event.
        if (StringUtils.equals("save", operate.getOperateKey())) {
            // 保存校验维度成员是否被删除或禁用
            if (!this.checkDimMember()) {
                // Cancelling here stops the save; checkDimMember has already shown the errors.
                args.setCancel(true);
            }
            //保存时,触发默认合计流量顶级逻辑
            this.handleSubjectFlowTotal();
        }
        // 发布操作
        if (StringUtils.equals(operate.getOperateKey(), "releaseop")) {
            // 先触发保存操作,如果保存失败则取消发布
            OperationResult operationResult = this.getView().invokeOperation("save");
            // Release goes ahead only if the nested save succeeds, so a release never uses unsaved
            // settings.
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验维度成员是否启用,维度内部字段是否可见
     */
    private boolean checkDimMember() {
        // Checks each row's chosen members against the system's current members and each
        // detail-field row's visibility. It gathers every problem into one error message and
        // returns false if there is any.
        DynamicObject system = (DynamicObject) this.getModel().getValue("model");
        if (system == null) {
            showBodySysNotification();
            return false;
        }

        // The system is reloaded so the visibility check uses current detail-field settings.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long) system.getPkValue());
        // Loads every member of the system with its enable flag, so each chosen member is checked
        // without further queries.
        DynamicObject[] memberDOs = TmcDataServiceHelper.load("fpm_member", "id,name,number,enable",
                new QFilter[]{new QFilter("bodysystem", "=", system.getPkValue())});
        // Members are keyed by primary key; a duplicate key keeps the first member.
        Map<Object, DynamicObject> memberMap = Arrays.stream(memberDOs).collect(
                Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        StringBuilder errMsg = new StringBuilder();
        // Dimensions are keyed by id; duplicates keep the first, as with members.
        Map<Long, Dimension> dimMap = fundPlanSystem.getDimList().stream().collect(
                Collectors.toMap(Dimension::getId, Function.identity(), (k1, k2) -> k1)
        );
        // Rows are checked independently, and each bad member appends its own message.
        for (DynamicObject dimSet : dimSets) {
            DynamicObject dimension = dimSet.getDynamicObject("dimbd");
            String memberScope = dimSet.getString("dimmemberscope");
            DynamicObjectCollection templateMembers = dimSet.getDynamicObjectCollection("plantemplatemember");
            //仅固定成员校验维度成员
            if (DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope)) {
                // Only fixed-scope rows are checked, since other scopes have no stored members.
                for (DynamicObject templateMember : templateMembers) {
                    DynamicObject dynamicObject = templateMember.getDynamicObject("fbasedataid");
                    // A null reference or a key not among the system's members means the member
                    // was deleted; the loop moves to the next member after the message.
                    if (dynamicObject == null || !memberMap.containsKey(dynamicObject.getPkValue())) {
                        // msg:保存失败，【%1$s】已选维度成员存在已被删除项，请检查
                        errMsg.append(String.format(ResManager.loadKDString("保存失败，【%1$s】已选维度成员存在已被删除项，请检查",
                                "AnalysisTemplateManagePlugin_9", "tmc-fpm-formplugin"), dimension.getString("name")));
                        continue;
                    }
                    DynamicObject memberDO = memberMap.get(dynamicObject.getPkValue());
                    boolean enable = memberDO.getBoolean("enable");
                    // Example: a Subject row holding a disabled member X appends the disabled
                    // message naming Subject and X.
                    if (!enable) {
                        // msg:保存失败，【%1$s】成员【%2$s】已被禁用
                        errMsg.append(String.format(ResManager.loadKDString("保存失败，【%1$s】成员【%2$s】已被禁用",
                                "AnalysisTemplateManagePlugin_10", "tmc-fpm-formplugin"), dimension.getString("name"), dynamicObject.getString("name")));
                    }
                }
            }

            // 校验明细计划字段本身是否不可见了
            if (StringUtils.isEmpty(dimSet.getString("dimnumber"))) {
                // An empty dimnumber marks a detail-field row (settingUpField stores null there);
                // its visibility is checked against the reloaded system.
                Long id = dimension.getLong("id");
                // Ids missing from the system's dimension list are not reported.
                if (dimMap.containsKey(id) && !dimMap.get(id).isVisible()) {
                    // msg: 明细计划字段【%1$s】已被设置为不可见，请确认。
                    errMsg.append(String.format(ResManager.loadKDString("明细计划字段【%1$s】已被设置为不可见，请确认。",
                            "AnalysisTemplateManagePlugin_12", "tmc-fpm-formplugin"), dimension.getString("name")));
                }
            }
        }

        // All messages go into one notification; any message at all fails the save.
        if (errMsg.length() > 0) {
            this.getView().showErrorNotification(errMsg.toString());
            return false;
        }

        return true;
    }

    /**
     * Updates buttons after an operation succeeds. Save shows release and locks use and type.
     * Release shows cancel release and refreshes. Cancel release refreshes. Failed operations
     * change nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (StringUtils.equals("save", afterDoOperationEventArgs.getOperateKey())
                && operationResult.isSuccess()) {
            // Matches hideReleaseBtn: release becomes available only once the template is saved.
            this.getView().setVisible(true, "btnrelease");
            // 规则：只修改未保存时可编辑，修改后保存不可编辑。
            this.getView().setEnable(false, "templateuses", "templatetype");
        } else if (StringUtils.equals("releaseop", afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            // A successful release refreshes the form from storage.
            this.getView().setVisible(true, "cancelrelease");
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("cancelrelease", afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Adds all before-F7 listeners; called from registerListener.
     */
    private void initF7() {
        this.initDimMemberF7();
        this.initDimFilterF7();
        this.bodySysF7Model();
        this.initMetricMemberF7();
    }

    /**
     * Limits the metric member F7 to metric members of the template's system, excluding members
     * already used in the metric entry.
     */
    private void initMetricMemberF7() {
        BasedataEdit control = this.getControl("newmetrictype");
        // The system is read once, when the listener is added, and the lambda uses that value.
        DynamicObject system = (DynamicObject) getModel().getValue("model");
        // With no system the F7 is cancelled and the tip shown.
        control.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (system == null) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // 排除掉已经设置过的指标成员
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("metricentry");
            // Ids come from rows that have a member; blank rows are skipped, so they do not block
            // any choice.
            List<Object> idList = entryEntity.stream().map(dynamicObject -> dynamicObject.getDynamicObject("newmetrictype"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

            // Members are narrowed to the same system and to the metric dimension type.
            QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
            // 指标维度
            filter.and(new QFilter("dimtype", "=", "Metric"));
            filter.and(new QFilter("id", "not in", idList));
            showParameter.getListFilterParameter();
            showParameter.setCaption(ResManager.loadKDString("统计分析指标", "AnalysisTemplateManagePlugin_7", "tmc-fpm-formplugin"));
            // The filter replaces any existing filter on the list parameter.
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * Limits the default filter F7 to enabled members of the current row's dimension in the
     * selected system, and further to the row's chosen members when there are any.
     */
    private void initDimFilterF7() {
        MulBasedataEdit mulBasedataEdit = this.getControl("defaultfilter");
        mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            if (system == null) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 过滤条件需要判断
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimsettingentry");
            // Uses the focused row of the dimension entry, which is the row whose F7 opened.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimsettingentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            // 维度成员列表
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("plantemplatemember");

            Object pkValue = system.getPkValue();

            Object dimId = dynamicObject.getDynamicObject("dimbd").getPkValue();
            dynamicObject.getDynamicObject("dimbd").getString("number");

            String caption;

            // Matches members by dimension id, system id and the enable flag "1".
            QFilter qFilter = new QFilter("dimension", "=", dimId)
                    .and("bodysystem", "=", pkValue).and("enable", "=", "1");

            // With no chosen members (for example select-when-viewing) every enabled member of the
            // dimension is offered.
            if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                List<Long> idList = dynamicObjectCollection.stream()
                        .map(dynamicObject1 -> dynamicObject1.getDynamicObject("fbasedataid"))
                        .map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
                qFilter.and("id", "in", idList);
            }
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            caption = ResManager.loadKDString("默认过滤选项", "AnalysisTemplateManagePlugin_2", "tmc-fpm-formplugin");
            formShowParameter.setCaption(caption);
            // A page Currency row allows only one default member.
            if (this.currencyInPage(dynamicObject)) {
                formShowParameter.setMultiSelect(false);
            }
        });
    }

    /**
     * Limits the member F7 to enabled members of the current row's dimension and system, also
     * requiring the member's dimtype to equal the dimension's basedata value.
     */
    private void initDimMemberF7() {
        MulBasedataEdit mulBasedataEdit = this.getControl("plantemplatemember");
        mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            if (system == null) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 过滤条件需要判断
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimsettingentry");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimsettingentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);

            DynamicObject dimObj = dynamicObject.getDynamicObject("dimbd");

            Object dimId = dimObj.getPkValue();

            Object pkValue = system.getPkValue();

            // The basedata value of the dimension record is used as the member's dimtype filter.
            String dimType = dimObj.getString("basedata");

            QFilter qFilter = new QFilter("dimension", "=", dimId).and("dimtype", "=", dimType)
                    .and("bodysystem", "=", pkValue).and("enable", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.setCaption(ResManager.loadKDString("维度成员范围选项", "AnalysisTemplateManagePlugin_0", "tmc-fpm-formplugin"));
        });
    }

    /**
     * The system F7 shows only systems allowed by ModelHelper's authorization filter.
     */
    private void bodySysF7Model() {
        BasedataEdit modelBE = this.getControl("model");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * Shared tip shown wherever an action needs a system and none is chosen.
     */
    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系名称。",
                "AnalysisTemplateManagePlugin_1", "tmc-fpm-formplugin"));
    }

    /**
     *  若可查报表状态包含【已作废】、【已驳回】，此处会展示【阶段保存】、【已提交】
     *
     *  可查单据状态默认【已审核】
     */
    private void changeBillStatusDownBox() {
        // Refreshes the queryable bill status options from the queryable report status value and
        // always resets the selection to audited.
        Object value = this.getModel().getValue("queryablerpts");
        MulComboEdit billStatus = (MulComboEdit) this.getControl("queryablebs");
        // The selection is reset before the options change, so an option that disappears is never
        // left selected.
        this.getModel().setValue("queryablebs", BillState.AUDITED.getNumber());

        List<ComboItem> comboItemList = new ArrayList<>();
        // The report statuses are matched by substring against the stored multi-select string.
        if (value != null) {
            String strVal = (String) value;
            // Staged and committed states are offered only when the queryable report statuses
            // include disabled or returned. With no report status, only audited is offered.
            if (strVal.contains(ReportStatus.DISABLE.getVal()) || strVal.contains(ReportStatus.BEBACK.getVal())) {
                comboItemList.add(new ComboItem(new LocaleString(BillState.STAGE.getName()), BillState.STAGE.getNumber()));
                comboItemList.add(new ComboItem(new LocaleString(BillState.COMMITTED.getName()), BillState.COMMITTED.getNumber()));
            }
        }
        // Audited is added last on every path, so it is always offered.
        comboItemList.add(new ComboItem(new LocaleString(BillState.AUDITED.getName()), BillState.AUDITED.getNumber()));

        // Example: report statuses containing the returned status offer stage, committed and
        // audited; none of those statuses offers only audited.
        billStatus.setComboItems(comboItemList);
    }

    /**
     * 合计流量顶级设置逻辑
     * - 仅明细模板
     * - 启用条件
     *   - 存在勾选了 `合计` 的维度行
     *   - 币别成员数*科目流量数在20以内
     *   - 科目维度未开启金额明细追溯且不在页面维
     */
    private void handleSubjectFlowTotal() {
        // Only detail templates take part; other template types keep their subjectflowtotal
        // values.
        String templateType = (String) getModel().getValue("templatetype");
        if (!TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimsettingentry");

        if (kd.bos.util.CollectionUtils.isEmpty(entryEntity)) {
            return ;
        }
        // Example: no row with totalrow ticked clears subjectflowtotal on every row and returns.
        boolean enableTotal = entryEntity.stream()
                .anyMatch(item -> item.getBoolean("totalrow"));
        if (!enableTotal) {
            //未启用的全部设置为false，以免归属流量为空时无法校验
            for (int i = 0; i < getModel().getEntryRowCount("dimsettingentry"); i++) {
                getModel().setValue("subjectflowtotal", false, i );
            }
            return;
        }
        // 已选行列维的币别、 科目,流量数在20以内
        DynamicObjectCollection collection = (DynamicObjectCollection) getModel().getValue("dimsettingentry");
        // Collects the chosen members of all Subject rows, matched through the dimension record's
        // basedata value.
        List<DynamicObject> subjectMemberObjs = collection.stream()
                .filter(item -> "fpm_dimension".equals(item.getString("dimbdtype")))
                .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getDynamicObject("dimbd")
                        .getString("basedata")))
                .map(item -> item.getDynamicObjectCollection(
                        "plantemplatemember"))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Counts distinct flows among those members; a null flow counts as one value.
        long subjectFlowCount = subjectMemberObjs.stream()
                .map(item -> item.get("fbasedataid.flow"))
                .distinct().count();
        // Sums the chosen member counts of all Currency rows.
        long currencyCount = collection.stream()
                .filter(item -> "fpm_dimension".equals(item.getString("dimbdtype")))
                .filter(item -> DimsionEnums.CURRENCY.getNumber().equals(item.getDynamicObject("dimbd")
                        .getString("basedata")))
                .map(item -> item.getDynamicObjectCollection(
                        "plantemplatemember"))
                .mapToLong(Collection::size)
                .sum();

//      币别*流量数在20以内
        if (currencyCount * subjectFlowCount > 20) {
            //超过20以上的全部设置为false，以免归属流量为空时无法校验
            for (int i = 0; i < getModel().getEntryRowCount("dimsettingentry"); i++) {
                // Example: 3 currencies times 7 flows gives 21, over 20, so every row is set
                // false; 2 times 10 gives 20 and goes on to the loop.
                getModel().setValue("subjectflowtotal", false, i);
            }
            return;
        }

        //遍历所有维度,找到科目维度
        for (int i = 0; i < getModel().getEntryRowCount("dimsettingentry"); i++) {
            // Rows are visited in entry order, and the loop returns at the first Subject row.
            DynamicObject rowDim = getModel().getEntryRowEntity("dimsettingentry", i);
            // Rows that are not standard dimensions, such as detail plan fields, are set false.
            if (!Objects.equals(rowDim.getString("dimbdtype"), TemplateDimBDTypeEnum.DIM.getValue())) {
                //明细计划字段均为false
                getModel().setValue("subjectflowtotal", false, i);
            } else if (Objects.equals(rowDim.getDynamicObject("dimbd")
                            .getString("basedata"),
                    DimsionEnums.SUBJECT.getNumber())) {
                //科目是否开启金额明细追溯开启，如果开启直接不用启用
                boolean subjectExpend = rowDim.getBoolean("isopen");
                // A Subject row with tracing on gets false.
                if (subjectExpend) {
                    getModel().setValue("subjectflowtotal", false, i);
                    return;
                }
                //科目在页面维时不启用
                boolean subjectInPage = DimLocation.PAGE.getNumber().equals(rowDim.getString("type"));
                // A Subject row on the page gets false.
                if (subjectInPage) {
                    getModel().setValue("subjectflowtotal", false, i);
                    return;
                }
                //科目不在页面维，打开
                getModel().setValue("subjectflowtotal", true, i);
                // Returning here leaves rows after the first Subject row with their previous
                // subjectflowtotal value.
                return;

            } else {
                // Standard non-Subject rows before the Subject row are set false.
                getModel().setValue("subjectflowtotal", false, i);
                //勾选的不是科目维度，不处理
            }
        }
    }

    /**
     * 币别是否在页面维
     */
    private boolean currencyInPage(DynamicObject dynamicObject) {
        // True only for a row whose dimnumber is Currency and whose location is the page; this
        // case limits the default filter to a single member.
        return DimensionType.CURRENCY.getNumber().equals(dynamicObject.getString("dimnumber"))
                && DimLocation.PAGE.getNumber().equals(dynamicObject.getString("type"));
    }

}
