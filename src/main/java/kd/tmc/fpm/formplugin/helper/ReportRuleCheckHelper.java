/*
 * Builds the report rule-check DTOs that the verify controller should run for plain reports,
 * summary plans and adjustment plans. Upstream summary and adjustment records list their report
 * ids in "originalreportids", and getReportIdMap turns them into a map from report id to record.
 * One path queries fpm_report and builds a DTO per report, keeping those for which the
 * two-argument loadRule returns true. The other path loads VerifyReports and lets the controller
 * build the DTOs, then replaces their report ids with the upstream record ids.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;

public class ReportRuleCheckHelper {
    public static List<ReportRuleCheckDTO> initRuleCheckDTO(List<VerifyReport> verifyReports,
                                                                            IReportVerifyController verifyController,
                                                                            String reportManagerJson,
                                                                            boolean isBatchCommit,
                                                                            boolean isFromCommit) {
        // Plain reports need no upstream lookup; the controller builds the DTO list straight from
        // the given VerifyReports under the REPORT source type.
        ReportRuleCheckParamDTO checkParam = new ReportRuleCheckParamDTO(ReportDataSourceType.REPORT,
                isFromCommit, isBatchCommit).setVerifyReports(verifyReports)
                .setReportManagerJson(reportManagerJson);
        return verifyController.loadRule(checkParam);
    }


    public static List<ReportRuleCheckDTO> initRuleCheckDTOForSumPlan(Collection<DynamicObject> planSumList,
                                                                               IReportVerifyController verifyController,
                                                                               String reportManagerJson,
                                                                               boolean isBatchCommit,
                                                                               boolean isFromCommit) {
        Map<Long, DynamicObject> planSumMap = getReportIdMap(planSumList, "originalreportids");
        if (planSumMap.isEmpty()) {
            return Collections.emptyList();
        }
        // Each report id in the map becomes its own DTO, so a summary plan listing several reports
        // yields several DTOs with the same record id.
        return getReportRuleCheckDTOs(verifyController, ReportDataSourceType.REPORT_SUM, reportManagerJson, isBatchCommit, isFromCommit, planSumMap);
    }

    private static List<ReportRuleCheckDTO> getReportRuleCheckDTOs(IReportVerifyController verifyController, ReportDataSourceType dataSourceType, String reportManagerJson,
                                                                   boolean isBatchCommit, boolean isFromCommit, Map<Long, DynamicObject> planSumMap) {
        List<ReportRuleCheckDTO> result = new ArrayList<>(planSumMap.size());
        // Only reports that exist in fpm_report come back, so ids with no report row produce no
        // DTO.
        QFilter qFilter = new QFilter("id", "in", planSumMap.keySet());

        DynamicObjectCollection reportObjs = QueryServiceHelper.query("fpm_report",
                "id,bodysys.id,template.reporttype",
                qFilter.toArray());

        for (DynamicObject reportObj : reportObjs) {
            long reportId = reportObj.getLong("id");
            DynamicObject planSum = planSumMap.get(reportId);
            if (planSum == null) {
                continue;
            }

            ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
            checkDTO.setReportId(reportId);
            // Org, report type and period come from the upstream record, while the system id and
            // template type come from the report row queried above.
            checkDTO.setRecordId(planSum.getLong("id"));
            checkDTO.setOrgId(planSum.getLong("reportorg.id"));
            checkDTO.setOrgName(planSum.getString("reportorg.name"));
            checkDTO.setReportTypeId(planSum.getLong("reporttype.id"));
            checkDTO.setReportPeriodId(planSum.getLong("reportperiod.id"));
            checkDTO.setReportPeriodName(planSum.getString("reportperiod.name"));
            checkDTO.setDataSourceType(dataSourceType);
            checkDTO.setReportManagerJson(reportManagerJson);
            checkDTO.setFromCommit(isFromCommit);
            checkDTO.setBatchCommit(isBatchCommit);
            checkDTO.setSystemId(reportObj.getLong("bodysys.id"));
            checkDTO.setTemplateType(reportObj.getString("template.reporttype"));
            result.add(checkDTO);
        }

        // Passing null as the second argument makes the controller decide per DTO whether rules
        // apply. Only DTOs for which it returns true are kept.
        return result.stream().filter(item -> verifyController.loadRule(item, null)).collect(Collectors.toList());
    }

    private static List<ReportRuleCheckDTO> initRuleCheckDTO2(Collection<DynamicObject> reportList,
                                                                          IReportVerifyController verifyController,
                                                                          String reportManagerJson,
                                                                          boolean isBatchCommit,
                                                                          boolean isFromCommit,
                                                                          ReportDataSourceType dataSourceType) {
        String origReportIdProp = null;
        // Both supported source types read the same property. Any other type returns an empty,
        // immutable list without querying anything.
        switch (dataSourceType) {
            case REPORT_SUM:
                origReportIdProp = "originalreportids";
                break;
            case REPORT_PLAN_CHANGE:
                origReportIdProp = "originalreportids";
                break;
            default:
                return Collections.emptyList();
        }

        Map<Long, DynamicObject> reportIdMap = getReportIdMap(reportList, origReportIdProp);
        if (reportIdMap.isEmpty()) {
            return Collections.emptyList();
        }

        // Verify data is loaded for every report id collected from the upstream records.
        List<VerifyReport> verifyReports = new ReportRepository().getReportForVerifyRule(reportIdMap.keySet());

        ReportRuleCheckParamDTO checkParam = new ReportRuleCheckParamDTO(dataSourceType, isFromCommit, isBatchCommit)
                .setReportManagerJson(reportManagerJson)
                .setVerifyReports(verifyReports);
        List<ReportRuleCheckDTO> checkDTOS = verifyController.loadRule(checkParam);

        for (ReportRuleCheckDTO checkDTO : checkDTOS) {
            // 使用上游记录的id作为报表id
            checkDTO.setReportId(reportIdMap.get(checkDTO.getReportId()).getLong("id"));
        }
        return checkDTOS;
    }

    /**
     * key:报表id value上游记录(调整方案/汇总方案)
     */
    private static Map<Long, DynamicObject> getReportIdMap(Collection<DynamicObject> reportList, String origReportIdProp) {
        Map<Long, DynamicObject> reportIdMap = new HashMap<>(10);

        // Records with an empty id list are dropped before splitting. Reassigning the parameter
        // leaves the caller's collection untouched.
        reportList = reportList.stream().filter(d -> !EmptyUtil.isEmpty(d.getString(origReportIdProp))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportList)) {
            return reportIdMap;
        }

        for (DynamicObject planAdjust : reportList) {
            for (String reportId : planAdjust.getString(origReportIdProp).split(",")) {
                // "101,102" maps both 101 and 102 to this record. If two records list the same id,
                // the later one wins, and text such as " 102" with a space makes parseLong throw.
                reportIdMap.put(Long.parseLong(reportId), planAdjust);
            }
        }
        return reportIdMap;
    }

    public static List<ReportRuleCheckDTO> initRuleCheckDTOForSumPlan2(Collection<DynamicObject> planSumList,
                                                                                   IReportVerifyController verifyController,
                                                                                   String reportManagerJson,
                                                                                   boolean isBatchCommit,
                                                                                   boolean isFromCommit) {
        // This takes the VerifyReport path with REPORT_SUM and returns DTOs whose report id is the
        // summary record id.
        return initRuleCheckDTO2(planSumList, verifyController, reportManagerJson, isBatchCommit, isFromCommit, ReportDataSourceType.REPORT_SUM);
    }


    public static List<ReportRuleCheckDTO> initRuleCheckDTOForAdjustPlan(Collection<DynamicObject> planAdjustList,
                                                                                     IReportVerifyController verifyController,
                                                                                     String reportManagerJson,
                                                                                     boolean isBatchCommit,
                                                                                     boolean isFromCommit) {
        // With no report ids this returns a mutable empty list, unlike the summary variant, which
        // returns an immutable one.
        List<ReportRuleCheckDTO> result = new ArrayList<>();
        Map<Long, DynamicObject> planAdjustMap = getReportIdMap(planAdjustList, "originalreportids");
        if (planAdjustMap.isEmpty()) {
            return result;
        }

        return getReportRuleCheckDTOs(verifyController, ReportDataSourceType.REPORT_PLAN_CHANGE,
                reportManagerJson, isBatchCommit, isFromCommit, planAdjustMap);
    }

    public static List<ReportRuleCheckDTO> initRuleCheckDTOForAdjustPlan2(Collection<DynamicObject> planAdjustList,
                                                                                      IReportVerifyController verifyController,
                                                                                      String reportManagerJson,
                                                                                      boolean isBatchCommit,
                                                                                      boolean isFromCommit) {
        // This takes the VerifyReport path with REPORT_PLAN_CHANGE, so each DTO's report id
        // becomes the adjustment record id.
        return initRuleCheckDTO2(planAdjustList, verifyController, reportManagerJson, isBatchCommit, isFromCommit, ReportDataSourceType.REPORT_PLAN_CHANGE);
    }
}
