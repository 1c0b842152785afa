/*
 * Wraps exactly one Sheet, fixed at construction, as the workbook for a report.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

/**
 * 电子表格工作簿：报表只用一个页签。
 */
public class Book implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Sheet sheet;

    public Book(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }
}
