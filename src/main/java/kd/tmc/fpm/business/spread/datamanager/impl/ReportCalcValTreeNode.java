package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

/**
 * A header cell of the sheet in the tree of row or column headers: outer dimension members are parents of the inner
 * ones they span.
 */
public class ReportCalcValTreeNode implements Serializable {

    private final ReportCalcVal calcVal;
    private ReportCalcValTreeNode parent;
    private final List<ReportCalcValTreeNode> children = new ArrayList<>();
    private boolean remark;

    public ReportCalcValTreeNode(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    public void addChild(ReportCalcValTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    /** Every node below this one, each before its own children. */
    public List<ReportCalcValTreeNode> getAllChildren() {
        List<ReportCalcValTreeNode> all = new ArrayList<>();
        for (ReportCalcValTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }

    public Object getValue() {
        return calcVal == null ? null : calcVal.getValue();
    }

    public int getCol() {
        return calcVal == null ? 0 : calcVal.getStartCol();
    }

    public int getColEnd() {
        return calcVal == null ? 0 : calcVal.getEndCol();
    }

    public boolean isSummary() {
        return calcVal != null && calcVal.isSummary();
    }

    /** A remark column header. */
    public boolean isRemark() {
        return remark;
    }

    public void setRemark(boolean remark) {
        this.remark = remark;
    }
}
