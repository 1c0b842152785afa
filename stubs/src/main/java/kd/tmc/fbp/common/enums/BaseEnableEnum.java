// Stand-in for the sibling module's enable-state enum (kd.tmc.fbp): the stored values of a base data row's enable field.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
