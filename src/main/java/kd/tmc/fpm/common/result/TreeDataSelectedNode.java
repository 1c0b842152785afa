/*
 * Serializable bean for one node returned by a tree selection. It holds the node's id, number,
 * name, parent id, level and leaf flag, plus a flag telling a newly picked node from one that was
 * already chosen. Its toString prints only the id, the number and the new marker.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * One node of a tree data selection: a source row, and whether it was newly picked or was already chosen.
 */
public class TreeDataSelectedNode implements Serializable {

    /**
     * The id of the source row, kept as text; parentId refers to another node's id in the same
     * form.
     */
    private String id;
    private String number;
    private String name;
    private String parentId;
    private int level;
    private boolean leaf;
    /**
     * True for a node picked in this session, false for one that was already on the right side
     * when the form opened.
     */
    private boolean isNew;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String toString() {
        // For example, id 101, number A01 and isNew true give "101(A01, new)". When isNew is false
        // the ", new" part is left out.
        return id + "(" + number + (isNew ? ", new" : "") + ")";
    }
}
