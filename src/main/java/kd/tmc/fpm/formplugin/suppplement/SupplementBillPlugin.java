/*
 * Drives the edit form of the supplement bill, which requests extra funds against a fund plan
 * system. A new bill takes its system and reporting org from the parent list's page cache. On
 * binding, the loaded system's dimensions decide which entry columns show and what they are
 * called. F7 pickers only offer members of the chosen system. The balancequery operation fills
 * each entry's plan balance and currency. The custom-column-to-dimension map lives in the page
 * cache: presetCustomDimensionVisible writes it and registerCustomerControl reads it, so it is
 * absent until a bind has cached it for this view.
 */
package kd.tmc.fpm.formplugin.suppplement;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryAvailableResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.BalanceQueryServiceImpl;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.SupplementBillProp;
import kd.tmc.fpm.common.utils.DateTimeUtil;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 头寸追加单插件
 */
public class SupplementBillPlugin extends AbstractTmcBillEdit {

	/**
	 * Created on first use by getOrCreateSystemController and then reused for the plugin's
	 * lifetime.
	 */
	private IFundSystemController fundSystemController;

	/**
	 * Fills in defaults only when a parent view exists. The system comes first because the org
	 * lookup is scoped by it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = getView().getParentView();
		if (null != view) {
			// 钉住列表选中的记录
			String systemId = view.getPageCache().get("LIST_SELECTED_SYSTEM_CACHE_KEY");
			// With no cached system the method returns before the registration date line at its
			// end. In add-new status, initFieldValues still sets that date during bind.
			if (systemId == null) {
				return;
			}
			// A multi-select cache value such as "[101, 102]" loses its brackets and is split on
			// commas, so "101" is used.
			if (systemId.contains("[")) {// 如果是多选返回默认第一个
				String[] modelIdS = systemId.replace("[", "").replace("]", "").split(",");
				systemId = modelIdS[0].trim();
			}
			// StringUtils.isNumeric accepts digits only, so text such as "-5" or a blank leaves
			// the system unset and skips the org default.
			if(!StringUtils.isNumeric(systemId)){
				return;
			}
			getModel().setValue("system", Long.valueOf(systemId));
			
			// 默认组织成员：根据资金计划体系，加权限初始化
			QFilter qFilter = new QFilter("bodysystem", "=", Long.valueOf(systemId)).and("dimtype", "=", DimensionType.ORG.getNumber()).and("isleaf", "=", "1")
					.and(ModelHelper.getOrgAuthFilter(this.getView().getFormShowParameter().getAppId(),"fpm_supplement_bill"));
			// The candidates are every leaf org member of this system that the user's org
			// permission filter allows. A limit of -1 means no row cap, and their order decides
			// the fallback below.
			List<Object> orgIdList = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[] { qFilter }, null, -1);
			String orgId= view.getPageCache().get("LIST_SELECTED_ORG_CACHE_KEY");
			if(orgId!=null){
				if (orgId.contains("[")) {// 如果是多选返回默认第一个
					String[] orgIds = orgId.replace("[", "").replace("]", "").split(",");
					orgId = orgIds[0].trim();
				}
				Long orgIdFromCache= null;
				if(StringUtils.isNumeric(orgId)){
					orgIdFromCache=Long.valueOf(orgId);
				}
				// The cached org is kept only if it is one of the permitted leaf members;
				// otherwise the first candidate is used. With no candidates, reportorg stays
				// empty.
				if(orgIdFromCache!=null&&orgIdList.size()!=0&&orgIdList.contains(orgIdFromCache)){
					getModel().setValue("reportorg", orgIdFromCache);
				}else if(orgIdList.size()!=0){
					getModel().setValue("reportorg", orgIdList.get(0));
				}
			}else{
				if(orgIdList.size()!=0){
					getModel().setValue("reportorg", orgIdList.get(0));
				}
			}
		}
		// 默认登记日期为当天
		getModel().setValue("registrantiondate", DateTimeUtil.getCurrentDate());
	}

	/**
	 * Columns are shown and renamed from the system's dimensions before field state is applied.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initAllFieldsName();
		initFieldValues();
	}

	/**
	 * 初始化字段状态及默认值
	 */
	private void initFieldValues() {

		// Runs on every bind and again after a successful save. Outside add-new status the
		// reporting org is locked; in add-new status the registration date is reset to today.
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		// 如果不是新增态，则锁定组织成员不让修改
		if (operationStatus != OperationStatus.ADDNEW) {
			getView().setEnable(Boolean.FALSE, "reportorg");
		}else{
			getModel().setValue("registrantiondate",DateTimeUtil.getCurrentDate());
		}
	}

	/**
	 * Attaches one shared F7 listener to every key in F7_LIST. The cast requires each of those
	 * controls to be a BasedataEdit.
	 */
	@Override
	public void initialize() {
		super.initialize();
		SupplementBillProp.F7_LIST.forEach(key -> {
			BasedataEdit edit = (BasedataEdit) getControl(key);
			edit.addBeforeF7SelectListener(getBeforeF7SelectListener());
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		registerCustomerControl();
	}

	/**
	 * Only the three operation keys below get extra handling; others just run the base behaviour.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();

		switch (oper.getOperateKey()) {
		case "balancequery":
			planBalanceQueryAndUpdate();
			break;
		// This key is invoked internally by planBalanceQueryAndUpdate, so its success message is
		// hidden.
		case "savewithoutmsg":
			// 不显示保存成功信息
			if (args.getOperationResult().isSuccess()) {
				args.getOperationResult().setShowMessage(false);
			}
			break;
		case "save":
			// 保存之后 重新锁定字段
			if (args.getOperationResult().isSuccess()) {
				initFieldValues();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A staged bill is first saved through savewithoutmsg, so the bill the query finds by bill
	 * number matches the form. If that save fails, nothing is queried or changed.
	 */
	private void planBalanceQueryAndUpdate() {
		// 查询规划余额实现
		// 获取余额查询数据并赋值
		String status=(String) this.getModel().getValue("billstatus");
		if(BillStatus.STAGE.getNumber().equals(status)){
			// 执行保存操作
			OperationResult operationResult=getView().invokeOperation("savewithoutmsg");
			if(!operationResult.isSuccess()){
				return;
			}
		}
		// Both system and reportorg are read through casts and getters, so a system and a
		// reporting org must already be selected.
		DynamicObject system = (DynamicObject) getModel().getValue("system");
		long systemId = system.getLong("id");
		// 查询规划余额
		IBalanceQueryService balanceQueryService = new BalanceQueryServiceImpl();
		BalanceQueryParam balanceQueryParam = new BalanceQueryParam();

		String billNo = (String) this.getModel().getValue("billno");
		balanceQueryParam.setBizBillNo(billNo);
		// 精确查询
		balanceQueryParam.setAccurate(Boolean.TRUE);
		String systemNumber = system.getString("number");
		balanceQueryParam.setBodySysNumber(systemNumber);
		String orgNumber = ((DynamicObject) getModel().getValue("reportorg")).getString("number");
		balanceQueryParam.setReportOrgNumber(orgNumber);
		balanceQueryParam.setBizObjectNo("fpm_supplement_bill");

		FpmOperateResult<List<BalanceQueryResult>> listFpmOperateResult = balanceQueryService
				.queryAvailableBalance(balanceQueryParam);
		// Only the first error message of a failed query is shown.
		if (!listFpmOperateResult.isSuccess()) {
			getView().showTipNotification(listFpmOperateResult.getMessageList().get(0));
			return;
		}
		// 获取余额查询结果
		List<BalanceQueryResult> resultData = listFpmOperateResult.getData();

		// Maps currency members of this system by number, keeping the first member when numbers
		// repeat. This turns the currency number in each result into a member reference.
		QFilter qCurVerFilter = new QFilter("dimtype", "=", "Currency");
		qCurVerFilter.and("bodysystem", "=", systemId);
		DynamicObjectCollection currencyMemberColl = QueryServiceHelper
				.query("fpm_member", "id,number", new QFilter[] { qCurVerFilter });
		Map<String, DynamicObject> currencyDynamicObjectMap = currencyMemberColl.stream().collect(
				Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (k1, k2) -> k1));

		// Keys results by entry id and keeps only the first available-balance item of each result,
		// and the first result when ids repeat. Each result's list must therefore hold at least
		// one item.
		Map<Long, BalanceQueryAvailableResult> availableBalanceMap = resultData.stream().collect(Collectors
				.toMap(BalanceQueryResult::getEntryId,
				balanceQueryResult -> balanceQueryResult.getBalanceQueryAvailableResultList().get(0), (k1, k2) -> k1));

		// Rows whose id has no result keep their old values. Writes use setValWithoutPropChgEvt,
		// so no property-change handlers fire for planbalance or plancurrency.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			Long entryId = (Long) dynamicObject.getPkValue();
			if (availableBalanceMap.containsKey(entryId)) {
				BalanceQueryAvailableResult balanceQueryAvailableResult = availableBalanceMap.get(entryId);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"planbalance",
						balanceQueryAvailableResult.getMinAvailableAmt(), i);

				// 设置币别
				DynamicObject currencyObj = currencyDynamicObjectMap.get(balanceQueryAvailableResult.getCurrencyNum());
				// A fresh fpm_member object holding only the matched id is written as the row's
				// plancurrency reference.
				DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_member");
				newObj.set("id", currencyObj.get("id"));
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"plancurrency", newObj, i);
			}
		}
	}

	/**
	 * Cancels the picker with a tip when no system is chosen. Otherwise it filters by the control
	 * key: subject, for example, lists members of the selected system whose dimtype is the subject
	 * number. Any other key gets an empty filter.
	 */
	private BeforeF7SelectListener getBeforeF7SelectListener() {
		return new TmcBaseBeforeF7SelectListener() {
			@Override
			protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
				BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
				String key = basedataEdit.getKey();
				if (!checkBeforeBuildF7Filter()) {
					beforeF7SelectEvent.setCancel(true);
					return null;
				}

				DynamicObject system = (DynamicObject) getModel().getValue("system");

				switch (key) {
				// Unlike the new-bill default, this filter applies the org permission filter but
				// does not restrict picks to leaf members.
				case "reportorg":
					// 资金组织：过滤出当前体系的组织维度成员，并加组织权限
					return qFilterResultBuilder()
							.qFilter(new QFilter("bodysystem", "=", system.getPkValue())
									.and("dimtype", "=", DimensionType.ORG.getNumber())
									.and(ModelHelper.getOrgAuthFilter(getView().getFormShowParameter().getAppId(),"fpm_supplement_bill")))
							.build();
				case "subject":
					// 科目：过滤出当前体系的科目维度成员
					return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getPkValue())
							.and("dimtype", "=", DimensionType.SUBJECTS.getNumber())).build();
				case "company":
					// 公司：过滤出当前体系的公司维度成员
					return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getPkValue())
							.and("dimtype", "=", DimensionType.COMPANY.getNumber())).build();
				case "settlement":
					// 结算方式：过滤出当前体系的结算方式维度成员
					return qFilterResultBuilder()
							.qFilter(new QFilter("bodysystem", "=", system.getPkValue())
									.and("dimtype", "=", DimensionType.SETTLEMENT_TYPE.getNumber()))
							.build();

				default:
					return qFilterResultBuilder().build();
				}
			}
		};
	}

	/**
	 * For each cached custom column, a listener replaces the picker's list filter with enabled
	 * members of that column's dimension in the system. The system is read once here and captured
	 * by every listener, so later changes to it are not seen.
	 */
	private void registerCustomerControl() {
		Map<String, Dimension> customControlDimensionMap = FpmPageCacheHelper.getCacheData(getView(),
				"CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", Map.class);
		if (customControlDimensionMap == null) {
			return;
		}
		DynamicObject bodySystem = (DynamicObject) getModel().getValue("system");
		for (Map.Entry<String, Dimension> entry : customControlDimensionMap.entrySet()) {
			String controlName = entry.getKey();
			Dimension dimension = entry.getValue();
			BasedataEdit baseDataEdit = getControl(controlName);
			baseDataEdit.addBeforeF7SelectListener(item -> {
				ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
				QFilter qFilter = new QFilter("dimension", "=", dimension.getId())
						.and("bodysystem", "=", bodySystem.getPkValue())
						.and("enable", "=", "1");
				showParameter.getListFilterParameter().setFilter(qFilter);
			});
		}
	}

	/**
	 * Shared guard for F7 filters: shows the tip and returns false when no system is selected.
	 */
	private boolean checkBeforeBuildF7Filter() {
		DynamicObject system = (DynamicObject) getModel().getValue("system");
		if (EmptyUtil.isEmpty(system)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择资金计划体系。", "SupplementBillPlugin_0", "tmc-fpm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 初始化所有字段的名称
	 */
	private void initAllFieldsName() {
		// Without a system nothing is shown or renamed, and no custom dimension map is cached.
		DynamicObject system = (DynamicObject) getModel().getValue("system");
		if (EmptyUtil.isEmpty(system)) {
			return;
		}
		// 设置公司、结算方式字段是否显示
		FundPlanSystem fundPlanSystem = getOrCreateSystemController().loadSystem(system.getLong("id"));
		presetDimensionVisible(fundPlanSystem);
		// 自定义维度字段 先隐藏 再按体系显示
		presetCustomDimensionVisible(fundPlanSystem);
		presetDetailField(fundPlanSystem);
	}

	/**
	 * The company and settlement columns show only if the system has a dimension of that type;
	 * findAny needs just one match.
	 */
	private void presetDimensionVisible(FundPlanSystem fundPlanSystem) {
		// 根据体系是否包含公司、结算方式维度决定字段是否显示
		List<Dimension> dimList = fundPlanSystem.getDimList();
		Optional<Dimension> companyDimOptional = dimList.stream()
				.filter(dimension -> dimension.getDimType().isCompany()).findAny();
		Optional<Dimension> settlementDimOptional = dimList.stream()
				.filter(dimension -> dimension.getDimType().isSettlementType()).findAny();
		EntryGrid entryGrid = getControl("entryentity");

		// 设置字段是否显示
		entryGrid.getView().setVisible(companyDimOptional.isPresent(), "company");
		entryGrid.getView().setVisible(settlementDimOptional.isPresent(), "settlement");
	}

	private void presetCustomDimensionVisible(FundPlanSystem fundPlanSystem) {
		EntryGrid entryGrid = getControl("entryentity");

		// All three custom columns are hidden first, so only those mapped to a custom dimension of
		// this system become visible again.
		entryGrid.getView().setVisible(Boolean.FALSE, "custom1", "custom2",
				"custom3");
		List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream()
				.filter(dimension -> dimension.getDimType().isCustomDim()).collect(Collectors.toList());
		// With no custom dimensions the method returns before the cache write, so a map cached
		// earlier in this view is left as it was.
		if (customDimensionList.size() == 0) {
			return;
		}
		// 不为空之后更新所有的字段的名称
		Map<String, Dimension> customControlDimensionMap = new HashMap<>(3);
		ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
		Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(fundPlanSystem.getId());
		for (Dimension dimension : customDimensionList) {
			// The stored sequence of each dimension picks its entry column through
			// SUPPLEMENT_BILL_CUSTOM_PROP_MAP. That column is then shown and takes the dimension's
			// name as caption and display name.
			Integer storeSeq = customDimSeqMap.get(dimension.getId());
			String prop = CustomDimSeqServiceImpl.SUPPLEMENT_BILL_CUSTOM_PROP_MAP.get(storeSeq);
			customControlDimensionMap.put(prop, dimension);
			entryGrid.getView().setVisible(Boolean.TRUE, prop);
			BasedataEdit basedataEdit = (BasedataEdit) entryGrid.getView().getControl(prop);
			basedataEdit.setCaption(new LocaleString(dimension.getName()));
			basedataEdit.setDisplayName(new LocaleString(dimension.getName()));
		}

		// registerCustomerControl reads this map to attach dimension-scoped F7 filters.
		FpmPageCacheHelper.setCacheData(getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP",
				customControlDimensionMap);
	}

	/**
	 * 预设明细维度字段的显示名称
	 * 
	 * @param fundPlanSystem
	 */
	private void presetDetailField(FundPlanSystem fundPlanSystem) {
		// Collectors.toMap here has no merge function, so two detail dimensions with the same
		// number would throw IllegalStateException.
		EntryGrid entryGrid = getControl("entryentity");
		// 获取体系下所有的详细维度
		Map<String, Dimension> dimensionMap = fundPlanSystem.getDetailDimList().stream()
				.collect(Collectors.toMap(Dimension::getNumber, Function.identity()));

		// Only columns whose mapped dimension number exists in this system are renamed; the rest
		// keep their existing captions.
		for (Map.Entry<String, String> entry : SupplementBillProp.ENTRY_DETAIL_DIMENSION_NUMBER_MAP.entrySet()) {
			String prop = entry.getKey();
			String dimensionNumber = entry.getValue();
			if (!dimensionMap.containsKey(dimensionNumber)) {
				continue;
			}
			Dimension dimension = dimensionMap.get(dimensionNumber);
			FieldEdit fieldEdit = (FieldEdit) entryGrid.getView().getControl(prop);
			fieldEdit.setCaption(new LocaleString(dimension.getName()));
			fieldEdit.setDisplayName(new LocaleString(dimension.getName()));
		}
	}

	/**
	 * Lazily creates the controller so that loadSystem calls share one instance.
	 */
	private IFundSystemController getOrCreateSystemController() {
		if (null == fundSystemController) {
			fundSystemController = new IFundSystemControllerImpl();
		}
		return fundSystemController;
	}

}
