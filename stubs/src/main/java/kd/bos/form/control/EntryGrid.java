// Stand-in for the host platform's entry grid (kd.bos): keeps the selected rows and its row click and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperClickListeners.clear();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        send("selectRows " + Arrays.toString(rows) + " focus " + focusRow);
        focus(focusRow);
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows = new int[]{row};
        } else {
            selectRows = Arrays.copyOf(selectRows, selectRows.length + 1);
            selectRows[selectRows.length - 1] = row;
        }
        send("selectRows " + Arrays.toString(selectRows));
    }

    /** A deleted row leaves the selection; selected rows below it move up one. */
    public void rowDeleted(int row) {
        selectRows = Arrays.stream(selectRows).filter(r -> r != row).map(r -> r > row ? r - 1 : r).toArray();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /** The entry's current row in the model follows the grid's focus row. */
    private void focus(int row) {
        if (view != null && view.getModel() != null && row >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    /** A user's click on a row: it becomes the selection, then the row click is fired. */
    public void userRowClick(int row) {
        selectRows = new int[]{row};
        entryRowClick(row);
    }

    /** Fires a click on a row: it becomes the current row (the selection stays), then each row click listener hears it. */
    public void entryRowClick(int row) {
        focus(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A user's click on a hyperlink cell: each hyperlink listener hears it. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public void setColumnProperty(String field, String property, Object value) {
        send("column " + field + " " + property + " " + value);
    }
}
