/*
 * Finds a plan system's default query template: a fpm_template row with the given model whose
 * dfquerytpl and enable are both "1". It returns the first row's id, number and name, or null when
 * there is none.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板相关查询
 */
public class TemplateHelper {

    /**
     * 体系下已启用、且开启为默认查询模板的模板
     *
     * @param modelId 体系id
     * @return 模板（id、编码、名称），没有时为null
     */
    public static DynamicObject getDefaultTemplateExist(Object modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dfquerytpl", "=", "1");
        filter.and("enable", "=", "1");
        return QueryServiceHelper.queryOne("fpm_template", "id,number,name", filter.toArray());
    }
}
