// Stand-in for the host platform's drop-down property (kd.bos): a field holding one of a list of values.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }
}
