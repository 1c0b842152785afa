// Stand-in for the host platform's tree list filter event (kd.bos): the filters the clicked node puts on the list.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private final Object nodeId;
    private final List<QFilter> filters;

    public BuildTreeListFilterEvent(Object source, Object nodeId, List<QFilter> filters) {
        super(source);
        this.nodeId = nodeId;
        this.filters = filters;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
