package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import lombok.Getter;
import lombok.Setter;

/**
 * A plan report (fpm_report) with its template and its data rows.
 */
@Getter
@Setter
public class Report implements Serializable {

    private Long id;
    private String number;
    private ReportTemplate template;
    private List<ReportData> reportDataList = new ArrayList<>();
    /** Detail reports: the detail records of the data rows (detaildimentry). */
    private List<ReportDetailData> detailDataList = new ArrayList<>();
    private String name;
    private Long systemId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long reportTypeId;
    /** Process status (billstatus) and plan status (planstatus) as stored. */
    private String billStatus;
    private String planStatus;
    private kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit;
    /** The report period type, and the report's periods (periodlist): the current period first, then rolling ones. */
    private kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType reportPeriodType;
    private List<kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember> periodMemberList = new ArrayList<>();

    /** Whether rolling periods are expanded into their detail periods too. */
    public boolean isRollContainsDetail() {
        return reportPeriodType != null && reportPeriodType.isRollIncludeDetailPeriod();
    }

    /** The report's periods. */
    public List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> getCurrentAllPeriodMembers() {
        return new ArrayList<>(periodMemberList);
    }

    /**
     * The detail periods of the current period when the report period type has detail periods, else the current period
     * itself; empty when the report has no period.
     */
    public List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> getCurrentReportPeriodDetailIfHasDetail() {
        if (periodMemberList.isEmpty()) {
            return new ArrayList<>();
        }
        kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember current = periodMemberList.get(0);
        if (reportPeriodType != null && reportPeriodType.getDetailPeriodType() != null && !current.getChildMemberList().isEmpty()) {
            return current.getAllChildMember();
        }
        return new ArrayList<>(java.util.Collections.singletonList(current));
    }
}
