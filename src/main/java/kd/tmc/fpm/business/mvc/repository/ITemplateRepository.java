package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 模板的读写（fpm_template）。
 */
public interface ITemplateRepository {

    /** @return 模板，不存在时为null */
    ReportTemplate load(Long templateId);

    /** 保存模板，新模板得到id */
    void save(ReportTemplate template);

    /** @return 报表引用的模板备份（fpm_template_bak，与模板同字段），不存在时为null */
    ReportTemplate loadTemplateBak(Long templateBakId);
}
