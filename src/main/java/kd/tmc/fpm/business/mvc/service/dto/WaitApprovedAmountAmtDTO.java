/*
 * Fixed after building: Lombok generates a builder and getters but no setters, so every field,
 * allSubOrgId included, is set only when build runs.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * 加载一个汇总行的待核定下级数据的参数。
 */
@Getter
@Builder
public class WaitApprovedAmountAmtDTO {

    private Long sumRecordId;
    private Set<Long> allSubOrgId;
    /** 汇总行的报表数据id串 */
    private String reportDataIdStr;
    /** 汇总行在核定记录中的报表数据id */
    private Long approvalId;
    /** 汇总行的汇总币别 */
    private List<Long> currencyIds;
    private Long currencyId;
}
