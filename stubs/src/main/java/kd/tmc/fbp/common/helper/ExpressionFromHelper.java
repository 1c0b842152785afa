// Stand-in for the sibling module's expression dialog helper (kd.tmc.fbp): takes back what a condition dialog returns, and lists the fields of an entity.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpressionFromHelper {

    /**
     * The condition dialog hands back its condition as JSON: it is kept in the tag field, and its description shown in the
     * field. Closing without a condition changes nothing.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String fieldSign, String tagSign, AbstractFormPlugin plugin) {
        Object returnData = evt.getReturnData();
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String conditionJson = returnData.toString();
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        plugin.getModel().setValue(tagSign, conditionJson);
        plugin.getModel().setValue(fieldSign, condition.getExprDesc());
    }

    /** The fields of the entity and of its entries (entry properties aside), field name to display name, but the excluded names. */
    public static java.util.Map<String, kd.bos.dataentity.entity.LocaleString> getFieldColumn(String entityName, boolean onlyPhysicsField,
            boolean includeEntry, String... excludes) {
        java.util.Map<String, kd.bos.dataentity.entity.LocaleString> columns = new java.util.LinkedHashMap<>();
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        for (kd.bos.entity.EntityType entity : type.getAllEntities().values()) {
            if (entity != type && !includeEntry) {
                continue;
            }
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof kd.bos.entity.property.EntryProp) && !java.util.Arrays.asList(excludes).contains(p.getName())) {
                    columns.putIfAbsent(p.getName(), p.getDisplayName());
                }
            }
        }
        return columns;
    }
}
