// Stand-in for the sibling module's bill status enum (kd.tmc.fbp): the stored values of a bill's billstatus field.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
