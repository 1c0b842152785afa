// Stand-in for the host platform's decimal field property (kd.bos).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name);
    }
}
