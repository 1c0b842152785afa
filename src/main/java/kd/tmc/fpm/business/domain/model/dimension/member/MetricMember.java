package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * A member of the metric dimension: which amount of a report data row it shows.
 */
public class MetricMember extends DimMember {

    private TemplateMetricType metricType;

    public TemplateMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(TemplateMetricType metricType) {
        this.metricType = metricType;
    }

    public TemplateMetricType getTemplateMetricType() {
        return metricType;
    }
}
