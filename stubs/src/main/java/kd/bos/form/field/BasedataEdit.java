// Stand-in for the host platform's base data field editor (kd.bos): keeps its lookup listeners and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean multipleSelect;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
        afterF7SelectListeners.clear();
    }

    /** A user opens the lookup: each listener hears it in turn. */
    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
    }

    /** Rows were picked in the lookup: each listener hears it in turn. */
    public void fireAfterF7Select(kd.bos.form.field.events.AfterF7SelectEvent evt) {
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }

    /** The field's property in the form's entity (a plain base data property if the form does not declare it). */
    public kd.bos.entity.property.BasedataProp getProperty() {
        Object prop = view == null || view.getModel() == null ? null : view.getModel().getDataEntityType().getProperty(key);
        return prop instanceof kd.bos.entity.property.BasedataProp ? (kd.bos.entity.property.BasedataProp) prop
                : new kd.bos.entity.property.BasedataProp(key);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
        send("qFilters " + qFilters);
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
        send("qFilter " + filter);
    }

    public boolean isF7MultipleSelect() {
        return multipleSelect;
    }

    public void setF7MultipleSelect(boolean multipleSelect) {
        this.multipleSelect = multipleSelect;
    }
}
