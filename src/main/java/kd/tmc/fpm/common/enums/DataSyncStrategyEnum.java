/*
 * Gives the stored codes for the smart-collection data sync strategy: update is "1" and discard is
 * "2".
 */
package kd.tmc.fpm.common.enums;

/**
 * 智能采集的数据同步策略（entry_strategy）。
 */
public enum DataSyncStrategyEnum {

    /** 更新 */
    UPDATE("1"),
    /** 丢弃 */
    DISCARD("2");

    private final String value;

    DataSyncStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
