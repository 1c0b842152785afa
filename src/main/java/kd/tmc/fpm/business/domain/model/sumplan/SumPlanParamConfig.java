package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An enabled summary parameter config (fpm_summaryconfig) of a system: the report types it serves and every org of
 * its tree (configInfoList holds each org, parents before children).
 */
@Getter
@Setter
public class SumPlanParamConfig implements Serializable {

    private Long id;
    private Long systemId;
    private boolean allowSubmit;
    private List<Long> reportPeriodTypeIdS = new ArrayList<>();
    private List<SumPlanParamConfigInfo> configInfoList = new ArrayList<>();
}
