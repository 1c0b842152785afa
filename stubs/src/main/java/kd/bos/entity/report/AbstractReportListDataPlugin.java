// Stand-in for the host platform's report list data plug-in base (kd.bos): gives the rows of a report list as a data set.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The rows of the report (of the current batch when the report loads in batches). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The key rows the report is loaded by in batches (byBatchInfo's count each); null loads it at once. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
