// Stand-in for the host platform's report search event (kd.bos): carries the query parameter of a report filter search.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {

    private final ReportQueryParam repotParam;

    public SearchEvent(Object source, ReportQueryParam repotParam) {
        super(source);
        this.repotParam = repotParam;
    }

    public ReportQueryParam getRepotParam() {
        return repotParam;
    }
}
