/*
 * Drives the basic-information form of an indicator template: it fills the form, restricts each
 * lookup field, keeps dependent choices in step, and on confirmation validates the entries and
 * hands a TemplateBaseInfo back to the parent view. Filling happens before binding, from a stored
 * fpm_template record, from a JSON TemplateBaseInfo passed by TemplateManageBasePlugin, or with
 * only the model id for a new template; after that the amount-unit choices and a generated number
 * are set. The lookups on report type, reference source, statistical-analysis templates, reference
 * metrics and auxiliary fields all read the form's current "model" value when they open, and they
 * refuse to open while it is empty. Edits to main-table, template type, template use and reference
 * metrics feed back into other fields through propertyChanged. The btnok handler converts the form
 * through baseInfoConvertModel only after every check passes, then returns the result and closes.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.AuxiliaryFieldUseTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 指标模板管理-基本信息插件类
 */
public class TemplateBaseInfoPlugin extends AbstractFormPlugin {

    /**
     * Each lookup listener added here works out its filter when the lookup opens, not at
     * registration. A model chosen or changed later is therefore honoured without registering the
     * listener again.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the confirm button so that click receives it. Click is the only place where
        // form data leaves this view.
        this.addClickListeners("btnok");
        // 体系F7按权限过滤
        initModelF7();
        // 适用编报类型
        initReportF7();
        // 以体系为过滤条件
        initStatAnalysisTemplateF7();
        // 参考指标
        initReferencePos();
        // 辅助列字段
        initAuxiliaryField();
    }

    /**
     * The order matters. loadData must run first so that ismaintable and templatetype already hold
     * loaded values when setAmountUnit rebuilds the amount-unit list and buildNumber passes
     * templatetype to the code rule. It also lets buildNumber see a loaded number and leave it
     * alone.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 装载数据
        loadData();
        // 初始化金额单位
        setAmountUnit();

        //构建模版编号
        buildNumber();

        // The release check runs only when the parent form is the fixed or the detail template
        // form. Under any other parent the form stays editable.
        if (getView().getParentView().getEntityId().equals("fpm_template_fixed") || getView().getParentView().getEntityId().equals("fpm_template_detail")) {
            IDataModel model = this.getView().getParentView().getModel();
            Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
            //已发布的模板不可编辑
            if(releaseFlag){
                // A released template locks both field-set panels and hides the confirm button, so
                // nothing can be returned to the parent from this view.
                this.getView().setEnable(false, "fieldsetpanelap", "fieldsetpanelap1");
                this.getView().setVisible(false, "btnok");
            }
        }
    }

    /**
     * Only three kinds of field change are handled here; a change to any other field does nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Switching ismaintable to false, for example, rebuilds the list with every unit and
        // forces the value to FROMPARENT. Switching it to true removes FROMPARENT from the
        // choices.
        if ("templatetype".equals(name) || "ismaintable".equals(name)) {
            setAmountUnit();
        }
        // 参照用途变更时更新模板类型下拉项
        else if (Objects.equals(name, "templateuses")) {
            // Only the first entry of the change set is used by initTemplateTypeComboItem.
            initTemplateTypeComboItem(e.getChangeSet());
        } else if(Objects.equals(name, "newreferencepos")) {
            // 参考指标变更--->自动反写出基准数（基准度量）类型的参考指标
            autoFillBaseMetricIfNeed(e);
        }
    }

    /**
     * Validation runs in a fixed order and stops at the first failure with a tip, leaving the form
     * open for correction. A model must be chosen and at least one report-type row must exist.
     * Then each row is checked in turn, and last the chosen report types are compared with the
     * ones the model has disabled.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            DynamicObject model = getModel().getDataEntity(true).getDynamicObject("model");
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("体系必填。", "TemplateBaseInfoPlugin_7", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            // The model's applied report-type entries are read here but used only after the row
            // loop, for the disabled-status check.
            DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
            DynamicObjectCollection reportTypeList = getModel().getDataEntity(true).getDynamicObjectCollection("reporttypeentry");
            // An empty entry list fails before any row is checked.
            if (CollectionUtils.isEmpty(reportTypeList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置必填的编报类型和期间参考值。", "TemplateBaseInfoPlugin_1", "tmc-fpm-formplugin", new Object[0]));
                return;
            }

            // Holds the ids seen so far. With rows holding report types 5, 7 and 5, the third row
            // fails: its id is tested before it is added, and 5 is already in the set.
            Set<Long> reportTypeIdSet = new HashSet<>(reportTypeList.size());
            for (DynamicObject reportType : reportTypeList) {
                if (reportType.get("reporttype") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("适用编报类型及期间参考值设置-适用编报类型必填。", "TemplateBaseInfoPlugin_2", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                if (reportTypeIdSet.contains(reportType.getLong("reporttype.id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("“适应编报类型”及“期间参考值设置>适应编报类型”不可重复。", "TemplateBaseInfoPlugin_3", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                reportTypeIdSet.add(reportType.getLong("reporttype.id"));

                DynamicObjectCollection referencePosDc = reportType.getDynamicObjectCollection("newreferencepos");
                // A reference source makes reference metrics mandatory. Either the text field
                // refrencepos or the multi-select newreferencepos satisfies the rule, and a row
                // without a reference source skips it.
                if (reportType.get("refrenceorg") != null && EmptyUtil.isEmpty(reportType.getString("refrencepos")) && EmptyUtil.isEmpty(referencePosDc)) {
                    this.getView().showTipNotification(ResManager.loadKDString("适用编报类型及期间参考值设置-填报参考来源有值时参考指标必填。", "TemplateBaseInfoPlugin_4", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                DynamicObject reportType2 = reportType.getDynamicObject("reporttype");
                // Eleven reference metrics fail and ten pass. reportType2 is non-null here because
                // a row with an empty reporttype has already returned above.
                if (EmptyUtil.isNoEmpty(referencePosDc) && referencePosDc.size() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("适用编报类型及期间参考值设置-适用编报类型【%s】参考期间的指标项最多支持10项，请确认所选信息。", "TemplateBaseInfoPlugin_8", "tmc-fpm-formplugin", new Object[]{reportType2.getString("name")}));
                    return;
                }

                if(EmptyUtil.isNoEmpty(referencePosDc)) {
                    // Rows whose fbasedataid is null are skipped. Each remaining primary key is
                    // cast to Long, so the metric members' keys must be Long values.
                    List<Long> metricMemberIds = referencePosDc.stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(DataEntityBase::getPkValue)
                        .map(Long.class::cast)
                        .collect(Collectors.toList());
                    // When the helper returns true, confirmation is refused. The message asks that
                    // the base measures used by a calculated metric member be selected as well;
                    // autoFillBaseMetricIfNeed adds such base measures while the field is being
                    // edited.
                    boolean nonExistBaseMetricTypeIfAnalyseMetricNeed =
                        TemplateInfoHelper.nonExistBaseMetricTypeIfAnalyseMetricNeed(metricMemberIds);
                    if(nonExistBaseMetricTypeIfAnalyseMetricNeed) {
                        this.getView().showTipNotification(ResManager.loadKDString("保存失败，参考期间的参考指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                            "TemplateBaseInfoPlugin_11", "tmc-fpm-formplugin", new Object[0]));
                        return;
                    }
                }
                DynamicObjectCollection auxiliaryFieldDc = reportType.getDynamicObjectCollection("auxiliaryfield");
                // Three auxiliary fields pass and a fourth fails, with the row's report type name
                // in the message.
                if (EmptyUtil.isNoEmpty(auxiliaryFieldDc) && auxiliaryFieldDc.size() > 3) {
                    this.getView().showTipNotification(ResManager.loadKDString("适用编报类型及期间参考值设置-适用编报类型【%s】参考期间的辅助列字段最多支持3项，请确认所选信息。", "TemplateBaseInfoPlugin_9", "tmc-fpm-formplugin", new Object[]{reportType2.getString("name")}));
                    return;
                }
            }
            // 如果存在禁用的编报类型，还是不允许保存
            List<Long> reportTypeIds = reportTypeList.stream().map(item -> item.getLong("reporttype.id")).collect(Collectors.toList());
            // A selected report type blocks confirmation when the model's applied entry for it has
            // any status other than "enable". Entries for report types that were not selected are
            // ignored.
            List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportTypeIds.contains(item.getLong("rerporttype.id"))
                    && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(unEnableList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请调整编报类型，因为所选适用编报类型中含有已禁用的数据。", "TemplateBaseInfoPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                return;
            }


            // The view status goes back with the data so the parent can tell an add from an edit.
            // returnDataToParent must run before close, which ends this view.
            FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
            TemplateBaseInfoReturnData returnData = new TemplateBaseInfoReturnData();
            returnData.setViewStatus(showParameter.getStatus());
            // 数据转换
            returnData.setTemplateBaseInfo(baseInfoConvertModel());
            // 设置页面回复
            this.getView().returnDataToParent(returnData);
            // 关闭页面
            this.getView().close();
        }
    }

    /**
     * 加载与初始化功能<br/>
     * - 如果是创建，进行初始化；<br/>
     * - 如果是编辑，回显数据。
     */
    private void loadData() {
        // The "source" parameter picks the path. TemplateManageList loads a new or a stored
        // template, and TemplateManageBasePlugin loads the JSON it passed. Any other or missing
        // source leaves the form at its defaults.
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        OperationStatus status = showParameter.getStatus();
        String source = (String) showParameter.getCustomParam("source");
        if (TemplateManageList.class.getName().equals(source)) {
            if (OperationStatus.ADDNEW.equals(status)) {
                // 开始初始化数据
                Object modelId = showParameter.getCustomParam("modelId");
                // A missing modelId, or one that is not all digits such as "abc", leaves model
                // empty without a message. A value such as "123" is written into the model field.
                if (modelId == null) {
                    return;
                }

                if (!StringUtils.isNumeric(modelId.toString())) {
                    return;
                }
                getModel().setValue("model", modelId);
            } else if (OperationStatus.EDIT.equals(status)) {
                // 回显数据
                echoData();
            }
        } else if (TemplateManageBasePlugin.class.getName().equals(source)) {
            // The caller passes the template as a JSONObject under the TemplateBaseInfo class
            // name. Without it, the form load fails with IllegalArgumentException.
            JSONObject baseInfoJson = (JSONObject) showParameter.getCustomParam(TemplateBaseInfo.class.getName());
            if (baseInfoJson == null) {
                throw new IllegalArgumentException();
            }
            // Writing the object to a JSON string and parsing it again turns the generic
            // JSONObject into a typed TemplateBaseInfo.
            TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson), TemplateBaseInfo.class);
            getModel().setValue("model", baseInfo.getSystemId());
            getModel().setValue("number", baseInfo.getNumber());
            getModel().setValue("name", baseInfo.getName());

            // Domain enums are matched to stored combo values by constant name. TemplateType and
            // TemplateTypeEnum, like AmountUnit and AmountUnitEnum, must share constant names, or
            // valueOf throws IllegalArgumentException.
            getModel().setValue("templatetype", TemplateTypeEnum.valueOf(baseInfo.getTemplateType().name()).getValue());
            getModel().setValue("ismaintable", baseInfo.isMainTable());
            getModel().setValue("startcell", baseInfo.getStartLocation());
            getModel().setValue("maxnum", baseInfo.getMaxLineCount());
            getModel().setValue("amountunit", AmountUnitEnum.valueOf(baseInfo.getAmountUnit().name()).getValue());
            getModel().setValue("enable", baseInfo.isEnable());
            getModel().setValue("comment", baseInfo.getDescription());
            getModel().setValue("isincludesum", baseInfo.isDetailIncludeSum());
            getModel().setValue("effectivedate", baseInfo.getEffectiveDate());
            // A template with no use writes an empty string into templateuses.
            getModel().setValue("templateuses", Objects.nonNull(baseInfo.getTemplateUses()) ? baseInfo.getTemplateUses().getNumber() : "");
            if (EmptyUtil.isNoEmpty(baseInfo.getStatAnalysisTemplateList())) {
                // Only the template ids go into the multi-select field.
                getModel().setValue("statanalysistemplate",
                        baseInfo.getStatAnalysisTemplateList()
                                .stream().map(ReportTemplate::getId)
                                .toArray());
            }
            List<TemplateReportType> reportTypeList = baseInfo.getReportTypeList();
            // Existing rows are cleared first, so loading replaces the report-type entries rather
            // than appending to them.
            getModel().deleteEntryData("reporttypeentry");
            if (!CollectionUtils.isEmpty(reportTypeList)) {
                for (TemplateReportType templateReportType : reportTypeList) {
                    // Each setValue below targets the row index returned here.
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    getModel().setValue("reporttype", templateReportType.getReportTypeId(), newEntryRow);
                    if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                        // Reference period types are stored as their numbers joined by commas;
                        // types numbered A and B give "A,B". baseInfoConvertModel splits this
                        // string back.
                        getModel().setValue("refrencepos", String.join(",", templateReportType.getReferencePosTypeS()
                                .stream().map(item -> item.getNumber()).collect(Collectors.toList())), newEntryRow);
                    }
                    getModel().setValue("refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
                    getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
                    //参考指标回显
                    List<Long> referencePosIds = templateReportType.getReferencePosIds();
                    getModel().setValue("newreferencepos", referencePosIds.toArray(new Long[0]), newEntryRow);
                    //辅助列回显
                    List<Long> auxiliaryFieldIds = templateReportType.getAuxiliaryFieldIds();
                    getModel().setValue("auxiliaryfield", auxiliaryFieldIds.toArray(new Long[0]), newEntryRow);
                    getModel().setValue("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()), newEntryRow);
                }
            }
            //智能取值设置回显
            TemplateSmartGetValSetType smartGetValSetType = baseInfo.getSmartGetValSetType();
            // Without a smart-value setting, the field keeps whatever value it already had.
            if (smartGetValSetType != null) {
                getModel().setValue("smartgetvalset", smartGetValSetType.getNumber());
            }
        }
    }

    /**
     * 回显编辑过的数据
     */
    private void echoData() {
        // Loads the stored fpm_template by the templateId parameter. The advconap panel is shown
        // even when no record is found, and a missing record leaves every field untouched.
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        Object templateId = showParameter.getCustomParam("templateId");
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(templateId,
                MetadataServiceHelper.getDataEntityType("fpm_template"));
        this.getView().setVisible(true, "advconap");
        if (dbData != null) {
            // 基础信息
            getModel().setValue("model", dbData.get("model"));
            getModel().setValue("number", dbData.get("number"));
            getModel().setValue("name", dbData.get("name"));
            getModel().setValue("templatetype", dbData.get("templatetype"));
            getModel().setValue("ismaintable", dbData.get("ismaintable"));
            getModel().setValue("startcell", dbData.get("startcell"));
            getModel().setValue("maxnum", dbData.get("maxnum"));
            getModel().setValue("amountunit", dbData.get("amountunit"));
            getModel().setValue("enable", dbData.get("enable"));
            getModel().setValue("comment", dbData.get("comment"));
            getModel().setValue("templateuses", dbData.get("templateuses"));
            getModel().setValue("effectivedate", dbData.get("effectivedate"));
            // Each row of a multi-select collection holds the chosen record in fbasedataid, and
            // its primary key is what setValue needs.
            if (EmptyUtil.isNoEmpty(dbData.getDynamicObjectCollection("statanalysistemplate"))) {
                getModel().setValue("statanalysistemplate",
                        dbData.getDynamicObjectCollection("statanalysistemplate")
                                .stream()
                                .map(dy -> dy.getDynamicObject("fbasedataid"))
                                .map(DataEntityBase::getPkValue)
                                .toArray());
            }

            // 具体适用编报类型
            DynamicObjectCollection dynamicObjectCollection = dbData.getDynamicObjectCollection("reporttypeentry");
            // Cleared before refilling for the same reason as in loadData: rows must not pile up.
            getModel().deleteEntryData("reporttypeentry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                for (DynamicObject templateReportType : dynamicObjectCollection) {
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    // The stored entry fields e_reporttype and e_refrenceorg map to the form's
                    // reporttype and refrenceorg columns.
                    getModel().setValue("reporttype", templateReportType.get("e_reporttype"), newEntryRow);
                    getModel().setValue("refrencepos", templateReportType.get("refrencepos"), newEntryRow);
                    // 参考指标
                    getModel().setValue("newreferencepos",
                            templateReportType.getDynamicObjectCollection("newreferencepos")
                                    .stream()
                                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                                    .map(DataEntityBase::getPkValue)
                                    .toArray(),
                            newEntryRow);
                    // 辅助列字段
                    getModel().setValue("auxiliaryfield",
                            templateReportType.getDynamicObjectCollection("auxiliaryfield")
                                    .stream()
                                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                                    .map(DataEntityBase::getPkValue)
                                    .toArray(),
                            newEntryRow);
                    // 参谋座席
                    getModel().setValue("consultseat", templateReportType.getString("consultseat"), newEntryRow);

                    getModel().setValue("refrenceorg", templateReportType.get("e_refrenceorg"), newEntryRow);
                    getModel().setValue("periodnum", templateReportType.get("periodnum"), newEntryRow);
                }
            }
            //智能取值设置回显
            String smartGetValSetType = dbData.getString("smartgetvalset");
            getModel().setValue("smartgetvalset", smartGetValSetType);
            this.getView().updateView("userentry");
        }
    }

    /**
     * 编号为空时按编码规则生成编号
     */
    private void buildNumber() {
        // An unsaved fpm_template object carries only templatetype to the code rule, so that is
        // the only form value the numbering rule can use.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpm_template");
        newObj.set("templatetype", this.getModel().getValue("templatetype"));
        String orgNumber = getModel().getDataEntity().getString("number");
        // A number already loaded from a stored record or from passed JSON is kept. Only an empty
        // number is generated.
        if (StringUtils.isEmpty(orgNumber)) {
            String number;
            try {
                number = CodeRuleHelper.generateNumber("fpm_template", newObj, null, null);
            } catch (Exception e) {
                // Any failure in number generation is rethrown as KDBizException, keeping only the
                // original exception's message.
                throw new KDBizException(e.getMessage());
            }
            getModel().setValue("number", number);
        }
    }

    protected void initModelF7() {
        // The model lookup is limited by ModelHelper.getAuthQFilter, which is computed again each
        // time the lookup opens.
        BasedataEdit modelBE = this.getControl("model");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 初始化适用编报类型及填报参考来源的F7过滤
     */
    protected void initReportF7() {
        // Offers only the report types listed on the chosen model with status "enable". With
        // entries for type 1 (enabled) and type 2 (disabled), only type 1 appears. While no model
        // is chosen, the lookup is cancelled with a tip.
        BasedataEdit reportBE = this.getControl("reporttype");

        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = getModel().getValue("model");

            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // getValue("model") returns the model record, and its applied report-type entries
            // drive the filter.
            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            // 已启用的编报类型
            List<Object> reportPkList = reportColl.stream()
                    .filter(e -> "enable".equals(e.get("rereporttypestatus")))
                    .map(e -> e.get("rerporttype.id"))
                    .collect(Collectors.toList());
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", reportPkList));
        });

        // The reference source needs both a model and a report type. It offers the model's enabled
        // report types whose cycle is either the selected report type's own cycle or one that
        // OrgReportTypeCycleEnum lists as more frequent.
        BasedataEdit reportReBE = this.getControl("refrenceorg");
        reportReBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = getModel().getValue("model");
            Object reportType = getModel().getValue("reporttype");

            if (model == null || reportType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系和适用编报类型。", "TemplateBaseInfoPlugin_6", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            // 已启用的编报类型
            List<Object> reportPkList = reportColl.stream()
                    .filter(e -> "enable".equals(e.get("rereporttypestatus")))
                    .map(e -> e.get("rerporttype.id"))
                    .collect(Collectors.toList());
            // 获取适用编报类型的报告周期，然后获取比其更高频的周期类型
            String reportCycle = ((DynamicObject) reportType).getString("orgreportcycle");
            OrgReportTypeCycleEnum typeCycleEnum = OrgReportTypeCycleEnum.getByNumber(reportCycle);
            List<OrgReportTypeCycleEnum> highFrequencyCycleS = OrgReportTypeCycleEnum.getHighFrequencyCycle(typeCycleEnum);
            List<String> highFrequencyCycleNumberS = highFrequencyCycleS.stream().map(OrgReportTypeCycleEnum::getValue).collect(Collectors.toList());
            // 包含自身周期
            highFrequencyCycleNumberS.add(reportCycle);
            // If getHighFrequencyCycle returns cycles X and Y for cycle C, the filter becomes
            // orgreportcycle in (X, Y, C), combined with the enabled-id filter.
            QFilter qFilter = new QFilter("orgreportcycle", "in", highFrequencyCycleNumberS);
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", reportPkList).and(qFilter));
        });
    }

    /**
     * 将指标模板基础信息界面的控件值更新到领域模型中
     */
    public TemplateBaseInfo baseInfoConvertModel() {
        // Called from click after validation. Several fields are read through toString or getLong,
        // so model, number, ismaintable, amountunit, maxnum, startcell, templatetype, comment,
        // enable and isincludesum must hold values when this runs.
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        DynamicObjectCollection reportTypeColl = (DynamicObjectCollection) getModel().getValue("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            templateReportType.setReportTypeId(dynamicObject.getLong("reporttype.id"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("refrenceorg.id"));
            if (StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                // Empty pieces are dropped, so "A,,B" yields the types for A and B in that order.
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }
            DynamicObjectCollection newReferencePosDc = dynamicObject.getDynamicObjectCollection("newreferencepos");
            // Rows with a null fbasedataid are skipped, matching the check in click.
            templateReportType.setReferencePosIds(newReferencePosDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            DynamicObjectCollection auxiliaryFieldDc = dynamicObject.getDynamicObjectCollection("auxiliaryfield");
            templateReportType.setAuxiliaryFieldIds(auxiliaryFieldDc.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));

            // consultseat is mapped from its stored number to TemplateConsultSeatType through
            // ITypeEnum.getByNumber.
            templateReportType.setConsultSeatType(
                    ITypeEnum.getByNumber(dynamicObject.getString("consultseat"), TemplateConsultSeatType.class));
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        // The model's id becomes the system id, the same value loadData writes back into model
        // from getSystemId.
        baseInfo.setSystemId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        baseInfo.setNumber(getModel().getValue("number").toString());
        baseInfo.setName(getModel().getValue("name"));
        baseInfo.setMainTable(Boolean.parseBoolean(getModel().getValue("ismaintable").toString()));
        // The stored value becomes an AmountUnitEnum, and then, by name, the domain AmountUnit. A
        // value whose AmountUnitEnum constant is FROMPARENT needs AmountUnit to declare FROMPARENT
        // as well.
        baseInfo.setAmountUnit(AmountUnit.valueOf(AmountUnitEnum.get(getModel().getValue("amountunit").toString()).name()));
        baseInfo.setMaxLineCount(Integer.parseInt(getModel().getValue("maxnum").toString()));
        baseInfo.setStartLocation(getModel().getValue("startcell").toString());
        baseInfo.setReportTypeList(reportTypeList);
        baseInfo.setTemplateType(TemplateType.valueOf(TemplateTypeEnum.get(getModel().getValue("templatetype").toString()).name()));
        baseInfo.setDescription(getModel().getValue("comment").toString());
        baseInfo.setEnable(Boolean.parseBoolean(getModel().getValue("enable").toString()));
        baseInfo.setDetailIncludeSum(Boolean.parseBoolean(getModel().getValue("isincludesum").toString()));
        //智能取值设置
        Object smartGetValSet = getModel().getValue("smartgetvalset");
        if (smartGetValSet != null) {
            baseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetValSet.toString()));
        }
        //参照用途
        String value = (String) getModel().getValue("templateuses");
        TemplateUseType templateUses = ITypeEnum.getByNumber(value, TemplateUseType.class);
        baseInfo.setTemplateUses(templateUses);
        // 统计分析模板
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue("statanalysistemplate");
        // Only ids are carried. Each ReportTemplate holds just its id and a single empty
        // TemplateDim in its page dimensions.
        baseInfo.setStatAnalysisTemplateList(dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .map(id -> {
                    ReportTemplate reportTemplate = new ReportTemplate();
                    reportTemplate.setId(id);
                    // 初始化页维度
                    reportTemplate.getPageDimList().add(new TemplateDim());
                    return reportTemplate;
                }).collect(Collectors.toList()));
        // 生效日期，仅主表设置
        Object enableDate = getModel().getValue("effectivedate");
        // A sub-table keeps no effective date even when the field holds one, because the date is
        // copied only when isMainTable is true.
        if (enableDate != null && baseInfo.isMainTable()) {
            baseInfo.setEffectiveDate((Date) enableDate);
        }
        return baseInfo;
    }

    /**
     * Rebuilds the amount-unit choices from ismaintable. A main table gets every unit except
     * FROMPARENT; a sub-table gets all units and its value is forced to FROMPARENT. Runs before
     * binding and whenever templatetype or ismaintable changes.
     */
    private void setAmountUnit() {
        Object isMain = getModel().getValue("ismaintable");
        ComboEdit control = this.getControl("amountunit");
        List<ComboItem> comboItemList = new ArrayList<>(AmountUnitEnum.values().length);
        for (AmountUnitEnum value : AmountUnitEnum.values()) {
            // A unit is skipped only when the template is a main table and the unit is FROMPARENT.
            if (!(Boolean) isMain || AmountUnitEnum.FROMPARENT != value) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(value.getValue());
                comboItem.setCaption(new LocaleString(value.getName()));
                comboItemList.add(comboItem);
            }
        }
        control.setComboItems(comboItemList);
        if (!(Boolean) isMain) {
            getModel().setValue("amountunit", AmountUnitEnum.FROMPARENT.getValue());
        }
    }

    /**
     * 统计分析模板
     */
    private void initStatAnalysisTemplateF7() {
        // The statistical-analysis lookup needs a model. It switches the list to
        // fpm_template_analysis records of the same model whose releasestatus is "1".
        MulBasedataEdit mulBasedataEdit = this.getControl("statanalysistemplate");
        mulBasedataEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                Object modelValue = getModel().getValue("model");
                if (modelValue == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setBillFormId("fpm_template_analysis");
                return qFilterResultBuilder().qFilter(new QFilter("model", "=", ((DynamicObject)modelValue).getPkValue())
                        .and("releasestatus", "=", "1")).build();
            }
        });
    }

    /**
     * 参照用途变更时-更新模板类型下拉项
     */
    private void initTemplateTypeComboItem(ChangeData[] changeSet) {
        // An empty change set, or an empty first change, leaves the template type choices as they
        // are.
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        String newValue = (String) changeData.getNewValue();
        ComboEdit comboEdit = this.getControl("templatetype");
        List<ComboItem> comboItemList = new ArrayList<>(2);
        for (TemplateTypeEnum templateTypeEnum : TemplateTypeEnum.values()) {
            // Only the SUMMARY use hides DETAIL. Any other use, including an empty one, offers
            // every TemplateTypeEnum value.
            if (Objects.equals(newValue, TemplateUsesEnum.SUMMARY.getValue()) && (templateTypeEnum == TemplateTypeEnum.DETAIL)) {
                continue;
            }
            comboItemList.add(new ComboItem(new LocaleString(templateTypeEnum.getName()), templateTypeEnum.getValue()));
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 初始化：参考指标
     */
    private void initReferencePos() {
        // Reference metrics and auxiliary fields each get a listener built by
        // getBeforeF7SelectListener, which picks the filter by control key.
        MulBasedataEdit mulBasedataEdit = this.getControl("newreferencepos");
        mulBasedataEdit.addBeforeF7SelectListener(getBeforeF7SelectListener());
    }

    /**
     * 初始化：辅助列字段
     */
    private void initAuxiliaryField() {
        MulBasedataEdit mulBasedataEdit = this.getControl("auxiliaryfield");
        mulBasedataEdit.addBeforeF7SelectListener(getBeforeF7SelectListener());
    }

    /**
     * 参考指标与辅助列字段的F7过滤：按所选体系过滤
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        // Each call builds a new listener that reads the current model when the lookup opens;
        // without a model, the lookup is cancelled. Reference metrics are limited to members of
        // the model, with the metric dimension's name as the list caption. Auxiliary fields are
        // limited to the model's fields used for execution deviation analysis.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                if (model == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                // The event source is cast to BasedataEdit so that its key can choose the branch.
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                switch (key) {
                    case "newreferencepos":
                        // 参考指标
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.setCaption(DimsionEnums.METRIC.getName());
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", model.getPkValue())).build();
                    case "auxiliaryfield":
                        // 辅助列字段
                        return qFilterResultBuilder().qFilter(new QFilter("bodysys", "=", model.getPkValue())
                                        .and("usetype", "=", AuxiliaryFieldUseTypeEnum.EXEC_DEVIATION_ANALYSIS.getValue()))
                                .build();
                    // Any other control key gets a builder result with no custom filter.
                    default:
                        return qFilterResultBuilder().build();
                }

            }
        };
    }

    /**
     * 参考指标自动补充基准度量（适用于度量维成员类型为基准）的参考指标
     */
    private void autoFillBaseMetricIfNeed(PropertyChangedArgs e) {
        // Rebuilds the row's reference metrics after an edit. Any base measure needed by a
        // selected calculated member but not yet selected is added, then the list is reordered and
        // written back. For example, selecting calculated member X, whose formula uses types T1
        // and T2, together with a base member of type T1 adds the model's base member of type T2.
        // The row then ends as X followed by the two base members in number order.
        DynamicObjectCollection referencePosNewColl = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 参考指标
        Set<Long> metricMemberIdSet = referencePosNewColl.stream()
            .map(dy -> dy.getDynamicObject("fbasedataid"))
            .filter(Objects::nonNull)
            .map(DataEntityBase::getPkValue)
            .map(Long.class::cast)
            .collect(Collectors.toSet());
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // One query fetches every metric-dimension member of the current model, and all the
        // lookups below work on this result. Selected ids that are not among these members drop
        // out of the final list.
        DynamicObjectCollection allMetricMemberDyColl = QueryServiceHelper.query("fpm_member",
            String.join(",", "id", "number", "metrictype", "metricpresettype", "computeformulavalue_tag"),
            new QFilter("bodysystem", "=", model.getPkValue())
                .and("dimtype", "=", DimsionEnums.METRIC.getNumber())
                .toArray());
        // Maps each base preset type to a base member of that type. When several base members
        // share a type, the first one returned is kept.
        Map<TemplateMetricType, DynamicObject> allBaseMetricMemberMap = allMetricMemberDyColl.stream()
            .filter(memberDy -> {
                MetricMemberTypeEnum metricType = MetricMemberTypeEnum.getEnumByCode(memberDy.getString("metrictype"));
                return metricType == MetricMemberTypeEnum.BASE;
            })
            .collect(Collectors.toMap(key -> ITypeEnum.getByNumber(key.getString("metricpresettype"),
                    TemplateMetricType.class),
                Function.identity(),
                (a, b) -> a));
        // Preset types already covered by the selected base members.
        Set<TemplateMetricType> baseMetricTypeEnumSet =
            allMetricMemberDyColl.stream().filter(memberDy -> metricMemberIdSet.contains(memberDy.getLong("id")))
                .filter(memberDy -> {
                    MetricMemberTypeEnum metricType = MetricMemberTypeEnum.getEnumByCode(memberDy.getString("metrictype"));
                    return metricType == MetricMemberTypeEnum.BASE;
                })
                .map(memberDy -> ITypeEnum.getByNumber(memberDy.getString("metricpresettype"),
                    TemplateMetricType.class))
                .collect(Collectors.toSet());

        // 需要的基础度量类型全集（同一个计算类型可能被多次引用，需要去重）
        Set<TemplateMetricType> needBaseMetricTypeEnumSet =
            allMetricMemberDyColl.stream().filter(memberDy -> metricMemberIdSet.contains(memberDy.getLong("id")))
                .filter(memberDy -> {
                    // The formula tags of calculated members are split into base metric types by
                    // MetricValueUtils, and types already covered are removed. The set removes
                    // repeats when several formulas use the same type.
                    MetricMemberTypeEnum metricType = MetricMemberTypeEnum.getEnumByCode(memberDy.getString("metrictype"));
                    return metricType == MetricMemberTypeEnum.ANALYSE;
                })
                .map(memberDy -> memberDy.getString("computeformulavalue_tag"))
                .filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                .map(MetricValueUtils::splitFormulaBaseMetricType)
                .flatMap(Collection::stream)
                .map(MetricValueUtils::switchType)
                // 手动选择的度量里未包含的基准度量类型--->自动反写作为参考指标
                .filter(needBaseMetricType -> baseMetricTypeEnumSet.isEmpty() || !baseMetricTypeEnumSet.contains(needBaseMetricType))
                .collect(Collectors.toSet());
        // Id lookup over the queried members; if an id appears twice, the first row is kept.
        Map<Long, DynamicObject> allMetricMemberMap = allMetricMemberDyColl.stream()
            .collect(
                Collectors.toMap(key -> key.getLong("id"), Function.identity(), (a, b) -> a));
        List<DynamicObject> metricDyListAfterFill = new ArrayList<>(metricMemberIdSet.size() + needBaseMetricTypeEnumSet.size());
        // Selected members are added before the filled-in ones, but the sort below decides the
        // final order.
        metricMemberIdSet.stream().map(allMetricMemberMap::get)
            .filter(Objects::nonNull).forEach(metricDyListAfterFill::add);
        // A needed type with no base member in the model adds nothing.
        needBaseMetricTypeEnumSet.stream().map(allBaseMetricMemberMap::get)
            .filter(Objects::nonNull).forEach(metricDyListAfterFill::add);
        // Non-base members come first and base members last. Within each group, members sort by
        // number as plain strings, so "M10" comes before "M2".
        metricDyListAfterFill.sort((a1, a2) -> {
            MetricMemberTypeEnum metricType1 = MetricMemberTypeEnum.getEnumByCode(a1.getString("metrictype"));
            MetricMemberTypeEnum metricType2 = MetricMemberTypeEnum.getEnumByCode(a2.getString("metrictype"));
            if(metricType1 == MetricMemberTypeEnum.BASE && metricType2 != MetricMemberTypeEnum.BASE) {
                return 1;
            }
            if(metricType1 != MetricMemberTypeEnum.BASE && metricType2 == MetricMemberTypeEnum.BASE) {
                return -1;
            }
            return a1.getString("number").compareTo(a2.getString("number"));
        });
        // 更新参考指标
        this.getModel().initValue("newreferencepos",
            metricDyListAfterFill.stream().map(memberDy -> memberDy.getLong("id")).toArray(Long[]::new),
            rowIndex);
    }
}
