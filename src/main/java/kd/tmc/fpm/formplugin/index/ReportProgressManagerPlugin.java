/*
 * Drives a report-progress form. The user picks a system and a report period, and the form counts
 * matching fpm_report records by status and shows them as a ring chart plus count and percentage
 * labels. On open, a stored default system is loaded and setReportPeriod picks a current period
 * from that system's report types. Changing the system clears the period, picks a new default and
 * stores the system. beforeF7Select narrows both lookup lists by the user's auth scope and the
 * system's report entries. Each data bind and each period change runs initViewAndData, which
 * builds the chart only when both fields are set.
 */
package kd.tmc.fpm.formplugin.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.common.bean.UserAuthModel;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * @Description 报表进度管控
 */
public class ReportProgressManagerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 模型查询条件
     */
    private static final String SEARCH_BODY_SYS = "bodysys";
    /**
     * 报表期间查询条件
     */
    private static final String SEARCH_REPORT_PERIOD = "reportperiod";

    /**
     * 总计数量
     */
    private static final String LABEL_TOTAL_COUNT = "totalcount";
    /**
     * 暂存百分比
     */
    private static final String LABEL_STAGE_PERCENT = "stagepercent";
    /**
     * 暂存数量
     */
    private static final String LABEL_STAGE_COUNT = "stagecount";
    /**
     * 已提交百分比
     */
    private static final String LABEL_COMMITTED_PERCENT = "committedpercent";
    /**
     * 已提交数量
     */
    private static final String LABEL_COMMITTED_COUNT = "committedcount";
    /**
     * 审核未生效百分比
     */
    private static final String LABEL_AUDITED_PERCENT = "auditedpercent";
    /**
     * 审核未生效数量
     */
    private static final String LABEL_AUDITED_COUNT = "auditedcount";
    /**
     * 已生效百分比
     */
    private static final String LABEL_EFFECTED_PERCENT = "effectedpercent";
    /**
     * 已生效数量
     */
    private static final String LABEL_EFFECTED_COUNT = "effectedcount";

    /**
     * Both lookup fields send their pre-selection event to beforeF7Select of this plugin, which
     * tells them apart by the key of the source control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelBE = (BasedataEdit) getControl(SEARCH_BODY_SYS);
        modelBE.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) getControl(SEARCH_REPORT_PERIOD);
        period.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default system is looked up by the app id and the fpm_report_process key; with none
        // found, the form opens with both fields empty and afterBindData shows only the default
        // panel.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(), "fpm_report_process");
        if (EmptyUtil.isEmpty(systemId)) {
            return;
        }
        // setReportPeriod fills in the system field as well, then tries to pick a current period
        // for it.
        setReportPeriod(systemId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rendering runs here on load and again from propertyChanged whenever the period changes.
        initViewAndData();
    }

    /**
     * F7 选择前过滤可选的体系和报表期间
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        // Systems offered are limited to the ids in this scope model and, below, to enabled ones.
        UserAuthModel authScopeModel = ModelHelper.getAuthScopeModelWithCheckManager(appId, "fpm_report_process");
        switch (key) {
            case SEARCH_BODY_SYS:
                QFilter bodySysQFilter = new QFilter("id", "in", authScopeModel.getSystemIds());
                bodySysQFilter.and(new QFilter("enable", "=", "1"));
                param.getListFilterParameter().setFilter(bodySysQFilter);
                break;
            case SEARCH_REPORT_PERIOD:
                Object value = getModel().getValue(SEARCH_BODY_SYS);
                // The period list depends on the chosen system, so the lookup is cancelled with a
                // tip until a system is set.
                if (Objects.isNull(value)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportProgressManagerPlugin_1", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 体系编号过滤
                DynamicObject system = getModel().getDataEntity().getDynamicObject(SEARCH_BODY_SYS);
                // Base filter: period-dimension members of the chosen system; the report-type
                // narrowing below is appended to it.
                QFilter filter = new QFilter("bodysystem", "=", system.getPkValue())
                        .and("dimtype", "=", DimsionEnums.PERIOD.getNumber());

                DynamicObject authModelDatum = TmcDataServiceHelper.loadSingle(system.getPkValue(), "fpm_bodysysmanage");
                DynamicObjectCollection dynamicObjectCollection = authModelDatum.getDynamicObjectCollection("applyrereportentry");
                // 没有上报分录无需限制上报期间
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    // Only the system and period dimension filter applies here, so the period
                    // list is not narrowed by report type.
                    param.getListFilterParameter().setFilter(filter);
                    return;
                }
                // 获取上报分录中的申报类型
                List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                        .map(dy -> dy.getDynamicObject("rerporttype"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());

                // 没有上报类型无需限制上报期间
                if (CollectionUtils.isEmpty(reportTypeIdList)) {
                    return;
                }

                // 获取所有的申报类型
                DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
                // Unlike setReportPeriod, this takes the report types of every entry, whatever
                // their rereporttypestatus. They are keyed by primary key so each period member
                // can look up its own report type.
                Map<Object, DynamicObject> reportTypeMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));


                String selectFields = String.join(",", "id", "reporttype.id", "periodtype");
                // Only the member id, its report type id and its periodtype are loaded, which is
                // all the lambda below reads.
                DynamicObject[] periodArr = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{filter});
                List<Object> periodMemberIdList = Arrays.stream(periodArr)
                        .filter(dy -> {
                            Long reportTypeId = dy.getLong("reporttype.id");
                            DynamicObject dynamicObject = reportTypeMap.get(reportTypeId);
                            // Members whose report type is not among the system's entries are
                            // dropped.
                            if (Objects.isNull(dynamicObject)) {
                                return false;
                            }
                            // 申报类型不是年时排除年期间成员
                            if (!Objects.equals(dynamicObject.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue())
                                    && Objects.equals(dy.getString("periodtype"), "Y")) {
                                // A member whose periodtype is "Y" is kept only when its report
                                // type's cycle is yearly; for example, a monthly type's year
                                // member is hidden.
                                return false;
                            }
                            // When orgreporttype is set, a member whose periodtype equals it is
                            // excluded; members with any other periodtype pass.
                            String detailType = dynamicObject.getString("orgreporttype");
                            // 如果申报类型非空过滤对应期间类型的成员
                            if (Objects.nonNull(detailType)) {
                                String periodType = dy.getString("periodtype");
                                if (Objects.equals(periodType, detailType)) {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                // The final list filter is the base filter plus an id list of the members that
                // passed.
                param.getListFilterParameter().setFilter(filter.and("id","in",periodMemberIdList));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is read.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (name) {
            case SEARCH_BODY_SYS:
                // Clearing the system leaves the period as it is and does not redraw.
                if (EmptyUtil.isEmpty(newValue)) {
                    return;
                }
                // 清空报表期间
                getModel().setValue(SEARCH_REPORT_PERIOD, null);
                long systemId = ((DynamicObject) newValue).getLong("id");
                // 持久化默认体系到报表默认体系中
                setReportPeriod(systemId);
                // Stores the chosen system through DefaultModelHelper, the same helper
                // afterCreateNewData reads its default from.
                DefaultModelHelper.save(systemId);
                break;
            case "reportperiod":
                // Any new period value, null included, rebuilds the view; with null, only the
                // default panel is shown.
                initViewAndData();
                break;
            default:
                break;
        }
    }

    /**
     * Picks a default period: from the system's enabled report types it takes the one with the
     * lowest reportTypeScore, then the earliest-starting member of that type with startdate <= now
     * < enddate. The period is left as it is when there are no entries, no enabled type or no
     * matching member.
     */
    private void setReportPeriod(Long authModelId) {
        getModel().setValue(SEARCH_BODY_SYS, authModelId);
        DynamicObject authModelDatum = TmcDataServiceHelper.loadSingle(authModelId, "fpm_bodysysmanage");
        DynamicObjectCollection dynamicObjectCollection = authModelDatum.getDynamicObjectCollection("applyrereportentry");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // 获取已启用的申报类型
        List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                .filter(dy ->
                        Objects.equals(dy.getString("rereporttypestatus"), "enable")
                )
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        // Only entries whose status is enable count here, unlike the F7 filter, which takes every
        // entry.
        if (CollectionUtils.isEmpty(reportTypeIdList)) {
            return;
        }
        DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));

        // Lower scores sort first. For example, enabled types with week, quarter and month cycles
        // sort as month (0), week (1), quarter (4), so the monthly type is used.
        List<DynamicObject> dynamicObjectList = Arrays.stream(load)
                .sorted(Comparator.comparing(dy -> reportTypeScore(dy.getString("orgreportcycle"))))
                .collect(Collectors.toList());

        Date currentDate = new Date();
        // Only the first type after sorting decides the default period.
        DynamicObject reportTypeDy = dynamicObjectList.get(0);
        QFilter qFilter = new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("bodysystem", "=", authModelDatum.getPkValue())
                .and("reporttype", "=", reportTypeDy.getPkValue())
                .and("startdate", "<=", currentDate)
                .and("enddate", ">", currentDate);
        // 如果申报类型不是年，则年期间不被选中
        if (!Objects.equals(reportTypeDy.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue())) {
            // Mirrors the F7 rule, so a non-yearly type cannot default to a year member.
            qFilter.and("periodtype", "!=", OrgReportTypeCycleEnum.YEAR.getValue());
        }
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member",
                "id",  new QFilter[]{qFilter}, "startdate");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            return;
        }
        getModel().setValue(SEARCH_REPORT_PERIOD, dynamicObjects[0].getPkValue());
    }

    /**
     * 重排上报类型。月>周>天>季度>半年 年最大
     */
    private int reportTypeScore(String reportCycle) {
        // Lower scores sort earlier in setReportPeriod; a cycle that matches none of these, null
        // included, scores 100 and sorts last.
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            return 0;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            return 1;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            return 3;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            return 4;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            return 5;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            return 6;
        }
        return 100;
    }

    /**
     * 初始化页面和数据
     */
    private void initViewAndData() {
        // 初始化页面
        // 查询内容面板不可见
        getView().setVisible(Boolean.FALSE, new String[]{"datapanel"});
        // 默认显示面板可见
        getView().setVisible(Boolean.TRUE, new String[]{"defaultpanel"});

        // Panels are reset first, so a missing system or period leaves only the default panel
        // visible; the data panel is swapped in only after the chart is built.
        if (validateSearchParam()) {
            initializeReportProgressPieChart();
            // 查询内容面板可见
            getView().setVisible(Boolean.TRUE, new String[]{"datapanel"});
            // 默认显示面板不可见
            getView().setVisible(Boolean.FALSE, new String[]{"defaultpanel"});
        }
    }

    /**
     * 初始化报表进度环形图
     */
    private void initializeReportProgressPieChart() {
        // 初始化页面和数据源
        DynamicObject bodySys = (DynamicObject) getModel().getValue(SEARCH_BODY_SYS);
        // Both values are non-null here because validateSearchParam guards the only call.
        DynamicObject reportPeriod = (DynamicObject) getModel().getValue(SEARCH_REPORT_PERIOD);


        // 查询上报进度数据，并分类
        Map<String, List<DynamicObject>> groupByStatusByCondition = getReportProgressGroupByStatusByCondition(bodySys.getPkValue(),
                reportPeriod.getPkValue());


        // 基于上报单据状态分类
        List<DynamicObject> stageList = groupByStatusByCondition.getOrDefault(ReportProcessStatus.SAVE.getValue(),
                Collections.emptyList());
        // Records arrive grouped by billstatus; a status absent from the map gives an empty list
        // and a count of zero.
        List<DynamicObject> committedList = groupByStatusByCondition.getOrDefault(ReportProcessStatus.SUBMIT.getValue(), Collections.emptyList());

        // 基于生效状态分类
        List<DynamicObject> auditedList = groupByStatusByCondition.getOrDefault(ReportProcessStatus.AUDIT.getValue(), Collections.emptyList());
        // Only the audited group is split again, by planstatus: INEFFECTIVE, REPORTING and BEBACK
        // merge into audited-not-effective, and EFFECTIVE stands alone.
        List<DynamicObject> auditedNotEffectiveList = Collections.emptyList();
        List<DynamicObject> auditedAndEffectiveList = Collections.emptyList();

        Map<String, List<DynamicObject>> listMap = auditedList.stream().collect(Collectors.groupingBy(dy ->
                dy.getString("planstatus")));
        if (Objects.nonNull(listMap)) {
            // The default is a new ArrayList, so the addAll calls below still work when no
            // INEFFECTIVE record exists.
            auditedNotEffectiveList = listMap.getOrDefault(ReportPlanStatusEnum.INEFFECTIVE.getValue(), new ArrayList<>(0));
            auditedNotEffectiveList.addAll(listMap.getOrDefault(ReportPlanStatusEnum.REPORTING.getValue(), new ArrayList<>(0)));
            auditedNotEffectiveList.addAll(listMap.getOrDefault(ReportPlanStatusEnum.BEBACK.getValue(), new ArrayList<>(0)));
            auditedAndEffectiveList = listMap.getOrDefault(ReportPlanStatusEnum.EFFECTIVE.getValue(), new ArrayList<>(0));
        }

        // The total counts records in every billstatus group. Records in other billstatuses, or
        // audited ones with another planstatus, raise the total without showing up in any slice.
        // For example, 10 records with 2 outside the four slices give percentages that add up to
        // 80%.
        List<DynamicObject> collect = groupByStatusByCondition.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        int totalCount = collect.size();
        int stageCount = stageList.size();
        int committedCount = committedList.size();
        int auditNotEffectiveCount = auditedNotEffectiveList.size();
        int auditedAndEffectiveCount = auditedAndEffectiveList.size();

        // 设置数量和百分比
        setCount(totalCount, stageCount, committedCount, auditNotEffectiveCount, auditedAndEffectiveCount);

        // 获取饼图控件
        PieChart chart = getControl("piechartap");

        // 初始化饼图
        initPieChart(chart);

        // A fresh series is created each time, after initPieChart has cleared the chart's data.
        PieSeries pieSeries = chart.createPieSeries("reportProgress");
        // 初始化饼图条目
        initPieSeries(pieSeries);

        // 设置饼图数据源
        pieSeries.setData(new ItemValue[]{
                new ItemValue(ResManager.loadKDString("暂存", "ReportProgressManagerPlugin_2", "tmc-fpm-formplugin"), stageCount),
                new ItemValue(ResManager.loadKDString("已提交", "ReportProgressManagerPlugin_3", "tmc-fpm-formplugin"), committedCount),
                new ItemValue(ResManager.loadKDString("审核未生效", "ReportProgressManagerPlugin_4", "tmc-fpm-formplugin"), auditNotEffectiveCount),
                new ItemValue(ResManager.loadKDString("已生效", "ReportProgressManagerPlugin_5", "tmc-fpm-formplugin"), auditedAndEffectiveCount)
        });

        // 刷新最终饼图数据。
        getView().updateView("piechartap");
    }

    /**
     * 设置各个状态的百分比与数量
     */
    private void setCount(int totalCount, int stageCount, int committedCount, int auditNotEffectiveCount, int auditedAndEffectiveCount) {
        // The percent label keys also serve as item keys in Percent, so the getPercent calls below
        // look up the same constants.
        Percent percent = new Percent(totalCount)
                .addItemPortion(LABEL_STAGE_PERCENT, stageCount)
                .addItemPortion(LABEL_COMMITTED_PERCENT, committedCount)
                .addItemPortion(LABEL_AUDITED_PERCENT, auditNotEffectiveCount)
                .addItemPortion(LABEL_EFFECTED_PERCENT, auditedAndEffectiveCount);
        // calculate must run before any getPercent; otherwise every lookup falls back to zero.
        percent.calculate();

        setLabelText(LABEL_TOTAL_COUNT, String.valueOf(totalCount));

        setLabelText(LABEL_STAGE_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_STAGE_PERCENT)));
        setLabelText(LABEL_STAGE_COUNT, String.valueOf(stageCount));

        setLabelText(LABEL_COMMITTED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_COMMITTED_PERCENT)));
        setLabelText(LABEL_COMMITTED_COUNT, String.valueOf(committedCount));

        setLabelText(LABEL_AUDITED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_AUDITED_PERCENT)));
        setLabelText(LABEL_AUDITED_COUNT, String.valueOf(auditNotEffectiveCount));

        setLabelText(LABEL_EFFECTED_PERCENT, getPercentStringValueFormat(percent.getPercent(LABEL_EFFECTED_PERCENT)));
        setLabelText(LABEL_EFFECTED_COUNT, String.valueOf(auditedAndEffectiveCount));


    }

    /**
     * Exact 0 and 1 get short forms. Other shares are multiplied by 100 and shown with two
     * decimals; for example, 0.3334 gives "33.34%". Shares carry four decimals, so two decimals
     * after scaling show them in full.
     */
    private String getPercentStringValueFormat(BigDecimal value) {

        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return "0%";
        }
        if (BigDecimal.ONE.compareTo(value) == 0) {
            return "100%";
        }
        return String.format("%.2f", value.multiply(new BigDecimal("100"))) + "%";
    }


    /**
     * 计算单项数量占总数的比例，总数为 0 时返回 0
     *
     * @param total 总数
     * @param value 单项数量
     * @param scale 保留的小数位数
     * @return 占比
     */
    private static BigDecimal getDoubleProportionForScale(int total, int value, int scale) {
        // A total of 0 returns zero rather than dividing by zero; it also covers the empty query,
        // where every count is 0.
        BigDecimal totalCount = new BigDecimal(total + "");
        if (BigDecimal.ZERO.compareTo(totalCount) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal count = new BigDecimal(value + "");
        // HALF_UP at the given scale; for example, total 3 and value 2 at scale 4 give 0.6667.
        return count.divide(totalCount, scale, RoundingMode.HALF_UP);
    }


    /**
     * 设置标签文本
     *
     * @param labelName
     * @param labelValue
     */
    private void setLabelText(String labelName, String labelValue) {
        // The key must name a Label control, because getControl's result is used as a Label here.
        Label label = getControl(labelName);
        label.setText(labelValue);
    }

    /**
     * 初始化饼图主体
     *
     * @param pieSeries
     */
    private void initPieSeries(PieSeries pieSeries) {
        // The four colours follow the order of the four data items: stage, committed,
        // audited-not-effective, effective.
        pieSeries.setPropValue("color", CollectionBuildUtil.arraylist("#276ff5", "#3dccc0", "#99d92b", "#45cdff"));
        // An outer and an inner radius draw the slices as a ring rather than a full disc.
        pieSeries.setPropValue("radius", CollectionBuildUtil.arraylist("75%", "55%"));
        pieSeries.setPropValue("center", CollectionBuildUtil.arraylist("50%", "50%"));
        pieSeries.setPropValue("itemStyle", CollectionBuildUtil.map("normal", CollectionBuildUtil.map().kv("borderColor", "#fff").kv("borderWidth", 5)));
        // Slice labels are hidden; the figures appear in the separate labels filled by setCount.
        pieSeries.setPropValue("label", CollectionBuildUtil.map("normal", CollectionBuildUtil.map("show", false)));
    }

    /**
     * 初始化饼图
     *
     * @param chart
     */
    private void initPieChart(PieChart chart) {
        // Tooltip and legend are off, and clearData runs on every rebuild before the new series is
        // created.
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        chart.clearData();
        // The title refers to the rich-text style named val, defined in textStyle below, and is
        // centred in the ring.
        chart.setTitlePropValue("text", "{val|}");
        chart.setTitlePropValue("top", "center");
        chart.setTitlePropValue("left", "center");
        chart.setTitlePropValue("textStyle", CollectionBuildUtil.map()
                .kv("rich", CollectionBuildUtil.map()
                        .kv("val", CollectionBuildUtil.map().kv("fontSize", 16).kv("fontWeight", "bolder").kv("color", "#000"))));
    }

    /**
     * 获取基于状态分类的按条件过滤后的上报进度项
     */
    private Map<String, List<DynamicObject>> getReportProgressGroupByStatusByCondition(Object bodySys, Object reportPeriod) {
        // 初始化页面和数据源
        String appId = getView().getFormShowParameter().getAppId();
        // Only records of the REPORTPLAN plan type for the chosen system and period are counted.
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and(new QFilter("reportperiod", "=", reportPeriod))
                .and(new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()));

        // A user without permission for all orgs sees only records whose reportorg is among the
        // authorised org ids.
        UserAuthModel authScopeModel = ModelHelper.getAuthScopeModel(appId, "fpm_report_process");

        if (!authScopeModel.isHasAllOrgPerm()) {
            qFilter.and(new QFilter("reportorg", "in", authScopeModel.getOrgIds()));
        }

        // Besides id, only the two status fields the caller groups on are read.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_report", String.join(",", "id", "billstatus", "planstatus"), new QFilter[]{qFilter});

        if (CollectionUtils.isEmpty(queryResult)) {
            // The empty map makes every getOrDefault in the caller fall back, so all counts become
            // zero.
            return Collections.emptyMap();
        }
        return queryResult.stream().collect(Collectors.groupingBy(dy -> dy.getString("billstatus")));
    }

    private boolean validateSearchParam() {
        // Both fields must be set; for example, a system with no current period member stays on
        // the default panel.
        return Objects.nonNull(getModel().getValue(SEARCH_BODY_SYS)) && Objects.nonNull(getModel().getValue(SEARCH_REPORT_PERIOD));
    }

    /**
     * Turns item counts into four-decimal shares of a total. When the nonzero items add up to
     * exactly the total, one item takes the remainder, so the shares sum to exactly 1. Items are
     * added first; calculate must run before getPercent.
     */
    static class Percent {
        /**
         * 总数
         */
        private Integer total;
        /**
         * 各项数量
         */
        private Map<String, Integer> itemPortion;
        /**
         * 各项百分比
         */
        private Map<String, BigDecimal> itemPercent;
        /**
         * 占比为0的项
         */
        private Set<String> zeroItem;

        public Percent(Integer total) {
            this.total = total;
            itemPortion = new HashMap<>(8);
            itemPercent = new HashMap<>(8);
            zeroItem = new HashSet<>(8);
        }

        /**
         * 追加一项
         *
         * @param key     项名称
         * @param portion 项的数量
         */
        public Percent addItemPortion(String key, Integer portion) {
            // Zero-count items stay out of the portion map, so they are never divided and never
            // picked as the remainder item.
            if (portion == 0) {
                zeroItem.add(key);
                return this;
            }

            // A repeated key keeps its first portion.
            itemPortion.putIfAbsent(key, portion);
            return this;
        }

        /**
         * 计算每一项的百分比，最后一项取余数
         */
        public void calculate() {
            // 占比为零的项
            zeroItem.forEach(k -> {
                itemPercent.putIfAbsent(k, BigDecimal.ZERO);
            });

            // remain starts at 1 and loses each rounded share. Example: total 3 with portions 1,
            // 1, 1 gives 0.3333 and 0.3333, then the last item takes 1 - 0.6666 = 0.3334, shown as
            // 33.33%, 33.33% and 33.34%. A single nonzero item equal to the total takes all of
            // remain and shows as 100%.
            BigDecimal remain = BigDecimal.ONE;
            int count = 0;
            // Iteration follows HashMap order, not the order of addItemPortion calls, so which
            // item absorbs the rounding is not set by the caller.
            for (Map.Entry<String, Integer> entry : itemPortion.entrySet()) {
                String key = entry.getKey();
                Integer portion = entry.getValue();

                // 最后一项留作为余项
                if (count == itemPortion.size() - 1
                        && itemPortion.values().stream().mapToInt(Integer::intValue).sum() == total) {
                    // The remainder is 1 minus the other shares, not portion divided by total. It
                    // is only used when the items cover the whole total; otherwise the last item
                    // is computed like the others.
                    itemPercent.putIfAbsent(key, remain);
                    break;
                }

                // When the items do not cover the total, every item goes through here; for
                // example, 3, 3, 1, 1 of 10 give 0.3, 0.3, 0.1 and 0.1, which add up to 0.8.
                BigDecimal percent = getDoubleProportionForScale(total, portion, 4);
                itemPercent.putIfAbsent(key, percent);
                remain = remain.subtract(percent);

                count++;
            }
        }

        public BigDecimal getPercent(String key) {
            // Keys never added, or added before calculate ran, read as zero.
            return itemPercent.getOrDefault(key, BigDecimal.ZERO);
        }
    }

}
