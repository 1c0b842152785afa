// Stand-in for the host platform's list control context (kd.bos): what the list page's bill list and filter panel share, e.g. the entry entity the list shows.
package kd.bos.list;

import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class ControlContext {

    private static final Map<IFormView, ControlContext> CONTEXTS = new WeakHashMap<>();

    private String entryEntity;

    /** The one context of the list page. */
    public static synchronized ControlContext of(IFormView view) {
        return CONTEXTS.computeIfAbsent(view, v -> new ControlContext());
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    private final kd.bos.entity.filter.FilterParameter clientQueryFilterParameter = new kd.bos.entity.filter.FilterParameter();

    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    /** The values the filter panel's controls hold, e.g. its quick search. */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The filters of the list page's filter panel, as the last search left them. */
    public kd.bos.entity.filter.FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }
}
