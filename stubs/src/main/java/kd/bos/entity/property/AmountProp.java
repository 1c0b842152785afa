// Stand-in for the host platform's amount field property (kd.bos).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }
}
