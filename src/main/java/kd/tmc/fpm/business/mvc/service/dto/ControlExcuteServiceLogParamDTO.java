/*
 * Serializable input to queryBalance. systemId and reportOrgId select the candidate reports, and
 * memberMap is compared dimension by dimension with each data row. bizDate must be set, since it
 * is checked against the row period's start and end dates.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 控制执行参数：业务单据的一行（单据头或取数规则关联分录的一行）按一条执行取数规则（fpm_matchrule）取得的体系维度取值，
 * 及后置处理得到的成员。
 */
@Getter
@Setter
@ToString
public class ControlExcuteServiceLogParamDTO implements Serializable {

    private Long systemId;
    private Long matchRuleId;
    private Long bizBillId;
    private PlanExecuteOpType planExecuteOpType;
    /** 维度id -> 单据字段的取值（基础资料为其id） */
    private Map<Long, Object> matchValueMap = new LinkedHashMap<>(8);
    /** 取值相同的参数合并为一个 */
    private String mergeKey;
    /** 业务日期：期间维度取到的日期 */
    private Date bizDate;
    /** 维度id -> 成员id（期间维度除外） */
    private Map<Long, Long> memberMap = new LinkedHashMap<>(8);
    /** 编报主体成员 */
    private Long reportOrgId;
    /** 计划科目成员 */
    private Long subjectId;
}
