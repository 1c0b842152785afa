// Stand-in for the host platform's bill entity type (kd.bos): the head of a bill declared in the runner input's metadata.
package kd.bos.entity;

public class BillEntityType extends BasedataEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
