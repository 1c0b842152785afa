/*
 * Drops parameters whose business date is earlier than the enable date of their report org member.
 * A first pass looks up the enable date for each distinct org id, and a second pass filters the
 * list in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 编报主体自启用日期（fpm_member.enabledate）起才受控：业务日期早于编报主体启用日期的参数剔除。
 */
public class ReportOrgEnableDatePostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList) {
        Map<Long, Date> enableDates = new HashMap<>(8);
        for (ControlExcuteServiceLogParamDTO param : paramList) {
            // computeIfAbsent caches by org, but a null enable date (no row, or an empty date) is
            // not stored, so that org is queried again for each of its parameters.
            enableDates.computeIfAbsent(param.getReportOrgId(), orgId -> {
                DynamicObject org = QueryServiceHelper.queryOne("fpm_member", "id,enabledate", new QFilter("id", "=", orgId).toArray());
                return org == null ? null : org.getDate("enabledate");
            });
        }
        paramList.removeIf(param -> {
            Date enableDate = enableDates.get(param.getReportOrgId());
            // A parameter with no enable date is kept, and so is one whose date equals the enable
            // date, since before is strict; the business date is read without a null check.
            return enableDate != null && param.getBizDate().before(enableDate);
        });
    }
}
