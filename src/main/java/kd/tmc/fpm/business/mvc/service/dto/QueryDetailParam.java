/*
 * Read by queryBalanceDetail: reportId and reportDataId pick the main data row, dimensionValMap
 * fills dimensions a detail row leaves empty, and configMap must not be null.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 明细额度查询参数：计划编制表的一个数据行，其主维度取值（明细行未填的维度取它），及明细分录字段 -> 维度或明细维度。
 */
@Getter
@Builder
@ToString
public class QueryDetailParam implements Serializable {

    private Long reportId;
    private Long reportDataId;
    private Long systemId;
    private Map<DimensionAndDetailType, Object> dimensionValMap;
    private Map<String, DimensionAndDetailType> configMap;
}
