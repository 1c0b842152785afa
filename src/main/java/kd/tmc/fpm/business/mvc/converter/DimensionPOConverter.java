package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * Turns stored dimensions (fpm_dimension) and their members into the domain model.
 */
public class DimensionPOConverter {

    /**
     * @param mainDimension the fpm_dimension row; its basedata number is the dimension type
     *                      (an unknown number is a user-defined, custom dimension)
     * @param members       the member rows of the dimension; parent.id links them into a tree
     * @return the dimension with its members
     */
    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> members) {
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setNumber(mainDimension.getString("number"));
        dimension.setName(mainDimension.getString("name"));
        String basedata = mainDimension.getString("basedata");
        DimensionType dimType = DimensionType.getDimsionByNumber(basedata);
        dimension.setDimType(dimType == null && basedata != null ? DimensionType.CUSTOM : dimType);
        dimension.setSystemId(mainDimension.getLong("bodysystem.id"));
        Map<Long, DimMember> memberMap = new LinkedHashMap<>();
        for (DynamicObject row : members) {
            DimMember member = dimension.getDimType() == DimensionType.METRIC ? metricMember(row) : new DimMember();
            member.setId(row.getLong("id"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            member.setParentId(row.getLong("parent.id"));
            member.setLevel(row.getInt("level"));
            member.setSortCode(row.getString("sortcode"));
            memberMap.put(member.getId(), member);
        }
        for (DimMember member : memberMap.values()) {
            DimMember parent = memberMap.get(member.getParentId());
            if (parent != null && parent != member) {
                parent.getChildMemberList().add(member);
            }
        }
        dimension.setMemberList(new ArrayList<>(memberMap.values()));
        return dimension;
    }

    /** A member of the metric dimension, with its preset metric type (metricpresettype). */
    private static MetricMember metricMember(DynamicObject row) {
        MetricMember member = new MetricMember();
        member.setMetricType(ITypeEnum.getByNumber(row.getString("metricpresettype"), TemplateMetricType.class));
        return member;
    }
}
