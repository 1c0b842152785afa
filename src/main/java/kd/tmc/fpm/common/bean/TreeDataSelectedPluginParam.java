/*
 * A plain serializable bean describing a tree data selection form: the left tree's entity and
 * filter, the right tree's entity, the chosen keys, the selection type and a removal flag, plus a
 * nested TreeProp with each tree's property names. Every field except the title and the entity and
 * filter strings has a default, so a new instance already has default property names, empty key
 * lists, the DEFAULT type and the flag set to true. Getters return the held objects themselves, so
 * changing a returned list or TreeProp changes this instance.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * What a tree data selection form shows: the source tree on the left (entity, filter, property names), the data
 * already chosen on the right, and how nodes may be picked. Passed to the form as JSON under this class's name.
 */
public class TreeDataSelectedPluginParam implements Serializable {

    private String title;
    private String leftTreeEntityName;
    /**
     * The left tree's filter is kept as a string, and this class does not parse or check it.
     */
    private String leftTreeQFilterStr;
    /**
     * Each side starts with its own TreeProp instance, so changing the names on one side leaves
     * the other side alone.
     */
    private TreeProp leftTreeProp = new TreeProp();
    private String rightTreeEntityName;
    private TreeProp rightTreeProp = new TreeProp();
    /**
     * Starts as an empty list rather than null, so callers can add keys without a setter call.
     */
    private List<Object> rightPkList = new ArrayList<>();
    /**
     * A second key list for the right side, which also starts empty.
     */
    private List<Object> rightSourcePkList = new ArrayList<>();
    /**
     * Stays DEFAULT unless a caller sets another type.
     */
    private TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.DEFAULT;
    /**
     * Starts as true, and only its setter changes it.
     */
    private boolean originalDataRemoveFlag = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public TreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    public void setLeftTreeProp(TreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    public TreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    public List<Object> getRightPkList() {
        return rightPkList;
    }

    /**
     * The caller's list is stored as it is, so later changes to that list show up here, and
     * passing null makes the getter return null.
     */
    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    public List<Object> getRightSourcePkList() {
        return rightSourcePkList;
    }

    public void setRightSourcePkList(List<Object> rightSourcePkList) {
        this.rightSourcePkList = rightSourcePkList;
    }

    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    public boolean isOriginalDataRemoveFlag() {
        return originalDataRemoveFlag;
    }

    public void setOriginalDataRemoveFlag(boolean originalDataRemoveFlag) {
        this.originalDataRemoveFlag = originalDataRemoveFlag;
    }

    /**
     * Property names of a tree's entity; an empty name means the entity has no such property.
     */
    public static class TreeProp implements Serializable {

        /**
         * Each default holds until a setter replaces it; per the class comment, setting an empty
         * string marks a property that the tree's entity lacks.
         */
        private String idPropName = "id";
        private String numberPropName = "number";
        private String namePropName = "name";
        private String parentIdPropName = "parent";
        /**
         * The default is the lower-case name "longnumber", which must match the entity's property
         * name exactly.
         */
        private String longNumberPropName = "longnumber";
        private String isLeafPropName = "isleaf";
        private String levelPropName = "level";

        public String getIdPropName() {
            return idPropName;
        }

        public void setIdPropName(String idPropName) {
            this.idPropName = idPropName;
        }

        public String getNumberPropName() {
            return numberPropName;
        }

        public void setNumberPropName(String numberPropName) {
            this.numberPropName = numberPropName;
        }

        public String getNamePropName() {
            return namePropName;
        }

        public void setNamePropName(String namePropName) {
            this.namePropName = namePropName;
        }

        public String getParentIdPropName() {
            return parentIdPropName;
        }

        public void setParentIdPropName(String parentIdPropName) {
            this.parentIdPropName = parentIdPropName;
        }

        public String getLongNumberPropName() {
            return longNumberPropName;
        }

        public void setLongNumberPropName(String longNumberPropName) {
            this.longNumberPropName = longNumberPropName;
        }

        public String getIsLeafPropName() {
            return isLeafPropName;
        }

        public void setIsLeafPropName(String isLeafPropName) {
            this.isLeafPropName = isLeafPropName;
        }

        public String getLevelPropName() {
            return levelPropName;
        }

        public void setLevelPropName(String levelPropName) {
            this.levelPropName = levelPropName;
        }
    }
}
