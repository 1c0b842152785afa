/*
 * Request for loading verification rules. The data source and both submit flags are fixed at
 * construction, while the report list and page-cache text stay mutable. Their setters return this,
 * so they can be chained straight after the constructor.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * Reports to load verification rules for, with where their data comes from and whether the check runs for a (batch)
 * submit.
 */
public class ReportRuleCheckParamDTO implements Serializable {

    private final ReportDataSourceType dataSourceType;
    private final boolean fromCommit;
    private final boolean batchCommit;
    /**
     * Starts as an empty list, so getVerifyReports is non-null unless setVerifyReports is given
     * null.
     */
    private List<VerifyReport> verifyReports = new ArrayList<>();
    /**
     * Stays null until set.
     */
    private String reportManagerJson;

    public ReportRuleCheckParamDTO(ReportDataSourceType dataSourceType, boolean fromCommit, boolean batchCommit) {
        this.dataSourceType = dataSourceType;
        this.fromCommit = fromCommit;
        this.batchCommit = batchCommit;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public boolean isFromCommit() {
        return fromCommit;
    }

    public boolean isBatchCommit() {
        return batchCommit;
    }

    public List<VerifyReport> getVerifyReports() {
        return verifyReports;
    }

    /**
     * Keeps the passed list itself rather than a copy, so later changes to that list show here.
     */
    public ReportRuleCheckParamDTO setVerifyReports(List<VerifyReport> verifyReports) {
        this.verifyReports = verifyReports;
        return this;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public ReportRuleCheckParamDTO setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
        return this;
    }
}
