package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * How a sum plan's report is loaded: data status (1 the summed amounts, 2 after internal offset), whether approved
 * amounts are shown, and the members chosen for the page dimensions.
 */
@Getter
@Setter
public class SumPlanHeader implements Serializable {

    /** 数据状态：内部抵消前（汇总金额） */
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 1;

    private int dataStatus = DATA_STATUS_INNER_CANCEL_BEFORE;
    private Boolean showApprovedAmt = Boolean.FALSE;
    private List<Long> pageDimMemberIds = new ArrayList<>();
}
