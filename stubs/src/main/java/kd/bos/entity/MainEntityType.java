// Stand-in for the host platform's MainEntityType (kd.bos).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Store;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name (every property here is a DynamicProperty), or null. */
    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String name) {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) super.getProperty(name);
    }

    /** The fields of the entity: the properties seen on it, those the form declares typed by their editor. */
    public Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }

    /** A field the form shows with the editor named (e.g. OrgEdit, BasedataEdit, ComboEdit) gets the property type that editor edits. */
    public void addField(String name, String editorType) {
        kd.bos.entity.property.FieldProp prop;
        switch (editorType) {
            case "OrgEdit":
                prop = new kd.bos.entity.property.OrgProp(name);
                break;
            case "BasedataEdit":
                prop = new kd.bos.entity.property.BasedataProp(name);
                break;
            case "ComboEdit":
                prop = new kd.bos.entity.property.ComboProp(name);
                break;
            case "MulBasedataEdit":
                prop = new kd.bos.entity.property.MulBasedataProp(name);
                break;
            default:
                return;
        }
        if (!(getProperty(name) instanceof kd.bos.entity.property.FieldProp)) {
            getProperties().remove(getProperty(name));
            prop.setParent(this);
            getProperties().add(prop);
        }
    }

    /** The entity itself and the entries seen on its stored rows, each with the properties seen on its rows. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entities);
        for (DynamicObject row : Store.get().table(getName()).values()) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    EntityType entry = all.computeIfAbsent(e.getKey(), EntityType::new);
                    for (DynamicObject entryRow : (DynamicObjectCollection) e.getValue()) {
                        entryRow.values().keySet().forEach(entry::addProperty);
                    }
                }
            }
        }
        return all;
    }

    /** The entries declared for the entity (the runner input's metadata), by key. */
    private final Map<String, EntityType> entities = new LinkedHashMap<>();
    private final java.util.List<Map<String, Object>> operations = new java.util.ArrayList<>();
    private String mainOrg;
    private String appId;

    /** Declares an entry of the entity; the entity gets an entry property of the same key. */
    public void addEntity(EntityType entry) {
        entities.put(entry.getName(), entry);
        kd.bos.entity.property.EntryProp prop = new kd.bos.entity.property.EntryProp(entry.getName());
        prop.setParent(this);
        getProperties().add(prop);
    }

    /** The operations of the entity, each a map of "key" and "name" (language to text). */
    public java.util.List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** The field holding the org that owns the entity's data. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
