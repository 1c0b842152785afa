// Stand-in for the host platform's tree list model (kd.bos): the left tree's nodes, its current node and the filter it puts on the list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel extends kd.bos.entity.datamodel.ITreeModel {

    TreeNode getRoot();

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);

    /** The filters the current node puts on the list. */
    List<QFilter> getTreeFilter();
}
