/*
 * Charts plan and executed amounts from approved reports over the most recent periods of one
 * report cycle, for a chosen body system, report type, organization, subject flow, currency and
 * amount unit. Setup attaches list filters to the selectors, and a new form or a body-system
 * change fills the dependent selectors and redraws. Each redraw builds a QueryCondition from the
 * form and reads report rows. It folds them into DataSum totals per period, preferring a period's
 * own report over amounts rolled forward from earlier reports, then sums them per period and feeds
 * three chart series. A page-cache flag silences redraws while selectors are filled in bulk.
 */
package kd.tmc.fpm.formplugin.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state: apart from the form model, the only value carried from one event to the
 * next is the BODY_SYS_CHANGE entry in the page cache, and every query result is rebuilt on each
 * redraw.
 */
public class PlanExecuteTrendAnalysisPlugin extends AbstractFormPlugin {

    private static final String SELECT_BODY_SYS = "bodysys";
    private static final String SELECT_REPORT_TYPE = "reporttype";
    private static final String SELECT_REPORT_ORG = "reportorg";
    private static final String SELECT_SUBJECT_FLOW = "subjectflow";
    private static final String SELECT_CURRENCY = "currency";
    private static final String SELECT_AMT_UNIT = "amtunit";
    /**
     * Keys of the map that formatData returns and initView reads; the three arrays stored under
     * them have one slot per queried period, in the same order.
     */
    private static final String PERIODS = "periods";
    private static final String PLAN_AMOUNTS = "planAmounts";
    private static final String ACT_AMOUNTS = "actAmounts";
    /**
     * Page-cache key holding Y while initValueByBodySys is assigning selector values and N
     * afterwards; propertyChanged skips the redraw for the other search fields while it reads Y.
     */
    private static final String BODY_SYS_CHANGE="BODY_SYS_CHANGE";
    /**
     * Panel shown instead of the chart while any required search field is empty; initViewAndData
     * sets it and DATA_PANEL to opposite visibility.
     */
    private static final String DEFAULT_PANEL="defaultpanel";
    private static final String DATA_PANEL="datapanel";
    private static Log LOGGER= LogFactory.getLog(PlanExecuteTrendAnalysisPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are attached here, before any value is set, so every selector list that opens
        // is already limited by the chosen body system and the user's permissions.
        this.initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取默认体系
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(), "fpm_report");
        // With no stored default body system for this app and the report entity, nothing is
        // prefilled and no query runs until the user picks one.
        if(EmptyUtil.isEmpty(systemId)){
            return;
        }
        // Fills the other selectors from the default body system and draws the chart.
        initValueByBodySys(systemId);

    }

    /**
     * Resets the dependent selectors from one body system and then redraws. The flag goes to Y
     * before any assignment so that propertyChanged ignores the report type and currency writes.
     * It goes back to N before the report organization is set, and initViewAndData at the end
     * draws with the final combination of values.
     */
    private void initValueByBodySys(Long bodySysId) {
        this.getPageCache().put(BODY_SYS_CHANGE,"Y");
        //体系对象
        DynamicObject bodySys = FpmDataServiceHelper.getBodySystemByCache(bodySysId);
        if (Objects.isNull(bodySys)){
            return;
        }
        this.getModel().setValue(SELECT_BODY_SYS,bodySys.getPkValue());
        //编报类型
        Optional<DynamicObject> reportType = bodySys.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item->"enable".equals(item.getString("rereporttypestatus")))
                .map(item->item.getDynamicObject("rerporttype"))
                .sorted(Comparator.comparing(item->getReportTypeScore(item.getString("orgreportcycle"))))
                .findFirst();
        // Among enabled entries the report type with the lowest getReportTypeScore wins, so a
        // monthly type is preferred over weekly, then daily, quarterly, half-year and yearly; the
        // sort is stable, so equal ranks keep entry order. No enabled entry leaves the current
        // report type as it was.
        if(reportType.isPresent()){
            this.getModel().setValue(SELECT_REPORT_TYPE,reportType.get().getPkValue());
        }
        //正选币别
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id",new QFilter[]{
                new QFilter("sourceid", "=", bodySys.getDynamicObject("currency").getPkValue()),
                new QFilter("dimtype","=", DimensionType.CURRENCY.getNumber()),
                new QFilter("bodysystem","=",bodySys.getPkValue())
        });
        // No currency member matches the body system's currency, so the first currency member the
        // query returns for this body system is used.
        if(Objects.isNull(targetCurrency)){
            //获取第一个
            QFilter filter =new QFilter("bodysystem","=",bodySys.getPkValue())
                    .and(new QFilter("dimtype","=", DimensionType.CURRENCY.getNumber()));
            DynamicObject member = QueryServiceHelper.queryOne("fpm_member", "id",new QFilter[]{filter});
            if (Objects.nonNull(member)){
                this.getModel().setValue(SELECT_CURRENCY,member.get("id"));
            }
        }else {
            // A currency member whose source is the body system's own currency is preferred; the
            // member id, not the currency id, goes into the selector.
            this.getModel().setValue(SELECT_CURRENCY,targetCurrency.getLong("id"));
        }
        this.getPageCache().put(BODY_SYS_CHANGE,"N");
        //编报主体
        String appId = this.getView().getFormShowParameter().getAppId();
        // Organizations the user may report for within this body system; the order of this list
        // decides which one is preselected.
        List<Long> orgIds = ModelHelper.getOrgAuthScopeBySystemId(appId,"fpm_report",(Long) bodySys.getPkValue());
        if(CollectionUtils.isNotEmpty(orgIds)){
            this.getModel().setValue(SELECT_REPORT_ORG,orgIds.get(0));
        }else{
            // Clearing the organization makes validateSearchParam fail, so the redraw below shows
            // the default panel instead of querying.
            this.getModel().setValue(SELECT_REPORT_ORG,null);
        }
        //内部获取数据
        initViewAndData();
    }

    /**
     * Only registers listeners; each filter is computed when its list is opened, so it reflects
     * the body system selected at that moment.
     */
    private void initF7() {
        //体系的F7过滤
        this.initBodySys();
        //编报类型的F7过滤
        this.initReportType();
        //编报主体的F7过滤
        this.initReportOrg();
        this.initCurrency();
    }

    /**
     * Currency choices are limited to members of the selected body system; opening the list before
     * a body system is chosen shows a tip and cancels the list.
     */
    private void initCurrency() {
        BasedataEdit currencyEdit = getControl(SELECT_CURRENCY);
        currencyEdit.addBeforeF7SelectListener(beforeF7SelectEvent->{
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySystem =getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySystem)){
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter filter=new QFilter("bodysystem","=",bodySystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
    }

    /**
     * Organization choices are limited to the selected body system and further narrowed by the
     * organization permission filter for this app and the report entity; without a body system the
     * list is cancelled with a tip.
     */
    private void initReportOrg() {
        BasedataEdit orgEdit = getControl(SELECT_REPORT_ORG);
        orgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySystem =getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySystem)){
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter filter=new QFilter("bodysystem","=",bodySystem.getPkValue());
            String appId = this.getView().getFormShowParameter().getAppId();
            filter.and(ModelHelper.getOrgAuthFilter(appId,"fpm_report"));
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });
    }

    /**
     * Report type choices are limited to types enabled in the body system's report-type entries
     * that are also enabled themselves; without a body system the list is cancelled with a tip.
     */
    private void initReportType() {
        BasedataEdit reportType = getControl(SELECT_REPORT_TYPE);
        reportType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject bodySys = getModel().getDataEntity().getDynamicObject(SELECT_BODY_SYS);
            if (Objects.isNull(bodySys)){
                showBodySysNotify();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The entries are read from the fpm_bodysysmanage record fetched by primary key
            // through the cache helper.
            bodySys = TmcDataServiceHelper.loadSingleFromCache(bodySys.getPkValue(),"fpm_bodysysmanage");
            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
            List<Object> objectList = dynamicObjectCollection.stream()
                    .filter(dynamicObject -> StringUtils.equals("enable",dynamicObject.getString("rereporttypestatus")))
                    .map(dynamicObject -> dynamicObject.getDynamicObject("rerporttype"))
                    .sorted(Comparator.comparing(dy->getReportTypeScore(dy.getString("orgreportcycle"))))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", objectList).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void showBodySysNotify() {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                "PlanExecuteTrendAnalysisPlugin_1",
                "tmc-fpm-formplugin",new Object[0]));
    }

    /**
     * Ranks a report cycle for choosing the default report type: month 0, week 1, day 2, quarter
     * 3, half year 4, year 5, and 6 for any other value, including the ten-day cycle. For example,
     * enabled monthly and yearly types score 0 and 5, so the monthly one sorts first.
     */
    private int getReportTypeScore(String reportCycle) {
        if(Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)){
            return 0;
        }
        if(Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)){
            return 1;
        }
        if(Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)){
            return 2;
        }
        if(Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)){
            return 3;
        }
        if(Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)){
            return 4;
        }
        if(Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)){
            return 5;
        }
        return 6;
    }

    /**
     * Body-system choices come from the system permission filter for this app and the report
     * entity, with its manager check; no other selector has to be set first.
     */
    private void initBodySys() {
        BasedataEdit bodySystemEdit = getControl(SELECT_BODY_SYS);
        bodySystemEdit.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            showParameter.getListFilterParameter().setFilter(ModelHelper.getSystemAuthWithCheckManagerFilter(appId,"fpm_report"));
            showParameter.setShowTitle(false);
        }));
    }

    /**
     * A new body system refills all selectors, redraws, and is passed to DefaultModelHelper.save;
     * a body system cleared to null is ignored and the last chart stays. Any other search field
     * triggers a redraw unless the flag shows a body-system fill in progress.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case SELECT_BODY_SYS:
                ChangeData[] changeSet = e.getChangeSet();
                // Only the first change row is read; an empty change set leaves nothing to react
                // to.
                if(Objects.isNull(changeSet) || changeSet.length==0){
                    return;
                }
                ChangeData changeData = changeSet[0];
                Object newValue = changeData.getNewValue();
                if(Objects.isNull(newValue)){
                    return;
                }
                long systemId =((DynamicObject) newValue).getLong("id");
                this.initValueByBodySys(systemId);
                DefaultModelHelper.save(systemId);
                break;
            case SELECT_REPORT_TYPE:
            case SELECT_REPORT_ORG:
            case SELECT_SUBJECT_FLOW:
            case SELECT_CURRENCY:
            case SELECT_AMT_UNIT:
                // Y means initValueByBodySys is mid-fill and redraws itself at the end, so this
                // change must not start a query with half-set values.
                if(Objects.equals(this.getPageCache().get(BODY_SYS_CHANGE),"Y")){
                    return;
                }
                this.initViewAndData();
                break;
        }
    }

    /**
     * 切换界面
     */
    private void initViewAndData() {
        // Shows the data panel first and switches back only when a required field is empty, so the
        // chart is queried and drawn only with all six search fields set.
        this.getView().setVisible(Boolean.FALSE,DEFAULT_PANEL);
        this.getView().setVisible(Boolean.TRUE,DATA_PANEL);
        if (!this.validateSearchParam()){
            //必填字段没有填
            this.getView().setVisible(Boolean.TRUE,DEFAULT_PANEL);
            this.getView().setVisible(Boolean.FALSE,DATA_PANEL);
            return;
        }
        //初始化视图
        this.initView();
    }

    /**
     * Runs one full query pass: condition from the form, report rows, per-key totals, one total
     * per period, then the arrays for the chart. Nothing is cached, so every call queries again.
     */
    private Map<String,Object> queryDataAndFormat(){
        QueryCondition queryCondition=getQueryCondition();
        //组织报表数据
        DataSet dataSet = this.queryData(queryCondition);
        List<DataSum> dataSums;
        // The finally block closes the DataSet also when convertDataSumList throws, such as for an
        // organization without a top member.
        try {
            dataSums = this.convertDataSumList(dataSet,queryCondition);
        } finally {
            // Closed here once convertDataSumList has read it or has failed.
            DataSetUtil.closeDataSet(dataSet);
        }
        LOGGER.info("查询结果:{}",dataSums);
        // Merges the remaining per-organization and per-subject totals so each period ends with
        // one plan and one executed value.
        List<DataSum> dataSumList = this.summaryDataSum(dataSums);
        //格式化数据
        return this.formatData(dataSumList,queryCondition.getPeriodList());
    }

    /**
     * 查询报表数据
     */
    private DataSet queryData(QueryCondition queryCondition) {
        // Builds the filters from the condition and reads matching fpm_report rows joined with
        // their main-dimension entries, one row per entry, with no requested order.
        List<QFilter> qFilterList = new ArrayList<>(10);
        //组识过滤条件
        this.convertToFilter(qFilterList,queryCondition);
        LOGGER.info("查询条件:{}",queryCondition);
        LOGGER.info("过滤条件：{}",qFilterList);
        // Every property of the maindimentry entry is selected, plus the entry key and the report
        // key, so the readers can address maindimentry columns by name.
        Set<String> entryPropertySet = FpmHelper.getEntryPropertyS("fpm_report", "maindimentry");
        String idProp = String.join(".", "maindimentry", "id");
        //主键字段
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        //查询组装报表数据
        return QueryServiceHelper.queryDataSet("PlanExecuteTrendAnalysisPlugin.queryMainData",
                "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]),
                "");
    }

    /**
     * 格式化查询到的数据
     */
    private  Map<String,Object> formatData(List<DataSum> summaryDataSumList,List<Period> periodList){
        // Lays the totals out in periodList order, with zero for any period that has no total. For
        // example, periods P1, P2, P3 with a total only for P2 give planAmounts 0, p, 0 and
        // actAmounts 0, a, 0. The map is keyed by period id, which summaryDataSum has already made
        // unique.
        int number=periodList.size();
        //查询结果收组成map
        Map<Long, DataSum> periodDataSumMap = summaryDataSumList.stream()
                .collect(Collectors.toMap(dataSum -> dataSum.getPeriod().getId(), Function.identity()));
        String[] periods=new String[number];
        Number[] planAmounts=new Number[number];
        Number[] actAmounts=new Number[number];
        for (int i = 0; i < periodList.size(); i++) {
            Period period = periodList.get(i);
            DataSum dataSum = periodDataSumMap.get(period.getId());
            periods[i]=period.getName();
            planAmounts[i]=BigDecimal.ZERO;
            actAmounts[i]=BigDecimal.ZERO;
            if (dataSum!=null){
                planAmounts[i]=dataSum.getPlanAmt();
                actAmounts[i]=dataSum.getActAmt();
            }
        }
        Map<String,Object> objectMap=new HashMap<>(8);
        objectMap.put(PERIODS,periods);
        objectMap.put(PLAN_AMOUNTS,planAmounts);
        objectMap.put(ACT_AMOUNTS,actAmounts);
        return objectMap;
    }

    /**
     * 汇总数据
     *
     * @param sumList 数据集
     * @return 汇总数据
     */
    private List<DataSum> summaryDataSum(List<DataSum> sumList) {
        // Groups by Period, whose equality is its id, and folds every other item of a group into
        // the first one, mutating it. For example, two totals for period P with plan 100 and 50 in
        // the same unit leave one item with plan 150. Amounts pass through addPlanAmt and
        // addActAmt, so they are brought into the first item's unit.
        Map<Period, List<DataSum>> groupByPeriod = sumList.stream().collect(Collectors.groupingBy(DataSum::getPeriod));
        List<DataSum> summaryDataSumList = new ArrayList<>(groupByPeriod.size());
        for (Map.Entry<Period, List<DataSum>> entry :
                groupByPeriod.entrySet()) {
            List<DataSum> dataSumList = entry.getValue();
            if (CollectionUtils.isEmpty(dataSumList)) {
                continue;
            }
            DataSum dataSum = dataSumList.get(0);
            //相同的数据进行合并
            for (DataSum data :
                    dataSumList) {
                // Identity, not equals, skips the base item, since DataSum equality ignores
                // periods and amounts.
                if (data == dataSum) {
                    continue;
                }
                dataSum.addPlanAmt(data.getPlanAmt(), data.getAmountUnit());
                dataSum.addActAmt(data.getActAmt(), data.getAmountUnit());
            }
            summaryDataSumList.add(dataSum);
        }
        return summaryDataSumList;
    }

    /**
     * 将报表数据，组成期间内的数据
     */
    private List<DataSum> convertDataSumList(DataSet reportDataDataSet, QueryCondition queryCondition) {
        // Turns report rows into DataSum totals keyed by top organization, subject, report period
        // and detail period. It then keeps, for every queried period, either the totals of its own
        // report or, when there is none, the amounts the latest earlier report rolled forward into
        // it. The DataSet is consumed here; the caller closes it.
        List<Period> periodList = queryCondition.getPeriodList();
        Map<Long, Period> periodMap = periodList.stream().collect(Collectors.toMap(Period::getId, Function.identity()));
        // Maps every organization member, leaf or not, to its top member, so a row booked on any
        // level resolves to one top organization.
        Map<Long, Long> orgAllChildWithTopMap = getDimMemberTopMap(DimensionType.ORG, true, true);
        // Must run before the loop below: it reads a copy of the DataSet, leaving the rows here
        // still unread.
        Map<Long, Long> reportPeriodMap = getAllReportPeriodMap(reportDataDataSet);
        Map<String, DataSum> dataSumMap = new HashMap<>(16);
        while (reportDataDataSet.hasNext()) {
            //报表数据
            Row row = reportDataDataSet.next();
            //报表数据-编报主体
            Long reportOrgId = row.getLong(String.join(".", "maindimentry", "orgmem"));
            //报表数据-顶级科目
            Long topSubjectId = row.getLong(String.join(".", "maindimentry", "subjectmem"));
            //根据主体，获取顶级主体id
            Long topReportOrgId = orgAllChildWithTopMap.get(reportOrgId);
            //没有顶级主体，报错
            if(EmptyUtil.isEmpty(topReportOrgId)){
                // An organization that getDimMemberTopMap could not trace to a top member aborts
                // the whole chart with a business exception instead of being skipped.
                LOGGER.error("编报主体：{}，顶级编报主体id为空",reportOrgId);
                throw new KDBizException(String.format(ResManager.loadKDString("编报主体：【%1$s】，顶级编报主体id为空",
                        "PlanExecuteTrendAnalysisPlugin_5",
                        "tmc-fpm-formplugin",new Object[0]),reportOrgId));
            }
            //报表数据期间
            Long reportPeriodId = row.getLong(String.join(".", "maindimentry", "entryreportperiod"));
            //报表数据-明细期间
            Long reportDetailId = row.getLong(String.join(".", "maindimentry", "periodmem"));
            // Rows whose detail period is the report period itself pass straight through. Other
            // rows are dropped when the detail period is a child of the report period, or when it
            // lies outside the queried periods; what remains are amounts a report booked against
            // another queried period.
            if (!Objects.equals(reportDetailId, reportPeriodId)) {
                //编报期间的id和明细期间的id不一样
                Long parentId = reportPeriodMap.get(reportDetailId);
                //如果编报期间为，细期间的上级期间，说明从期间范围内的
                if (Objects.equals(parentId, reportPeriodId)) {
                    LOGGER.info("明细期间:{},属于编报期间:{}", reportDetailId, reportPeriodId);
                    continue;
                }
                //判断明细期间，有没有在查询期间范围内
                if (periodMap.get(reportDetailId) == null) {
                    LOGGER.info("期间：{},不在查询期间范围内", reportDetailId);
                    continue;
                }
            }
            //组成key，判断有没有同一个数据
            String key = String.join("_", topReportOrgId.toString(), topSubjectId.toString(), reportPeriodId.toString(), reportDetailId.toString());
            //明细期间，用于编制「期间内」的数据
            Period detailPeriod = periodMap.get(reportDetailId);
            //尝试获取key对应的对象，没有就新建
            DataSum dataSum = dataSumMap.computeIfAbsent(key, k -> {
                // Created once per key with zero amounts in the query's unit; period is the
                // report's own period and detailPeriod the period the amounts belong to, the two
                // being equal for a period's own data.
                Period period = periodMap.get(reportPeriodId);
                return new DataSum(topReportOrgId, topSubjectId, queryCondition.getCurrencyId(), period, detailPeriod
                        , queryCondition.getAmountUnit());
            });
            //明细计划金额
            BigDecimal planAmt = row.getBigDecimal(String.join(".", "maindimentry", "planamt"));
            // The row's unit is passed along so each amount is converted into the query's unit
            // before it is added.
            String amountUnitStr = row.getString(String.join(".", "maindimentry", "amountunit"));
            AmountUnit amountUnit = AmountUnit.getByNumber(amountUnitStr);
            dataSum.addPlanAmt(planAmt, amountUnit);
            //实际金额
            BigDecimal actAmt = row.getBigDecimal(String.join(".", "maindimentry", "realamt"));
            dataSum.addActAmt(actAmt, amountUnit);
        }
        //按明细期间分组，目的是将非自身期间的数据过滤
        Map<Period, List<DataSum>> periodListMap = dataSumMap.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(dataSum -> !Objects.equals(dataSum.getPeriod(), dataSum.getDetailPeriod()))
                .collect(Collectors.groupingBy(DataSum::getDetailPeriod));
        //编制自身期间
        List<DataSum> dataSumList = dataSumMap.entrySet().stream()
                .map(Map.Entry::getValue)
                .filter(dataSum -> Objects.equals(dataSum.getPeriod(), dataSum.getDetailPeriod()))
                .collect(Collectors.toList());
        //将期间作为过滤，目的是判断期间自身的科目数据是不是已经编制，如果A年已经编制了，就忽略历史编制的编制数据，因为命中了A年，历史的汇总到A年里面了
        Set<Period> detailPeriodSet = dataSumList.stream().map(DataSum::getDetailPeriod).collect(Collectors.toSet());
        //汇总历史年份的数据
        for (Map.Entry<Period, List<DataSum>> entry :
                periodListMap.entrySet()) {
            // Worked case with monthly periods M1, M2, M3: the M1 report carries own data plus
            // rolled amounts for M2 and M3, the M2 report carries own data plus M3, and M3 has no
            // report. M2 has own data, so its rolled amounts are skipped; for M3 the M2 report is
            // the latest, so its M3 amounts become M3's total and the M1 report's are dropped.
            Period detailPeriod = entry.getKey();
            // Own data for a period, under any organization or subject, hides every rolled amount
            // for that period.
            if (detailPeriodSet.contains(detailPeriod)) {
                LOGGER.info("期间:{},编制了期间自身的数据，忽略历史所有的滚动数据", detailPeriod.getName());
                continue;
            }
            List<DataSum> value = entry.getValue();
            //排序
            List<DataSum> sumList = value.stream().sorted(Comparator.comparing(dataSum -> dataSum.getPeriod().getStartDate()))
                    .collect(Collectors.toList());
            //历史最新的一个期间
            DataSum finalDataSum = sumList.get(sumList.size() - 1);
            //不是最后一个，如果期就增加过来
            for (DataSum dataSum : sumList) {
                // Only entries from the same latest report, for other organizations or subjects,
                // are merged into it; entries from older reports are left out.
                if (dataSum == finalDataSum) {
                    continue;
                }
                if (!Objects.equals(dataSum.getPeriod(), finalDataSum.getPeriod())) {
                    continue;
                }
                finalDataSum.addPlanAmt(dataSum.getPlanAmt(), dataSum.getAmountUnit());
                finalDataSum.addActAmt(dataSum.getActAmt(), dataSum.getAmountUnit());
            }
            // Relabelled to the period it describes, so summaryDataSum and formatData place it
            // under the detail period rather than under the report that carried it.
            finalDataSum.setPeriod(finalDataSum.getDetailPeriod());
            dataSumList.add(finalDataSum);
        }
        return dataSumList;
    }

    /**
     * 获取所有的报表期间，明细期间和编制期间的map
     */
    private Map<Long, Long> getAllReportPeriodMap(DataSet reportDataDataSet) {
        // Reads detail period ids from a copy so the original DataSet still holds its rows for the
        // loop in convertDataSumList.
        DataSet copy = reportDataDataSet.copy();
        Set<Long> periodIds = new HashSet<>(32);
        while (copy.hasNext()) {
            Row next = copy.next();
            //此处的期间为明细期间的id
            Long reportDetailId = next.getLong(String.join(".", "maindimentry", "periodmem"));
            periodIds.add(reportDetailId);
        }
        // Closes the copy once the ids have been collected.
        DataSetUtil.closeDataSet(copy);
        String selectFields = String.join(",", "id", "parent");
        //为什么取明细期间的上级期间，因为明细期间的上级期间，就是编制期间
        DynamicObjectCollection reportPeriodColl = QueryServiceHelper.query("fpm_member",
                selectFields, new QFilter[]{new QFilter("id", "in", periodIds)});
        // Maps each detail period member to its parent member, which convertDataSumList compares
        // with a row's report period to spot sub-periods of the report's own period.
        return reportPeriodColl.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("parent")));
    }

    /**
     * 过滤条件
     */
    private void convertToFilter(List<QFilter> qFilterList, QueryCondition queryCondition) {
        // Appends filters in place: body system, report organizations when any, report periods of
        // the query, currency, top subjects of the chosen flow, plan status B and main-table
        // entries only.
        Long systemId = queryCondition.getSystemId();
        qFilterList.add(new QFilter("bodysys", "=", systemId));
        //过滤编报主体
        Set<Long> reportOrgIds = queryCondition.getReportOrgIds();
        // Skipped for an empty set; getQueryCondition always supplies exactly one organization.
        if (CollectionUtils.isNotEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter(String.join(".", "reportorg", "id"), "in", reportOrgIds));
        }
        //过滤期间
        Set<Long> reportPeriodIds = queryCondition.getPeriodList().stream().map(Period::getId).collect(Collectors.toSet());
        qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "in", reportPeriodIds));
        //过滤币别
        qFilterList.add(new QFilter(String.join(".", "maindimentry", "currencymem", "id"), "="
                , queryCondition.getCurrencyId()));
        //过滤顶级科目
        String subjectFlow = queryCondition.getSubjectFlow();
        Set<Long> topSubjectIdByFlow = getTopSubjectIdByFlow(subjectFlow);
        // Only rows booked on a top subject of the chosen flow match, so lower subjects under it
        // are not read as separate rows.
        qFilterList.add(new QFilter(String.join(".", "maindimentry", "subjectmem", "id"), "in", topSubjectIdByFlow));
        //过滤审核状态，本期通过的数据
        qFilterList.add(new QFilter("planstatus", "=", "B"));
        //主表数据
        qFilterList.add(new QFilter("maindimentry.maintable", "=", "1"));
    }

    /**
     * 获取指定流向的科目id
     * 条件流向，可能存在多级，流向一样的
     */
    private Set<Long> getTopSubjectIdByFlow(String subjectFlow) {
        //顶级科目id集合
        Set<Long> topFlowSubjectIdSet = new HashSet<>(16);
        // Walks subject members in ascending level order from getDimensionMember, so a parent is
        // visited before its children. A member starts a flow branch when its flow matches and its
        // parent is not already recorded; only these branch starts are returned, their descendants
        // are just tracked.
        List<DynamicObject> dimensionMember = getDimensionMember(DimensionType.SUBJECTS, "flow", "name");
        //科目id集合
        Set<Long> flowSubjectIds = new HashSet<>(dimensionMember.size());
        for (DynamicObject dynamicObject :
                dimensionMember) {
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            Long id = dynamicObject.getLong("id");
            String flow = dynamicObject.getString("flow");
            String subjectName = dynamicObject.getString("name");
            // Example: root A has the chosen flow and becomes a top subject, and its child A1 is
            // recorded only as a descendant. Root B has another flow, so its child B1 with the
            // chosen flow becomes a top subject too, and B1's children are recorded under it.
            if (parent == null) {
                if (Objects.equals(flow, subjectFlow)) {
                    LOGGER.info("顶级科目：{}，流向：{}跟条件流向:{}一致", subjectName, flow, subjectFlow);
                    topFlowSubjectIdSet.add(id);
                    flowSubjectIds.add(id);
                } else {
                    LOGGER.info("顶级科目：{}，流向：{}跟条件流向:{}不一致", subjectName, flow, subjectFlow);
                }
                continue;
            }
            Long parentId = (Long) parent.getPkValue();
            // A child of a recorded subject is recorded too, whatever its own flow, so it never
            // becomes a separate top subject.
            if (flowSubjectIds.contains(parentId)) {
                flowSubjectIds.add(id);
                LOGGER.info("科目：{},已找到流向：{}的上级科目：{},所有对应流向的上级科目:{}", subjectName, flow, parent.getString("name"), flowSubjectIds);
                continue;
            }
            if (Objects.equals(flow, subjectFlow)) {
                LOGGER.info("科目：{}为流向：{}的顶级科目", subjectName, subjectFlow);
                topFlowSubjectIdSet.add(id);
                flowSubjectIds.add(id);
            }
        }
        return topFlowSubjectIdSet;
    }


    /**
     * 获取维度成员与其顶级成员的map
     */
    private Map<Long, Long> getDimMemberTopMap(DimensionType dimensionType, boolean needAllChild, boolean needTop) {
        // Maps members of one dimension type to their top member. Members are read in ascending
        // level order, so a parent's top is known before its children. Leaves are attached to the
        // set of their top; with needAllChild the non-leaf members join the result, and with
        // needTop the roots map to themselves.
        List<DynamicObject> objectList = getDimensionMember(dimensionType);
        //顶级主体和明细主体集合
        Map<Long, Set<Long>> topWithLeafChildMap = new HashMap<>(16);
        //非明细和其顶级主体的map
        Map<Long, Long> notLeafChildWithTopMap = new HashMap<>(16);
        for (DynamicObject dynamicObject :
                objectList) {
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            //主键id，主体id，期间id，科目id
            Long id = dynamicObject.getLong("id");
            //没有上级主体，就是顶级主体
            if (EmptyUtil.isEmpty(parent)) {
                // Every root gets a leaf set, even when no leaf is found below it.
                topWithLeafChildMap.computeIfAbsent(id, k -> new HashSet<>(64));
                if (needTop) {
                    notLeafChildWithTopMap.put(id, id);
                }
                continue;
            }
            Long parentId = (Long) parent.getPkValue();
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            //是不是明细
            if (isLeaf) {
                // A leaf whose parent is a root goes straight into that root's set; a deeper leaf
                // looks up its parent's top instead and is left out of the result when none is
                // known.
                Set<Long> leafChildSet = topWithLeafChildMap.get(parentId);
                if (leafChildSet == null) {
                    //没有找到，为三级或四级，到上个循环的非明细中，则找，其顶级主体。
                    Long topId = notLeafChildWithTopMap.get(parentId);
                    leafChildSet = topWithLeafChildMap.get(topId);
                    if (leafChildSet != null) {
                        leafChildSet.add(id);
                    }
                    continue;
                }
                leafChildSet.add(id);
                continue;
            }
            //找到「当前主体」上级主体的顶级主体
            Long topId = notLeafChildWithTopMap.get(parentId);
            // A parent with no recorded top is taken as the top itself; with needTop off this is
            // how children of roots resolve.
            if (EmptyUtil.isEmpty(topId)) {
                //顶级id为空，则其顶级主体就是上级主体
                notLeafChildWithTopMap.put(id, parentId);
            } else {
                //则「当前主体」的顶级主体为上级主体的顶级主体
                notLeafChildWithTopMap.put(id, topId);
            }
        }
        //明细主体和顶级的map
        Map<Long, Long> leafChildWithTopMap = new HashMap<>(128);
        for (Map.Entry<Long, Set<Long>> entry : topWithLeafChildMap.entrySet()) {
            for (Long leafChild : entry.getValue()) {
                leafChildWithTopMap.put(leafChild, entry.getKey());
            }
        }
        // Example: root R, non-leaf X under R, leaf Y under X and leaf Z under R give Z and Y
        // mapped to R; with both flags on, R and X are mapped to R as well.
        if (needAllChild) {
            //需要所有的子主体
            leafChildWithTopMap.putAll(notLeafChildWithTopMap);
        }
        return leafChildWithTopMap;
    }

    /**
     * 获取维度成员
     *
     * @param dimensionType 维度类型
     */
    private List<DynamicObject> getDimensionMember(DimensionType dimensionType, String ...extendSelectFields) {
        // Reads the body system from the form, so it may only run once one is selected; callers
        // get here after validateSearchParam.
        Object pkValue = getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        QFilter qFilter = new QFilter("dimtype", "=", dimensionType.getNumber())
                .and("bodysystem", "=", pkValue);
        String selectFields=String.join(",", "id", "parent", "isleaf", "level");
        if(extendSelectFields!=null && extendSelectFields.length!=0){
            String join = String.join(",", extendSelectFields);
            selectFields=String.join(",",selectFields,join);
        }
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member",
                selectFields, new QFilter[]{qFilter});
        // Sorting by level gives the parent-before-child order that getTopSubjectIdByFlow and
        // getDimMemberTopMap depend on.
        return Arrays.stream(dynamicObjects).sorted(Comparator.comparing(dy -> dy.getInt("level")))
                .collect(Collectors.toList());
    }
    /**
     * Clears and rebuilds the chart on each call and runs the query through queryDataAndFormat;
     * the same plan array feeds both a dashed smoothed line and a bar series, next to a bar series
     * of executed amounts.
     */
    private void initView() {
        CustomChart chart = getControl("chart");
        chart.clearData();
        //图表名称
        chart.setName(new LocaleString(ResManager.loadKDString("计划执行与趋势分析",
                "PlanExecuteTrendAnalysisPlugin_2",
                "tmc-fpm-formplugin", new Object[0])));
        //开启图例
        chart.setShowLegend(true);
        //图例的位置为顶部右对齐
        chart.setLegendAlign(XAlign.right, YAlign.top);
        //关闭标题
        chart.setShowTitle(false);
        //取金额单位
        String amtUnit= this.getModel().getDataEntity().getString(SELECT_AMT_UNIT);
        // The amount unit chosen on the form names the y axis and is also the unit every amount is
        // converted into.
        AmountUnit amountUnit = AmountUnit.getByNumber(amtUnit);
        //轴为字符串，所以用category，数字用value
        Axis xAxis = chart.createXAxis("", AxisType.category);
        Axis yAxis = chart.createYAxis(amountUnit.getName(), AxisType.value);
        Map<String, Object> yAxisStyle = new HashMap<>(2);
        yAxisStyle.put("align", "left");
        yAxis.setPropValue("nameTextStyle", yAxisStyle);
        //组织数据，原始数据集
        Map<String, Object> dataMap = this.queryDataAndFormat();
        //设置轴显示的字符串(即期间名称)
        xAxis.setCategorys((String[])dataMap.get(PERIODS));

        //创建曲线数据
        LineSeries line = chart.createLineSeries(ResManager.loadKDString("计划额度",
            "PlanExecuteTrendAnalysisPlugin_3",
            "tmc-fpm-formplugin",new Object[0]));
        //线条的颜色
        line.setLineColor("#63CBDB");
        //节点的颜色
        line.setItemColor("#63CBDB");
        //平滑曲线
        line.setSmooth(true);
        //计划金额数据
        line.setData((Number[])dataMap.get(PLAN_AMOUNTS));
        // Draws the line dashed at 0.3 opacity in the plan bar color, over the plan bars that
        // carry the same values.
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dashed");
        lineStyle.put("color", "#63CBDB");
        lineStyle.put("opacity", "0.3");
        //线条样式
        line.setPropValue("lineStyle", lineStyle);
        //柱形图 => 计划金额;
        BarSeries planAmtBar = chart.createBarSeries(ResManager.loadKDString("计划额度",
                "PlanExecuteTrendAnalysisPlugin_3",
                "tmc-fpm-formplugin",new Object[0]));
        //计划金额数据
        planAmtBar.setData((Number[])dataMap.get(PLAN_AMOUNTS));
        //柱子的颜色
        planAmtBar.setColor("#63CBDB");
        //柱形图 => 已执行额度;
        BarSeries actAmtBar = chart.createBarSeries(ResManager.loadKDString("已执行额度",
                "PlanExecuteTrendAnalysisPlugin_4",
                "tmc-fpm-formplugin",new Object[0]));
        //已执行额度数据
        actAmtBar.setData((Number[])dataMap.get(ACT_AMOUNTS));
        //柱形图颜色
        actAmtBar.setColor("#68A4FF");
        //开启提示浮窗
        chart.setShowTooltip(true);
        //图例相对于水平和垂直方向的对齐方式
        chart.setLegendPropValue("left", "center");
        //图例距离顶部距离
        chart.setLegendPropValue("top", 0);
        //绘图网格的位置
        chart.setMargin(Position.top, "34");
        //绑定图表数据
        chart.bindData(null);
    }

    /**
     * All six search fields must be set before a query runs; getQueryCondition and
     * getDimensionMember read these values without null checks.
     */
    private boolean validateSearchParam() {
        return !Objects.isNull(this.getModel().getValue(SELECT_BODY_SYS))
                && !Objects.isNull(this.getModel().getValue(SELECT_REPORT_TYPE))
                && !Objects.isNull(this.getModel().getValue(SELECT_SUBJECT_FLOW))
                && !Objects.isNull(this.getModel().getValue(SELECT_REPORT_ORG))
                && !Objects.isNull(this.getModel().getValue(SELECT_CURRENCY))
                && !Objects.isNull(this.getModel().getValue(SELECT_AMT_UNIT));
    }

    /**
     * Returns the queried periods of the chosen report type in ascending start order, ending with
     * the period that contains now. The cycle decides how far back to look and how many periods to
     * keep; an unset body system or report type gives an empty list.
     */
    private List<Period> getReportPeriodListByReportTypeFromCurrent() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject bodySys = dataEntity.getDynamicObject(SELECT_BODY_SYS);
        DynamicObject reportType = dataEntity.getDynamicObject(SELECT_REPORT_TYPE);
        if (Objects.isNull(bodySys) || Objects.isNull(reportType)){
            return Collections.emptyList();
        }
        // Reloaded to read its cycle field.
        reportType = QueryServiceHelper.queryOne("fpm_orgreporttype", "id,orgreportcycle", new QFilter("id", "=", reportType.getPkValue()).toArray());
        //期间类型
        String reportCycle = reportType.getString("orgreportcycle");
        Date date = new Date();
        //期间个数
        AtomicInteger count=new AtomicInteger(0);
        // Moves back from now by the span for the cycle and sets count to how many periods the
        // chart keeps.
        Date prevEndDate = getPervEndDate(date, reportCycle, count);
        //查询的期间范围
        int periodCount = count.get();
        // Selects periods that started on or after the bound and have already ended, plus the one
        // containing now. Monthly example, now on the 15th: the bound is the 15th twelve months
        // back; the month around the bound starts before it and is left out, so eleven ended
        // months and the current one are found.
        QFilter qFilter = new QFilter("bodysystem", "=", bodySys.getPkValue())
                .and("reporttype", "=", reportType.get("id"))
                .and("periodtype", "=", reportCycle)
                .and(new QFilter("startdate", ">=", prevEndDate)
                        .and("enddate", "<", date)
                        .or(new QFilter("startdate", "<=", date)
                                .and("enddate", ">=", date)));
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_member", String.join(",", "id", "startdate", "name"), new QFilter[]{qFilter});
        List<Period> periodList = load.stream().sorted(Comparator.comparing(d -> d.getDate("startdate")))
                .map(dynamicObject -> new Period(dynamicObject.getLong("id"), dynamicObject.getDate("startdate"),
                        dynamicObject.getString("name"))).collect(Collectors.toList());
        //只保留最近的periodCount个期间
        for (int i = 0; i < periodList.size()-periodCount; i++) {
            // Blanks the oldest entries beyond periodCount, so only the last periodCount periods
            // remain; for example, 14 found with a count of 12 drops the first two.
            periodList.set(i,null);
        }
        return periodList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Copies the form values into a QueryCondition and computes the period list; it relies on
     * validateSearchParam having passed, as body system, report type, organization and currency
     * are read without null checks.
     */
    private QueryCondition getQueryCondition() {
        QueryCondition queryCondition=new QueryCondition();
        //过滤条件
        DynamicObject dataEntity = getModel().getDataEntity();
        //应用体系
        Long systemId = (Long) dataEntity.getDynamicObject("bodysys").getPkValue();
        queryCondition.setSystemId(systemId);
        //编报类型
        queryCondition.setReportTypeId((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        //查询期间列表
        queryCondition.setPeriodList(this.getReportPeriodListByReportTypeFromCurrent());
        //查询编报主体
        DynamicObject orgObj = dataEntity.getDynamicObject("reportorg");
        Set<Long> reportOrgIds = new HashSet<>();
        // Only the selected organization is queried; its subordinates are not added here.
        reportOrgIds.add((Long) orgObj.getPkValue());
        queryCondition.setReportOrgIds(reportOrgIds);
        //查询科目流向
        queryCondition.setSubjectFlow(dataEntity.getString("subjectflow"));
        //查询币别
        queryCondition.setCurrencyId((Long) dataEntity.getDynamicObject("currency").getPkValue());
        //查询单位
        queryCondition.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amtunit")));
        return queryCondition;
    }

    //获取选中周期，相对于当前时间的第一个的上个周期
    private Date getPervEndDate(Date date, String reportCycle,AtomicInteger count) {
        // Returns now moved back by the cycle's span and writes the number of periods to keep into
        // count, used as a second output. Month goes 12 months back, week 12 weeks, ten-day 120
        // days, quarter 36 months, half year 72 months, all with count 12; day goes 15 days with
        // count 15, year 5 years with count 5. Any other cycle leaves the date at now with count
        // 12.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Default of twelve periods; only the day and year cycles override it below.
        count.set(12);
        //月 无需特殊处理
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            prevTime(calendar, Calendar.MONTH, count.get());
        }
        //周
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            // Adding to WEEK_OF_MONTH shifts by whole weeks, so this goes twelve weeks back.
            prevTime(calendar,Calendar.WEEK_OF_MONTH, count.get());
        }
        //旬
        if (Objects.equals(OrgReportTypeCycleEnum.TEN.getValue(), reportCycle)) {
            prevTime(calendar,Calendar.DAY_OF_MONTH, count.get() * 10);
        }
        //季度
        if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            prevTime(calendar,Calendar.MONTH, count.get() * 3);
        }
        //日
        if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            count.set(15);
            //15天
            prevTime(calendar,Calendar.DAY_OF_MONTH, count.get());
        }
        //半年
        if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            prevTime(calendar, Calendar.MONTH, count.get() * 6);
        }
        //年
        if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            count.set(5);
            prevTime(calendar, Calendar.YEAR, count.get());
        }
        return calendar.getTime();
    }

    /**
     * Moves the calendar back by the given amount of the field; Calendar.add carries into larger
     * fields, so minus 12 months lands in the previous year.
     */
    private void prevTime(Calendar calendar, int field, int periods) {
        calendar.add(field, -periods);
    }

    /**
     * Search fields for one query pass, built by getQueryCondition and read by the filter and
     * conversion steps; toString feeds the log line in queryData.
     */
    static class QueryCondition{
        //体系id
        private Long systemId;
        //期间类型id
        private Long reportTypeId;
        //编报主体集合
        private Set<Long> reportOrgIds=new HashSet<>(16);
        //科目流向
        private String subjectFlow;
        //币别
        private Long currencyId;
        //单位
        private AmountUnit amountUnit;
        //需要查询的期间列表
        private List<Period> periodList;

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Set<Long> getReportOrgIds() {
            return reportOrgIds;
        }

        public void setReportOrgIds(Set<Long> reportOrgIds) {
            this.reportOrgIds = reportOrgIds;
        }

        public String getSubjectFlow() {
            return subjectFlow;
        }

        public void setSubjectFlow(String subjectFlow) {
            this.subjectFlow = subjectFlow;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public List<Period> getPeriodList() {
            return periodList;
        }

        public void setPeriodList(List<Period> periodList) {
            this.periodList = periodList;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }

        @Override
        public String toString() {
            return "QueryCondition{" +
                    "systemId=" + systemId +
                    ", reportTypeId=" + reportTypeId +
                    ", reportOrgIds=" + reportOrgIds +
                    ", subjectFlow='" + subjectFlow + '\'' +
                    ", currencyId=" + currencyId +
                    ", amountUnit=" + amountUnit +
                    ", periodList=" + periodList +
                    '}';
        }
    }

    /**
     * Running totals for one key of top organization, top subject, report period and detail
     * period, all kept in the query's amount unit; addPlanAmt and addActAmt convert incoming
     * amounts before adding.
     */
    static class DataSum{
        //顶级编报主体
        private Long topReportOrgId;
        //顶级科目
        private Long topSubjectId;
        //币别
        private Long currencyId;
        //期间
        private Period period;
        //明细期间
        private Period detailPeriod;
        //单位
        private AmountUnit amountUnit;
        //计划金额
        private BigDecimal planAmt;
        //执行金额
        private BigDecimal actAmt;

        /**
         * Amounts start at zero so the add methods can be called at once; amountUnit fixes the
         * unit every later amount is converted into.
         */
        public DataSum(Long topReportOrgId, Long topSubjectId, Long currencyId, Period period, Period detailPeriod, AmountUnit amountUnit) {
            this.topReportOrgId = topReportOrgId;
            this.topSubjectId = topSubjectId;
            this.currencyId = currencyId;
            this.amountUnit = amountUnit;
            this.period = period;
            this.detailPeriod = detailPeriod;
            this.planAmt = BigDecimal.ZERO;
            this.actAmt = BigDecimal.ZERO;
        }

        public Long getTopReportOrgId() {
            return topReportOrgId;
        }

        public void setTopReportOrgId(Long topReportOrgId) {
            this.topReportOrgId = topReportOrgId;
        }

        public Long getTopSubjectId() {
            return topSubjectId;
        }

        public void setTopSubjectId(Long topSubjectId) {
            this.topSubjectId = topSubjectId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public AmountUnit getAmountUnit() {
            return amountUnit;
        }

        public void setAmountUnit(AmountUnit amountUnit) {
            this.amountUnit = amountUnit;
        }

        public BigDecimal getPlanAmt() {
            return planAmt;
        }

        public void setPlanAmt(BigDecimal planAmt) {
            this.planAmt = planAmt;
        }

        public BigDecimal getActAmt() {
            return actAmt;
        }

        public void setActAmt(BigDecimal actAmt) {
            this.actAmt = actAmt;
        }

        public Period getPeriod() {
            return period;
        }

        public void setPeriod(Period period) {
            this.period = period;
        }

        public Period getDetailPeriod() {
            return detailPeriod;
        }

        public void setDetailPeriod(Period detailPeriod) {
            this.detailPeriod = detailPeriod;
        }

        public void addPlanAmt(BigDecimal planAmt,AmountUnit amountUnit){
            planAmt = convertAmountUnit(planAmt, amountUnit);
            this.planAmt=this.planAmt.add(planAmt);
        }

        public void addActAmt(BigDecimal actAmt,AmountUnit amountUnit){
            actAmt = convertAmountUnit(actAmt, amountUnit);
            this.actAmt=this.actAmt.add(actAmt);
        }

        /**
         * The same unit returns the amount unchanged; otherwise both units are mapped by constant
         * name onto AmountUnitEnum for AmountUtil.convert, so a name missing from AmountUnitEnum
         * makes valueOf throw IllegalArgumentException.
         */
        private BigDecimal convertAmountUnit(BigDecimal amount, AmountUnit amountUnit) {
            if(this.amountUnit==amountUnit){
                return amount;
            }
            return AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()),
                    AmountUnitEnum.valueOf(AmountUnitEnum.class, this.amountUnit.name()), amount);
        }

        /**
         * Equality looks only at top organization and top subject, ignoring periods and amounts;
         * the merging loops therefore compare with == and group by Period rather than by DataSum.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DataSum dataSum = (DataSum) o;
            return Objects.equals(topReportOrgId, dataSum.topReportOrgId) && Objects.equals(topSubjectId, dataSum.topSubjectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(topReportOrgId, topSubjectId);
        }

        @Override
        public String toString() {
            return "DataSum{" +
                    "topReportOrgId=" + topReportOrgId +
                    ", topSubjectId=" + topSubjectId +
                    ", currencyId=" + currencyId +
                    ", period=" + period +
                    ", detailPeriod=" + detailPeriod +
                    ", amountUnit=" + amountUnit +
                    ", planAmt=" + planAmt +
                    ", actAmt=" + actAmt +
                    '}';
        }
    }

    /**
     * Queried period identified by its member id; startDate orders reports in convertDataSumList
     * and name labels the x axis.
     */
    static class Period{
        //期间id
        private Long id;
        //期间开始时间
        private Date startDate;
        //期间名称
        private String name;

        public Period(Long id, Date startDate, String name) {
            this.id = id;
            this.startDate = startDate;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Period{" +
                    "id=" + id +
                    ", startDate=" + startDate +
                    ", name='" + name + '\'' +
                    '}';
        }

        /**
         * Equality and hash use only the id, so Period works as a grouping key even when two
         * instances were built separately.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Period period = (Period) o;
            return Objects.equals(id, period.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

}
