/*
 * Keeps two fixed, read-only field lists for loading plan report bills, returned through getters.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 计划编制单据（fpm_report）的字段标识。
 */
public class ReportProp {

    private static final List<String> BILL_HEAD_PROPS = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "name", "bodysys", "reportorg", "reportperiod", "reporttype", "informant",
            "currencyrange", "exratetable", "exchangeratedate", "templatebak", "parenttemplate",
            "billstatus", "planstatus", "zeroreport"));

    /**
     * Dotted names such as "exratetable.name" and "template.templatetype" read fields of
     * referenced objects.
     */
    private static final List<String> ADJUST_BILL_REPORT_CARD_PROPS = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "name", "exratetable.name", "exchangeratedate", "template.amountunit",
            "template.templatetype"));

    /**
     * @return 加载计划编制单据表头时使用的字段
     */
    public static List<String> getBillHeadProp() {
        // Both getters return the same shared unmodifiable list each time, so callers that need
        // extra fields must copy it first.
        return BILL_HEAD_PROPS;
    }

    /**
     * @return 计划调整单中原计划表卡片查询使用的字段
     */
    public static List<String> loadAdjustBillReportCardProps() {
        return ADJUST_BILL_REPORT_CARD_PROPS;
    }
}
