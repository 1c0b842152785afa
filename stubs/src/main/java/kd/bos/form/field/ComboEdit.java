// Stand-in for the host platform's drop-down field editor (kd.bos): keeps the items it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        send("comboItems " + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
