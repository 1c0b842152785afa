package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

/**
 * Loads the limit records of the execution record link-up page into its view.
 */
public interface IReportLinkExecRecordManageController {

    void loadLimitRecords(LinkExecRecordParamDTO queryParam);
}
