package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import lombok.Getter;
import lombok.Setter;

/**
 * A report type a template applies to, with its reference settings.
 */
@Getter
@Setter
public class TemplateReportType implements Serializable {

    private long reportTypeId;
    private List<TemplateReferencePosType> referencePosTypeS = new ArrayList<>();
    private List<Long> referencePosIds = new ArrayList<>();
    private List<Long> auxiliaryFieldIds = new ArrayList<>();
    private TemplateConsultSeatType consultSeatType;
    private long referenceReportTypeId;
    private int periodNum;
    /** The auxiliary columns (auxiliaryFieldIds) as loaded; not part of the template's JSON. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    private List<AuxiliaryField> auxiliaryFieldList = new ArrayList<>();
}
