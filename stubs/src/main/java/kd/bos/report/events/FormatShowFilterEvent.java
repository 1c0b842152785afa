// Stand-in for the host platform's report filter-caption event (kd.bos): carries the filter text the report shows.
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {

    private String formatedFilterString;

    public FormatShowFilterEvent(Object source, String formatedFilterString) {
        super(source);
        this.formatedFilterString = formatedFilterString;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
