/*
 * Checks whether a period dimension member may be enabled, and returns a success flag with the
 * inherited errorInfos list. Both of its checks always run, so a single call can record two
 * messages.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 期间维度页面启用操作校验
 *
 */
@Deprecated
public class PeriodDimFormEnableOpValidator extends AbstractDimFormOpValidator{

    public PeriodDimFormEnableOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        String number = validateData.getString("number");
        //启用明细期间成员时，如果上级节点是停用状态不允许启用 PeriodDimFormEnableOperateValidator_0
        DynamicObject parent = validateData.getDynamicObject("parent");
        // A disabled parent blocks enabling a child, but this failure does not add the member's id
        // to errorIds.
        if (parent != null && !parent.getBoolean("enable")) {
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("%s:\u542f\u7528\u5931\u8d25\uff0c\u82e5\u9700\u66f4\u65b0\u660e\u7ec6\u671f\u95f4\u6210\u5458\u4f7f\u7528\u72b6\u6001\uff0c\u8bf7\u9488\u5bf9\u5176\u4e0a\u7ea7\u8282\u70b9\u8fdb\u884c\u201c\u542f\u7528\u201d\u5904\u7406", "PeriodDimFormEnableOperateValidator_0", "tmc-fpm-formplugin", new Object[0]), number));
        }
        Date endDate = validateData.getDate("enddate");
        //期间结束日期小于系统当前日时，不允许启用 PeriodDimFormEnableOperateValidator_1
        if (DateUtils.getCurrentTime().compareTo(endDate) > 0) {
            isSuccess = false;
            errorIds.add(validateData.getLong("id"));
            errorInfos.add(String.format(ResManager.loadKDString("%s:\u542f\u7528\u5931\u8d25\uff0c\u671f\u95f4\u7ed3\u675f\u65e5\u671f\u5c0f\u4e8e\u7cfb\u7edf\u5f53\u524d\u65e5\u65f6\uff0c\u6682\u4e0d\u652f\u6301\u542f\u7528\u64cd\u4f5c", "PeriodDimFormEnableOperateValidator_1", "tmc-fpm-formplugin", new Object[0]), number));
        }
        return Pair.of(isSuccess, errorInfos);
    }
}
