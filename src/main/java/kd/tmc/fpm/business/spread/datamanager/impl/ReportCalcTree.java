package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;

/**
 * The tree of a sheet's row or column headers under an empty root.
 */
public class ReportCalcTree implements Serializable {

    private final ReportCalcValTreeNode root = new ReportCalcValTreeNode(null);

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    /** The innermost headers, in order. */
    public java.util.List<ReportCalcValTreeNode> getLeafList() {
        java.util.List<ReportCalcValTreeNode> leaves = new java.util.ArrayList<>();
        for (ReportCalcValTreeNode node : root.getAllChildren()) {
            if (node.getChildren().isEmpty()) {
                leaves.add(node);
            }
        }
        return leaves;
    }
}
