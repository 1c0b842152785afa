/*
 * Node of a tree of pending sub-level rows. Each node holds its report and data row with the
 * evaluated amounts, and children nest the rows of lower subjects in the same shape.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import lombok.Getter;
import lombok.Setter;

/**
 * 一行待核定的下级报表数据，children 为其下级科目的数据。
 */
@Getter
@Setter
public class WaitApprovedAmountAmtInfoResultDTO {

    private Report report;
    private ReportData reportData;
    /** 编报主体相对汇总编报主体的层级，直接下级为 1 */
    private int level;
    /** 填报方式（ReportInputType 编码） */
    private String fillWay;
    private boolean subFormula;
    private Long childTemplateId;
    /** 核定金额，报表数据的金额单位 */
    private BigDecimal evaluateAmt;
    private BigDecimal originalEvaluateAmt;
    private String evalAdjustReason;
    private Long fillUser;
    private Long parentSubjectId;
    private Map<Long, Integer> customDimSeqMap;
    /**
     * Starts empty, so a leaf row has an empty list rather than null.
     */
    private List<WaitApprovedAmountAmtInfoResultDTO> children = new ArrayList<>();
}
