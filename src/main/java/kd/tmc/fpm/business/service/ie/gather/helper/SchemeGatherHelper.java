/*
 * Reads the metadata of a source bill to find which entry each entry-level field belongs to.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;

/**
 * 智能归集方案取数
 */
public class SchemeGatherHelper {

    /**
     * 来源单据分录字段与其所在分录的对应
     *
     * @param billNumber 来源单据
     * @return 分录字段 -> 分录标识
     */
    public static Map<String, String> getFieldMappingRelation(String billNumber) {
        Map<String, String> relation = new HashMap<>(16);
        for (EntityType entityType : EntityMetadataCache.getDataEntityType(billNumber).getAllEntities().values()) {
            // Skips the bill header and link entries, so only fields of ordinary entries end up in
            // the map.
            if (!(entityType instanceof EntryType) || entityType instanceof LinkEntryType) {
                continue;
            }
            for (String field : entityType.getFields().keySet()) {
                // If two entries share a field name, the entry visited last overwrites the earlier
                // one.
                relation.put(field, entityType.getName());
            }
        }
        return relation;
    }
}
