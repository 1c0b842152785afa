// Stand-in for the sibling module's tree node type (kd.tmc.fbp): a named kind of node in a tree list, under a parent kind.
package kd.tmc.fbp.common.property;

import java.io.Serializable;

public class TmcTreeNodeTypeProp implements Serializable {

    /** The kind of the tree's root node. */
    public static final TmcTreeNodeTypeProp ROOT = new TmcTreeNodeTypeProp("root", null, LeafMode.NON_LEAF);

    public enum LeafMode {
        NON_LEAF,
        LEAF
    }

    private final String name;
    private final TmcTreeNodeTypeProp parent;
    private final LeafMode leafMode;

    public TmcTreeNodeTypeProp(String name, TmcTreeNodeTypeProp parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public TmcTreeNodeTypeProp getParent() {
        return parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    @Override
    public String toString() {
        return name;
    }
}
