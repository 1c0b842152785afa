/*
 * Helpers over entity metadata and ORM filters. One method lists an entry's property paths. The
 * others search a list of QFilter objects, or the nest tree of one filter, for conditions that
 * match by exact property name, by part of the name, or by name plus comparison operator. The
 * filters are only read, never changed. The finders return the first match in list order, or null.
 */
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
        // The linked set keeps the metadata's property order and holds each path once.
        Set<String> properties = new LinkedHashSet<>();
        // An entry name that is not in the entity gives null from the map, so the method returns
        // an empty set.
        EntityType entryType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryName);
        if (entryType != null) {
            for (IDataEntityProperty property : entryType.getProperties()) {
                // For example, entry "entryentity" with property "amount" yields
                // "entryentity.amount".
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
            // Only top-level filters are compared; conditions nested with and/or are not searched.
            // Null elements are skipped. key is dereferenced, so it must be non-null.
            if (qFilter != null && key.equals(qFilter.getProperty())) {
                return qFilter;
            }
        }
        return null;
    }

    /**
     * 收集过滤条件及其嵌套条件中属性名与key相同的条件
     *
     * @param qFilter 过滤条件
     * @param key     属性名，如 "reportperiod.startdate"
     * @param result  收集结果
     */
    public static void getAllQFilterByKey(QFilter qFilter, String key, List<QFilter> result) {
        if (qFilter == null) {
            return;
        }
        // A filter whose own property matches is added before its nests are visited, so the result
        // is in depth-first pre-order and every nest level is reached.
        if (key.equals(qFilter.getProperty())) {
            result.add(qFilter);
        }
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            getAllQFilterByKey(nest.getFilter(), key, result);
        }
    }

    /**
     * 取属性名包含key的第一个过滤条件（含嵌套条件），如 key 为 "bodysystem" 时可取到 "bodysystem.id" 的条件
     *
     * @param qFilters 过滤条件
     * @param key      属性名的一部分
     * @return 过滤条件，没有时返回null
     */
    public static QFilter containQFilterByKey(List<QFilter> qFilters, String key) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter == null) {
                continue;
            }
            // This is a substring test: key "bodysystem" matches both "bodysystem.id" and
            // "bodysystem.number", and the first hit in list order wins.
            if (qFilter.getProperty() != null && qFilter.getProperty().contains(key)) {
                return qFilter;
            }
            // Only one level of nesting is checked here, unlike getAllQFilterByKey, which recurses
            // through all levels.
            for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
                if (nest.getFilter().getProperty() != null && nest.getFilter().getProperty().contains(key)) {
                    return nest.getFilter();
                }
            }
        }
        return null;
    }

    /**
     * 取属性名与key相同且比较符为cp的第一个过滤条件
     *
     * @param qFilters 过滤条件
     * @param key      属性名
     * @param cp       比较符，如 "not in"
     * @return 过滤条件，没有时返回null
     */
    public static QFilter getQFilterByKeyAndCp(List<QFilter> qFilters, String key, String cp) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            // Both the property and the operator must match exactly, so key "id" with cp "in"
            // skips a filter on "id" that uses "not in".
            if (qFilter != null && key.equals(qFilter.getProperty()) && cp.equals(qFilter.getCP())) {
                return qFilter;
            }
        }
        return null;
    }
}
