// Stand-in for the host platform's entry entity type (kd.bos): an entry of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
