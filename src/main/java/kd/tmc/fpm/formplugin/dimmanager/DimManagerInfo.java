/*
 * Serializable holder of the current selection in dimension management: system, dimension and
 * member. It is kept in the page cache between requests. Each setter replaces its part with a new
 * info object, or with null when the id is blank. Setting the system or the dimension does not
 * clear the parts below it.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @description 维度管理当前选择：体系、维度及维度成员，缓存在页面中
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelInfo model;

    private DimensionInfo dimension;

    private MemberInfo member;

    public ModelInfo getModel() {
        return model;
    }

    /**
     * @param modelId 体系id，为空时清除
     */
    public void setModel(String modelId) {
        // Blank covers null, empty and whitespace-only ids; all of them clear the system.
        this.model = StringUtils.isBlank(modelId) ? null : new ModelInfo(modelId);
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    /**
     * @param dimensionId 维度id，为空（找不到维度）时清除
     */
    public void setDimension(String dimensionId) {
        this.dimension = StringUtils.isBlank(dimensionId) ? null : new DimensionInfo(dimensionId);
    }

    public MemberInfo getMember() {
        return member;
    }

    /**
     * @param memberId 当前维度下的成员id，为空时清除
     */
    public void setMember(String memberId) {
        // This reads the number of the current dimension, so setDimension must already have set a
        // non-blank dimension before a non-blank member id is given.
        this.member = StringUtils.isBlank(memberId) ? null : new MemberInfo(memberId, dimension.getNumber());
    }
}
