package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * A dimension of a fund plan system (fpm_dimension) with its members.
 */
public class Dimension implements Serializable {

    private Long id;

    private String number;

    private String name;

    private DimensionType dimType;

    private Long systemId;

    /** Every member of the dimension, parents before their children. */
    private List<DimMember> memberList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    /**
     * @param clazz member class wanted
     * @param id    member id
     * @return the member with this id when it is of the class, else null
     */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> clazz, Long id) {
        for (DimMember member : memberList) {
            if (member.getId() != null && member.getId().equals(id)) {
                return clazz.isInstance(member) ? clazz.cast(member) : null;
            }
        }
        return null;
    }
}
