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
}
