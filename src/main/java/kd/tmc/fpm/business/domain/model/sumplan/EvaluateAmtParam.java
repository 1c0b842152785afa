/*
 * Carries the summary bill, org, system, period and selected cells that open the approval page,
 * through Lombok accessors.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 金额核定界面的打开参数，以类名为键、JSON 为值放入自定义参数。
 */
@Getter
@Setter
public class EvaluateAmtParam implements Serializable {

    /** 汇总编制单据id */
    private Long sumRecordId;
    /** 汇总编报主体 */
    private Long sumReportOrgId;
    private Long systemId;
    private Long reportTypeId;
    private Long reportPeriodId;
    /** 所选单元格的报表数据id串（升序、逗号分隔） */
    private List<String> reportDataIdList;
    private String number;
    private String sumType;
    private Long rateTableId;
    private Date rateDate;
    /**
     * The amount unit as a String, as in EvaluateAmtDetailParam, not the AmountUnit enum.
     */
    private String amtUnit;
    private String evaluateCell;
    private String evaluateReport;
    private Long evaluateReportId;
}
