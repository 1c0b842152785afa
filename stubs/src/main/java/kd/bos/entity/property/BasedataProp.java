// Stand-in for the host platform's base data property (kd.bos): a field that refers to a base data row.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name);
    }

    /** The entity the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
