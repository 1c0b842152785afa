/*
 * Decides whether a period dimension member may be disabled, and returns a success flag together
 * with the inherited errorInfos list. validate reloads the member's report type from storage and
 * applies its rules in a fixed order: the reporting cycle, then the leaf member rules, then the
 * month cycle, then whether a report references the member. The first rule that fails adds one
 * message and returns at once, so at most one message comes from a single call.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态报表期间维度禁用操作校验
 *
 */
@Deprecated
public class PeriodDimFormDisableOpValidator extends AbstractDimFormOpValidator{

    /**
     * loadSonData is called straight after the base constructor, so its work is done before
     * validate reads sonDataList.
     */
    public PeriodDimFormDisableOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
        loadSonData();
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        // Reloads the member by id, using the entity type named by getMatedataName, so the report
        // type comes from the saved record and not from the form data.
        DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(validateData.getLong("id"), EntityMetadataCache.getDataEntityType(getMatedataName()));
        DynamicObject reportType = validateDataFromDB.getDynamicObject("reporttype");
        String orgReportCycle = reportType.getString("orgreportcycle");
        String number = validateData.getString("number");

        // A report type whose cycle is YEAR, HALFYEAR, QUARTER or MONTH blocks disabling outright,
        // using message key _4.
        if (Arrays.asList(new String[] {OrgReportTypeCycleEnum.YEAR.getValue(), OrgReportTypeCycleEnum.HALFYEAR.getValue(), OrgReportTypeCycleEnum.QUARTER.getValue(), OrgReportTypeCycleEnum.MONTH.getValue()}).contains(orgReportCycle)) {
            //编报周期是：月、季、半年、年 的期间成员不允许停用 PeriodDimFormDisableOperateValidator_4
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("\u201c%s\u201d\u7981\u7528\u5931\u8d25\uff0c\u671f\u95f4\u957f\u5ea6\u5927\u4e8e\u6216\u7b49\u4e8e\u6708\u7684\uff0c\u4e0d\u5141\u8bb8\u7981\u7528", "PeriodDimFormDisableOperateValidator_4", "tmc-fpm-formplugin", new Object[0]), number));
            return Pair.of(isSuccess, errorInfos);
        }
        //停用明细期间成员时：
        //1.编报周期是“月”，明细期间成员为：天、周、旬 的不允许停用
        //2.编报周期是“旬”，明细期间成员为“天”的不允许停用
        //3.编报周期是：周，明细期间成员为“天”的不允许停用
        if (CollectionUtils.isEmpty(sonDataList)) {
            // Reached only when sonDataList is empty. A MONTH cycle with type TEN, WEEK or DAY
            // fails, and so does a TEN or WEEK cycle with type DAY.
            String orgReportType = reportType.getString("orgreporttype");
            List<String> orgReportTypeList = Arrays.asList(new String[] {OrgReportTypeEnum.TEN.getValue(), OrgReportTypeEnum.WEEK.getValue(), OrgReportTypeEnum.DAY.getValue()});
            if ((OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle) && orgReportTypeList.contains(orgReportType))
                    || ((OrgReportTypeCycleEnum.TEN.getValue().equals(orgReportCycle) || OrgReportTypeCycleEnum.WEEK.getValue().equals(orgReportCycle)) && OrgReportTypeEnum.DAY.getValue().equals(orgReportType))) {
                isSuccess = false;
                errorInfos.add(String.format(ResManager.loadKDString("%s:\u7981\u7528\u5931\u8d25\uff0c\u660e\u7ec6\u671f\u95f4\u6210\u5458\u4e0d\u5141\u8bb8\u7981\u7528", "PeriodDimFormDisableOperateValidator_1", "tmc-fpm-formplugin", new Object[0]), number));
                return Pair.of(isSuccess, errorInfos);
            }
        }
        // A MONTH cycle fails here with key _0, and any other cycle goes on to the report check.
        if (!OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle)) {
        } else {
            isSuccess = false;
            // 编报周期为月的期间成员不允许停用 PeriodDimFormDisableOperateValidator_0
            errorInfos.add(String.format(ResManager.loadKDString("%s:\u671f\u95f4\u7981\u7528\u5931\u8d25\uff0c\u7f16\u62a5\u5468\u671f\u4e3a\u6708\u7684\u671f\u95f4\u6210\u5458\u4e0d\u5141\u8bb8\u7981\u7528", "PeriodDimFormDisableOperateValidator_0", "tmc-fpm-formplugin", new Object[0]), number));
            return Pair.of(isSuccess, errorInfos);
        }
        //已被编报表关联的期间维度成员不可停用 PeriodDimFormDisableOperateValidator_3
        if (existsBill(validateData)) {
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("\u201c%s\u201d\u7981\u7528\u5931\u8d25\uff0c\u56e0\u671f\u95f4\u6210\u5458\u5df2\u5173\u8054\u8d44\u91d1\u8ba1\u5212\u7f16\u5236\u5355\u636e\uff0c\u65e0\u6cd5\u7981\u7528", "PeriodDimFormDisableOperateValidator_3", "tmc-fpm-formplugin", new Object[0]), number));
            return Pair.of(isSuccess, errorInfos);
        } else if (!validateData.getBoolean("enable")) {
            // If no report references the member and it is already disabled, its id goes into
            // errorIds while the result stays successful.
            errorIds.add(validateData.getLong("id"));
        }
        return Pair.of(isSuccess, errorInfos);
    }

    /**
     * True when fpm_report has a row in the member's body system whose reportperiod, or any
     * maindimentry periodmem, equals the member's primary key.
     */
    private boolean existsBill(DynamicObject tValidateData) {
        QFilter tQFilter = new QFilter("bodysys", "=", tValidateData.getLong("bodysystem.id"));
        tQFilter.and(new QFilter("reportperiod", "=", tValidateData.getPkValue())
                .or("maindimentry.periodmem", "=", tValidateData.getPkValue()));
        return TmcDataServiceHelper.exists("fpm_report", new QFilter[]{tQFilter});
    }
}
