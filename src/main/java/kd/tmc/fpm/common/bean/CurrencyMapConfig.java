/*
 * A serializable bean for a currency mapping scheme that holds the system id, number and name
 * through plain getters and setters.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;

/**
 * 币别套用方案（汇总设置的分录以JSON保存，在币别套用方案页面编辑）
 */
public class CurrencyMapConfig implements Serializable {

    /** 体系id */
    private Long bodySysId;

    /** 方案编码 */
    private String number;

    /** 方案名称 */
    private String name;

    /**
     * Leaves all three fields null; the other constructor sets only the system id.
     */
    public CurrencyMapConfig() {
    }

    public CurrencyMapConfig(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
