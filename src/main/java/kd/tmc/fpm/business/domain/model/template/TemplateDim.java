package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import lombok.Getter;
import lombok.Setter;

/**
 * A dimension of a plan report template: which dimension (fpm_dimension), its type and where it sits.
 */
@Getter
@Setter
public class TemplateDim implements Serializable {

    private Long dimensionId;
    private String dimensionName;
    private DimensionType dimType;
    private DimLocation location;
    /** Detail dimensions only: what the detail column holds and, for base data, its entity. */
    private DetailDimType detailDimType;
    private DetailDataType detailDataType;
    private String baseDataType;
    private boolean visible = true;
    private boolean viDim;
    private Long id;
    /** Order of the dimension in its location. */
    private int sequence;
    /** Members the template offers; empty means every member of the dimension. */
    private java.util.List<Long> memberScope = new java.util.ArrayList<>();
    /** Page dimensions: the member shown when a report opens. */
    private Long defaultDisplayMember;
    /** Detail column dimensions: members expanded into columns. */
    private boolean expand;
    private boolean subjectFlowTotal;
    private boolean totalRow;
    /** Row/column dimensions: depth of the dimension in its location (1 outermost). */
    private int level;
    /** Row/column dimensions offered as filters on the report page. */
    private boolean filterDim;
    private kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType scopeType;
    /** Filter dimensions: the members selected when the page opens. */
    private java.util.List<Long> defaultFilter = new java.util.ArrayList<>();

    public boolean isDetailDim() {
        return dimType == DimensionType.DETAILDIM;
    }
}
