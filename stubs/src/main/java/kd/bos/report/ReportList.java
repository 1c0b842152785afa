// Stand-in for the host platform's report list (kd.bos): a grid loaded by its data plug-in (in batches when the plug-in asks), its rows printed.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.runner.HostModel;
import kd.bos.runner.Store;

public class ReportList extends EntryGrid {

    private String dataPlugin;
    private final List<DynamicObject> rows = new ArrayList<>();

    /** The data plug-in class (from the runner's input). */
    public void setDataPlugin(String dataPlugin) {
        this.dataPlugin = dataPlugin;
    }

    public ReportListModel getReportModel() {
        return new ReportListModel(rows);
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** Loads the rows: the data plug-in's key rows split into batches of the count it set, one query each; one query otherwise. */
    public void query(ReportQueryParam param) {
        if (dataPlugin == null) {
            return;
        }
        rows.clear();
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(dataPlugin).getDeclaredConstructor().newInstance();
            DataSet keys = plugin.queryBatchBy(param);
            List<Row> keyRows = new ArrayList<>();
            for (Row row : keys == null ? new ArrayList<Row>() : keys) {
                keyRows.add(row);
            }
            ReportBatchQueryInfo batch = (ReportBatchQueryInfo) param.byBatchInfo();
            int count = batch.getCountPerBatch();
            if (keyRows.isEmpty() || count <= 0) {
                add(plugin.query(param, null));
            } else {
                batch.setLargeData(true);
                for (int i = 0; i < keyRows.size(); i += count) {
                    batch.setCurrentBatchRows(new ArrayList<>(keyRows.subList(i, Math.min(keyRows.size(), i + count))));
                    send("batch " + (i / count + 1) + " of " + batch.getCurrentBatchRows().size() + " keys");
                    add(plugin.query(param, null));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        send("rows " + rows.size());
        for (DynamicObject row : rows) {
            send("row " + Store.print(row));
        }
    }

    private void add(DataSet dataSet) {
        String[] fields = dataSet.getFieldNames();
        for (Row r : dataSet) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(key));
            for (int i = 0; i < fields.length; i++) {
                Object v = r.get(i);
                row.set(fields[i], view != null && view.getModel() instanceof HostModel ? ((HostModel) view.getModel()).convert(fields[i], v) : v);
            }
            rows.add(row);
        }
    }

    /** The rows ticked in the list. */
    public static class EntryState {

        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
