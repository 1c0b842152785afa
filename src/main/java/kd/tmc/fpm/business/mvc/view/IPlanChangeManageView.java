/*
 * Plan change page callbacks on top of the shared message methods of IFpmFormView: page id and
 * cache access, the adjustment settings, full redraws, updates of single cells, page dimension
 * display and warnings.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划调整单页面：计划调整控制器加载、编辑后回调。
 */
public interface IPlanChangeManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /** 调整参照、明细期间及是否只显示调整项。 */
    PlanChangeHeader getReferIndex();

    /** 绘制调整表；没有可显示的报表时为 null。 */
    void refreshBook(Book book);

    /**
     * Updates only the given cells, unlike refreshBook, which redraws the whole sheet.
     */
    void updateCell(List<Cell> cells);

    /** 显示报表页面维度所选成员；isChange 时不触发值改变事件。 */
    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    void showWarnMessage(String warnMessage);
}
