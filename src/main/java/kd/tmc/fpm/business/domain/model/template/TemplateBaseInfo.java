/*
 * Holds a template's base settings as a serializable bean with Lombok getters and setters. It
 * lists the report types the template applies to as TemplateReportType entries, each with its
 * reference settings, and also carries a list of other ReportTemplate instances.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import lombok.Getter;
import lombok.Setter;

/**
 * The base information of a template, as edited in the base-info dialog.
 */
@Getter
@Setter
public class TemplateBaseInfo implements Serializable {

    private long systemId;
    private String number;
    private Object name;
    private TemplateType templateType;
    private TemplateUseType templateUses;
    private boolean mainTable;
    private String startLocation;
    private int maxLineCount;
    private AmountUnit amountUnit;
    private boolean enable;
    private boolean detailIncludeSum;
    private String description;
    private Date effectiveDate;
    private TemplateSmartGetValSetType smartGetValSetType;
    /**
     * Starts empty rather than null, so code can add to it on a new instance without a check; a
     * setter call can still replace it.
     */
    private List<TemplateReportType> reportTypeList = new ArrayList<>();
    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>();
}
