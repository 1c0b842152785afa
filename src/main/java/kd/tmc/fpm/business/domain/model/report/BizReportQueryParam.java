package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Which report a page loads: the report, its system, whether the smart-fetch version is shown, and the members each
 * dimension is limited to (dimension id to member ids).
 */
@Getter
@Setter
public class BizReportQueryParam implements Serializable {

    private Long bodySysId;
    private Long reportId;
    private boolean smartVersion;
    private Map<Long, List<Object>> dimFilterMap = new HashMap<>();
}
