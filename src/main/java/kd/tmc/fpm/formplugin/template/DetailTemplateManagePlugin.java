/*
 * Maintains the column-dimension entry "colentry" of a detail template form on top of
 * TemplateManageBasePlugin. updateColDim rebuilds the entry from template dimensions in sequence
 * order and sets selection, dimension type, member text and which cells are editable. Clicking the
 * column member text opens a member tree selector, and its closed callback writes the selected ids
 * and joined names back. Property changes keep the counterparty type and counterparty name
 * selections paired, and a change to a total row recomputes the subject flow totals. After
 * template init, and after the dim layout dialog closes, summary templates get their organization
 * row set to a fixed text and locked.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

/**
* @Description 明细模板表单插件
 */
public class DetailTemplateManagePlugin extends TemplateManageBasePlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Makes the column member text clickable so that click can open the member selector.
		addClickListeners("colmembertext");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("colmembertext".equals(key)) {
			// Reads the model, the dimension and the current members of the focused row; the
			// member ids are passed so the selector opens with them preselected.
			Object modelId = ((DynamicObject) this.getModel().getValue("model")).getPkValue();
			DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimbd");
			DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("colmember");
			List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
			// The dimension enum comes from the dimension's basedata number, and the callback id
			// "colmembertext" routes the result back through closedCallBack.
			DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
			DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "colmembertext", selectedIdList, null, TreeDataSelectedType.NOTREESTRU, (Long) dimObj.getPkValue());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("colmembertext".equals(actionId)) {
			TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
			fillMemberInfo(returnData);
		}
		// Runs for every closed dialog, not only the member selector, so the closing of the layout
		// dialog also reaches afterClosedCallBack.
		afterClosedCallBack(closedCallBackEvent);
	}

	public void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
	}

	public void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
		// Existing column rows are cleared first, so each call fully replaces the entry.
		this.getModel().deleteEntryData("colentry");
		List<TemplateDim> sortedDimList = dimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
		DynamicObject bodySys = (DynamicObject) this.getModel().getValue("model");
		// Looks up the plan-amount detail field for the current model; its id is compared with
		// detail rows further down.
		QFilter filter = new QFilter("bodysys", "=", bodySys.getPkValue()).and("detaildimtype", "=", DetailDimTypeEnum.PLAN_AMOUNT.getValue());
		DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_detailplanfields", "id", new QFilter[]{filter});
		for (TemplateDim templateDim : sortedDimList) {
			// A non-detail dimension that is hidden gets no row, while a detail dimension always
			// gets a row, with colselect carrying its visibility.
			if (!templateDim.isDetailDim() && !templateDim.isVisible()) {
				continue;
			}
			int newEntryRow = this.getModel().createNewEntryRow("colentry");
			// Rows are selected by default, and only detail dimensions override this with their
			// visibility.
			this.getModel().setValue("colselect", true, newEntryRow);
			if (templateDim.isDetailDim()) {
				this.getModel().setValue("colselect", templateDim.isVisible(), newEntryRow);
				this.getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DETAILPLAN.getValue(), newEntryRow);
			}else{
				this.getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DIM.getValue(), newEntryRow);
			}
			this.getModel().setValue("dimbd", templateDim.getDimensionId(), newEntryRow);
			this.getModel().setValue("dimid", templateDim.getDimensionId(), newEntryRow);
			this.getModel().setValue("expand", templateDim.isExpand(), newEntryRow);
			this.getModel().setValue("coldimtype", templateDim.isDetailDim() ?
					DetailTemplateColDimTypeEnum.DETAIL.getValue() : DetailTemplateColDimTypeEnum.MAIN.getValue(), newEntryRow);
			if (templateDim.isExpand()) {
				List<Long> expandMembers = templateDim.getMemberScope();
				// An expanded dimension with members stores them as expandmemberids and shows
				// their names joined by commas; with no members, the text shows the
				// confirm-at-reporting label and the column member text is cleared.
				if (expandMembers != null && expandMembers.size() > 0) {
					this.getModel().setValue("expandmemberids", expandMembers.toArray(), newEntryRow);
					DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("expandmemberids", newEntryRow);
					List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
					this.getModel().setValue("expandmembertext", String.join(",", selectedNameList), newEntryRow);
				} else {
					this.getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin"), newEntryRow);
					this.getModel().setValue("colmembertext", "", newEntryRow);
				}
			} else {
				this.getModel().setValue("expandmembertext", "", newEntryRow);
				List<Long> memberScope = templateDim.getMemberScope();
				// A non-expanded dimension copies its member scope into colmember and shows the
				// joined names; a null scope leaves the member fields empty.
				if (memberScope != null) {
					this.getModel().setValue("colmember", memberScope.toArray(), newEntryRow);
					DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("colmember", newEntryRow);
					List<String> collect = value.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
					this.getModel().setValue("colmembertext", String.join(",", collect), newEntryRow);
				}
			}
			DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimbd", newEntryRow);
			if (!templateDim.isDetailDim()) {
				// For a period dimension the member text is always disabled, and when the
				// dimension is not expanded the text is replaced by the confirm-at-reporting
				// label.
				if (DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))) {
					if (!templateDim.isExpand()) {
						// 非展开情况，维度成员设置为编报时确认
						this.getModel().setValue("colmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin"), newEntryRow);
					}
					this.getView().setEnable(false, newEntryRow, new String[] {"colmembertext"});
				}
			} else if (Objects.equals(dynamicObject.getPkValue(), dimObj.getPkValue())) {
				Optional<TemplateDim> first = sortedDimList.stream().filter(i -> i.isExpand()).findFirst();
				if (first.isPresent()) {
					this.getModel().setValue("colselect", false, newEntryRow);
				} else {
					this.getModel().setValue("colselect", true, newEntryRow);
				}
				this.getView().setEnable(false, newEntryRow, new String[] {"colselect"});
			}

			// 科目流借合计
			this.getView().setEnable(Objects.equals(templateDim.getDimType(), DimensionType.SUBJECTS), newEntryRow, "subjectflowtotal");
			this.getModel().setValue("subjectflowtotal", templateDim.isSubjectFlowTotal(), newEntryRow);

			// 合计金额
			this.getView().setEnable(templateDim.getDetailDataType() == DetailDataType.AMOUNT, newEntryRow, "totalrow");
			this.getModel().setValue("totalrow", templateDim.isTotalRow(), newEntryRow);
		}
		// The view is refreshed once, after all rows are filled.
		this.getView().updateView("colentry");
	}

	private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
		if (returnData != null) {
			// The right-tree ids from the selector are converted to Long and replace the current
			// member list; null return data leaves the members unchanged.
			List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
			this.getModel().setValue("colmember", selectedPkList.toArray());
			DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("colmember");
			List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
			this.getModel().setValue("colmembertext", String.join(",", selectedNameList));
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs  e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ("colmembertext".equals(name)) {
			// Clearing the member text to an empty string also clears colmember; a null new value
			// does nothing.
			if ( changeSet[0].getNewValue() != null && "".equals(changeSet[0].getNewValue())) {
				this.getModel().setValue("colmember", null);
			}
		} else if ("colselect".equals(name)) {
			// 对方单位类型与对方单位名称联动勾选
			DynamicObject colentry = changeSet[0].getDataEntity();
			if ((colentry.getDynamicObject("dimbd") == null || colentry.getString("dimbdtype") == null)) {
				return;
			}
			// Reloads the row's dimension record by id, using dimbdtype as the entity name, to
			// read its detaildimtype.
			DynamicObject dimbd = TmcDataServiceHelper.loadSingle(colentry.getDynamicObject("dimbd").getPkValue(), colentry.getString("dimbdtype"));
			// Checking or unchecking a counterparty type row sets the same value on the first row
			// whose dimension name is counterparty name, and the reverse also holds; seq is
			// 1-based, so the row index is seq - 1.
			if (DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(dimbd.getString("detaildimtype"))) {
				Optional<Integer> partnerRowSeq = this.getModel().getEntryEntity("colentry").stream()
						.filter(v -> DetailDimTypeEnum.COUNTERPARTY_NAME.getName().equals(v.getString("dimbd.name")))
						.map(v -> v.getInt("seq"))
						.findFirst();
				partnerRowSeq.ifPresent(integer -> this.getModel().setValue("colselect", changeSet[0].getNewValue(), integer - 1));
			} else if (DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(dimbd.getString("detaildimtype"))) {
				Optional<Integer> partnerRowSeq = this.getModel().getEntryEntity("colentry").stream()
						.filter(v -> DetailDimTypeEnum.CONNTERPARTY_TYPE.getName().equals(v.getString("dimbd.name")))
						.map(v -> v.getInt("seq"))
						.findFirst();
				partnerRowSeq.ifPresent(integer -> this.getModel().setValue("colselect", changeSet[0].getNewValue(), integer - 1));
			}
		} else if ("totalrow".equals(name)) {
			handleSubjectFlowTotal();
		}
	}

	private void handleSubjectFlowTotal() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("colentry");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		// When no row is marked as a total row, every subject flow total is cleared.
		boolean enableTotal = entryEntity.stream().anyMatch(item -> item.getBoolean("totalrow"));
		if (!enableTotal) {
			// 全部设置成不选择
			for (int i = 0; i < this.getModel().getEntryRowCount("colentry"); i++) {
				this.getModel().setValue("subjectflowtotal", false, i);
			}
			return;
		}

		// 科目流借个数与币种个数的乘积大于20时，全部不选择
		DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("colentry");
		// Gathers the members of subject dimension rows (fpm_dimension records with subject
		// basedata) and counts their distinct flow values; the currency count includes every
		// currency member, duplicates included.
		List<DynamicObject> subjectMemberObjs = collection.stream()
				.filter(item -> Objects.nonNull(item.getDynamicObject("dimbd")))
				.filter(item -> "fpm_dimension".equals(item.getDynamicObject("dimbd").getDataEntityType().getName()))
				.filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getDynamicObject("dimbd").getString("basedata")))
				.map(item -> item.getDynamicObjectCollection("colmember"))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		// 科目流借个数
		long subjectFlowCount = subjectMemberObjs.stream()
				.map(item -> item.get("fbasedataid.flow"))
				.distinct()
				.count();
		// 币种个数
		long currencyCount = collection.stream()
				.filter(item -> Objects.nonNull(item.getDynamicObject("dimbd")))
				.filter(item -> "fpm_dimension".equals(item.getDynamicObject("dimbd").getDataEntityType().getName()))
				.filter(item -> DimsionEnums.CURRENCY.getNumber().equals(item.getDynamicObject("dimbd").getString("basedata")))
				.map(item -> item.getDynamicObjectCollection("colmember"))
				.flatMap(Collection::stream)
				.count();
		// For example, 3 distinct flows times 7 currencies gives 21, which is over 20, so all
		// flags are cleared; 2 times 10 gives 20, so processing continues.
		if (currencyCount * subjectFlowCount > 20) {
			// 全部设置成不选择
			for (int i = 0; i < this.getModel().getEntryRowCount("colentry"); i++) {
				this.getModel().setValue("subjectflowtotal", false, i);
			}
			return;
		}

		// 遍历维度，处理科目
		for (int i = 0; i < this.getModel().getEntryRowCount("colentry"); i++) {
			DynamicObject rowDim = this.getModel().getEntryRowEntity("colentry", i);
			if (!Objects.equals(rowDim.getString("dimbdtype"), TemplateDimBDTypeEnum.DIM.getValue())) {
				this.getModel().setValue("subjectflowtotal", false, i);
				continue;
			}
			if (Objects.equals(rowDim.getDynamicObject("dimbd").getString("number"), DimsionEnums.SUBJECT.getNumber())) {
				boolean subjectExpend = rowDim.getBoolean("expand");
				if (subjectExpend) {
					// 科目维度展开时，流借合计设置为否
					this.getModel().setValue("subjectflowtotal", false, i);
				} else {
					this.getModel().setValue("subjectflowtotal", true, i);
				}
				return;
			}
			this.getModel().setValue("subjectflowtotal", false, i);
		}
	}

	public void updateAccountSetting(ReportTemplate template) {
	}

	protected void afterClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Re-applies the organization lock after the dim layout dialog closes; any other action id
		// is ignored.
		switch (closedCallBackEvent.getActionId()) {
		case "dimlayoutop":
			this.setEnableForOrg();
			break;
		default:break;
		}
	}

	@Override
	protected void afterInitTemplate() {
		super.afterInitTemplate();
		// The lock is applied after the base init has filled the entry.
		this.setEnableForOrg();
	}

	private void setEnableForOrg() {
		// 汇总模板中组织维度成员设为编报时确认且不可编辑
		String templateUse = (String) this.getModel().getValue("templateuses");
		// Only templates with summary usage are affected.
		if (!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())) {
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("colentry");
		// Takes the first DIM row whose dimension number is the organization number; seq is
		// 1-based, so the row index is seq - 1.
		Optional<DynamicObject> first = entryEntity.stream()
				.filter(dy -> Objects.equals(dy.getString("dimbdtype"), TemplateDimBDTypeEnum.DIM.getValue()))
				.filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
				.findFirst();
		if (!first.isPresent()) {
			return;
		}
		DynamicObject dynamicObject = first.get();
		String description = ResManager.loadKDString("编报时确认", "DetailTemplateManagePlugin_01", "tmc-fpm-formplugin");
		int index = dynamicObject.getInt("seq") - 1;
		this.getModel().setValue("colmembertext", description, index);
		this.getView().setEnable(Boolean.FALSE, index, "colmembertext");
		this.getView().updateView("colentry");
	}
}
