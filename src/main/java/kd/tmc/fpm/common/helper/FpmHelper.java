package kd.tmc.fpm.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * 资金计划通用帮助类
 */
public class FpmHelper {

    /**
     * @param entityName 业务对象
     * @param entryName  分录标识
     * @return 分录的全部属性，形如 "分录.属性"
     */
    public static Set<String> getEntryPropertyS(String entityName, String entryName) {
        Set<String> properties = new LinkedHashSet<>();
        EntityType entryType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryName);
        if (entryType != null) {
            for (IDataEntityProperty property : entryType.getProperties()) {
                properties.add(entryName + "." + property.getName());
            }
        }
        return properties;
    }

    /**
     * 取属性名与key相同的第一个过滤条件
     *
     * @param qFilters 过滤条件
     * @param key      属性名，如 "bodysys.id"
     * @return 过滤条件，没有时返回null
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilters, String key) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter != null && key.equals(qFilter.getProperty())) {
                return qFilter;
            }
        }
        return null;
    }
}
