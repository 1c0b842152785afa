/*
 * Declares the calls through which template data is pushed to the template design page: base
 * information, page, row, column and layout dimensions, account settings, a preview of the
 * template as a book, hidden rows and result messages. The row, column and account setting calls
 * do nothing unless an implementing view overrides them.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 模板设计界面：模板管理控制器把模板数据推送到界面。
 */
public interface ITemplateManageView {

    void updateBaseInfo(ReportTemplate template);

    void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList);

    void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template);

    /** 明细模板的行维度 */
    default void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
    }

    /** 明细模板的列维度 */
    default void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
    }

    /**
     * Does nothing by default, so a view that has no account settings area need not implement it.
     */
    default void updateAccountSetting(ReportTemplate template) {
    }

    /** 预览模板，无数据时为null */
    void updateReport(Book book);

    /**
     * Takes row indexes as a set, so each row is passed at most once.
     */
    void hideRows(Set<Integer> rows);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMsg);

    IPageCache getCache();
}
