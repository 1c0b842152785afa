// Stand-in for the host platform's drop-down property (kd.bos): a field holding one of a list of values.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    private java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The values the field may take. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.List<kd.bos.entity.ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
