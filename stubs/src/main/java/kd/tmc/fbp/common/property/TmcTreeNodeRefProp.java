// Stand-in for the sibling module's tree node content (kd.tmc.fbp): a node to add to a tree list, its text, kind and the value it holds.
package kd.tmc.fbp.common.property;

import java.io.Serializable;

public class TmcTreeNodeRefProp implements Serializable {

    private String nodeName;
    private TmcTreeNodeTypeProp nodeType;
    private Object refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    public void setNodeType(TmcTreeNodeTypeProp nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }
}
