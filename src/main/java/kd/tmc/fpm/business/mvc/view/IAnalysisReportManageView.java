/*
 * Callbacks the analysis report controller calls on its page: drawing the query and statistics
 * sheets, setting up from the template, rebuilding the spread and showing messages. The page id
 * comes from the page cache.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 分析报表界面：分析报表控制器加载后回调。
 */
public interface IAnalysisReportManageView {

    /** 绘制查询出的分析报表；无数据时为 null。 */
    void refreshBook(Book book);

    /** 绘制汇总方案的统计分析表；无数据时为 null。 */
    void refreshAnalysisBook(Book book);

    /** 统计分析模板加载后初始化界面；模板不存在时为 null。 */
    void initAnalysisTpl(ReportTemplate template);

    void rebuildSpreadJs(String json);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    IPageCache getCache();

    /**
     * @return 页面id（页面缓存所属的页面）
     */
    default String getPageId() {
        // The default reads the id from getCache, so an implementation only has to supply the
        // cache.
        return getCache().getPageId();
    }
}
