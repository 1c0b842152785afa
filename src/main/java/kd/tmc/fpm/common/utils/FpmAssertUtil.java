package kd.tmc.fpm.common.utils;

import kd.bos.exception.KDBizException;

/**
 * 校验工具：条件不满足时以提示信息中断当前操作
 */
public class FpmAssertUtil {

    /**
     * @param value   要求非空的值
     * @param message 为空时提示的信息
     */
    public static void isNotNull(Object value, String message) {
        if (value == null) {
            throw new KDBizException(message);
        }
    }
}
