package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Reloading the open report: its system, the members chosen for the report org and the page dimensions (null keeps
 * the current ones) and whether the smart-fetch version is shown.
 */
@Getter
@Setter
public class BizReportRefreshParam implements Serializable {

    private Long systemId;
    private List<Long> pageDimMemberIds;
    private boolean smartVersion;
    private boolean showSuccessMessage = true;

    public BizReportRefreshParam(Long systemId, List<Long> pageDimMemberIds, boolean smartVersion) {
        this.systemId = systemId;
        this.pageDimMemberIds = pageDimMemberIds;
        this.smartVersion = smartVersion;
    }
}
