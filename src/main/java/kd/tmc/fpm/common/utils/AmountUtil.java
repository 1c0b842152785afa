package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额单位换算。
 */
public class AmountUtil {

    /**
     * 把金额从一个金额单位换算到另一个，例如 3 万元为 30000 元。金额为空原样返回；单位为空或不是数值单位（取上级模板）时不换算。
     *
     * @param from   原金额单位
     * @param to     目标金额单位
     * @param amount 金额
     * @return 目标金额单位下的金额
     */
    public static BigDecimal convert(AmountUnitEnum from, AmountUnitEnum to, BigDecimal amount) {
        if (amount == null || from == null || to == null || from == to
                || from == AmountUnitEnum.FROMPARENT || to == AmountUnitEnum.FROMPARENT) {
            return amount;
        }
        return amount.multiply(new BigDecimal(from.getValue())).divide(new BigDecimal(to.getValue()));
    }
}
