package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Business queries on report data.
 */
public interface IReportDataBizService {

    /**
     * @return the in/out collection bills (fpm_inoutcollect) the report's amounts were fetched from, limited to the
     * orgs of the given data rows when there are any
     */
    FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam param);
}
