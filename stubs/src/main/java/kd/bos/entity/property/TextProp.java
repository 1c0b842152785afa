// Stand-in for the host platform's single-line text property (kd.bos).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }
}
