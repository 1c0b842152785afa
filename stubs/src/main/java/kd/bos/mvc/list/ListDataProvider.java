// Stand-in for the host platform's list data provider (kd.bos): a page of the list's bill rows that pass the list's filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    /** The list's bill and filters, set by the host before the rows are read. */
    public void setContext(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** Rows start..start+limit (limit -1: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.get().select(entityId, qFilters.toArray(new QFilter[0]));
        Store.sort(rows, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(Store.get().typeOf(entityId), null);
        for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
