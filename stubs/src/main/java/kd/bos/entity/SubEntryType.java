// Stand-in for the host platform's sub-entry type (kd.bos): an entry inside an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
