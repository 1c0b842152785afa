// Stand-in for the host platform's DynamicObjectType (kd.bos): an entity name and the properties seen on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IMetadata, Serializable {

    private String name;
    private String alias;
    private LocaleString displayName;
    private final transient DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = "t_" + name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(String name) {
        if (properties != null && !properties.containsKey(name)) {
            DynamicProperty p = new DynamicProperty(name);
            p.setParent(this);
            properties.add(p);
        }
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A new empty object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
