package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * Reading and writing plan reports (fpm_report).
 */
public interface IReportRepository {

    /**
     * @return the reports as the verification rules see them, in id order; missing ids are left out
     */
    List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds);

    /**
     * @param reportIds the reports
     * @param option    what to load besides the header (template, period members, report period type)
     * @return the reports found
     */
    List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<ReportLoadOption> option);

    /**
     * What loadSimpleReport loads besides a report's header.
     */
    class ReportLoadOption {

        private boolean needTemplate;
        private boolean needPeriodMember;
        private boolean needReportPeriodType;

        public boolean isNeedTemplate() {
            return needTemplate;
        }

        public void setNeedTemplate(boolean needTemplate) {
            this.needTemplate = needTemplate;
        }

        public boolean isNeedPeriodMember() {
            return needPeriodMember;
        }

        public void setNeedPeriodMember(boolean needPeriodMember) {
            this.needPeriodMember = needPeriodMember;
        }

        public boolean isNeedReportPeriodType() {
            return needReportPeriodType;
        }

        public void setNeedReportPeriodType(boolean needReportPeriodType) {
            this.needReportPeriodType = needReportPeriodType;
        }
    }
}
