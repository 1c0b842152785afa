/*
 * Serializable holder for a page id together with the fund plan system and report template chosen
 * for it, kept together as one cached search context.
 */
package kd.tmc.fpm.formplugin.domain.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportSearchCache implements Serializable {
    private String pageId;

    /**
     * Java serialization of the whole object succeeds only if FundPlanSystem and ReportTemplate
     * are serializable too.
     */
    private FundPlanSystem system;

    private ReportTemplate template;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
