/*
 * Resolves and stores the current user's default system id, kept as one row per user in the
 * fpm_default_system entity. Both getters take the permitted system ids from ModelHelper and pass
 * them to getDefaultSystemIfExist, which uses the stored default only when that list contains it.
 * save first checks whether the user already has a row and then updates it or inserts one. Every
 * lookup filters on the current user id from RequestContext.
 */
package kd.tmc.fpm.utils.system;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class DefaultModelHelper {

    public static Long getBaseDataDefaultSystemId() {
        List<Long> systemIds = ModelHelper.getAuthModelId();
        return getDefaultSystemIfExist(systemIds);
    }

    public static Long getAnalysisReportDefaultSystemId(String appNumber,String entityName) {
        List<Long> systemIds = ModelHelper.getSystemAuthScopeWithCheckManager(appNumber,entityName);
        return getDefaultSystemIfExist(systemIds);
    }



    public static Long getDefaultSystemIfExist(List<Long> systemIds){
        Long defaultSystemId = null;
        // An empty scope returns null without querying storage. For example, scope [5, 8] with
        // stored default 8 returns 8, while a stored default of 3 or no row at all returns 5.
        if (systemIds.size() > 0) {
            defaultSystemId = queryDefaultSystemId();
            // Fall back to the first system when the user's default is missing or not in scope
            if (defaultSystemId == null || !systemIds.contains(defaultSystemId)) {
                defaultSystemId = systemIds.get(0);
            }
        }
        return defaultSystemId;
    }

    /**
     * 查询用户默认体系
     * @return 默认体系id
     */
    public static Long queryDefaultSystemId() {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", QCP.equals, userId);
        // Only the defaultsystemid column is read; when the user has no row this returns null so
        // the caller can fall back.
        DynamicObject result = QueryServiceHelper.queryOne("fpm_default_system", "defaultsystemid", new QFilter[]{qFilter});
        if (result == null) {
            return null;
        }
        return result.getLong("defaultsystemid");
    }

    /**
     * 设置默认体系
     * @param systemId 体系Id
     */
    public static void save(Long systemId) {
        // The existence check picks between changing the user's row and creating one, so repeated
        // saves for the same user rewrite a single record.
        if (existDefaultSystemId()) {
            update(systemId);
        } else {
            insert(systemId);
        }
    }

    /**
     * 插入默认体系记录
     * @param systemId 体系
     */
    private static void insert(Long systemId) {
        Long userId = RequestContext.get().getCurrUserId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_default_system");

        DynamicObject result = new DynamicObject(dataEntityType);
        result.set("user", userId);
        result.set("defaultsystemid", systemId);
        result.set("createtime", new Date());
        result.set("modifytime", new Date());
        result.set("creator", userId);
        result.set("modifier", userId);
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    /**
     * 修改默认体系信息
     * @param systemId 体系
     */
    private static void update(Long systemId) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", QCP.equals, userId);

        String selectField = String.join(",", "defaultsystemid", "id", "modifier", "modifytime");
        // update is reached from save only after existDefaultSystemId found a row. It loads the
        // changed fields plus id so that the save writes back to that existing row.
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("fpm_default_system",selectField,new QFilter[]{qFilter});
        result.set("defaultsystemid", systemId);
        result.set("modifier", userId);
        result.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    public static boolean existDefaultSystemId() {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user.id", QCP.equals, userId);
        return QueryServiceHelper.exists("fpm_default_system", new QFilter[]{qFilter});
    }
}
