package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

/**
 * Global ids from the platform's id generator.
 */
public class GlobalIdUtil {

    public static String genStringId() {
        return String.valueOf(DB.genLongIds("", 1)[0]);
    }
}
