/*
 * Describes a rectangle by its top-left row and column plus its row and column counts. It is built
 * either from numbers or from an A1-style reference.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 单元格区域：起始行(r)、起始列(c)、行数(rc)、列数(cc)。
 */
public class CellArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private int r;
    private int c;
    private int rc;
    private int cc;

    public CellArea() {
    }

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * @param coord Excel坐标，单元格"B2"或区域"B2:D3"
     */
    public CellArea(String coord) {
        // B2:D3 gives c=1, r=1, cc=3, rc=2. A lone B2 uses the same end twice, so both counts are
        // 1. The first end is taken as the top-left corner.
        String[] ends = coord.split(":");
        int[] start = ExcelUtils.pos2xy(ends[0]);
        int[] end = ExcelUtils.pos2xy(ends[ends.length - 1]);
        this.c = start[0];
        this.r = start[1];
        this.cc = end[0] - start[0] + 1;
        this.rc = end[1] - start[1] + 1;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }
}
