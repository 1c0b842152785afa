package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import lombok.Getter;
import lombok.Setter;

/**
 * The query of the execution record link-up (fpm_linkexecrecord): which limit records (plan report data) to list, and,
 * for the executed records, the chosen report data ids and the keys of the current load batch.
 */
@Getter
@Setter
public class LinkExecRecordParamDTO implements Serializable {

    private Long bodySystemId;
    private Long reportTypeId;
    /** Only the data of this report, when set. */
    private Long reportId;
    private List<Long> periodIds;
    private List<Long> orgIds;
    /** Subject flow (FlowType number); NONLIMIT takes subjects of every flow. */
    private String flow;
    private List<Long> subjectIds;
    private List<Long> currencyIds;
    private List<Long> companyIds;
    private List<Long> settlementMethodIds;
    /** Custom dimension id to its chosen members. */
    private Map<Long, List<Long>> customDimension;
    private AmountUnit amountUnit;
    private TemplateType planQueryScope;
    private ExecRecordShowTypeEnum execRecordShowType;
    private List<Long> reportDataIds;
    /** The (business bill, report data) keys of the current batch, pairwise by position. */
    private List<Long> lastPageBizBillIds;
    private List<Long> lastPageReportDataIds;
    /** The execution plan ids of the current batch. */
    private List<Long> lastPageExecutePlanIds;
}
