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
}
