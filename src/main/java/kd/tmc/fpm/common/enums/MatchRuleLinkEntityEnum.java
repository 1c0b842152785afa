/*
 * Names the entities a fetch rule can link to; only the bill header is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 取数规则的关联实体。
 */
public enum MatchRuleLinkEntityEnum {

    BILL_HEAD("单据头");

    private final String name;

    MatchRuleLinkEntityEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
