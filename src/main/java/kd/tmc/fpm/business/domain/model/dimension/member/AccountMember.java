package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.FlowType;

/**
 * A member of the plan subject dimension.
 */
public class AccountMember extends DimMember {

    private FlowType flowType;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    /** Beginning- or end-of-term subject (beginorendmark); null for other subjects. */
    private kd.tmc.fpm.business.domain.enums.PeriodDirection periodDirection;

    public kd.tmc.fpm.business.domain.enums.PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(kd.tmc.fpm.business.domain.enums.PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }
}
