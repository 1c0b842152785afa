/*
 * Runs as a scheduled task that exports fill-in templates for the reports whose ids arrive as one
 * comma-separated string, then feeds the outcome back to the page that started the task.
 */
package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportTemplateFormsExportImpl;

/**
 * 导出计划编制表的填报模板（参数 ids：逗号分隔的报表id），结果（success，成功时 taskinfo 为下载地址，失败时 error 为原因）
 * 反馈给调度发起页面。
 */
public class ReportTemplateExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        // Each piece is trimmed and empty pieces are dropped, so "1, 2,,3" gives [1, 2, 3]; any
        // other non-numeric piece makes Long.valueOf throw.
        List<Long> ids = Arrays.stream(String.valueOf(params.get("ids")).split(",")).map(String::trim)
                .filter(id -> !id.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
        Tuple<Boolean, String> exported = new ReportTemplateFormsExportImpl(ids).export();
        result.put("success", exported.item1);
        // item2 goes under taskinfo on success and under error otherwise, so the page reads only
        // one of the two keys.
        result.put(exported.item1 ? "taskinfo" : "error", exported.item2);
        feedbackCustomdata(result);
    }
}
