/*
 * Builds the field tree shown by the value-expression and condition dialogs, from the metadata of
 * a source bill. The first call for a cache key reads the bill's header fields and one linked
 * entity's fields into flat id/name/parentid nodes. The JSON is stored in the page cache, and
 * later calls with that key return the cached text without looking at the other arguments.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.property.EntryProp;

/**
 * 取值表达式、条件弹窗用的来源单据字段树
 */
public class ExpressionFormHelper {

    /**
     * 来源单据表头字段及取数关联实体（分录）字段组成的字段树，按缓存键缓存在页面缓存中
     *
     * @param billNumber 来源单据
     * @param cacheKey   缓存键
     * @param plugin     当前页面插件
     * @param linkEntity 取数关联实体：单据本身或其分录
     * @return 字段节点列表的 JSON：id（分录字段为“分录.字段”）、name、parentid
     */
    public static String getSourceBillFieldNode(String billNumber, String cacheKey, AbstractFormPlugin plugin, String linkEntity) {
        // A cache hit returns at once, so the cache key must tell apart every distinct bill and
        // link entity pair; otherwise a stale tree is shown.
        IPageCache pageCache = plugin.getView().getPageCache();
        String cached = pageCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(billNumber);
        List<Map<String, Object>> nodes = new ArrayList<>();
        // The root node's id is the bill number and it has no parent. Header fields hang under it.
        nodes.add(node(billNumber, billType.getDisplayName().getLocaleValue(), null));
        for (IDataEntityProperty property : billType.getFields().values()) {
            // Entry properties are skipped among the header fields; only the one linked entry
            // below is expanded.
            if (!(property instanceof EntryProp)) {
                nodes.add(node(property.getName(), property.getDisplayName().getLocaleValue(), billNumber));
            }
        }
        EntityType entry = billType.getAllEntities().get(linkEntity);
        // The entry's node and fields are added only when linkEntity resolves to an entry type.
        // Otherwise the tree holds the header fields alone.
        if (entry instanceof EntryType) {
            nodes.add(node(linkEntity, entry.getDisplayName().getLocaleValue(), billNumber));
            for (IDataEntityProperty property : entry.getFields().values()) {
                // Entry field ids are prefixed with the entry key. For example, linkEntity
                // "entryentity" and field "amount" give the id "entryentity.amount", whose parent
                // is "entryentity".
                nodes.add(node(linkEntity + "." + property.getName(), property.getDisplayName().getLocaleValue(), linkEntity));
            }
        }
        String json = SerializationUtils.toJsonString(nodes);
        pageCache.put(cacheKey, json);
        return json;
    }

    /**
     * LinkedHashMap keeps the JSON keys in the order id, name, parentid. A null parentId is stored
     * as a null value.
     */
    private static Map<String, Object> node(String id, String name, String parentId) {
        Map<String, Object> node = new LinkedHashMap<>(4);
        node.put("id", id);
        node.put("name", name);
        node.put("parentid", parentId);
        return node;
    }
}
