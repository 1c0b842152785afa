// Stand-in for the host platform's main organisation property (kd.bos): the org field that owns a bill, with its org function.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {

    private String orgFunc;

    public MainOrgProp() {
    }

    public MainOrgProp(String name) {
        super(name);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
