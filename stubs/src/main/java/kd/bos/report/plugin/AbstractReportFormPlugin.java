// Stand-in for the host platform's report form plug-in base (kd.bos): a form plug-in that also hears the report's own events.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.FormatShowFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The host asks for the filter text shown above the report; the text in the event is what is shown. */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    /** The report lists were loaded with the query parameter. */
    public void afterQuery(kd.bos.entity.report.ReportQueryParam queryParam) {
    }

    /** The query parameter of the report's filter as it stands. */
    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return kd.bos.report.filter.ReportFilter.queryParam(getView());
    }
}
