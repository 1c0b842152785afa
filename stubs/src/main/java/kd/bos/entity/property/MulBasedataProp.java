// Stand-in for the host platform's multi-select base data property (kd.bos): a field holding several base data rows.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name) {
        super(name);
    }
}
