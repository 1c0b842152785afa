// Stand-in for the host platform's form configuration (kd.bos).
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {

    private String listFormId = "bos_list";
    private String caption;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
