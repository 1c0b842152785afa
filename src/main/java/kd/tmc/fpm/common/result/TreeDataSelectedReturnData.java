package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a tree data selection form gives back: the nodes on its right side.
 */
public class TreeDataSelectedReturnData implements Serializable {

    private List<TreeDataSelectedNode> rightNodeList = new ArrayList<>();

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }

    public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
        this.rightNodeList = rightNodeList;
    }

    /**
     * The ids of the right side's nodes, in their order.
     */
    public Set<String> getRightTreeIdSet() {
        Set<String> ids = new LinkedHashSet<>();
        for (TreeDataSelectedNode node : rightNodeList) {
            ids.add(node.getId());
        }
        return ids;
    }

    @Override
    public String toString() {
        return "TreeDataSelectedReturnData" + rightNodeList;
    }
}
