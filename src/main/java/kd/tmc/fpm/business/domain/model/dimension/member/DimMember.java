package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member of a fund plan dimension.
 */
public class DimMember implements Serializable {

    private Long id;

    private Long parentId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    private String number;

    private String name;

    private List<DimMember> childMemberList = new ArrayList<>();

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

    public List<DimMember> getChildMemberList() {
        return childMemberList;
    }

    /**
     * @return the direct children (the child member list)
     */
    public List<DimMember> getChildren() {
        return childMemberList;
    }

    /**
     * @return every member below this one, each child before its own children
     */
    public List<DimMember> getAllChildMember() {
        List<DimMember> all = new ArrayList<>();
        for (DimMember child : childMemberList) {
            all.add(child);
            all.addAll(child.getAllChildMember());
        }
        return all;
    }

    /** The member's depth in its dimension tree (fpm_member.level). */
    private Integer level;

    /** The member's sort code (fpm_member.sortcode). */
    private String sortCode;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }
}
