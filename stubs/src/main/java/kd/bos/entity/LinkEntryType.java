// Stand-in for the host platform's link entry type (kd.bos): the entry that records which bills a bill was made from.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
