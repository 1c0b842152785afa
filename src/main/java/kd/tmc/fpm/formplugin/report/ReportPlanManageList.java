/*
 * A list plugin for plan report bills that steps in before and after list operations.
 * beforeDoOperation cancels several operations so that a confirmation or modal form can be shown
 * first. confirmCallBack and closedCallBack then invoke the follow-up operation. For repulse, a
 * page-cache flag lets the second pass through without showing the opinion form again.
 * afterDoOperation handles results: it drops failed ids, refreshes the list and opens linked
 * forms. Amount recalculation passes two confirmations and selection checks, then cancels its
 * final operation and dispatches a background job.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.task.ReportAsyncOpTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class ReportPlanManageList extends AbstractListPlugin {
	/**
	 * Option variable on tblurge. When it reads "true", beforeDoOperation lets the operation run
	 * instead of starting the reminder flow again.
	 */
	private static final String ISSELECT = "isSelect";
	private static final String TBLURGE = "tblurge";
	/**
	 * Rows whose billstatus equals this value add no recipients in showMessageInform.
	 */
	private static final String AUDITED_STATUS = "C";
	/**
	 * Used as the operation key, the close-callback id, and both the key and the value of the
	 * page-cache flag.
	 */
	private static final String REPULSE = "repulse";
	/**
	 * 一次额度重算最大支持的单据数量50
	 */
	private static final int RECALCULATE_AMT_MAX_BILL_NUM = 50;

	/**
	 * Handles each operation's result by its operate key; keys not listed are ignored.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		switch (operateKey){
			case REPULSE:
				// Collects the primary key of every row named in any validation error and removes
				// those keys from the success list. A row that raised an error is then not treated
				// as repulsed, even if it was also listed as successful.
				if (Objects.nonNull(opResult)){
					ValidateResultCollection validateResult = opResult.getValidateResult();
					Set<Object> pkIds = validateResult.getValidateErrors().stream()
							.map(i -> i.getAllErrorInfo()).filter(EmptyUtil::isNoEmpty)
							.flatMap(Collection::stream)
							.map(i -> i.getPkValue())
							.filter(EmptyUtil::isNoEmpty)
							.collect(Collectors.toSet());
					opResult.getSuccessPkIds().removeAll(pkIds);
				}
				break;
			case "deletereport":
				afterDeleteReport(opResult);
				break;
			case "trackdownchange":
				// Only the first success id is used, since beforeDoOperation cancels this
				// operation when more than one row is selected. The bill number is looked up by
				// the id's string form.
				if (opResult.isSuccess()){
					Object id = opResult.getSuccessPkIds().get(0);
					showListOrOpenChild(id, opResult.getBillNos().get(id.toString()));
				}
				break;
			case "execbiasrecord":
				// Each value of the bill-number map is parsed as a long id and opens its own
				// analysis page. A value that is not numeric text throws NumberFormatException.
				if (opResult.isSuccess()){
					Map<Object, String> billNos = opResult.getBillNos();
					for (String pkId : billNos.values()){
						showExecBiasAnalysForm(Long.parseLong(pkId));
					}
				}
				break;
			case "tblurge":{
					if (opResult.isSuccess()){
						getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "ReportPlanManageList_3", "tmc-fpm-formplugin"));
					}
					break;
				}
			default:
					break;
		}
	}
	
	/**
	 * Cancels or gates operations by key before they run. Keys not listed pass through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String operateKey = op.getOperateKey();
		switch (operateKey){
			case "beforedeletereport":
				beforeDeleteReport(args);
				break;
			case "trackdownchange":
				// Only more than one row cancels; an empty selection is not stopped here.
				if (getSelectedRows().size() > 1){
					getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查。", "ReportPlanList_1", "tmc-fpm-formplugin"));
					args.setCancel(true);
				}
				break;
			case "execbiasanalys":
				if (getSelectedRows().size() > 1){
					getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。", "ReportPlanList_4", "tmc-fpm-formplugin"));
					args.setCancel(true);
				}
				break;
			case REPULSE:
				// The period check runs first, so a mixed-period selection is refused even on the
				// second pass. On the first pass the opinion form opens and the operation is
				// cancelled. closedCallBack then sets the cache flag and invokes the operation
				// again, and the flag is removed here so that a later repulse asks for an opinion
				// again.
				if (hasDiffPeriod()){
					getView().showTipNotification(ResManager.loadKDString("操作失败，请选择同一个编报期间下且【上报中】状态的主表计划编制单据操作批量打回。",
							"ReportPlanList_30", "tmc-fpm-formplugin"));
					args.setCancel(true);
					return;
				}
				if (Objects.equals(REPULSE,getPageCache().get(REPULSE))){
					getPageCache().remove(REPULSE);
					break;
				}
				showRepulseOpinion();
				args.setCancel(true);
				break;
			case TBLURGE:
				// The variable defaults to "false" when absent, so a plain click starts the
				// reminder flow. showMessageInform re-invokes tblurge with "true", which skips
				// this branch.
				String skipShowForm = op.getOption().getVariableValue(ISSELECT, "false");
				if (EmptyUtil.isNoEmpty(skipShowForm) && !Boolean.parseBoolean(skipShowForm)) {
					showMessageInform();
					args.setCancel(true);
				}
				break;
			// All three recalculation keys share one handler, which branches on the key.
			case "beforerecalculateamt":
			case "recalculateamt":
			case "recalculateamttask":{
				beforeRecalculateAmt(args);
				break;
			}
		}
	}
	
	/**
	 * Reads the report period id of each selected report and returns true when more than one
	 * distinct period appears. For example, periods 10, 10 and 11 give the set {10, 11} of size 2,
	 * so the result is true.
	 */
	private boolean hasDiffPeriod(){
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Set<Object> reportIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		String reportPeriodProp = String.join(".", "reportperiod", "id");
		DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", reportPeriodProp, new QFilter[]{new QFilter("id", "in", reportIds)});
		Set<Long> reportPeriodIds = query.stream().map(dy->dy.getLong(reportPeriodProp)).collect(Collectors.toSet());
		return reportPeriodIds.size() > 1;
	}

	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if ("beforedeletereport".equals(messageBoxClosedEvent.getCallBackId()) && Objects.equals(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)){
			getView().invokeOperation("deletereport");
		}
		if (Objects.equals(callBackId, "recalculate_amt_confirm_1_callback")
				&& Objects.equals(result, MessageBoxResult.Yes)) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_2_callback", this);
			getView().showConfirm(ResManager.loadKDString("该操作应谨慎！请确认额度重算时间段内（预估至少半小时），本级及所有下级组织当期的单据均不会发生计划调整审核、预占及实际数控制写入等操作！", "ReportPlanSumList_13", "tmc-fpm-formplugin")
					, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
			return;
		}
		if (Objects.equals(callBackId, "recalculate_amt_confirm_2_callback")
				&& Objects.equals(result, MessageBoxResult.Yes)) {
			getView().invokeOperation("recalculateamt");
			return;
		}
		
	}

	/**
	 * 催报消息通知
	 */
	private void showMessageInform() {
		// Null means no row is selected in the list control.
		Object[] selectTemplate = getSelectTemplate();
		if (selectTemplate == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一条记录进行催报。", "ReportPlanManageList_2", "tmc-fpm-formplugin"));
			return;
		}

		// Loads the selected primary keys as process entities so that period, deadline, status and
		// responsible users can be read.
		DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(selectTemplate,
			    EntityMetadataCache.getDataEntityType("fpm_report_process"));

		// Period name and deadline come from the first loaded row only.
		String repoName = dynamicObject[0].getString("reportperiod.name");
		Date date = dynamicObject[0].getDate("declaredeadline");
		Set<Long> userIds = new HashSet<>(16);
		//true：没有负责人和责任人
		Boolean isMessage = false;

		// Becomes true as soon as any row has neither a current processor nor an informant, and
		// never resets. One such row sends the whole batch to the manual form.
		for (DynamicObject dy : dynamicObject) {
			if (!isMessage && null == dy.get("currprocessor") && null == dy.get("informant")) {
				isMessage = true;
			}
			// Only rows not in the audited status contribute their processor and informant as
			// recipients.
			if(!AUDITED_STATUS.equals(dy.getString("billstatus")))
			{
				userIds.add(dy.getLong("currprocessor.id"));
				userIds.add(dy.getLong("informant.id"));
			}
		}
		// Drops zero ids so that an unset user field adds no recipient.
		userIds.removeIf(e -> e.equals(0L));
		// When every row has someone responsible, tblurge is invoked directly. The recipient ids
		// are sent as a JSON list, with the select flag set to "true" so beforeDoOperation does
		// not intercept it again.
		if (!isMessage) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("reportperiod", repoName);
			operateOption.setVariableValue("declaredeadline", date.toString());
			operateOption.setVariableValue("messageids", SerializationUtils.toJsonString(new ArrayList<>(userIds)));
			operateOption.setVariableValue(ISSELECT, "true");
			getView().invokeOperation(TBLURGE, operateOption);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("fpm_messageinform");
			// Uses the parent view's page id as root when a parent exists, otherwise the current
			// page id.
			String pageId = null == getView().getParentView() ? getView().getPageId() : getView().getParentView().getPageId();
			param.setRootPageId(pageId);
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.Modal);

			param.setCustomParam("reportperiod", repoName);
			param.setCustomParam("declaredeadline", date);

			param.setCloseCallBack(new CloseCallBack(this, TBLURGE));
			getView().showForm(param);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (TBLURGE.equals(actionId) && null != returnData) {
			Map<String, String> ret = (Map<String, String>)closedCallBackEvent.getReturnData();
			OperateOption operateOption = OperateOption.create();
			ret.forEach(operateOption::setVariableValue);
			getView().invokeOperation("tblurge", operateOption);
		}else if (REPULSE.equals(actionId) && null != returnData && StringUtils.isNotEmpty(returnData.toString())){
			// The flag must be in the cache before invokeOperation, because beforeDoOperation
			// checks it to let this second repulse pass.
			getPageCache().put(REPULSE,REPULSE);
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(REPULSE, returnData.toString());
			getView().invokeOperation(REPULSE, operateOption);
			IListView view = (IListView) getView();
			view.refresh();
		}
	}

	/**
	 * 获取选择的行
	 */
	private Object[] getSelectTemplate() {
		// Reads the selection from the billlistap control. It returns null rather than an empty
		// array so the caller can prompt the user.
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() <= 0) {
			return null;
		}
		return rows.getPrimaryKeyValues();
	}

	/**
	 * 	显示打回意见
	 */
	private void showRepulseOpinion() {
		// Opens the opinion entry form as a modal. Its returned text reaches closedCallBack under
		// the REPULSE id.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("fpm_repulseopinion");
		String pageId = null == getView().getParentView() ? getView().getPageId() : getView().getParentView().getPageId();
		param.setRootPageId(pageId);
		param.setStatus(OperationStatus.EDIT);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("请录入打回意见", "ReportPlanManageList_5", "tmc-fpm-formplugin"));

		param.setCloseCallBack(new CloseCallBack(this, REPULSE));
		getView().showForm(param);
	}
	
	/**
	 * Always cancels the pre-delete operation and asks for confirmation. The real delete runs only
	 * after Yes in confirmCallBack.
	 */
	private void beforeDeleteReport(BeforeDoOperationEventArgs args){
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("beforedeletereport", this);
		getView().showConfirm(ResManager.loadKDString("本次操作将会联动删除同一编报主体下的主子表关联单据，请确认是否执行删除。", "ReportPlanManageList_7", "tmc-fpm-formplugin")
				, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		args.setCancel(true);
		
	}
	
	/**
	 * Refreshes only when at least one row was deleted. Clearing the selection first keeps deleted
	 * rows from staying selected.
	 */
	private void afterDeleteReport(OperationResult operationResult){
		if (Objects.isNull(operationResult) || CollectionUtils.isEmpty(operationResult.getSuccessPkIds())){
			return;
		}
		IListView view = (IListView)getView();
		view.clearSelection();
		view.refresh();
	}
	
	/**
	 * Opens the analysis bill for the given id in edit mode on a new main tab.
	 */
	private void showExecBiasAnalysForm(Object pkId){
		BillShowParameter parameter = new BillShowParameter();
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setFormId("fpm_execbiasanalys");
		parameter.setPkId(pkId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	/**
	 * Finds adjustment bills whose originalreportids text contains the report id as a substring.
	 * It shows a notice when none match, otherwise a linked list of the matches.
	 */
	private void showListOrOpenChild(Object reportId, String billNo){
		DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust",
				"id,billno,adjustreason,creator,createtime",
				new QFilter[]{ new QFilter("originalreportids", "like", "%" + reportId + "%")});

		if (Objects.isNull(changeRecordArr) || changeRecordArr.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("无关联单据。", "ReportPlanList_3", "tmc-fpm-formplugin"));
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			String appId = "fpm";
			// The app id defaults to "fpm" and is replaced by the current form's app id when that
			// is non-empty. It also decides the show type: a new tab for "fpm" (ignoring case), a
			// modal for any other app.
			FormShowParameter currentFormParameter = getView().getFormShowParameter();
			if (Objects.nonNull(currentFormParameter) && !kd.bos.dataentity.utils.StringUtils.isEmpty(currentFormParameter.getAppId())) {
				appId = currentFormParameter.getAppId();
			}
			showParameter.setAppId(appId);
			showParameter.getCustomParams().put("checkRightAppId", appId);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(
					kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
			showParameter.setFormId("fpm_linksubreport");
			showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
			showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
			// Passes the ids of every matched adjustment bill to the linked list form.
			showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(changeRecordArr).map(i -> i.getLong("id")).collect(Collectors.toList()));
			showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
			showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM",
					LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
			showParameter.setCustomParam("param_from_link_search_child", true);

			String caption = ResManager.loadKDString("单据(%s)下查调整单","ReportPlanList_2", "tmc-fpm-formplugin", billNo);
			showParameter.setCaption(caption);
			getView().showForm(showParameter);
		}
	}

	/**
	 * Runs three stages by operate key. The pre-operation shows the first confirmation and cancels
	 * itself. recalculateamt validates the selection and then invokes the task key. The task key
	 * cancels itself and starts the background job.
	 */
	private void beforeRecalculateAmt(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if(Objects.equals(operateKey,"beforerecalculateamt")){
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_1_callback", this);
			getView().showConfirm(ResManager.loadKDString("该操作应谨慎，请在下班后或非业务办理高峰期进行！此外，鉴于该操作将会重算对应计划表内的关联数据，请先确保所依赖的末级数据正确。"
					, "ReportPlanSumList_8", "tmc-fpm-formplugin")
					,MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
			args.setCancel(true);
			return;
		}
		if(Objects.equals(operateKey,"recalculateamt")){
			Object[] primaryKeys = getSelectedRows().getPrimaryKeyValues();
			// Limits selection size; for example, 51 selected rows exceed 50 and cancel the
			// operation, while exactly 50 passes.
			if(primaryKeys.length > RECALCULATE_AMT_MAX_BILL_NUM){
				getView().showTipNotification(String.format(ResManager.loadKDString(
								"操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。"
								, "ReportPlanList_22", "tmc-fpm-formplugin")
						,RECALCULATE_AMT_MAX_BILL_NUM));
				args.setCancel(true);
				return;
			}
			DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
					"id,reportperiod.id,planstatus", new QFilter[]{new QFilter("id", "in", primaryKeys)});

			// Rows from more than one report period are refused with the same message as the count
			// limit.
			Set<Long> reportPeriodIdSet = load.stream().map(dy -> dy.getLong("reportperiod.id")).collect(Collectors.toSet());

			if (reportPeriodIdSet.size()>1) {
				getView().showTipNotification(String.format(ResManager.loadKDString(
								"操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。"
								, "ReportPlanList_22", "tmc-fpm-formplugin")
						,RECALCULATE_AMT_MAX_BILL_NUM));
				args.setCancel(true);
				return;
			}
			// Fails only when no row is enabled. For example, one enabled report among three still
			// passes this check.
			boolean noneMatchEnableReport = load.stream().noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
			if (noneMatchEnableReport) {
				getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已生效的计划表执行数据修复。"
						, "ReportPlanSumList_10", "tmc-fpm-formplugin"));
				args.setCancel(true);
				return;
			}
			// Each check above returns early on failure, so this call is reached only when all of
			// them pass.
			getView().invokeOperation("recalculateamttask");
		}
		if(Objects.equals(operateKey,"recalculateamttask")){
				// Each primary key is cast to Long, so list keys must be Long values or a
				// ClassCastException is thrown.
				Object[] primaryKeys = getSelectedRows().getPrimaryKeyValues();
				args.setCancel(true);
				asyncRecalculateAmt(Arrays.stream(primaryKeys).map(pk->(Long)pk).collect(Collectors.toList()));
				getView().showSuccessNotification(ResManager.loadKDString("已开始执行计划额度重算任务，请稍后查看。"
						, "ReportPlanSumList_14", "tmc-fpm-formplugin"));
		}
	}

	/**
	 * Builds a realtime job that runs the async report task as the current user, org and language.
	 * It carries the ids, entity, operation key, page id and service app id. The job cannot be
	 * stopped but may run in the background, and it is dispatched through the job form with its
	 * click handler.
	 */
	private void asyncRecalculateAmt(List<Long> ids) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setTaskClassname(ReportAsyncOpTask.class.getName());
		jobInfo.setName(ResManager.loadKDString("额度重算任务", "ReportPlanSumList_11", "tmc-fpm-formplugin"));
		jobInfo.setCanStop(false);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setCaption(ResManager.loadKDString("执行额度重算任务", "ReportPlanSumList_12", "tmc-fpm-formplugin"));
		// Gives each dispatched job a newly generated unique id.
		jobInfo.setId(GlobalIdUtil.genStringId());
		// Capacity 8 with load factor 1 holds the five parameters below without resizing.
		Map<String, Object> params = new HashMap<>(8, 1);
		params.put("ids", ids);
		params.put("entityNumber", "fpm_report");
		params.put("opKey", "recalculateamttask");
		params.put("pageId", getView().getPageId());
		params.put("appId", getView().getFormShowParameter().getServiceAppId());
		jobInfo.setParams(params);
		JobFormInfo jobFormInfo = new JobFormInfo();
		jobFormInfo.setJobInfo(jobInfo);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(false);
		jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
		JobForm.dispatch(jobFormInfo, getView());

	}
}
