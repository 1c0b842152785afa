/*
 * Plain mutable holder that is serialised to JSON for the prompt page. The dimension lists are
 * List<Object> and the submit flags are boxed Booleans, so any of them may be null when unset.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import lombok.Getter;
import lombok.Setter;

/**
 * 计划编制数据校验未通过的一条记录（校验结果以JSON传给提示页面）。
 */
@Getter
@Setter
public class ReportVerifyRuleNotifyDTO {

    private String reportNumber;
    private String orgName;
    private Long ruleId;
    private String checkResult;
    private ReportVerifyCheckEffectEnum checkEffect;
    private String leftExpressResult;
    private String rightExpressResult;
    private List<Object> reportOrgDimensionId;
    private List<Object> currencyDimensionId;
    private List<Object> subjectDimensionId;
    private List<Object> periodDimensionId;
    private List<Object> settlementTypeDimensionId;
    private List<Object> companyDimensionId;
    /**
     * Boxed, so an unset flag stays null rather than false.
     */
    private Boolean fromCommit;
    private Boolean batchCommit;
}
