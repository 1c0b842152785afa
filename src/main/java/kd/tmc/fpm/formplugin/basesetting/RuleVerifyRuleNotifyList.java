/*
 * Shows the outcome of a report data check: a JSON list of per-rule results from the form's custom
 * parameters becomes one grid row each, and a coloured summary message is built from it.
 * afterCreateNewData fills each row's "rulecheck" column with the loaded rule record. The
 * hyperlink listener later reads that column to open the rule in a modal view-only form. On the
 * "confirm" operation the received custom parameters go back unchanged to the parent form and this
 * form closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class RuleVerifyRuleNotifyList extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
			String fieldName = hyperLinkClickEvent.getFieldName();
			// The value is read for every hyperlink click, but it is only used (cast to a rule
			// record) when the clicked column is "rulecheck".
			Object ruleObj = getModel().getValue("rulecheck", hyperLinkClickEvent.getRowIndex());

			if ("rulecheck".equals(fieldName)) {
				OperationStatus status = OperationStatus.VIEW;
				BaseShowParameter formShowParameter = new BaseShowParameter();
				// The row's rule record was loaded by id in afterCreateNewData, so its primary key
				// opens that same rule.
				formShowParameter.setPkId(((DynamicObject) ruleObj).getPkValue());
				formShowParameter.setFormId("fpm_reportcheckrule");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setStatus(status);
				getView().showForm(formShowParameter);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter fsp = this.getView().getFormShowParameter();
		// 获取自定义参数
		Map<String, Object> customParams = fsp.getCustomParams();
		// All three parameters must be present, since toString is called on each. parseBoolean
		// yields true only for "true" in any letter case, so any other text counts as false.
		boolean fromCommit = Boolean.parseBoolean(customParams.get("fromCommit").toString());
		boolean batchCommit = Boolean.parseBoolean(customParams.get("batchCommit").toString());
		String dataVerifyResult = customParams.get("dataVerifyResult").toString();
		List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
		// On a null or empty list the grid stays empty and the message label keeps its original
		// text.
		if(CollectionUtils.isEmpty(notifyDTOList)){
			return;
		}

		for (ReportVerifyRuleNotifyDTO notifyDTO : notifyDTOList) {
			int newEntryRow = getModel().createNewEntryRow("entryentity");
			getModel().setValue("reportnumber", notifyDTO.getReportNumber(), newEntryRow);
			// Only a checkResult of "true" shows the pass text; "false", null or anything else
			// shows the fail text.
			getModel().setValue("result", Boolean.parseBoolean(notifyDTO.getCheckResult()) ? ResManager.loadKDString("通过", "RuleVerifyRuleNotifyList_4", "tmc-fpm-formplugin") : ResManager.loadKDString("不通过","RuleVerifyRuleNotifyList_5","tmc-fpm-formplugin"), newEntryRow);

			QFilter qFilter = new QFilter("id", "=", notifyDTO.getRuleId());
			// One query per row fetches the full rule record by id, so the grid column and the
			// hyperlink both have a complete object.
			DynamicObject checkRule = FpmDataServiceHelper.loadSingle("fpm_reportcheckrule", new QFilter[]{qFilter});
			getModel().setValue("rulecheck", checkRule, newEntryRow);


			getModel().setValue("leftvalue", notifyDTO.getLeftExpressResult(), newEntryRow);
			getModel().setValue("rightvalue", notifyDTO.getRightExpressResult(), newEntryRow);

			if (!CollectionUtils.isEmpty(notifyDTO.getReportOrgDimensionId())) {
				// Each id goes through toString and then Long.valueOf, so ids given as JSON
				// numbers or as numeric strings both work. Empty or null dimension lists leave the
				// column unset.
				Long[] ids = notifyDTO.getReportOrgDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("reportorg", ids, newEntryRow);
			}
			if (!CollectionUtils.isEmpty(notifyDTO.getCurrencyDimensionId())) {
				Long[] ids = notifyDTO.getCurrencyDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("currency", ids, newEntryRow);
			}
			if (!CollectionUtils.isEmpty(notifyDTO.getSubjectDimensionId())) {
				Long[] ids = notifyDTO.getSubjectDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("subject", ids, newEntryRow);
			}
			if (!CollectionUtils.isEmpty(notifyDTO.getPeriodDimensionId())) {
				Long[] ids = notifyDTO.getPeriodDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("period", ids, newEntryRow);
			}
			if (!CollectionUtils.isEmpty(notifyDTO.getSettlementTypeDimensionId())) {
				Long[] ids = notifyDTO.getSettlementTypeDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("settlement", ids, newEntryRow);
			}
			if (!CollectionUtils.isEmpty(notifyDTO.getCompanyDimensionId())) {
				Long[] ids = notifyDTO.getCompanyDimensionId().stream().map(dimensionId -> Long.valueOf(dimensionId.toString())).toArray(Long[]::new);
				getModel().setValue("company", ids, newEntryRow);
			}

		}

		String messageColor = "";
		String message = "";
		// The organisation name and check effect come from the first entry only, while the count
		// is the number of failed entries in the whole list. The list cannot be empty here because of the early
		// return.
		ReportVerifyRuleNotifyDTO notifyDTO = notifyDTOList.get(0);
		// Example: three results with checkResult "true", "false" and null give a failCount of 2.
		long failCount = notifyDTOList.stream().filter(dto -> !Boolean.parseBoolean(dto.getCheckResult())).count();
		// For a single commit, the first entry's check effect chooses the text. REPORT shows an
		// orange warning that asks whether to continue, DISABLE shows a red refusal, and any other
		// effect leaves the message empty and colourless.
		if(fromCommit) {
			ReportVerifyCheckEffectEnum checkEffect = notifyDTO.getCheckEffect();
			switch (checkEffect) {
				case REPORT:
					message = String.format(ResManager.loadKDString("“%1$s”计划编制单据数据校验未全部通过，共有%2$s条不通过记录。是否继续提交？", "RuleVerifyRuleNotifyList_0", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), failCount);
					messageColor = "#FF991C";
					break;
				case DISABLE:
					message = String.format(ResManager.loadKDString("提交失败。“%1$s”的计划编制单据数据校验未全部通过，共有%2$s条不通过记录，请确认后再操作。", "RuleVerifyRuleNotifyList_1", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), failCount);
					messageColor = "#FB2323";
					break;
				default:
					break;
			}
		}else{
			message = String.format(ResManager.loadKDString("“%1$s”计划编制单据数据校验未全部通过，共有%2$s条不通过记录，请确认。", "RuleVerifyRuleNotifyList_2", "tmc-fpm-formplugin"), notifyDTO.getOrgName(), failCount);
			messageColor = "#FF991C";
		}

		// 批量提交
		if(batchCommit){
			message = ResManager.loadKDString("批量提交不成功。当前选择的计划编制表中存在未通过数据校验的结果，请重新编制后提交。", "RuleVerifyRuleNotifyList_3", "tmc-fpm-formplugin", notifyDTO.getOrgName(), notifyDTOList.size());
			messageColor = "#FB2323";
		}

		Label messageLabel = this.getView().getControl("message");
		messageLabel.setText(message);
		Map<String, Object> item = new HashMap<>();
		// "fc" is the font colour attribute pushed to the label's client metadata. An empty string
		// is sent when no case set a colour.
		item.put("fc", messageColor);
		this.getView().updateControlMetadata("message", item);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();

		switch (opKey) {
			case "confirm":
				FormShowParameter fsp = this.getView().getFormShowParameter();
				// 获取自定义参数
				Map<String, Object> customParams = fsp.getCustomParams();
				// The data is returned before close, so the parent's close callback receives the
				// same parameters this form was opened with, including the raw verification JSON.
				this.getView().returnDataToParent(customParams);
				this.getView().close();
				break;
			default:
				break;
		}
	}
}
