/*
 * Builds one sheet per requested plan report. Report ids are queried in bill-number order, and
 * each report is fully loaded to read its data rows. For each report, member columns are chosen
 * from the fields the rows actually use. Member ids are resolved to names in two entities, and a
 * header row is followed by one row per data row with its plan, locked and actual amounts.
 * headerOf() is shared with the execution-bias export.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;

/**
 * 计划编制表导出：每张报表一个工作表（以单据编号命名），每个数据行（maindimentry）一行：其维度成员名称（组织、科目、期间、币别、
 * 公司、结算方式、自定义维度1..3 中报表填了的）及计划、锁定、实际金额。
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {

    /** 数据行的维度成员字段 */
    private static final List<String> MEMBER_FIELDS = Arrays.asList("orgmem", "subjectmem", "periodmem", "currencymem",
            "companymem", "settletypemem", "extmem1", "extmem2", "extmem3");

    /**
     * Ids with no matching report are simply absent from the query, so they produce no sheet.
     */
    private final Set<Long> reportIds;

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected String getFileName() {
        return ResManager.loadKDString("资金计划表", "ReportPlanFormsExportImpl_0", "tmc-fpm-business") + ".xls";
    }

    @Override
    protected Map<String, List<List<Object>>> buildSheets() {
        Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
        for (DynamicObject idRow : QueryServiceHelper.query("fpm_report", "id", new QFilter("id", "in", reportIds).toArray(), "billno")) {
            // The id query fixes the sheet order, and this load reads each report's data-row
            // entries.
            DynamicObject report = BusinessDataServiceHelper.loadSingle(idRow.get("id"), "fpm_report");
            List<String> fields = new ArrayList<>();
            for (String field : MEMBER_FIELDS) {
                // A member field becomes a column only if at least one data row holds a non-zero
                // id in it.
                if (report.getDynamicObjectCollection("maindimentry").stream().anyMatch(row -> row.getLong(field) != 0L)) {
                    fields.add(field);
                }
            }
            Map<Long, String> names = new HashMap<>(16);
            // Ids are collected for every row and chosen field, zeros included; a zero id matches
            // no member and shows as blank.
            List<Object> memberIds = new ArrayList<>();
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                fields.forEach(field -> memberIds.add(row.getLong(field)));
            }
            // A name found in fpm_membersubject overwrites one with the same id from fpm_member,
            // since it is queried second.
            for (String entity : Arrays.asList("fpm_member", "fpm_membersubject")) {
                for (DynamicObject member : QueryServiceHelper.query(entity, "id,name", new QFilter("id", "in", memberIds).toArray())) {
                    names.put(member.getLong("id"), member.getString("name"));
                }
            }
            List<List<Object>> rows = new ArrayList<>();
            List<Object> header = new ArrayList<>();
            for (String field : fields) {
                header.add(headerOf(field));
            }
            header.add(ResManager.loadKDString("计划金额", "ReportPlanFormsExportImpl_2", "tmc-fpm-business"));
            header.add(ResManager.loadKDString("锁定金额", "ReportPlanFormsExportImpl_3", "tmc-fpm-business"));
            header.add(ResManager.loadKDString("实际金额", "ReportPlanFormsExportImpl_4", "tmc-fpm-business"));
            rows.add(header);
            // Cells follow the header's order: chosen member names, then the plan, locked and
            // actual amounts.
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                List<Object> cells = new ArrayList<>();
                fields.forEach(field -> cells.add(names.get(row.getLong(field))));
                cells.add(amount(row, "planamt"));
                cells.add(amount(row, "lockamt"));
                cells.add(amount(row, "realamt"));
                rows.add(cells);
            }
            // A repeated bill number would replace the earlier sheet's rows under the same key.
            sheets.put(report.getString("billno"), rows);
        }
        return sheets;
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        // Checks the raw value, so an unset amount exports as 0 rather than as a blank cell.
        return row.get(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
    }

    /**
     * Maps a member field to its column label. Every field other than the first six falls to the
     * default case, which appends the text after "extmem" to the custom-dimension label. For
     * example, "extmem2" gets the label followed by "2".
     */
    static String headerOf(String field) {
        switch (field) {
            case "orgmem":
                return ResManager.loadKDString("编报主体", "ReportPlanFormsExportImpl_5", "tmc-fpm-business");
            case "subjectmem":
                return ResManager.loadKDString("计划科目", "ReportPlanFormsExportImpl_6", "tmc-fpm-business");
            case "periodmem":
                return ResManager.loadKDString("期间", "ReportPlanFormsExportImpl_7", "tmc-fpm-business");
            case "currencymem":
                return ResManager.loadKDString("币别", "ReportPlanFormsExportImpl_8", "tmc-fpm-business");
            case "companymem":
                return ResManager.loadKDString("公司", "ReportPlanFormsExportImpl_9", "tmc-fpm-business");
            case "settletypemem":
                return ResManager.loadKDString("结算方式", "ReportPlanFormsExportImpl_10", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("自定义维度", "ReportPlanFormsExportImpl_11", "tmc-fpm-business") + field.substring("extmem".length());
        }
    }
}
