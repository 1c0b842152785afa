// Stand-in for the host platform's check box field property (kd.bos): its values are Booleans.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }
}
