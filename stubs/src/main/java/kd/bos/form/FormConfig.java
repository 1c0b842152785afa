// Stand-in for the host platform's form configuration (kd.bos).
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {

    private String listFormId = "bos_list";
    private String caption;
    private String f7ListFormId = "bos_listf7";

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

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
