// Stand-in for the sibling module's tree node reader (kd.tmc.fbp): the kind and held value of a tree list node and of the nodes above it, read from its id path ("root/kind#value/kind#value").
package kd.tmc.fbp.common.property;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TmcTreeNodeProp {

    private final String[] names;
    private final String[] values;
    private final TmcTreeNodeTypeProp nodeType;

    public TmcTreeNodeProp(TreeNode currNode, TreeNode root, List<TmcTreeNodeTypeProp> nodeTypeList) {
        String id = currNode == null ? root.getId() : currNode.getId();
        String[] path = id.length() > root.getId().length() ? id.substring(root.getId().length() + 1).split("/") : new String[0];
        names = new String[path.length];
        values = new String[path.length];
        for (int i = 0; i < path.length; i++) {
            int colon = path[i].indexOf('#');
            names[i] = colon < 0 ? path[i] : path[i].substring(0, colon);
            values[i] = colon < 0 ? null : path[i].substring(colon + 1);
        }
        TmcTreeNodeTypeProp type = TmcTreeNodeTypeProp.ROOT;
        for (TmcTreeNodeTypeProp candidate : nodeTypeList) {
            if (path.length > 0 && candidate.getName().equals(names[path.length - 1])) {
                type = candidate;
            }
        }
        nodeType = type;
    }

    /** The id of the child node holding the content under the node with the given id. */
    public static String childId(String parentId, TmcTreeNodeRefProp ref) {
        return parentId + "/" + ref.getNodeType().getName() + "#" + ref.getRefEntityPkValue();
    }

    public boolean isRoot() {
        return names.length == 0;
    }

    public TmcTreeNodeTypeProp getNodeType() {
        return nodeType;
    }

    /** The value the node holds (as text); null for the root. */
    public Object getRefEntityPkValue() {
        return values.length == 0 ? null : values[values.length - 1];
    }

    /** The value (as text) held by this node or the nearest node above it of the kind; null when none. */
    public Object getParentRefEntityPkValue(TmcTreeNodeTypeProp type) {
        for (int i = names.length - 1; i >= 0; i--) {
            if (type != null && type.getName().equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }
}
