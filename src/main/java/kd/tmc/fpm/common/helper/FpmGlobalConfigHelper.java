/*
 * Reads one switch row from fpm_global_config by its key and turns the row's text value into a
 * boolean.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金计划全局参数（fpm_global_config，每个参数一行：configkey、configvalue）
 */
public class FpmGlobalConfigHelper {

    /**
     * @param configKey 参数标识，如 "startmutilsync"
     * @return 参数是否开启；没有该参数时为false
     */
    public static boolean getBooleanConfigByKey(String configKey) {
        DynamicObject config = QueryServiceHelper.queryOne("fpm_global_config", "configvalue",
                new QFilter[]{new QFilter("configkey", "=", configKey)});
        if (config == null) {
            return false;
        }
        String value = config.getString("configvalue");
        // Boolean.parseBoolean ignores case, so "1", "true" and "TRUE" are on. "0", "yes", null
        // and any other text are off.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
