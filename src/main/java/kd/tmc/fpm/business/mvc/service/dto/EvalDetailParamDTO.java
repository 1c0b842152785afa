/*
 * Carries just the main-table data row id and its detail template id.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 明细核定：一行明细填报的主表数据及其明细模板。
 */
@Getter
@Setter
public class EvalDetailParamDTO {

    private Long reportDataId;
    private Long childTemplateId;
}
