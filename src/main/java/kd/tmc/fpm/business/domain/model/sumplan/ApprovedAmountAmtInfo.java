/*
 * Groups a summary cell's approved amount with its per-row details, through Lombok accessors.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个汇总单元格的核定金额及其下级明细。
 */
@Getter
@Setter
public class ApprovedAmountAmtInfo implements Serializable {

    /** 汇总行在核定记录中的报表数据id */
    private Long reportDataId;
    private String reportDataIdStr;
    private BigDecimal approvedAmt;
    /**
     * Not initialised, so it is null until set.
     */
    private List<ApprovedAmountAmtDetailInfo> amtDetailInfoList;
}
