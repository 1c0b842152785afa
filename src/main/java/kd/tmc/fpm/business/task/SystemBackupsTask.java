/*
 * Copies a system, with its dimensions and members, into a new system. It exports the system to
 * plain maps through SystemExportTask.exportSystem and creates it again through
 * SystemImportTask.importSystem under a new number and name. The new number is the old one plus
 * "_BAK" and a sequence number one above the highest existing backup, and the outcome goes back to
 * the calling page.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系备份调度任务：复制体系及其维度、成员为新体系（编码加 “_BAKn”，名称加 “(备份)”），
 * 结果（success、errorMessage 列表）反馈给调度发起页面。
 */
public class SystemBackupsTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        Object systemId = params.get("systemId");
        Map<String, Object> data = SystemExportTask.exportSystem(systemId);
        // An unknown system ends the task early with success false and a one-entry error list,
        // before any query or save runs.
        if (data == null) {
            List<String> errors = new ArrayList<>(1);
            errors.add("体系不存在：" + systemId);
            result.put("success", false);
            result.put("errorMessage", errors);
            feedbackCustomdata(result);
            return;
        }
        Map<?, ?> system = (Map<?, ?>) ((List<?>) data.get("fpm_bodysysmanage")).get(0);
        String number = (String) system.get("number");
        int backups = 0;
        for (kd.bos.dataentity.entity.DynamicObject backup : QueryServiceHelper.query("fpm_bodysysmanage", "number",
                new QFilter[]{new QFilter("number", "like", number + "_BAK%")})) {
            // the next backup takes the number after the highest one, so a deleted backup's number is not repeated
            String suffix = backup.getString("number").substring(number.length() + 4);
            backups = suffix.matches("\\d{1,9}") ? Math.max(backups, Integer.parseInt(suffix)) : backups;
        }
        SystemImportTask.importSystem(data, number + "_BAK" + (backups + 1), system.get("name") + "(备份)");
        result.put("success", true);
        feedbackCustomdata(result);
    }
}
