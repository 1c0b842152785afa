// Stand-in for the host platform's entry property (kd.bos): the property of a bill that holds one of its entries.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp() {
    }

    public EntryProp(String name) {
        super(name);
    }
}
