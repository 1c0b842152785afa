/*
 * Declares the template management operations: create a template from base info or by copying an
 * existing one, load, save and release it, change its base info or dimension layout, and refresh
 * the report preview for a chosen report type.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

/**
 * 模板管理：新建、复制、加载、保存、发布模板，调整基本信息和维度布局，并刷新预览。
 */
public interface ITemplateManageController {

    void newTemplate(TemplateBaseInfo baseInfo);

    void copyTemplate(Long templateId);

    void loadTemplate(Long templateId);

    void refreshReport(ReportTemplate template, Long reportTypeId);

    void saveTemplate(ReportTemplate template);

    void releaseTemplate(ReportTemplate template);

    void updateBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo);

    void updateDimLayout(ReportTemplate template, TemplateLayout layout);
}
