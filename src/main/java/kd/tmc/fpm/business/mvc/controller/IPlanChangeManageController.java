/*
 * Declares the operations of a plan adjustment page's controller: loading a report for an
 * adjustment, optionally for chosen page members, taking edited or copied cells, deleting rows,
 * saving and releasing.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划调整单控制器：加载所调整的报表及其调整额，编辑调整额并保存到调整单。
 */
public interface IPlanChangeManageController {

    void load(Long adjustId, Long reportId, String pageId);

    /** 按所选页面维度成员加载。 */
    void load(Long adjustId, Long reportId, List<Long> pageDimMemberIds, String pageId);

    /** 编辑的单元格（调整金额）。 */
    void update(List<Cell> cells);

    /** 复制到控件单元格的值。 */
    void copy(List<Cell> cells);

    void deleteRows(AskExecuteEvent event);

    /** 保存调整单表头及本页的调整额。 */
    void save(PlanChangeRecord record);

    /**
     * Frees what the page holds for the adjustment.
     */
    void release();
}
