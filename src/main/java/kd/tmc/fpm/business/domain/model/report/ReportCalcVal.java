package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A dimension member as a report cell holds it: the dimension and the member (value).
 */
@Getter
@Setter
public class ReportCalcVal implements Serializable {

    private Long dimensionId;
    private Object value;
    private String dimensionName;
    private kd.tmc.fpm.business.domain.enums.DimensionType dimType;
    /** Header cells: the member's name as shown, position and span on the sheet. */
    private String displayValue;
    private int row;
    private int col;
    private int rowSpan = 1;
    private int colSpan = 1;
    private boolean metric;
    private boolean referenceCell;
    /** A subtotal header: its member adds up the members below it. */
    private boolean summary;

    public int getStartRow() {
        return row;
    }

    public int getEndRow() {
        return row + Math.max(rowSpan, 1) - 1;
    }

    public int getStartCol() {
        return col;
    }

    public int getEndCol() {
        return col + Math.max(colSpan, 1) - 1;
    }
}
