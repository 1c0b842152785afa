// Stand-in for the sibling module's view input helper (kd.tmc.fbp): sets a field without firing the change event, then refreshes it.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(field, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(field, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value, int row, int parentRow) {
        model.beginInit();
        try {
            model.setValue(field, value, row, parentRow);
        } finally {
            model.endInit();
        }
        view.updateView(field, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value) {
        model.beginInit();
        try {
            model.setValue(field, value);
        } finally {
            model.endInit();
        }
        view.updateView(field);
    }

    /** Sets a field and keeps the model's changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String field, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(field, value);
        model.setDataChanged(changed);
    }

    /** Sets an entry field of the given row without its change event, keeping the model's changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String field, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.setValue(field, value, row);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    /** Clears the fields without their change events, then refreshes them. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... fields) {
        for (String field : fields) {
            setValWithoutPropChgEvt(view, model, field, null);
        }
    }
}
