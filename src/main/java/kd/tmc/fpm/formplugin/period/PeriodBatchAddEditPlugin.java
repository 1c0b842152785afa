/*
 * Batch-creates period dimension members for a body system over a number of years, from a dialog.
 * It defaults the start year to the year after the latest existing period member and shows the
 * week fields only for week-based report types. The report type lookup is limited to types enabled
 * on the body system. When the OK operation succeeds, it maps the report type's cycle and sub-type
 * onto PeriodParamInfo flags and builds a PeriodMemTree for the dimension passed by the parent. It
 * then returns to the parent a flag and a message listing the years created and the years skipped.
 */
package kd.tmc.fpm.formplugin.period;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.enums.WeekEnum;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PeriodBatchAddEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The report type filter and the start-year minimum are set here, once per view.
        this.initControlEvi();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The week fields stay hidden until propertyChanged sees a report type with a week cycle
        // or a week sub-type.
        this.getView().setVisible(false, "weektype", "ismerge", "startnode");
        // 设置默认起始年度
        this.initStartYear(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "reporttype":
                DynamicObject orgReportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
                // Clearing the report type hides the week fields again and recomputes the default
                // start year across all report types of the body system.
                if (orgReportType == null) {
                    this.getView().setVisible(false, "weektype", "ismerge", "startnode");
                    this.initStartYear(null);
                    break;
                }
                String reportType = orgReportType.getString("orgreporttype");
                String reportCycle = orgReportType.getString("orgreportcycle");
                // weektype and startnode show only for a week cycle, while ismerge also shows when
                // the sub-type is week, for example a month cycle reported by week.
                this.getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle), "weektype", "startnode");
                this.getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle) || OrgReportTypeEnum.WEEK.getValue().equals(reportType), "ismerge");
                // 设置默认起始年度
                this.initStartYear(Long.valueOf(orgReportType.getPkValue().toString()));
                break;
            default:
                break;
        }
    }


    /**
     * <h3>设置默认的起始年度</h3>
     *
     * @param reportTypeId 填报方案id
     */
    private void initStartYear(Long reportTypeId) {
        Date initYear = DateUtils.getCurrentDate();
        // The filter keeps non-leaf period members with a nonzero year for the current body
        // system, narrowed to one report type when an id is given.
        QFilter qFilter = new QFilter("bodysystem", "=", this.getModelId());
        qFilter.and(new QFilter("isleaf", "=", "0"));
        qFilter.and(new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()));
        qFilter.and(new QFilter("year", "!=", 0));
        if (Objects.nonNull(reportTypeId)) {
            qFilter.and(new QFilter("reporttype", "=", reportTypeId));
        }
        // Sorting by year descending puts the latest member first, so only the first element is
        // read.
        DynamicObject[] periodDims = TmcDataServiceHelper.load("fpm_member", "startdate", new QFilter[]{qFilter}, "year desc");
        if (periodDims.length > 0) {
            // The default becomes one year after that member's start date, so a latest year N
            // gives N+1; with no match the current date stays.
            initYear = DateUtils.getNextYear(periodDims[0].getDate("startdate"), 1);
        }
        this.getModel().setValue("startyear", initYear);
    }

    /**
     * <h3>提交结束后，处理返回参数</h3>
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // The rest runs only for the OK operation when it succeeded; in any other case nothing is
        // returned to the parent from here.
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject periodEntity = this.getModel().getDataEntity();
            DynamicObject reportType = periodEntity.getDynamicObject("reporttype");
            // The cycle is the outer level and orgreporttype the finer one. An empty sub-type sets
            // only the flag for the cycle's own level. A listed sub-type sets its level flag and,
            // except for year weeks within a month, a flag pairing the two levels.
            String reportCycle = reportType.getString("orgreportcycle");
            String orgReportType = reportType.getString("orgreporttype");
            String weekType = periodEntity.getString("weektype");
            // A sub-type not listed under its cycle, for example day under a year cycle, sets no
            // level flag in that cycle's block.
            PeriodParamInfo paramInfo = new PeriodParamInfo();
            if (OrgReportTypeCycleEnum.YEAR.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    // 直接按年度新增期间成员。
                    paramInfo.setHasYear(true);
                } else if (OrgReportTypeEnum.HALFYEAR.getValue().equals(orgReportType)) {
                    paramInfo.setHasHalfYear(true);
                    // 年度就等于半年度
                    paramInfo.setYearInHYear(true);
                } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                    paramInfo.setHasQuarter(true);
                    // 年度就等于季度
                    paramInfo.setYearInQuarter(true);
                } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                    paramInfo.setHasMonth(true);
                    paramInfo.setYearInMonth(true);
                }
            }
            if (OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    // 直接按半年度新增期间成员。
                    paramInfo.setHasHalfYear(true);
                } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                    paramInfo.setHasQuarter(true);
                    // 半年度就等于季度
                    paramInfo.setHalfYearInQuarter(true);
                } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                    paramInfo.setHasMonth(true);
                    // 半年度就等于月度
                    paramInfo.setHalfyearinMonth(true);
                }
            }
            if (OrgReportTypeCycleEnum.QUARTER.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasQuarter(true);
                } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                    paramInfo.setHasMonth(true);
                    // 季度就等于月度
                    paramInfo.setQuarterinMonth(true);
                }
            }
            if (OrgReportTypeCycleEnum.MONTH.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasMonth(true);
                } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    // 月度 等于 日
                    paramInfo.setMonthInDay(true);
                } else if (OrgReportTypeEnum.WEEK.getValue().equals(orgReportType)) {
                    // weektype is read only in the week branches and must be filled there, since
                    // equals is called on it; "year" picks year weeks and any other value picks
                    // month weeks.
                    if (weekType.equals("year")) {
                        paramInfo.setHasYearWeek(true);
                    } else {
                        paramInfo.setHasMonthWeek(true);
                        //月度 等于 月周
                        paramInfo.setMonthInMonthWeek(true);
                    }
                } else if (OrgReportTypeEnum.TEN.getValue().equals(orgReportType)) {
                    paramInfo.setMonthInTenday(true);
                    paramInfo.setHastenDay(true);
                }
            }
            if (OrgReportTypeCycleEnum.TEN.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    // 生成旬级期间
                    paramInfo.setHastenDay(true);
                } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    paramInfo.setTenDayInDay(true);
                }
            }
            // For a week cycle the week type picks year or month weeks; with a day sub-type,
            // HasDay is set together with the matching week-in-day flag.
            if (OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle)) {
                if (EmptyUtil.isEmpty(orgReportType)) {
                    //周周期
                    if (weekType.equals("year")) {
                        paramInfo.setHasYearWeek(true);
                    } else {
                        paramInfo.setHasMonthWeek(true);
                    }
                } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    if (weekType.equals("year")) {
                        paramInfo.setYearWeekInDay(true);
                    } else {
                        paramInfo.setMonthWeekInDay(true);
                    }
                }
            }
            // A day cycle sets HasDay whatever the sub-type is.
            if (OrgReportTypeCycleEnum.DAY.getValue().equals(reportCycle)) {
                // 按日填报周期
                paramInfo.setHasDay(true);
            }
            String startNodeStr = periodEntity.getString("startnode");
            // startnode is converted to a WeekEnum by its code, and the result is passed as the
            // week start node.
            WeekEnum startNode = WeekEnum.getWeekEnumByCode(startNodeStr);
            paramInfo.setStartNode(startNode);
            // bodysystem and dimensionId are read from the parent's custom parameters with
            // toString, so the parent must supply both when opening this dialog.
            paramInfo.setModel(this.getView().getFormShowParameter().getCustomParams().get("bodysystem").toString());
            paramInfo.setReportType(reportType.getLong("id"));
            // years is stored as text and parsed with Integer.parseInt, so it must hold a whole
            // number.
            String years = periodEntity.getString("years");
            //生成期间信息，并获得年度执行结果
            PeriodMemTree periodTree = new PeriodMemTree(paramInfo);
            String dimensionId = this.getView().getFormShowParameter().getCustomParams().get("dimensionId").toString();
            periodTree.setDimension(Long.valueOf(dimensionId));
            // createTree gets the numeric start year and the year count; in the messages below,
            // the left value is reported as the years created and the right as the existing years
            // skipped.
            Pair<String, String> createInfo = periodTree.createTree(DateUtils.getYear(periodEntity.getDate("startyear")), Integer.parseInt(years));
            String successYear = createInfo.getLeft();
            String errorYear = createInfo.getRight();
            // 处理服务返回到视图的结果
            Pair<Boolean, String> message = Pair.of(Boolean.TRUE, "");
            // Only created years gives true with a success text, created and skipped years gives
            // false with both lists, and only skipped years gives false with the skipped list.
            if (EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isEmpty(errorYear)) {
                // 全部新增成功
                message = Pair.of(Boolean.TRUE, String.format(ResManager.loadKDString("%s期间成员新增成功。","PeriodBatchAddEditPlugin_0",
                        "tmc-fpm-formplugin", new Object[0]), successYear));
            }
            if (EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
                message = Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("%1$s期间成员新增成功；且已跳过已存在的财年%2$s。",
                        "PeriodBatchAddEditPlugin_1",
                        "tmc-fpm-formplugin", new Object[0]), successYear, errorYear));
            }
            if (EmptyUtil.isEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
                // 一个数据都没有新增成功
                message = Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("跳过已存在的财年%s。","PeriodBatchAddEditPlugin_2",
                        "tmc-fpm-formplugin", new Object[0]), errorYear));
            }
            // The pair goes back to the parent, and this method does not close the view itself.
            this.getView().returnDataToParent(message);
        }
    }

    private void initControlEvi() {
        BasedataEdit reportTypeF7 = (BasedataEdit) getView().getControl("reporttype");
        // The filter is rebuilt on every F7 open by loading the body system, so changes to its
        // report type entries are seen without reopening the dialog.
        reportTypeF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 按照预算主体的方案启用状态进行过滤
            Long modelId = getModelId();
            DynamicObject model = TmcDataServiceHelper.loadSingle(modelId,
                    EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            DynamicObjectCollection entrys = model.getDynamicObjectCollection("applyrereportentry");
            // Only entries whose status is "enable" contribute, each giving the primary key of its
            // rerporttype as an allowed report type id.
            List<Object> reportTypeIds = entrys.stream().filter(v -> "enable".equals(v.getString("rereporttypestatus"))).map(v -> v.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", reportTypeIds));
        });

        DateEdit startDayEdit = (DateEdit) this.getView().getControl("startyear");
        // The start year cannot be set earlier than one year before the current date.
        startDayEdit.setMinDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 1));
    }

    /**
     * <h3>获得父页面传递的预算主体</h3>
     *
     * @return java.lang.Long
     */
    private Long getModelId() {
        // A missing or blank bodysystem parameter yields 0, so queries then filter on body system
        // 0; a non-numeric value makes Long.parseLong throw NumberFormatException.
        String bodySystem = ObjectUtils.toString(this.getView().getFormShowParameter().getCustomParams().get("bodysystem"), "");
        return StringUtils.isBlank(bodySystem) ? 0L : Long.parseLong(bodySystem);
    }

}
