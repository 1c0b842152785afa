package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * The executed records of chosen report data rows.
 */
public interface IReportLinkExecRecordBizService {

    /** The (business bill, report data) keys of the executed records, without amounts. */
    FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO param);

    /** The executed amounts per (business bill, report data), of the current batch's keys when it has them. */
    FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO param);

    /** The execution records (their ids only). */
    FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO param);

    /** The execution records, of the current batch's ids when it has them. */
    FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO param);
}
