// Stand-in for the host platform's organisation property (kd.bos): a base data field that refers to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp() {
    }

    public OrgProp(String name) {
        super(name);
    }
}
