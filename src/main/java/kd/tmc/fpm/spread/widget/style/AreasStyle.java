/*
 * Gives one CellStyleInfo to a list of CellArea rectangles, so several regions share a style. Both
 * fields stay null until set.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.spread.widget.CellArea;

/**
 * 一组区域共用的单元格样式。
 */
public class AreasStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<CellArea> range;
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
