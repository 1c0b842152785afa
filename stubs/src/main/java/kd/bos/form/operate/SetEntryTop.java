// Stand-in for the host platform's "move entry rows to the top" operation (kd.bos): the grid's selected rows move to the start of the entry.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class SetEntryTop extends FormOperate {

    private final String entryKey;
    private final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this("setentrytop", entryKey, view);
    }

    SetEntryTop(String operateKey, String entryKey, IFormView view) {
        super(operateKey);
        this.entryKey = entryKey;
        this.view = view;
    }

    public OperationResult invokeOperation() {
        move(true);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** Moves the selected rows (else the current row), in their order, to the start or the end of the entry. */
    void move(boolean toTop) {
        Control control = view.getControl(entryKey);
        int[] rows = control instanceof EntryGrid ? ((EntryGrid) control).getSelectRows()
                : new int[]{view.getModel().getEntryCurrentRowIndex(entryKey)};
        Arrays.sort(rows);
        DynamicObjectCollection entry = view.getModel().getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] >= 0 && rows[i] < entry.size()) {
                moved.add(0, entry.remove(rows[i]));
            }
        }
        if (toTop) {
            entry.addAll(0, moved);
        } else {
            entry.addAll(moved);
        }
        view.updateView(entryKey);
    }
}
