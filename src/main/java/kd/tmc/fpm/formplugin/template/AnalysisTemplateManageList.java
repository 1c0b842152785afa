/*
 * Serves the analysis-template list, where it guards the copy and enable operations, turns a
 * release confirmation into the actual release, and narrows the rows the list loads. Before an
 * operation runs, copy is checked against the selection size, and enable checks the selected
 * default-query templates against the model's current default template. After a successful
 * confirm-release step, a confirm box opens; its callback runs the real release, and a successful
 * release or cancel-release refreshes the list. Filter setup adds usage and model-authority
 * restrictions unless the list is opened from the synthesis query form.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.helper.TemplateHelper;

/**
* @description 分析模板维护列表
 */
public class AnalysisTemplateManageList extends AbstractTmcBillBaseList {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("copy".equals(operate.getOperateKey())) {
			List<Long> selectedIdList = getSelectedIdList();
			// Copy needs exactly one source row, so with two or more rows selected the operation
			// is cancelled with a tip.
			if (selectedIdList.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行复制新增。", "AnalysisTemplateManageList_0", "tmc-fpm-formplugin"));
				args.setCancel(true);
			}
			// Marks a copy-new in the page cache for later code on this page; the flag is written
			// whether or not cancel was set above.
			getPageCache().put("TEMPLATE_COPY_FLAG", "1");
		} else if ("enable".equals(operate.getOperateKey())) {
			List<Long> selectedIdList = getSelectedIdList();
			String fields = String.join(",", "id", "name", "number", "model");
			// Only selected rows whose dfquerytpl is "1" come back, so enabling templates that are
			// not default query templates skips the check entirely.
			QFilter qFilter = new QFilter("id", "in", selectedIdList);
			qFilter.and("dfquerytpl", "=", "1");
			DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
			if (CollectionUtils.isNotEmpty(query)) {
				// Only the first default template found is checked, and its model is used to look
				// up that model's current default template.
				DynamicObject disableDefaultTemplate = query.get(0);
				DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(disableDefaultTemplate.get("model"));
				// Cancels when the model already has a default and it is a different record:
				// selected id 10 against an existing default id 7 is refused, while an existing
				// default of id 10 lets enable proceed.
				if (defaultTemplateExist != null && !Objects.equals(defaultTemplateExist.getLong("id"), disableDefaultTemplate.getPkValue())) {//已存在默认模板
					String existNumber = defaultTemplateExist.getString("number");
					String existName = defaultTemplateExist.getString("name");
					getView().showErrorNotification(String.format(ResManager.loadKDString("启用模板失败，体系下的模板【%s】已开启作为默认查询模板，不允许有多个默认模板，请确认。",
							"AnalysisTemplateManageList_1", "tmc-fpm-formplugin"), existNumber + " " + existName));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Confirm-release only opens a dialog; the callback id reuses the operation key so that
		// confirmCallBack can recognise the answer.
		if ("releaseconfirm".equals(operateKey) && operationResult.isSuccess()) {
			getView().showConfirm(ResManager.loadKDString("模板发布后不允许进行修改。请再次确认模板是否已完成配置并发布？",
					"TemplateManageList_8", "tmc-fpm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
		}
		// A successful release or cancel-release changes row status, so the list is refreshed to
		// show it.
		if (("releaseop".equals(operateKey) || "cancelrelease".equals(operateKey)) && operationResult.isSuccess()) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
			return;
		}
		// The real release operation runs only for a Yes answer to the release confirmation.
		if ("releaseconfirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			getView().invokeOperation("releaseop");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// When the list is opened as a child of the synthesis query form, the incoming filters are
		// kept unchanged.
		boolean fromSynthesisQuery = Objects.equals("fpm_synthesisquery", listShowParameter.getParentFormId());
		if (fromSynthesisQuery) {
			return;
		}
		// The first incoming filter on a model property is treated as the system filter; when it
		// is exactly on model.id, its value is cached for this page.
		Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("model")).findFirst();
		QFilter systemFilter = first.orElse(null);
		if (systemFilter != null) {
			String property = systemFilter.getProperty();
			if ("model.id".equals(property)){
				this.getPageCache().put("TEMPLATE_CONFIG_MODEL_ID_KEY", systemFilter.getValue().toString());
			}
		}
		// Limits rows to the statistic and analysis usages and to the model ids the user is
		// authorised for, as returned by ModelHelper.
		QFilter qFilter = new QFilter("templateuses", "in", Arrays.asList(TemplateUsesEnum.STATISTIC.getValue(), TemplateUsesEnum.ANALYSIS.getValue()));//统计、分析
		List<Long> modelIdList = ModelHelper.getAuthModelId();
		qFilters.add(new QFilter("model.id", "in", modelIdList));
		qFilters.add(qFilter);
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		String listFieldKey = args.getListFieldKey();
		List<String> notNeedTypes = Arrays.asList(TemplateUsesEnum.PLANING.getValue(), TemplateUsesEnum.SUMMARY.getValue());
		// Drops planning and summary from the template-usage compare options, matching the usages
		// the filter allows.
		if ("templateuses".equals(listFieldKey)) {
			args.getComboItems().removeIf(valueMapItem -> notNeedTypes.contains(valueMapItem.getValue()));
		}
	}
}
