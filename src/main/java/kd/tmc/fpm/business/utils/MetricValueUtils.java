/*
 * Parses formula tags for calculated metrics by pulling out the bracketed factor codes, and maps a
 * code to its TemplateMetricType.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 度量值工具：计算度量公式（computeformulavalue_tag，因子写作[预置类型编码]）的解析
 */
public class MetricValueUtils {

    /**
     * Matches one pair of brackets with at least one character inside and no bracket nested
     * within, and captures the inner text.
     */
    private static final Pattern FACTOR = Pattern.compile("\\[([^\\[\\]]+)]");

    /**
     * @param formulaTag 计算度量公式，如 [planamt]-[actmat]
     * @return 公式中的计算因子（基础度量预置类型编码），按出现顺序
     */
    public static List<String> splitFormulaBaseMetricType(String formulaTag) {
        List<String> types = new ArrayList<>();
        Matcher matcher = FACTOR.matcher(formulaTag);
        while (matcher.find()) {
            // Spaces at the ends inside a bracket are trimmed, so "[ a ]" gives "a"; repeated
            // factors stay repeated, so "[a]*([b]+[a])" gives a, b, a.
            types.add(matcher.group(1).trim());
        }
        return types;
    }

    /**
     * @param metricType 预置类型编码
     * @return 对应的度量预置类型，未知编码为null
     */
    public static TemplateMetricType switchType(String metricType) {
        return ITypeEnum.getByNumber(metricType, TemplateMetricType.class);
    }
}
