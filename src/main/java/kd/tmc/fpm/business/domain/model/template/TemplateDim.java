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

    public boolean isDetailDim() {
        return dimType == DimensionType.DETAILDIM;
    }
}
