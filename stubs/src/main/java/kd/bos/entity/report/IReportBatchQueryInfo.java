// Stand-in for the host platform's report batch query settings (kd.bos): how many key rows one query batch takes.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {

    int getCountPerBatch();

    void setCountPerBatch(int countPerBatch);
}
