// Stand-in for the host platform's field editor (kd.bos).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        send("mustInput " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setCaption(LocaleString caption) {
        send("caption " + caption);
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public String getFieldKey() {
        return key;
    }

    /** The field's name where it is listed (messages, filters). */
    public void setDisplayName(LocaleString displayName) {
        send("displayName " + displayName);
    }
}
