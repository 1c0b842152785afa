// Stand-in for the host platform's integer field property (kd.bos): its values are Integers.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name);
    }
}
