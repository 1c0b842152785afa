package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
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

    /**
     * @return every member of the dimension
     */
    public List<DimMember> getAllDimMemberList() {
        return memberList;
    }

    /** The detail dimension type, for a detail dimension (fpm_detailplanfields). */
    private DetailDimType detailDimType;

    /** The kind of values a detail dimension takes. */
    private MemberType memberType;

    /** The base data entity of a detail dimension whose values are base data. */
    private String baseDataType;

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    /**
     * @return the members of the dimension that are of the class
     */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> clazz) {
        List<T> members = new ArrayList<>();
        for (DimMember member : memberList) {
            if (clazz.isInstance(member)) {
                members.add(clazz.cast(member));
            }
        }
        return members;
    }

    /** Whether a detail dimension (a detail plan field) is shown. */
    private boolean visible = true;

    /** Whether a detail dimension must be filled in. */
    private boolean mustInput;

    /** The option values of an enum detail dimension. */
    private List<String> memberValList = new ArrayList<>();

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    /**
     * @param id member id
     * @return the member with this id, else null
     */
    public DimMember getDimMemberById(Long id) {
        return getDimMemberByDimId(DimMember.class, id);
    }
}
