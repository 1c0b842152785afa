/*
 * Resolves each parameter's raw match values into member ids against the dimensions of its system,
 * which it reads from the context's system map. From those values it sets the business date, the
 * report org and the subject. toMember does the lookup for each dimension. Parameters that end up
 * without a report org are removed from the caller's list in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.common.utils.DateTimeUtil;

/**
 * 单据取值转为体系成员：期间维度取到的是业务日期（没有时为当天）；计划科目与自定义维度取到的是成员本身；其余维度取到的是
 * 基础资料，对应 sourceid 为它的成员。没有对应成员的取值不参与匹配；匹配不到编报主体的参数剔除。
 */
public class ControlExecuteParamPostProcessorImpl implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList) {
        // An explicit iterator is used because iterator.remove is the way to drop entries inside
        // the loop without a ConcurrentModificationException.
        Iterator<ControlExcuteServiceLogParamDTO> iterator = paramList.iterator();
        while (iterator.hasNext()) {
            ControlExcuteServiceLogParamDTO param = iterator.next();
            FundPlanSystem system = context.getSystemMap().get(param.getSystemId());
            for (Map.Entry<Long, Object> entry : param.getMatchValueMap().entrySet()) {
                // With no system for the id, every dimension is null and every value is skipped,
                // so such a parameter gets no report org and is removed below.
                Dimension dimension = system == null ? null : system.getMainDimensionByDimensionId(entry.getKey());
                if (dimension == null || dimension.getDimType() == null) {
                    continue;
                }
                if (dimension.getDimType() == DimensionType.PERIOD) {
                    // A period value sets the business date directly and never enters the member
                    // map; if several period dimensions are present, the last one visited wins.
                    param.setBizDate(DynamicObject.toDate(entry.getValue()));
                    continue;
                }
                Long memberId = toMember(dimension, entry.getValue());
                // A value with no matching member is skipped instead of failing the whole
                // parameter.
                if (memberId == null) {
                    continue;
                }
                // memberMap maps dimension id to member id; ORG and SUBJECTS members also go to
                // their own fields below.
                param.getMemberMap().put(dimension.getId(), memberId);
                if (dimension.getDimType() == DimensionType.ORG) {
                    param.setReportOrgId(memberId);
                } else if (dimension.getDimType() == DimensionType.SUBJECTS) {
                    param.setSubjectId(memberId);
                }
            }
            // Defaults to the current date when no period dimension gave a value;
            // ReportOrgEnableDatePostProcessor compares the business date without a null check.
            if (param.getBizDate() == null) {
                param.setBizDate(DateTimeUtil.getCurrentDate());
            }
            // The report org is required, so a parameter without one is dropped from the list the
            // caller passed.
            if (param.getReportOrgId() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Subject and custom dimensions hold member ids directly, so the value is read as a long and
     * looked up in the dimension's own members. Every other type stores a base data id, which is
     * matched through fpm_member rows with this dimension and that sourceid. For example, an ORG
     * dimension with id 10 and value 500 gives the id of the fpm_member row whose dimension is 10
     * and whose sourceid is 500. Returns null when nothing matches.
     */
    public static Long toMember(Dimension dimension, Object value) {
        if (dimension.getDimType() == DimensionType.SUBJECTS || dimension.getDimType() == DimensionType.CUSTOM) {
            DimMember member = dimension.getDimMemberByDimId(DimMember.class, DynamicObject.toLong(value));
            return member == null ? null : member.getId();
        }
        DynamicObject member = QueryServiceHelper.queryOne("fpm_member", "id",
                new QFilter("dimension", "=", dimension.getId()).and("sourceid", "=", value).toArray());
        return member == null ? null : member.getLong("id");
    }
}
