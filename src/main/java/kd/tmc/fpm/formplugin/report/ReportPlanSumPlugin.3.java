package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;
import kd.tmc.fpm.utils.report.SheetUtils;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {
	private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);

	private ISumPlanManageController sumPlanManageController;
	private IAnalysisReportManageController analysisReportManageController;
	private IReportVerifyController verifyController;
	private boolean loadSumReportSuccess = false;

	/**
	 * 根据报表id切换并加载报表
	 */
	public void switchParamLoadChangeReport(SumPlanLoadType sumPlanLoadType, boolean sameReportIdNeedRefresh) {
		Long sumPlanId = Optional.ofNullable(this.getModel().getValue("id")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
		// 上次加载的报表
		String oldReportId = this.getPageCache().get("OLD_REPORT_ID");
		// Clearing the template marker means a later switch by template never matches the old
		// template and is skipped. switchParamLoadChange clears OLD_REPORT_ID the same way.
		this.getPageCache().put("OLD_REPORT_TEMPLATE_ID", null);
		Object reportIdStr = this.getReportId();
		// 若是同一id，则不进行动作
		if (!sameReportIdNeedRefresh && Objects.equals(reportIdStr, oldReportId)) {
			return;
		}
		if (EmptyUtil.isEmpty(reportIdStr)) {
			return;
		}

		// SWITCH releases the current report without saving it. Every other load type saves
		// pending changes first.
		if (sumPlanLoadType == SumPlanLoadType.SWITCH) {
			// 释放
			this.getOrCreateReportController().release();
		} else {
			// 保存
			this.saveIfNeed();
		}
		this.getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
		String status = (String) this.getModel().getValue("billstatus");
		// The sheet is locked unless the bill status is STAGE.
		SheetUtils.lockSheet(this.getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
		this.rowAndColVisible(false);
	}


	/**
	 * 切换参数，按报表模版重新加载
	 *
	 * @param sameReportIdNeedRefresh 相同报表是否需要刷新，真-刷新，假-不刷新
	 */
	public void switchParamLoadChange(String option, boolean sameReportIdNeedRefresh) {
		// 上次加载的报表模版
		String oldTemplateId = this.getPageCache().get("OLD_REPORT_TEMPLATE_ID");
		this.getPageCache().put("OLD_REPORT_ID", null);
		String reportTemplateIdStr = this.getReportTemplateId();
		if (!sameReportIdNeedRefresh && StringUtils.equals(reportTemplateIdStr, oldTemplateId)) {
			return;
		}
		if (EmptyUtil.isEmpty(reportTemplateIdStr)) {
			return;
		}

		// 保存
		this.saveIfNeed();
		// reportTemplateIdStr is non-empty here. A non-numeric id throws NumberFormatException.
		Long templateId = Optional.ofNullable(reportTemplateIdStr).map(o -> Long.valueOf(o)).orElseGet(() -> 0L);
		// 加载报表模版
		this.getOrCreateReportManageController().loadAnalysisTemplate(templateId);
		// 加载数据
		if (!sameReportIdNeedRefresh) {
			// The default filter is applied only on a non-forced load, so a forced refresh keeps
			// the user's current filters.
			this.setDefFilter();
		}
		this.search();
	}

	public void approvedAmount(SpreadEvent spreadEvent) {
		// 1、获取行列字典
		SpreadSelector spreadSelector = this.getSpreadSelector();
		Map<Integer, Set<Integer>> currentColRows = this.getCurrentColRows(spreadSelector);
		if (currentColRows.isEmpty()) {
			getView().showSuccessNotification(ResManager
					.loadKDString("请至少选择一行数据",
							"ReportPlanSumPlugin_41",
							"tmc-fpm-formplugin",
							new Object[0]));
			return;
		}
		CellDataSource cellDataSource = this.getCellDataSource();
		CacheCellMeta meta = cellDataSource.getMeta();
		// 2、获取选中单元格信息
		List<CacheCell> realCurrentData = this.getRealCurrentData(currentColRows, cellDataSource);
		if (EmptyUtil.isEmpty(realCurrentData)) {
			getView().showSuccessNotification(ResManager
					.loadKDString("没有选中数据，请至少选择一个单元格",
							"ReportPlanSumPlugin_42",
							"tmc-fpm-formplugin",
							new Object[0]));
			return;
		}

		// 4、取当前列维度值列表
		List<ReportCalcVal> currColDimValList = meta.getColDimTree()
				.getRoot()
				.getAllChildren()
				.stream()
				.map(ReportCalcValTreeNode::getCalcVal)
				.collect(Collectors.toList());
		// 5、判断当前是否可以审批
		if (!this.checkCanApproval(realCurrentData)) {
			return;
		}
		Set<String> reportDataIdSet = getReportIdStrSet(realCurrentData);

		// Although named minRow, this is the largest row index among the column header nodes, and
		// data starts on the next row. For example, header rows 0 to 2 give row = 3, so a
		// selection starting at row 1 is clamped to row 3. get() throws NoSuchElementException if
		// the column tree has no child nodes.
		Integer minRow = currColDimValList.stream().map(ReportCalcVal::getRow).max(Comparator.comparing(Integer::intValue)).get();
		int row = minRow + 1;
		int startRow = spreadSelector.getStartRow();
		// 起始行不能落在表头内
		startRow = startRow > row ? startRow : row;
		// 获取选中的单元格，去除表头
		StringBuilder sb = new StringBuilder();
		int startCol = spreadSelector.getStartCol();
		int endCol = spreadSelector.getEndCol();
		// Lists every cell position in the clamped rectangle, separated by '、'. If the selection
		// lies entirely inside the header, the string stays empty.
		for (int i = startRow; i <= spreadSelector.getEndRow(); i++) {
			for (int j = startCol; j <= endCol; j++)
				sb.append(ExcelUtils.xy2Pos(j, i)).append('、');
		}
		// Removes the trailing separator.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		approvedAmount(reportDataIdSet, sb.toString());
	}

	@Override
	public SpreadSelector getSpreadSelector() {
		return super.getSpreadSelector();
	}

	/**
	 * 刷新字段
	 */
	public void refreshFields(Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			this.getModel().setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 加载报表之后的回调操作
	 *
	 * @param loadSuccess 是否加载成功
	 * @param messageList 提示消息
	 */
	public void loadCallback(boolean loadSuccess, List<String> messageList) {
		loadSumReportSuccess = loadSuccess;
		if (!loadSuccess) {
			// Messages are joined one per line. An empty list gives an empty text.
			String errorMsg = messageList.stream().reduce((a, b) -> a + '\n' + b).orElse("");
			getView().showConfirm(ResManager
							.loadKDString("有多条错误消息需要确认。",
									"ReportPlanPlugin_1",
									"tmc-fpm-formplugin",
									new Object[0]),
					errorMsg,
					MessageBoxOptions.YesNo,
					ConfirmTypes.Default,
					new ConfirmCallBackListener("load_sumreport_fail_callback", this));
		}
	}

	/**
	 * 显示审核检查规则结果弹框
	 */
	public void showVerifyResultDialog(Map<String, String> customShowParameter) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("fpm_reportrulechecknotify");
		parameter.getCustomParams().putAll(customShowParameter);
		// The "dataverify" key routes the dialog's close result back to this plugin.
		parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
		getView().showForm(parameter);
	}

	/**
	 * Each controller is created once per plugin instance and reused after that.
	 */
	protected IAnalysisReportManageController getOrCreateReportManageController() {
		if (null == this.analysisReportManageController) {
			this.analysisReportManageController = new AnalysisReportManageController(this);
		}
		return this.analysisReportManageController;
	}

	protected ISumPlanManageController getOrCreateReportController() {
		if (null == this.sumPlanManageController) {
			this.sumPlanManageController = new SumPlanManageController(this);
		}
		return this.sumPlanManageController;
	}

	protected IReportVerifyController getReportVerifyController() {
		if (null == this.verifyController) {
			this.verifyController = new ReportVerifyControllerImpl(this);
		}
		return this.verifyController;
	}

	protected String getSpreadKey() {
		return "spreadap";
	}

	/**
	 * 重新构造spreadjs
	 */
	public void rebuildSpreadJs(String json) {
		this.getSpreadCommandInvoker().rebuildSpread(json);
	}

	private void initPageDimF7() {
		String mapperInfoStr = (String) this.getView().getPageCache().get("page_dim_mapping_cache");
		String sysId = (String) this.getView().getPageCache().get("system_id_cache");
		Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
		String filters = this.getPageCache().get("filter");
		if (EmptyUtil.isNoEmpty(filters)) {
			// Entries from the cached filter replace page dimension entries that have the same
			// key.
			mapperInfo.putAll(FpmSerializeUtil.deserialize(filters, Map.class));
		}
		if (EmptyUtil.isEmpty(mapperInfo)) {
			return;
		}
		Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
		// sysId must be a numeric string, or Long.valueOf throws.
		Long systemId = Long.valueOf(sysId);
		for (Map.Entry<String, TemplateDim> entry : entries) {
			// Each key is the name of a basedata control on the page.
			BasedataEdit pageDim = this.getControl(entry.getKey());
			pageDim.addBeforeF7SelectListener(this.getPageDimBeforeF7SelectListener(entry.getValue(), systemId));
		}
	}

	/**
	 * Report org and the template dimension map are read once, when the listener is registered,
	 * not on each F7 click. reportorg must already be set, or getPkValue fails on null.
	 */
	private BeforeF7SelectListener getPageDimBeforeF7SelectListener(TemplateDim templateDim, Long systemId) {
		// 获取当前报表编报单位
		DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
		Long reportOrgId = (Long) reportOrgDy.getPkValue();
		DynamicObject reportTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
		IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
		ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
		// toMap throws IllegalStateException if two template dimensions share a dimension id.
		Map<Long, TemplateDim> templateDimMap = reportTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,Function.identity()));
		return beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			// A null system id filters on 0.
			QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(systemId).orElseGet(() -> 0L));
			filter.and("dimtype", "=", templateDim.getDimType().getNumber());
			filter.and("dimension", "=", templateDim.getDimensionId());
			// The scope is copied so that the adds and retainAll below never change the template's
			// own member list between clicks.
			List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());

			//页面维度中的币别禁用多选
			if (templateDim.getLocation() == DimLocation.PAGE && templateDim.getDimType() == DimensionType.CURRENCY) {
				showParameter.setMultiSelect(false);
			}
			//查看时选择，包含模板成员域设置的成员
			if (templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING
					&& templateDimMap.containsKey(templateDim.getDimensionId()))
			{
				memberScope.addAll(templateDimMap.get(templateDim.getDimensionId()).getMemberScope());
			}
			//编报单位只能选择当前节点下子节点（包含本身）
			if (templateDim.getDimType() == DimensionType.ORG) {
				Set<Long> reportOrgIds = ReportPlanSumUtil.getOrgChildren(this.getModel().getDataEntity(), reportOrgId);
				reportOrgIds.add(reportOrgId);
				//查看时选择，则可以选择所有下级节点
				if (templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
					memberScope.addAll(reportOrgIds);
				}
				else {
					//否则只能选择范围内的下级节点
					memberScope.retainAll(reportOrgIds);
				}
				//若过滤掉非选定的范围后，成员域为空，则选择全部的范围
				if (EmptyUtil.isEmpty(memberScope)) {
					// If nothing is left after the intersection, fall back to the report org and
					// all of its children.
					memberScope.addAll(reportOrgIds);
				}
			}
			//期间维度按当前报表取可选成员
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				// The period dimension replaces any scope built above with the members taken from
				// the current report.
				memberScope = ReportPlanSumUtil.getPeriodFilterMemberList(this.getReport());
			}
			// An empty scope adds no id condition, so every member of the dimension is listed.
			if (!CollectionUtils.isEmpty(memberScope)) {
				filter.and("id", "in", memberScope);
			}
			logger.info("维度：{} 过滤成员：{},过滤条件:{}", templateDim.getDimType().getNumber(), memberScope, filter);
			showParameter.getListFilterParameter().setFilter(filter);
			showParameter.setShowTitle(false);
			showParameter.setCaption(String.format(
					ResManager.loadKDString("%s成员", "DimensionManagerList_3",
							"tmc-fpm-formplugin", new Object[]{}),
					templateDim.getDimensionName()));
		};
	}

	private void addCardEntryListener() {
		CardEntry cardEntry = this.getControl("card_entryentity");
		cardEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				int row = evt.getRow();
				int[] selectRows = cardEntry.getSelectRows();
				// 不选择或者选择了多个卡片，都默认选中点击的card
				if (selectRows.length != 1) {
					cardEntry.clearEntryState();
					//指定行
					cardEntry.selectCard(row);
					return;
				}
				//切换卡片
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
				Long reportId = ((DynamicObject) entryEntity.get(row)).getLong("cardreportid");
				// A report id of 0 means the card has no report, so loading falls back to the
				// card's template. If the template id is also 0, nothing happens.
				if (reportId == 0) {
					Long templateId = ((DynamicObject) entryEntity.get(row)).getLong("cardreporttemplateid");
					if (templateId == 0) {
						return;
					}
					// The template id is read from the selected card, which can differ from the
					// clicked row, and compared with the last loaded template.
					String reportTemplateId = ((DynamicObject) entryEntity.get(selectRows[0])).getString("cardreporttemplateid");
					String currentTemplateId = getPageCache().get("OLD_REPORT_TEMPLATE_ID");
					// Reload when both ids are empty or when they differ.
					if((StringUtils.isEmpty(reportTemplateId) && StringUtils.isEmpty(currentTemplateId))
							|| !StringUtils.equals(reportTemplateId, currentTemplateId)) {
						//卡片未关联报表时，按模版重新加载
						clearData();
						DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(templateId, EntityMetadataCache.getDataEntityType("fpm_template_bak"));
						initSpreadComponent(template);
						// Set to "N" so that later clicks on report cards go on to load data.
						getPageCache().put("INIT_REPORT_FIRST","N");
						switchParamLoadChange("name", false);
					}
					return;
				}
				String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
				DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
				initSpreadJSComponent(report);
				// While INIT_REPORT_FIRST is "Y", this click only rebuilds the spread component
				// and clears the flag. No data is loaded.
				if(Objects.equals(getPageCache().get("INIT_REPORT_FIRST"), "Y")) {
					getPageCache().put("INIT_REPORT_FIRST","N");
					return;
				}
				switchParamLoadChangeReport(SumPlanLoadType.SWITCH,false);
				// Dropping the cached filter stops the previous report's page filters from being
				// merged into the F7 dimensions by initPageDimF7.
				getPageCache().remove("filter");
				rowAndColVisible(false);
			}
		});
	}

	/**
	 * 方案提交报送
	 */
	private void submitSumPlan() {
		this.saveIfNeed();
		Integer planNum = (Integer) this.getModel().getValue("plannum");
		Integer nextNum = (Integer) this.getModel().getValue("nextnum");
		String billNo = (String) this.getModel().getValue("billno");
		// planNum and nextNum must be non-null, or unboxing throws. A confirm is shown only when
		// submitting is allowed and there are unsubmitted bills. For example, 2 + 1 shows a count
		// of 3.
		if (this.isAllowSubmit() && planNum + nextNum > 0) {
			String notifyMessage = String.format(ResManager.loadKDString(
					"汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？",
					"ReportPlanSumPlugin_2",
					"tmc-fpm-formplugin",
					new Object[]{}), billNo, planNum + nextNum);
			this.getView().showConfirm("",
					notifyMessage,
					MessageBoxOptions.YesNo,
					ConfirmTypes.Default,
					new ConfirmCallBackListener("submit", this));
		} else {
			// 不用确认，直接提交
			this.getView().invokeOperation("submit");
			// Refreshes so the form shows the state after submission.
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 是否报送后允许提交
	 */
	private boolean isAllowSubmit() {
		DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
		Long pkValue = (Long) reportType.getPkValue();
		Long systemId = (Long) ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
		String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
		QFilter qFilter = new QFilter("bodysys", "=", systemId)
				.and(new QFilter(reportTypeProp, "=", pkValue))
				.and("enable", "=", "1");
		// Matches an enabled summary config for this body system whose sumreporttype list contains
		// the report type.
		DynamicObject query = QueryServiceHelper.queryOne("fpm_summaryconfig", "allowsubmit", new QFilter[]{qFilter});
		if (query == null) {
			logger.warn("找不到汇总参数，编报类型：{}", pkValue);
			// With no matching config, submission is treated as allowed.
			return true;
		}
		return query.getBoolean("allowsubmit");
	}

}
