// Stand-in for the host platform's tree model (kd.bos): the left tree of a tree list page, its current node and its filters.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);

    List<QFilter> getTreeFilter();

    /** The list field whose values the tree's nodes stand for: a member's parent. */
    default GroupProp getGroupProp() {
        return new GroupProp("parent", java.sql.Types.BIGINT);
    }
}
