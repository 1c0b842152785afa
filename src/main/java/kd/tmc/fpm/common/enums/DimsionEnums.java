/*
 * Describes each dimension type of a plan system by its number, display name, member entity and
 * import form. Subjects keep their members in fpm_membersubject; every other type uses fpm_member.
 * Lookup by number falls back to the custom type, so it returns null only for a blank number.
 */
package kd.tmc.fpm.common.enums;

/**
 * 体系的维度类型。编码即 fpm_member.dimtype 与 fpm_dimension.basedata 的取值，
 * metadata 为成员的实体标识，importMatedata 为成员系统导入的表单标识。
 */
public enum DimsionEnums {

    ORG("Org", "编报主体", "fpm_member", "fpm_orgsysimport"),
    PERIOD("Period", "期间", "fpm_member", "fpm_periodsysimport"),
    CURRENCY("Currency", "币别", "fpm_member", "fpm_currencysysimport"),
    COMPANY("Company", "公司", "fpm_member", "fpm_companysysimport"),
    SETLTMENT("Settlement", "结算方式", "fpm_member", "fpm_settlementsysimport"),
    SUBJECT("Subjects", "计划科目", "fpm_membersubject", "fpm_subjectsysimport"),
    METRIC("Metric", "度量", "fpm_member", "fpm_metricsysimport"),
    CUSTOM("Custom", "自定义维度", "fpm_member", "fpm_customsysimport");

    private final String number;
    private final String name;
    private final String metadata;
    private final String importMatedata;

    DimsionEnums(String number, String name, String metadata, String importMatedata) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
        this.importMatedata = importMatedata;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getImportMatedata() {
        return importMatedata;
    }

    /**
     * 按编码查找维度类型，不区分大小写。自定义维度的编码由用户定义，因此非空且不属于预置维度的编码都视为 {@link #CUSTOM}。
     *
     * @param number 编码
     * @return 维度类型，编码为空时返回 null
     */
    public static DimsionEnums getDimsionByNumber(String number) {
        // Null, empty and whitespace-only numbers are rejected first, so the CUSTOM fallback below
        // never receives them.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        for (DimsionEnums item : values()) {
            // Matching ignores case, so "org", "Org" and "ORG" all resolve to ORG.
            if (item.number.equalsIgnoreCase(number)) {
                return item;
            }
        }
        // Any other non-blank number, such as a user-defined one, becomes CUSTOM; a misspelt
        // preset number also ends up here.
        return CUSTOM;
    }
}
