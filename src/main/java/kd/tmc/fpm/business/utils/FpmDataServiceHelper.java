/*
 * Loads fpm data rows through TmcDataServiceHelper: either the first complete row that matches
 * some filters, or a system row read through the cache.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 资金计划数据读取帮助类
 */
public class FpmDataServiceHelper {

    /**
     * 按条件加载一条完整数据
     *
     * @return 没有符合条件的数据时返回null
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Only ids are loaded first, and then the whole first row is loaded by its key; when
        // several rows match, only rows[0] is returned, in whatever order the load gives.
        DynamicObject[] rows = TmcDataServiceHelper.load(entityName, "id", filters);
        return rows.length == 0 ? null : TmcDataServiceHelper.loadSingle(rows[0].getPkValue(), entityName);
    }

    /**
     * 从缓存加载体系（含申报类型分录等全部字段）
     */
    public static DynamicObject getBodySystemByCache(Long bodySystemId) {
        return TmcDataServiceHelper.loadSingleFromCache(bodySystemId, "fpm_bodysysmanage");
    }
}
