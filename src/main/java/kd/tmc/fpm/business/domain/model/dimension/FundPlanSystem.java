package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A fund plan system (fpm_bodysysmanage) with its dimensions.
 */
public class FundPlanSystem implements Serializable {

    private Long id;

    private String number;

    private String name;

    private List<Dimension> dimList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    /**
     * @return the detail dimensions of the system
     */
    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(dimension -> dimension.getDimType() != null && dimension.getDimType().isDetailDim())
                .collect(Collectors.toList());
    }

    /** The report period types of the system. */
    private List<ReportPeriodType> periodTypeList = new ArrayList<>();

    public List<ReportPeriodType> getPeriodTypeList() {
        return periodTypeList;
    }

    public void setPeriodTypeList(List<ReportPeriodType> periodTypeList) {
        this.periodTypeList = periodTypeList;
    }

    /**
     * @return the first dimension of the type, null when the system has none
     */
    public Dimension getMainDimensionByDimType(kd.tmc.fpm.business.domain.enums.DimensionType dimType) {
        return dimList.stream().filter(dimension -> dimension.getDimType() == dimType).findFirst().orElse(null);
    }

    /**
     * @return the dimension with the id, null when the system has none
     */
    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        return dimList.stream().filter(dimension -> java.util.Objects.equals(dimension.getId(), dimensionId)).findFirst().orElse(null);
    }

    /**
     * @return the report period type with the id; a type the system does not list has no detail periods
     */
    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
        return periodTypeList.stream().filter(type -> java.util.Objects.equals(type.getId(), periodTypeId)).findFirst()
                .orElseGet(() -> {
                    ReportPeriodType type = new ReportPeriodType();
                    type.setId(periodTypeId);
                    return type;
                });
    }

    /**
     * @return the system's custom dimensions, in order
     */
    public List<Dimension> getCustomDimensionByDimType() {
        return dimList.stream().filter(dimension -> dimension.getDimType() == kd.tmc.fpm.business.domain.enums.DimensionType.CUSTOM)
                .collect(java.util.stream.Collectors.toList());
    }
}
