/*
 * Holds the lock flag and colors parsed from a style mark, and copies them into the widget's
 * CellStyleInfo on request.
 */
package kd.tmc.fpm.business.spread.generator;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 辅助格的样式：是否锁定、背景色、字体颜色。
 */
public class AuxiliaryCellStyleInfo implements Serializable {

    private boolean lock;
    private String backColor;
    private String foreColor;

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** 按普通单元格的样式表示。 */
    public CellStyleInfo generateStyle() {
        // Unset colors are copied through as null, and the lock flag maps to the widget's l
        // setting.
        CellStyleInfo style = new CellStyleInfo();
        style.setL(lock);
        style.setBkc(backColor);
        style.setFrc(foreColor);
        return style;
    }
}
