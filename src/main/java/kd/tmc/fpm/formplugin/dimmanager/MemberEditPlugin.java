/*
 * Drives the form for adding or editing a dimension member. afterBindData first copies the
 * business system, dimension type and dimension from the opener's custom params. It then sets
 * which fields are mandatory for the member's dimension type and locks the parent field when the
 * member is already in use: an organization member whose subtree has report data, or a subject
 * member referenced by a plan template. On "save", beforeDoOperation rejects duplicate numbers,
 * runs "beforsave" and then a save operation specific to the dimension type. For subjects, a
 * confirmation can cancel the save; answering Yes resumes it through saveSubject and a second,
 * flagged "save". After a successful save in a modal window the form hands a refresh marker to its
 * parent and closes.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.MemberSortHelper;

/**
 * @description: 维度成员新增/编辑界面插件
 */
public class MemberEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The parent F7 filter is attached only if the data entity already has a business system
        // when listeners are registered; otherwise initF7 returns without adding it.
        this.initF7();
        // A click on bar_cancel reaches beforeClick, which clears the close callback.
        this.addClickListeners("bar_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The sumtype combo offers one item per MemberSumEnum value, with the enum name as label
		// and its code as value.
		ComboEdit sumTypeCombo = getView().getControl("sumtype");
		if (Objects.nonNull(sumTypeCombo)){
			List<ComboItem> sumTypeItemList = Arrays.stream(MemberSumEnum.values())
					.map(item -> new ComboItem(new LocaleString(item.getName()), item.getCode()))
					.collect(Collectors.toList());
			sumTypeCombo.setComboItems(sumTypeItemList);
		}
	}

    /**
     * First clears the mandatory flag on relcaporg, bodysysmanage, flow, ways and caporg, then
     * sets it again only for the current dimtype: relcaporg for company, bodysysmanage, flow and
     * ways for subject, caporg for org. Clearing first matters because propertyChanged reruns this
     * when dimtype changes, and flags left from the previous type would otherwise remain; the
     * sumtype property is always made mandatory.
     */
    private void initMustInput() {
        String dimtype = this.getModel().getDataEntity().getString("dimtype");
        // Both the entity-type property and the view control carry a mandatory flag, so each field
        // is switched in both places, and each switch is skipped when that field or control is
        // absent.
        Map<String, IDataEntityProperty> allFields =  this.getModel().getDataEntityType().getAllFields();
        if (Objects.nonNull(allFields.get("relcaporg"))) {
            ((OrgProp) allFields.get("relcaporg")).setMustInput(false);
        }
        if (Objects.nonNull(allFields.get("bodysysmanage"))) {
            ((BasedataProp) allFields.get("bodysysmanage")).setMustInput(false);
        }
        if (Objects.nonNull(allFields.get("flow"))) {
            ((ComboProp) allFields.get("flow")).setMustInput(false);
        }
        if (Objects.nonNull(allFields.get("ways"))) {
            ((ComboProp) allFields.get("ways")).setMustInput(false);
        }
        if (Objects.nonNull(getControl("relcaporg"))) {
            ((OrgEdit) getControl("relcaporg")).setMustInput(false);
        }
        if (Objects.nonNull(getControl("bodysysmanage"))) {
            ((BasedataEdit) getControl("bodysysmanage")).setMustInput(false);
        }
        if (Objects.nonNull(getControl("flow"))) {
            ((ComboEdit) getControl("flow")).setMustInput(false);
        }
        if (Objects.nonNull(getControl("ways"))) {
            ((ComboEdit) getControl("ways")).setMustInput(false);
        }
        if (Objects.nonNull(allFields.get("caporg"))) {
            ((OrgProp) allFields.get("caporg")).setMustInput(false);
        }
        if (Objects.nonNull(getControl("caporg"))) {
            ((OrgEdit) getControl("caporg")).setMustInput(false);
        }
        if (Objects.nonNull(allFields.get("sumtype"))) {
			((ComboProp) allFields.get("sumtype")).setMustInput(true);
		}
        if (DimsionEnums.COMPANY.getNumber().equals(dimtype)) {
            ((OrgProp) allFields.get("relcaporg")).setMustInput(true);
            ((OrgEdit) getControl("relcaporg")).setMustInput(true);
        } else if (DimsionEnums.SUBJECT.getNumber().equals(dimtype)) {
            if (Objects.nonNull(allFields.get("bodysysmanage"))) {
                ((BasedataProp) allFields.get("bodysysmanage")).setMustInput(true);
            }
            if (Objects.nonNull(allFields.get("flow"))) {
                ((ComboProp) allFields.get("flow")).setMustInput(true);
            }
            if (Objects.nonNull(allFields.get("ways"))) {
                ((ComboProp) allFields.get("ways")).setMustInput(true);
            }
            if (Objects.nonNull(getControl("bodysysmanage"))) {
                ((BasedataEdit) getControl("bodysysmanage")).setMustInput(true);
            }
            if (Objects.nonNull(getControl("flow"))) {
                ((ComboEdit) getControl("flow")).setMustInput(true);
            }
            if (Objects.nonNull(getControl("ways"))) {
                ((ComboEdit) getControl("ways")).setMustInput(true);
            }
        } else if (DimsionEnums.ORG.getNumber().equals(dimtype)) {
            ((OrgProp) allFields.get("caporg")).setMustInput(true);
            ((OrgEdit) getControl("caporg")).setMustInput(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Params are only present when the opener passed them for a new member; once bodysystem is
        // found, dimensionNumber and dimensionId are read too, and a missing one makes toString
        // throw.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //如果是新增成员,则点击新增后openstyle增加了参数
        if( (Objects.nonNull(params) && params.size()>0 && Objects.nonNull(params.get("bodysystem")))) {
            //对应的业务系统数据
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysystem", Long.valueOf(params.get("bodysystem").toString()));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimtype", params.get("dimensionNumber").toString());
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimension", Long.valueOf(params.get("dimensionId").toString()));
            // For subject dimensions the business-system id is also written into bodysysmanage,
            // the field initMustInput makes mandatory for subjects.
            if (DimsionEnums.SUBJECT.getNumber().equals(params.get("dimensionNumber").toString())) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysysmanage", Long.valueOf(params.get("bodysystem").toString()));
            }
        }
		this.getView().setVisible(false, "sumtype");
		// Runs after the params are applied because it reads dimtype from the data entity.
		this.initMustInput();

        long modelId = this.getModel().getDataEntity().getLong("bodysystem.id");
		String dimtype = this.getModel().getDataEntity().getString("dimtype");

		if (DimsionEnums.ORG.getNumber().equals(dimtype)) {
			this.initPage4OrgDim(modelId);
		} else if (DimsionEnums.SUBJECT.getNumber().equals(dimtype)){
			// The business-system id is matched against the template's model field; a subject
			// member already listed in a plan template's dimension settings cannot change its
			// parent.
			QFilter tQFilter = new QFilter("model", "=", modelId);
			tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in", new Object[]{this.getModel().getDataEntity().getPkValue()});
			if (TmcDataServiceHelper.exists("fpm_template", new QFilter [] { tQFilter})) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"parent"});
			}
		}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read for the new value.
        ChangeData changeData = e.getChangeSet()[0];
        if ("dimtype".equals(fieldKey)) {
           this.initMustInput();
        } else if ("ways".equals(fieldKey) && !WaysEnum.FORMULA_TERM.getValue().equals(String.valueOf(changeData.getNewValue()))) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "formulavalue",null);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "formulavalue_tag",null);
            this.getModel().setValue("formula",null);
        }
    }

    /**查询条件过滤*/
    private void initF7() {
        IDataModel model = this.getModel();
        DynamicObject tMember = model.getDataEntity();
        BasedataEdit linkParentEdit = (BasedataEdit)this.getControl("parent");
        if (Objects.isNull(linkParentEdit)) {
            return;
        } else {
            if (tMember.getDynamicObject("bodysystem")== null) {
                return;
            }

            // The filter is rebuilt each time the F7 opens, reading dimtype from the model at that
            // moment, so a changed dimtype is reflected.
            linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter =(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                //业务系统相同，维度类型相同
                QFilter filter = new QFilter("bodysystem", "=", tMember.getDynamicObject("bodysystem").getPkValue());
                filter.and("dimtype", "=", model.getValue("dimtype"));
                // When the key is neither null nor "0", the member itself is excluded from the
                // candidate parents.
                if (tMember.getPkValue() != null && !"0".equals(tMember.getPkValue().toString())) {
                    filter.and("id", "!=", tMember.getPkValue());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                // The caption is the dimension's display name inserted into the localized "%s成员"
                // template.
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), DimsionEnums.getDimsionByNumber(model.getValue("dimtype").toString()).getName()));
            });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate)args.getSource();
        String operateKey = formOp.getOperateKey();
        // Save runs in order: duplicate-number check, "beforsave", the type-specific save, then
        // the sort code, serial and status updates; each failing step cancels the save and skips
        // the rest.
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            long systemId = model.getDataEntity().getDynamicObject("bodysystem").getLong("id");
            String dimType = model.getDataEntity().getString("dimtype");
            // Without a dimension the check compares against dimension 0L.
            Object dimensionId = 0L;
            if (EmptyUtil.isNoEmpty(model.getDataEntity()) && EmptyUtil.isNoEmpty(model.getDataEntity().getDynamicObject("dimension"))) {
                dimensionId = model.getDataEntity().getDynamicObject("dimension").getPkValue();
            }
            Object pkValue = model.getDataEntity().getPkValue();
            String number = model.getDataEntity().getString("number");
            // A duplicate is any member in the same business system and dimension with this number
            // but another id, so re-saving this member with its own number passes.
            boolean exists = TmcDataServiceHelper.exists("fpm_member", new QFilter[]{(new QFilter("bodysystem", "=", systemId)).and("dimension", "=", dimensionId).and("number", "=", number).and("id", "!=", pkValue)});
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在相同编码的成员信息，不可添加相同数据。", "MemberEditPlugin_1", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A null result is treated as success here and in the later check.
            OperationResult result = this.getView().invokeOperation("beforsave");
            if (result != null && !result.isSuccess()) {
                args.setCancel(true);
                return;
            }
            if (DimsionEnums.ORG.getNumber().equals(dimType)) {
                result = this.getView().invokeOperation("saveorg");
            } else if (DimsionEnums.COMPANY.getNumber().equals(dimType)) {
                result = this.getView().invokeOperation("savecompany");
            } else if (DimsionEnums.SUBJECT.getNumber().equals(dimType)) {
            	// handleSubject may cancel through args (missing formula or a pending
            	// confirmation) and returns either the incoming result or the result of
            	// savesubject.
            	result = this.handleSubject(args, result);
            }

            if (result != null && !result.isSuccess()) {
                args.setCancel(true);
            }
            // Covers both cancel paths, those from failed results and those set inside
            // handleSubject, so the sort code and status are only touched when the save proceeds.
            if (args.isCancel()) {
                return;
            }
            //存在parentId变更则更新SortCode
            MemberSortHelper.updateSortCodeIfParentChange(model.getDataEntity());
                // Serial and status are written into the model just before the save operation
                // itself continues.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "serial", System.nanoTime());
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", BillStatusEnum.AUDIT.getValue());
        }
    }
    
    /**往save操作中回写编辑的科目*/
    private OperationResult  handleSubject(BeforeDoOperationEventArgs args, OperationResult result) {
    	// The save param is set to true only after the user confirmed and saveSubject already ran
    	// savesubject, so the checks and the second savesubject are skipped. The param is reset
    	// here, so later saves from this form run them again.
    	Object save = getView().getFormShowParameter().getCustomParam("save");
    	if (Objects.nonNull(save) && Boolean.parseBoolean(save.toString())) {
    		getView().getFormShowParameter().setCustomParam("save", false);
    		return result;
    	}
    	
    	// Reached on the first save attempt, or on any save where the confirmation flag is not
    	// true.
    	DynamicObject dataEntity = this.getModel().getDataEntity();
		String number = dataEntity.getString("number");
		String name = dataEntity.getString("name");
	    
	    String ways = dataEntity.getString("ways");
	    String formula = dataEntity.getString("formula");
	    
	    // For a formula term, an empty formula cancels the save with an error and skips
	    // savesubject.
	    if (WaysEnum.isFormulaTerm(ways)) {//公式项
	    	if (StringUtil.isEmpty(formula)) {
	    		String msg = ResManager.loadKDString("当填报方式为公式项，公式必须指定", "MemberEditPlugin_3", "tmc-fpm-formplugin", new Object[0]);
	    		getView().showErrorNotification(msg);
	    		args.setCancel(true);
	    		return result;
	    	}
	    	
	    	//公式项 表达式中是否含有关联期初科目
			long linkSubjectId = dataEntity.getLong("linksubject.id");
			String formulaValue = dataEntity.getString("formulavalue_tag"); // 公式表达式
			
			// With a linked opening subject set, its id must appear as a substring of
			// formulavalue_tag; for example, with linksubject id 123 and a tag not containing
			// "123", a Yes/No confirm is shown and the save is cancelled, to be resumed by
			// confirmCallBack on Yes.
			if (!NumberUtils.equalsZero(linkSubjectId)) {//有关联期初科目,那么公式表达式中应含有，否则提示确认
				if (!formulaValue.contains(String.valueOf(linkSubjectId))) {
					String msg = ResManager.loadKDString("“%1$s”的公式项表达式中未含关联期初科目“%2$s”，请确认是否继续保存。", "MemberEditPlugin_2", "tmc-fpm-formplugin", new Object[0]);
					String beginName = dataEntity.getString("linksubject.number") + dataEntity.getString("linksubject.name");
					// %1$s receives the member's number plus name and %2$s the linked subject's
					// number plus name.
					String format = String.format(msg, number+name, beginName);
					getView().showConfirm(format, MessageBoxOptions.YesNo, ConfirmTypes.Default,
			                new ConfirmCallBackListener("savesubject_callback"));
					args.setCancel(true);
				}
			}
	    }
	    
	    // savesubject runs only if nothing above cancelled, and its result replaces the incoming
	    // one.
	    if (!args.isCancel()) {
	    	result = getView().invokeOperation("savesubject");
	    }
    	return result;
    }
    
    /**保存科目*/
    private void saveSubject() {
    	// Called only from confirmCallBack after Yes. Runs savesubject, then rewrites formulas of
    	// other members in the same business system and dimtype that reference this member: "[name
    	// stored in the database]" is replaced by "[name in the model]". For example, with stored
    	// name Cash and model name Cash in bank, the formula "[Cash]+[Bank]" becomes "[Cash in
    	// bank]+[Bank]".
    	IDataModel model = this.getModel();
        long systemId = model.getDataEntity().getDynamicObject("bodysystem").getLong("id");
		String dimType = model.getDataEntity().getString("dimtype");
		Object pkValue = model.getDataEntity().getPkValue();

    	OperationResult result = this.getView().invokeOperation("savesubject");
        // As in beforeDoOperation, a null result counts as success.
        if (result==null || result.isSuccess()) {
        	//将对应所有公式中记录的旧名称换成新名称
        	String formulaValueLeft = "[";
        	String formulaValueRight = "]";
			DynamicObject subjectFormDb = QueryServiceHelper.queryOne("fpm_member", "id,name", new QFilter[]{new QFilter("id", "=", pkValue)});
        	// Skipped when no row with this id exists in fpm_member.
        	if(subjectFormDb != null) {
			// The like pattern wraps the key in brackets, so with key 1001 it matches any
			// formulavalue containing "[1001]".
			DynamicObjectCollection queryMembers = QueryServiceHelper.query("fpm_member", String.join(",", "id", "formula", "formulavalue"),
					new QFilter[] {new QFilter("bodysystem", "=", systemId).and("dimtype", "=", dimType)
							.and("formulavalue", "like", String.join("", "%", formulaValueLeft, pkValue.toString(), formulaValueRight, "%"))});
				List<DynamicObject> updateFormulaValue = new ArrayList<>(10);
				for (DynamicObject formulaValue : queryMembers) {
					String formula = formulaValue.getString("formula").replace(String.join("", formulaValueLeft, subjectFormDb.getString("name"), formulaValueRight), String.join("", formulaValueLeft, model.getDataEntity().getString("name"), formulaValueRight));
					formulaValue.set("formula",formula );
					updateFormulaValue.add(formulaValue);
				}
				// Only members that matched are saved, in one batch call.
				if (updateFormulaValue.size() > 0) {
					SaveServiceHelper.save(updateFormulaValue.toArray(new DynamicObject[0]));
				}
			}
        }
        // Serial and status are set whatever savesubject returned, before confirmCallBack triggers
        // the second save.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "serial", System.nanoTime());
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", BillStatusEnum.AUDIT.getValue());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful save in a modal window returns "CLOSE_REFESHMEMBER" to the parent and
        // closes; in any other show type the form stays open.
        if ("save".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess() && ShowType.Modal.equals(this.getView().getFormShowParameter().getOpenStyle().getShowType())) {
            this.getView().returnDataToParent("CLOSE_REFESHMEMBER");
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String opkey = ((Control)evt.getSource()).getKey();
        switch (opkey) {
            case "bar_cancel":
                // With the close callback removed, closing after cancel leaves no callback
                // registered with the parent.
                this.getView().getFormShowParameter().setCloseCallBack(null);
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // The order is required: saveSubject runs first, the "save" flag is set before "save" is
        // invoked, and handleSubject then sees the flag, resets it and skips its checks and its
        // second savesubject.
        if ("savesubject_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            this.saveSubject();
            this.getView().getFormShowParameter().setCustomParam("save", true);
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 初始化机构成员界面元素只读状态
     */
    private void initPage4OrgDim(long modelId) {
        // The parent is locked if this member's number equals the number of the business system's
        // organization; otherwise it is locked if any fpm_report or fpm_reportplansum row has its
        // reportorg in this member's subtree.
        String dimMemNumber = this.getModel().getDataEntity().getString("number");
        // 加载对应的业务系统中的主体机构信息
        DynamicObject model = TmcDataServiceHelper.loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        String orgNumber = model.getDynamicObject("org").getString("number");

        // 如果是当前主体维护界面的主体机构，上级机构不能修改
        if (dimMemNumber.equals(orgNumber)) {

            this.getView().setEnable(Boolean.valueOf(false), new String[]{"parent"});
            return;
        }

        // 此时表示对机构进行编辑，查询当前机构成员是否已经录入个报表数据
        Long orgId = this.getModel().getDataEntity().getLong("id");
        // 自己或者子机构已经录过数据：从机构成员结构中获取所有 子机构ID
        List<Long> memberIdList = getOrgAllMember(modelId, orgId);
        QFilter qFilter = new QFilter("reportorg", "in", memberIdList);
        // 查询其是否在自己或者子机构中录过数据
        DynamicObject[] reportArr = TmcDataServiceHelper.load("fpm_report", "id", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(reportArr)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"parent"});
            return;
        }
        // 查询其是否在自己或者子机构中汇总过数据（预算汇总报表）
        DynamicObject[] sumPlanReportArr = TmcDataServiceHelper.load("fpm_reportplansum", "id", qFilter.toArray());
        // Reached only when no fpm_report matched; the summary-report check uses the same filter.
        if (EmptyUtil.isNoEmpty(sumPlanReportArr)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"parent"});
        }
    }

    /**查询机构维度成员list*/
    private List<Long> getOrgAllMember(Long systemId, Long parentOrgId) {
        // Loads every org member of the business system except the start member, with "level"
        // passed to the load, then walks the array once, adding a member whose parent is already
        // in the list. Deeper descendants are only found when their parent's row comes earlier:
        // starting at 10, rows (20, parent 10) then (30, parent 20) give [10, 20, 30], while a row
        // with parent 99 is left out.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId).and("dimtype", "=", DimsionEnums.ORG.getNumber()).and("id", "<>", parentOrgId);
        DynamicObject[] orgDyArr = TmcDataServiceHelper.load("fpm_member", String.join(",", "id", "parent"), qFilter.toArray(), "level");
        // 包含本身
        List<Long> validOrgIds = new ArrayList<>(5);
        validOrgIds.add(parentOrgId);
        for (DynamicObject orgDy : orgDyArr) {
            Long currParentId = EmptyUtil.isNoEmpty(orgDy.getDynamicObject("parent")) ? orgDy.getDynamicObject("parent").getLong("id"): null;
            if (Objects.nonNull(currParentId) && validOrgIds.contains(currParentId)) {
                validOrgIds.add(orgDy.getLong("id"));
            }
        }
        return validOrgIds;
    }


}
