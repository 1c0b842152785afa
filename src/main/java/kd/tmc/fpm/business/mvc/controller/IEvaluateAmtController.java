/*
 * Declares the amount approval steps a controller provides: the first load from load parameters,
 * loading the amounts and details awaiting approval, and saving an ApprovedAmountRecord.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;

/**
 * 金额核定控制器：加载汇总行、下级数据与明细，保存核定金额，结果回调给界面。
 */
public interface IEvaluateAmtController {

    void load(EvalLoadParamDTO param);

    void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO param);

    void loadWaitApprovedAmountDetailInfo(Long sumRecordId, Long sumReportDataId, List<EvalDetailParamDTO> paramList);

    void save(ApprovedAmountRecord record);
}
