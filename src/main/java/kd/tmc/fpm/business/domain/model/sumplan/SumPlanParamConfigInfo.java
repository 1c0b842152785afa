package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import lombok.Getter;
import lombok.Setter;

/**
 * One org of a summary parameter config (fpm_summaryconfig treeentryentity): whether it sums and audits its
 * subordinates, how it checks their limits, its level in the org tree (root 1) and its child orgs.
 */
@Getter
@Setter
public class SumPlanParamConfigInfo implements Serializable {

    private Long orgMemberId;
    private boolean sumAuditNode;
    private CheckSubLimitType checkSubLimitType;
    private int level;
    private List<SumPlanParamConfigInfo> children = new ArrayList<>();

    /** Every org below this one, each before its own children. */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        List<SumPlanParamConfigInfo> all = new ArrayList<>();
        for (SumPlanParamConfigInfo child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }
}
