// Stand-in for the host platform's label metadata (kd.bos): a label built at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class LabelAp extends ControlAp {

    public void setName(LocaleString name) {
        props.put("name", String.valueOf(name));
    }

    public void setStyle(Style style) {
        props.put("style", String.valueOf(style));
    }
}
