/*
 * Queries the templates of a plan system to find whether any selected column entry references a
 * given detail-plan field, and reports whether that field may still be changed.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 明细计划字段帮助类
 */
public class DetailPlanFieldsHelper {

    /**
     * 明细计划字段能否修改可见性/数据类型：体系下的模板已引用并选中该字段时不能修改
     *
     * @param systemId 体系id
     * @param fieldId  明细计划字段id
     * @return 未被模板引用并选中时为true
     */
    public static Boolean showChangeValidator(Object systemId, Object fieldId) {
        // All four conditions apply to the template and its column entries: the template belongs
        // to this system, and an entry of detail-plan-field type points at this field and is
        // selected. An empty result means no template blocks the change.
        QFilter filter = new QFilter("model", "=", systemId)
                .and(new QFilter("colentry.dimbdtype", "=", TemplateDimBDTypeEnum.DETAILPLAN.getValue()))
                .and(new QFilter("colentry.dimbd", "=", fieldId))
                .and(new QFilter("colentry.colselect", "=", true));
        return QueryServiceHelper.query("fpm_template", "id,colentry.dimbd", new QFilter[]{filter}).isEmpty();
    }
}
