// Stand-in for the host platform's report query parameter (kd.bos): carries the filter values of a report query.
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private final java.util.Map<String, Object> customParam = new java.util.HashMap<>();
    private ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** Each report list starts its load with fresh batch settings. */
    public void setByBatchInfo(ReportBatchQueryInfo batchInfo) {
        this.batchInfo = batchInfo;
    }
}
