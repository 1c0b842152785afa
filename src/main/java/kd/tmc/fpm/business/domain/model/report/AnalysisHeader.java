package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import lombok.Getter;
import lombok.Setter;

/**
 * What a statistics (analysis) sheet of a sum plan is drawn from: the summary report and its record, and the members
 * each dimension is limited to (null or empty: no limit). Custom dimensions are keyed by dimension id.
 */
@Getter
@Setter
public class AnalysisHeader implements Serializable {

    private long bodySystemId;
    private long reportTypeId;
    private Long reportSumId;
    private Long reportSumRecordId;
    private long sumReportOrg;
    private String internalOffsetState;
    private AmountUnit amountUnit;
    private boolean containDetailReportType;
    private List<Long> org;
    private List<Long> periodId;
    private List<Long> company;
    private List<Long> currency;
    private List<Long> subjects;
    private List<Long> settlementMethod;
    private Map<String, List<Long>> customDimension = new HashMap<>();
    /** The statistics template a synthesis query is laid out by, and the report types it reads (several for a fixed template). */
    private Long analysisTemplateId;
    private List<Long> reportTypeIdList = new ArrayList<>();
    /** The currency member amounts are shown in; displaycurrency keeps each currency apart. */
    private Long reportCurrency;
    private boolean displaycurrency;
    private List<Long> metricIds = new ArrayList<>();
    private List<BillState> billStateList = new ArrayList<>();
    private List<ReportStatus> reportStatusList = new ArrayList<>();
    /** The exchange rate table and date the query used, given back to the page. */
    private Long exchangeRateTableId;
    private Date exchangeRateDate;
    private String flow;
    private String plannversion;
    private String dimType;
    private List<Long> fundPositionAcctIds = new ArrayList<>();
    private ReportTemplate parentViewTemplate;
    private AnalysisReportType parentAnalyseReportType;
}
