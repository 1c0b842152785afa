/*
 * Holds the stored control-intensity code; rigid control, code "1", is the only constant defined
 * here.
 */
package kd.tmc.fpm.common.enums;

/**
 * 管控强度（entry_controlintensity）。
 */
public enum ControlIntensityEnum {

    /** 刚性管控 */
    RIGID("1");

    private final String value;

    ControlIntensityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
