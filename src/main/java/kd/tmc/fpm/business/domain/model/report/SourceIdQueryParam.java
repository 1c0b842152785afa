package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import lombok.Getter;
import lombok.Setter;

/**
 * Which report data the source bills are looked up for: the report and the selected dimension combinations.
 */
@Getter
@Setter
public class SourceIdQueryParam implements Serializable {

    private Long reportId;
    private Long systemId;
    private Long reportOrgId;
    private Long reportTypeId;
    private Long reportPeriodId;
    private boolean mainTable;
    private TemplateType templateType;
    private TemplateUseType templateUseType;
    private List<ReportData> reportDataList = new ArrayList<>();
}
