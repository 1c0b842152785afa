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

    private int dataStatus = 1;
    private Boolean showApprovedAmt = Boolean.FALSE;
    private List<Long> pageDimMemberIds = new ArrayList<>();
}
