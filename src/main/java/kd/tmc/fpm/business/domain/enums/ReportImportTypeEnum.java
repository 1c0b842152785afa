/*
 * Holds the string code of each import mode, so callers store or compare "single" or "batch"
 * through getCode.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划表数据导入方式。
 */
public enum ReportImportTypeEnum {

    /** 单张导入 */
    IMPORT_SINGLE("single"),
    /** 批量导入 */
    IMPORT_BATCH("batch");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
