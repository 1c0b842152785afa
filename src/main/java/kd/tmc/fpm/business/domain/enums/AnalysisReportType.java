/*
 * Lists analysis report types by their stored code, with tests for the synthesis and
 * execution-analysis kinds and a lookup from code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 分析报表类型。
 */
public enum AnalysisReportType {

    /** 资金头寸表 */
    POSITION("position"),
    /** 计划执行分析 */
    PLANEXECANALYS("planexecanalys"),
    /** 联查多维分析 */
    LINK_SEARCH_ANALYSE("linksearchanalyse"),
    /** 综合分析 */
    SYNTHESIS("synthesis");

    private final String number;

    AnalysisReportType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Only SYNTHESIS answers true; LINK_SEARCH_ANALYSE and the rest do not.
     */
    public boolean isSynthesisAnalysis() {
        return this == SYNTHESIS;
    }

    public boolean isExecuteAnalysis() {
        return this == PLANEXECANALYS;
    }

    /**
     * @param number 编码
     * @return 编码对应的类型，未找到时返回 null
     */
    public static AnalysisReportType getByNumber(String number) {
        for (AnalysisReportType type : values()) {
            // Codes compare case-sensitively; an unknown or null code gives null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
