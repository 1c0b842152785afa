/*
 * Answers questions about a plan template and its metric members: whether selected calculated
 * metrics use a base metric that was not selected, whether column dimensions turn on total or
 * net-flow total rows, which subjects and sub-templates an account setting tree covers, and where
 * a dimension sits. Only the metric check queries the store; the other methods walk in-memory
 * template models.
 */
package kd.tmc.fpm.business.helper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * 模板信息辅助
 */
public class TemplateInfoHelper {

    /**
     * 所选度量成员中，计算度量需要的计算因子（基础度量）是否有未选的
     *
     * @param metricMemberIds 所选度量成员id
     * @return 有计算度量的基础度量未选时为true
     */
    public static boolean nonExistBaseMetricTypeIfAnalyseMetricNeed(List<Long> metricMemberIds) {
        // Reads the metric type, preset type and formula tag of all selected members in one query.
        DynamicObjectCollection members = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "metrictype", "metricpresettype", "computeformulavalue_tag"),
                new QFilter("id", "in", metricMemberIds).toArray());
        // Collects the preset types of the selected base metrics; presets that getByNumber cannot
        // map are dropped, so null never enters the set.
        Set<TemplateMetricType> baseTypes = members.stream()
                .filter(dy -> MetricMemberTypeEnum.getEnumByCode(dy.getString("metrictype")) == MetricMemberTypeEnum.BASE)
                .map(dy -> ITypeEnum.getByNumber(dy.getString("metricpresettype"), TemplateMetricType.class))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Splits the non-empty formula tag of each calculated metric into the base types it uses,
        // and stops at the first mapped type missing from the selected set. Example: a calculated
        // metric using two base types when only one of them is selected gives true. Unmapped types
        // are ignored, and a selection with no calculated metric gives false.
        return members.stream()
                .filter(dy -> MetricMemberTypeEnum.getEnumByCode(dy.getString("metrictype")) == MetricMemberTypeEnum.ANALYSE)
                .map(dy -> dy.getString("computeformulavalue_tag"))
                .filter(tag -> tag != null && !tag.isEmpty())
                .flatMap(tag -> MetricValueUtils.splitFormulaBaseMetricType(tag).stream())
                .map(MetricValueUtils::switchType)
                .anyMatch(type -> type != null && !baseTypes.contains(type));
    }

    /** 明细模板是否启用合计行 */
    public static boolean hasEnableCombine(kd.tmc.fpm.business.domain.model.template.ReportTemplate template) {
        // Only column dimensions are checked; the flag on any one of them is enough.
        return template.getColDimList().stream().anyMatch(kd.tmc.fpm.business.domain.model.template.TemplateDim::isTotalRow);
    }

    /** 明细模板的科目列维度是否启用净流量合计行 */
    public static boolean hasEnableNetInFlowTotalRow(kd.tmc.fpm.business.domain.model.template.ReportTemplate template,
                                                     kd.tmc.fpm.business.domain.model.dimension.Dimension subjectDim) {
        // The subject dimension is matched by id among the column dimensions only; a null subject
        // dimension gives false.
        return subjectDim != null && template.getColDimList().stream()
                .anyMatch(dim -> Objects.equals(dim.getDimensionId(), subjectDim.getId()) && dim.isSubjectFlowTotal());
    }

    /** 科目设置及其下级设置的科目成员id */
    public static Set<Long> buildAllBySetting(List<kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting> settings) {
        // LinkedHashSet keeps first-seen order, with each root before its descendants, and drops
        // ids repeated across settings.
        Set<Long> memberIds = new java.util.LinkedHashSet<>();
        for (kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting setting : settings) {
            memberIds.add(setting.getAccountMemId());
            setting.getAllChildSetting().forEach(child -> memberIds.add(child.getAccountMemId()));
        }
        return memberIds;
    }

    /** 科目设置（含下级）中这些科目所关联的子表模板id */
    public static Set<Long> buildAllChildTemplateIdByAccount(Set<Long> memberIds,
                                                             List<kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting> settings) {
        Set<Long> templateIds = new java.util.LinkedHashSet<>();
        for (kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting setting : settings) {
            List<kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting> all = new java.util.ArrayList<>();
            all.add(setting);
            all.addAll(setting.getAllChildSetting());
            for (kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting item : all) {
                // A childTemplateId of 0 means no sub-template. A setting at any depth counts only
                // if its subject is in memberIds.
                if (memberIds.contains(item.getAccountMemId()) && item.getChildTemplateId() != 0L) {
                    templateIds.add(item.getChildTemplateId());
                }
            }
        }
        return templateIds;
    }

    /**
     * @return 维度在模板中的位置（页面、行、列），模板不含该维度时为null
     */
    public static kd.tmc.fpm.business.domain.enums.DimLocation getLocationByTemplate(
            kd.tmc.fpm.business.domain.model.template.ReportTemplate template, Long dimensionId) {
        // Checked in the order page, row, column, so a dimension listed in several places is
        // reported at the first.
        if (template.getPageDimList().stream().anyMatch(dim -> Objects.equals(dim.getDimensionId(), dimensionId))) {
            return kd.tmc.fpm.business.domain.enums.DimLocation.PAGE;
        }
        if (template.getRowDimList().stream().anyMatch(dim -> Objects.equals(dim.getDimensionId(), dimensionId))) {
            return kd.tmc.fpm.business.domain.enums.DimLocation.ROW;
        }
        if (template.getColDimList().stream().anyMatch(dim -> Objects.equals(dim.getDimensionId(), dimensionId))) {
            return kd.tmc.fpm.business.domain.enums.DimLocation.COL;
        }
        return null;
    }
}
