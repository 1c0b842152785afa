/*
 * Finds the collection bills (fpm_inoutcollect) that fed a report: bills whose entry names the
 * report id, narrowed to the orgs of the given report data when any are present. It returns them
 * as distinct ids in id order, always wrapped as success.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;

/**
 * A collection bill is a source of a report when one of its entry rows names the report (entry_relateplanreportid);
 * the entry row's org (entry_reportorg) tells which org's data it fed.
 */
public class ReportDataBizServiceImpl implements IReportDataBizService {

    @Override
    public FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam param) {
        QFilter filter = new QFilter("entryentity.entry_relateplanreportid", "=", param.getReportId());
        // LinkedHashSet drops repeated orgs and keeps first-seen order for the in filter.
        Set<Object> orgIds = new LinkedHashSet<>();
        for (ReportData data : param.getReportDataList()) {
            // Report data with no org dimension value gives the null default and adds nothing.
            Object org = data.getDimValByDimType(DimensionType.ORG, null);
            if (org != null) {
                orgIds.add(org);
            }
        }
        // When no org was found, no org condition is added, so every bill naming the report is
        // returned rather than none.
        if (!orgIds.isEmpty()) {
            filter.and("entryentity.entry_reportorg", "in", new ArrayList<>(orgIds));
        }
        // The set keeps each bill id once, in the id order of the query.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query("fpm_inoutcollect", "id", filter.toArray(), "id")) {
            ids.add(bill.getLong("id"));
        }
        return FpmOperateResult.success(new ArrayList<>(ids));
    }
}
