package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import lombok.Getter;
import lombok.Setter;

/**
 * An auxiliary column a report type of a template adds (fpm_auxiliaryfields): its name and what it is used for (no use
 * type: a plain remark column).
 */
@Getter
@Setter
public class AuxiliaryField implements Serializable {

    private Long id;
    private String name;
    private AuxiliaryFieldsUseType useType;
}
