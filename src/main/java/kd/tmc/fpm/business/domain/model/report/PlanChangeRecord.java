/*
 * Carries the header fields of one plan change bill through Lombok accessors, with no logic.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import lombok.Getter;
import lombok.Setter;

/**
 * 计划调整单表头：调整方式、申请人、申请日期、所调整的原报表、调整原因、金额单位、是否调整滚动期间。
 */
@Getter
@Setter
public class PlanChangeRecord implements Serializable {

    private Long id;
    private AdjustType adjustType;
    /**
     * A String, unlike the Long ids elsewhere in this package.
     */
    private String creatorId;
    private Date applyDate;
    /**
     * Starts empty; it holds several report ids, not one.
     */
    private List<Long> originalReportIdList = new ArrayList<>();
    private String adjustReason;
    private AmountUnit amountUnit;
    private boolean adjustRollPeriod;
}
