// Stand-in for the host platform's report filter panel (kd.bos): a search builds the query parameter from the page's filter fields, lets its listeners see it, loads every report list with it, then fires afterQuery.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.runner.HostView;

public class ReportFilter extends Control {

    private final List<SearchListener> searchListeners = new ArrayList<>();

    /** A listener already registered stays registered once. */
    public void addSearchListener(SearchListener listener) {
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        searchListeners.clear();
    }

    public void search() {
        send("search");
        ReportQueryParam param = queryParam(view);
        for (SearchListener l : new ArrayList<>(searchListeners)) {
            l.search(new SearchEvent(this, param));
        }
        kd.bos.entity.report.ReportCacheManager.getInstance().getCache().setReportQueryParam(view.getPageId(), param);
        HostView host = (HostView) view;
        for (Control control : host.getControls()) {
            if (control instanceof ReportList) {
                param.setByBatchInfo(new ReportBatchQueryInfo());
                ((ReportList) control).query(param);
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(host.getPlugins())) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
    }

    /** The page's filter fields as filter items: a multi base data field gives the base data rows it holds; entries are left out. */
    public static ReportQueryParam queryParam(IFormView view) {
        ReportQueryParam param = new ReportQueryParam();
        for (Map.Entry<String, Object> e : view.getModel().getDataEntity().values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (!rows.isEmpty() && !rows.get(0).values().containsKey("fbasedataid")) {
                    continue;
                }
                DynamicObjectCollection refs = new DynamicObjectCollection();
                for (DynamicObject row : rows) {
                    refs.add(row.getDynamicObject("fbasedataid"));
                }
                value = refs.isEmpty() ? null : refs;
            }
            param.getFilter().addFilterItem(e.getKey(), value);
        }
        return param;
    }
}
