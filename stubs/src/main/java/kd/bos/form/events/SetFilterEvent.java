// Stand-in for the host platform's list set-filter event (kd.bos): collects the filters plug-ins add before the list loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private String orderBy;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final List<QFilter> basedataCoreQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Filters the plug-ins add beside the list's own. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The data permission filters of the list. */
    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    /** The base data control filters of the list. */
    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
