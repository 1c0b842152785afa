/*
 * Carries the summary row's context and, in the nested DetailInfo, one entry per chosen detail
 * row, through Lombok accessors; both classes are Serializable and hold no logic.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 明细金额核定界面的打开参数：所在汇总行与所选明细填报行。
 */
@Getter
@Setter
public class EvaluateAmtDetailParam implements Serializable {

    private Long sumRecordId;
    /**
     * The id string of the summary cell, kept apart from the single stored id below.
     */
    private String sumReportDataIdStr;
    /** 汇总行在核定记录中的报表数据id */
    private Long sumReportDataStoreId;
    private Long systemId;
    private Long periodId;
    private Long currencyId;
    private Long rateTableId;
    private Date rateDate;
    /**
     * A plain String, not the AmountUnit enum the approval record uses.
     */
    private String sumAmtUnit;
    private BigDecimal evalAmt;
    private List<DetailInfo> detailInfoList;

    /**
     * 一行明细填报项（下级报表的主表数据）。
     */
    @Getter
    @Setter
    public static class DetailInfo implements Serializable {
        private Long mainReportDataId;
        private Long orgMemberId;
        private Long subjectId;
        private Long currencyId;
        private Long companyId;
        private Long settleTypeId;
        private Long extMem1Id;
        private Long extMem2Id;
        private Long extMem3Id;
        private Long childTemplateId;
        private BigDecimal reportAmt;
        private BigDecimal evalAmt;
        /**
         * Held beside evalAmt; this class does not compare the two.
         */
        private BigDecimal originalEvalAmt;
        private Long planReportId;
        private String planReportNumber;
    }
}
