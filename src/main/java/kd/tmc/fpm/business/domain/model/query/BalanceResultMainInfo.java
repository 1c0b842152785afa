/*
 * Extends a result row with the control settings that apply to it. toString also prints the
 * inherited row fields.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 额度查询主表的一行：计划数据行及其体系、管控方式配置（fpm_controlwayconfig）的期间管控策略与科目的管控强度、管控系数、明细管控依据、金额单位。
 */
@Getter
@Setter
@ToString(callSuper = true)
public class BalanceResultMainInfo extends BalanceResultInfo {

    private Long systemId;
    private String periodControlStrategy;
    private String controlIntensity;
    private BigDecimal controlCoefficient;
    private String detailControlBasis;
    private String amtUnit;
}
