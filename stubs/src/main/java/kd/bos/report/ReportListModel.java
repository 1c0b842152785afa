// Stand-in for the host platform's report list model (kd.bos): the rows a report list shows.
package kd.bos.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {

    private final List<DynamicObject> rows;

    ReportListModel(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }
}
