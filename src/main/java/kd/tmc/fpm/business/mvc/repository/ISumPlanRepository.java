package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;

/**
 * 汇总编制的持久化。
 */
public interface ISumPlanRepository {

    /**
     * @param sumRecordId 汇总编制单据id
     * @return 该单据的金额核定记录，没有时为 null；金额均为记录的金额单位
     */
    ApprovedAmountRecord loadApprovedAmtBySumId(Long sumRecordId);

    /**
     * 保存金额核定记录：给出的表头字段覆盖已存的；每个汇总单元格（按报表数据id）及其每行核定明细（按报表数据id与是否明细填报）
     * 覆盖已存的，未给出的保留。
     *
     * @param record 核定记录
     */
    void saveApprovedAmt(ApprovedAmountRecord record);
}
