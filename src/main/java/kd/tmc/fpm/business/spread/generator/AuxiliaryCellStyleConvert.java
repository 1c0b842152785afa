/*
 * Parses an auxiliary-cell style mark into an AuxiliaryCellStyleInfo by splitting on semicolons
 * and matching each trimmed item.
 */
package kd.tmc.fpm.business.spread.generator;

import java.io.Serializable;

/**
 * 辅助格样式标记的解析。标记为以分号分隔的项：l（锁定）、bkc=颜色、frc=颜色，例如 "l;bkc=#F2F2F2"；无标记为普通可填报格。
 */
public class AuxiliaryCellStyleConvert implements Serializable {

    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleMark) {
        AuxiliaryCellStyleInfo info = new AuxiliaryCellStyleInfo();
        // A null mark returns the defaults: unlocked, with no colors.
        if (cellStyleMark == null) {
            return info;
        }
        // Unknown items are ignored, and a later bkc or frc overrides an earlier one; e.g. " l ;
        // bkc=#FFF" gives lock true and back color "#FFF".
        for (String item : cellStyleMark.split(";")) {
            String mark = item.trim();
            if ("l".equals(mark)) {
                info.setLock(true);
            } else if (mark.startsWith("bkc=")) {
                info.setBackColor(mark.substring(4));
            } else if (mark.startsWith("frc=")) {
                info.setForeColor(mark.substring(4));
            }
        }
        return info;
    }
}
