/*
 * Carries one queried row's ids and three amounts along with two maps keyed by field, and nests
 * the types used as dimension keys and member values.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 额度查询结果的一行：计划编制表（fpm_report）的一个数据行或明细行，其计划、预占、实占金额（行的金额单位），及界面字段 -> 维度取值。
 */
@Getter
@Setter
@ToString
public class BalanceResultInfo implements Serializable {

    private Long reportId;
    private Long reportDataId;
    /**
     * The amounts start at zero rather than null, so a row whose lock or fact amount is never set
     * still adds up without null checks.
     */
    private BigDecimal planAmt = BigDecimal.ZERO;
    private BigDecimal lockAmt = BigDecimal.ZERO;
    private BigDecimal factAmt = BigDecimal.ZERO;
    /** 界面字段 -> 取值：维度成员为 {@link DimValue}，明细维度为原值 */
    private Map<String, Object> dimensionValueMap = new LinkedHashMap<>(16);
    /** 界面字段 -> 明细维度的名称（明细计划字段的名称） */
    private Map<String, Object> dimensionNameMap = new LinkedHashMap<>(16);

    /**
     * 界面字段对应的维度类型或明细维度类型，二者只有其一。
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class DimensionAndDetailType implements Serializable {

        /**
         * The chosen constructor sets exactly one of the two fields and leaves the other null.
         * equals and hashCode cover both, so two instances built from the same DimensionType are
         * equal and can key a map.
         */
        private final DimensionType dimensionType;
        private final DetailDimType detailDimType;

        public DimensionAndDetailType(DimensionType dimensionType) {
            this.dimensionType = dimensionType;
            this.detailDimType = null;
        }

        public DimensionAndDetailType(DetailDimType detailDimType) {
            this.dimensionType = null;
            this.detailDimType = detailDimType;
        }
    }

    /**
     * 维度成员取值：成员id及维度名称。
     */
    @Getter
    @ToString
    public static class DimValue implements Serializable {

        /**
         * Both fields are final and set once by the constructor.
         */
        private final Object value;
        private final String name;

        public DimValue(Object value, String name) {
            this.value = value;
            this.name = name;
        }
    }
}
