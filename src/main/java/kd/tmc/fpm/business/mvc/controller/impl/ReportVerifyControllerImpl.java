/*
 * Finds which verification rules apply to a report and checks them against its plan amounts.
 * loadRule picks the system's enabled rules whose report types include the report's type, and
 * stores their ids on the check object. ruleCheck then takes the report either from the page's
 * serialized manager, with unsaved edits applied, or from storage, and evaluates each rule's two
 * expressions. Failed rules are collected. If any fail, the calling operation is cancelled and a
 * result dialog opens; if none fail, a success message is shown unless the check came from a
 * commit.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Verification rules (fpm_reportcheckrule) of a system: enabled rules apply to the report types they list (all when
 * none). A rule compares two expressions (leftexpress, rightexpress) with an operator (comparetype: &gt;, &gt;=, &lt;,
 * &lt;=, =, !=). An expression adds and subtracts terms: a number, or the number of a plan subject, which stands for the
 * report's plan amounts of that subject and the subjects below it. A failed rule reports its check effect (checkeffect:
 * REPORT warns, DISABLE forbids submitting).
 */
public class ReportVerifyControllerImpl implements IReportVerifyController {

    private static final String RULE = "fpm_reportcheckrule";

    private final IReportVerifyView view;

    private final ReportRepository repository = new ReportRepository();

    public ReportVerifyControllerImpl(IReportVerifyView view) {
        this.view = view;
    }

    /** The report the page shows (its first adjusted report, for a plan adjustment page). */
    private Long pageReportId;

    public ReportVerifyControllerImpl(IReportVerifyView view, Long reportId) {
        this(view);
        this.pageReportId = reportId;
    }

    @Override
    public List<ReportRuleCheckDTO> loadRule(ReportRuleCheckParamDTO checkParam) {
        List<ReportRuleCheckDTO> checks = new ArrayList<>();
        for (VerifyReport report : checkParam.getVerifyReports()) {
            ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
            checkDTO.setReportId(report.getReportId());
            checkDTO.setRecordId(report.getReportId());
            checkDTO.setReportNumber(report.getNumber());
            checkDTO.setOrgId(report.getOrgId());
            checkDTO.setOrgName(report.getOrgName());
            checkDTO.setSystemId(report.getSystemId());
            checkDTO.setReportTypeId(report.getReportTypeId());
            checkDTO.setReportPeriodId(report.getReportPeriodId());
            checkDTO.setReportPeriodName(report.getReportPeriodName());
            checkDTO.setTemplateType(report.getTemplateType());
            checkDTO.setDataSourceType(checkParam.getDataSourceType());
            checkDTO.setReportManagerJson(checkParam.getReportManagerJson());
            checkDTO.setFromCommit(checkParam.isFromCommit());
            checkDTO.setBatchCommit(checkParam.isBatchCommit());
            if (loadRule(checkDTO, null)) {
                checks.add(checkDTO);
            }
        }
        return checks;
    }

    @Override
    public boolean loadRule(ReportRuleCheckDTO checkDTO, IReportDataManagerV2 manager) {
        // A rule with an empty report type list applies to every type; the ids of the listed types
        // are read from fbasedataid.id.
        List<Long> ruleIds = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "id,reporttype",
                new QFilter("bodysys", "=", checkDTO.getSystemId()).and("enable", "=", "1").toArray())) {
            List<Long> types = new ArrayList<>();
            for (DynamicObject type : rule.getDynamicObjectCollection("reporttype")) {
                types.add(type.getLong("fbasedataid.id"));
            }
            if (types.isEmpty() || types.contains(checkDTO.getReportTypeId())) {
                ruleIds.add(rule.getLong("id"));
            }
        }
        checkDTO.setRuleIds(ruleIds);
        return !ruleIds.isEmpty();
    }

    @Override
    public void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        // A missing check or report ends the check silently, without a success message or a
        // cancel.
        if (checkDTO == null) {
            return;
        }
        Report report = report(checkDTO);
        if (report == null) {
            return;
        }
        FundPlanSystem system = repository.loadSystem(report.getSystemId());
        // The subject map is built once and shared by every rule's expressions.
        Map<String, Set<Long>> subjects = subjectsByNumber(system);
        List<ReportVerifyRuleNotifyDTO> failures = new ArrayList<>();
        for (Long ruleId : checkDTO.getRuleIds()) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
            // A rule that can no longer be loaded is skipped rather than counted as failed.
            if (rule == null) {
                continue;
            }
            BigDecimal left = evaluate(rule.getString("leftexpress"), report, subjects);
            BigDecimal right = evaluate(rule.getString("rightexpress"), report, subjects);
            if (compare(left, rule.getString("comparetype"), right)) {
                continue;
            }
            ReportVerifyRuleNotifyDTO notify = new ReportVerifyRuleNotifyDTO();
            notify.setReportNumber(checkDTO.getReportNumber() != null ? checkDTO.getReportNumber() : report.getNumber());
            notify.setOrgName(checkDTO.getOrgName());
            notify.setRuleId(ruleId);
            notify.setCheckResult(String.valueOf(false));
            // Any check effect other than DISABLE, including none, is reported as REPORT.
            notify.setCheckEffect(ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(rule.getString("checkeffect"))
                    ? ReportVerifyCheckEffectEnum.DISABLE : ReportVerifyCheckEffectEnum.REPORT);
            // toPlainString keeps results out of exponent form, so 1E+3 is shown as 1000.
            notify.setLeftExpressResult(left.toPlainString());
            notify.setRightExpressResult(right.toPlainString());
            notify.setReportOrgDimensionId(Collections.singletonList(report.getReportOrgId()));
            notify.setFromCommit(checkDTO.isFromCommit());
            notify.setBatchCommit(checkDTO.isBatchCommit());
            failures.add(notify);
        }
        if (failures.isEmpty()) {
            // With every rule passing, args is left untouched and the operation goes on.
            if (!checkDTO.isFromCommit()) {
                view.showSuccessMessage(ResManager.loadKDString("数据校验通过。", "ReportVerifyControllerImpl_0", "tmc-fpm-business"));
            }
            return;
        }
        if (args != null) {
            // Any failure cancels the operation, even a REPORT-only one; the dialog receives the
            // commit flags along with the failures as JSON.
            args.setCancel(true);
        }
        Map<String, String> parameter = new HashMap<>(4);
        parameter.put("fromCommit", String.valueOf(checkDTO.isFromCommit()));
        parameter.put("batchCommit", String.valueOf(checkDTO.isBatchCommit()));
        parameter.put("dataVerifyResult", JSON.toJSONString(failures));
        view.showVerifyResultDialog(parameter);
    }

    /** The report as the page shows it when the check carries the page's manager, else as stored. */
    private Report report(ReportRuleCheckDTO checkDTO) {
        if (checkDTO.getReportManagerJson() != null) {
            ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(checkDTO.getReportManagerJson(), ReportDataManagerV2.class);
            // The manager JSON is used only if it holds the same report. Deleted rows are removed,
            // and changed rows without an id are added, so new rows count before they are saved.
            if (manager != null && Objects.equals(manager.getReportId(), checkDTO.getReportId())) {
                Report report = manager.getReport();
                List<ReportData> all = new ArrayList<>(report.getReportDataList());
                all.removeIf(data -> data.getId() != null && manager.getDeletedDataIds().contains(data.getId()));
                all.addAll(manager.getChangedData().stream().filter(data -> data.getId() == null).collect(java.util.stream.Collectors.toList()));
                report.setReportDataList(all);
                return report;
            }
        }
        // Reads the stored report's system id first, because loadReport needs the loaded system.
        DynamicObject dy = QueryServiceHelper.queryOne("fpm_report", "bodysys.id", new QFilter("id", "=", checkDTO.getReportId()).toArray());
        return dy == null ? null : repository.loadReport(checkDTO.getReportId(), repository.loadSystem(dy.getLong("bodysys.id")));
    }

    /** Subject number to the ids of the subject and every subject below it. */
    private static Map<String, Set<Long>> subjectsByNumber(FundPlanSystem system) {
        Map<String, Set<Long>> subjects = new HashMap<>();
        system.getDimList().stream().filter(d -> d.getDimType() == DimensionType.SUBJECTS).forEach(dimension -> {
            for (DimMember member : dimension.getMemberList()) {
                Set<Long> ids = new HashSet<>();
                ids.add(member.getId());
                member.getAllChildMember().forEach(child -> ids.add(child.getId()));
                // When two subject members share a number, the one put last replaces the earlier
                // entry.
                subjects.put(member.getNumber(), ids);
            }
        });
        return subjects;
    }

    private static BigDecimal evaluate(String express, Report report, Map<String, Set<Long>> subjects) {
        BigDecimal result = BigDecimal.ZERO;
        if (express == null || express.trim().isEmpty()) {
            return result;
        }
        // Spaces are removed, and a final '+' is read past the end so the last term is counted. An
        // operator after a term applies that term, then sets the sign for the next one; a '-' with
        // no term before it flips the sign, and a lone '+' is ignored. For example, with A=500,
        // "A-100" gives 400 and "5--3" gives 8.
        String text = express.replace(" ", "");
        int sign = 1;
        StringBuilder term = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '+';
            if ((c == '+' || c == '-') && term.length() > 0) {
                BigDecimal value = termValue(term.toString(), report, subjects);
                result = sign > 0 ? result.add(value) : result.subtract(value);
                term.setLength(0);
                sign = c == '+' ? 1 : -1;
            } else if (c == '-') {
                sign = -sign;
            } else if (c != '+') {
                term.append(c);
            }
        }
        return result;
    }

    private static BigDecimal termValue(String term, Report report, Map<String, Set<Long>> subjects) {
        // A subject number wins over reading the term as a number, so a subject numbered "100" is
        // summed, not used as 100.
        Set<Long> ids = subjects.get(term);
        if (ids == null) {
            // A term that is neither a subject number nor a number makes new BigDecimal throw
            // NumberFormatException.
            return new BigDecimal(term);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (ReportData data : report.getReportDataList()) {
            Object subject = data.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Rows with no subject member or no plan amount add nothing.
            if (subject != null && ids.contains(Long.valueOf(subject.toString())) && data.getReportPlanAmt() != null) {
                sum = sum.add(data.getReportPlanAmt());
            }
        }
        return sum;
    }

    private static boolean compare(BigDecimal left, String operator, BigDecimal right) {
        int result = left.compareTo(right);
        // A null operator compares for equality, "<>" acts like "!=", and any unknown operator
        // also falls through to equality.
        switch (operator == null ? "=" : operator) {
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case "!=":
            case "<>":
                return result != 0;
            default:
                return result == 0;
        }
    }
}
