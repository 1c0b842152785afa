package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import lombok.Getter;
import lombok.Setter;

/**
 * One data row of a plan report: its dimension members, parallel to the template dimensions, and its amounts.
 */
@Getter
@Setter
public class ReportData implements Serializable {

    private Long id;
    private Long reportId;
    private List<TemplateDim> dimList = new ArrayList<>();
    private List<Object> dimValList = new ArrayList<>();
    private AmountUnit amountUnit;
    private BigDecimal reportPlanAmt;
    /** Amounts of the other metrics (TemplateMetricType code to amount). */
    private java.util.Map<String, BigDecimal> metricAmtMap = new java.util.HashMap<>();

    /**
     * The member of the first dimension of the type (and, when given, of that dimension id); null when the row has
     * no such dimension.
     */
    public Object getDimValByDimType(DimensionType dimType, Long dimensionId) {
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            if (dim.getDimType() == dimType && (dimensionId == null || Objects.equals(dimensionId, dim.getDimensionId()))) {
                return dimValList.get(i);
            }
        }
        return null;
    }
}
