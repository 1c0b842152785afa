/*
 * Holds the parameters of one inspection run as plain mutable fields: the config id, the execution
 * type, a start and end date, and lists of period and org ids.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionExecType;

/**
 * What one data inspection run covers: the config, and the date range or periods, and the orgs.
 */
public class InspectHeader implements Serializable {

    private Long inspectionConfigId;

    private InspectionExecType execType;

    private Date startDate;

    private Date endDate;

    /**
     * Starts as an empty list rather than null. The getter returns this same list without copying,
     * so callers can add ids to it in place.
     */
    private List<Long> periodScope = new ArrayList<>();

    /**
     * Like the period scope, it is empty by default, returned without copying, and replaced whole
     * by the setter.
     */
    private List<Long> orgScope = new ArrayList<>();

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public InspectionExecType getExecType() {
        return execType;
    }

    public void setExecType(InspectionExecType execType) {
        this.execType = execType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getPeriodScope() {
        return periodScope;
    }

    /**
     * Stores the given list as it is, so passing null leaves the scope null and later reads of the
     * list fail.
     */
    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }

    public List<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(List<Long> orgScope) {
        this.orgScope = orgScope;
    }
}
