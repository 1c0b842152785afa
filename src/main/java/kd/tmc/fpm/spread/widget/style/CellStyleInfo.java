/*
 * Bean holding a background colour, a font colour and a lock flag, exposed through the short
 * property names bkc, frc and l.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

/**
 * 单元格样式：背景色(bkc)、字体颜色(frc)、锁定(l)。
 */
public class CellStyleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bkc;
    private String frc;
    /**
     * Defaults to false, meaning the cell is not locked.
     */
    private boolean l;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }
}
