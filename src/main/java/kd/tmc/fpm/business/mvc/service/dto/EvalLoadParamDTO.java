/*
 * Fixed once built: Lombok generates a builder and getters but no setters, so fields are set only
 * through the builder.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * 金额核定界面的加载参数。
 */
@Getter
@Builder
public class EvalLoadParamDTO {

    private Long sumRecordId;
    private Long sumOrgId;
    private Long systemId;
    private Long reportTypeId;
    private List<String> reportDataIdList;
}
