/*
 * Adds a subclass's filters to an F7 selection before it opens. beforeF7Select calls
 * getCustomQFilter and adds each filter of the result to the event. Subclasses build that result
 * with the builder from qFilterResultBuilder.
 */
package kd.tmc.fpm.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * F7过滤监听基类：子类给出自定义过滤条件，打开F7前加到列表上
 */
public abstract class TmcBaseBeforeF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilterResult result = getCustomQFilter(beforeF7SelectEvent);
        // Nothing is added when the subclass returns null or the event is cancelled, including a
        // cancel made inside getCustomQFilter.
        if (result == null || beforeF7SelectEvent.isCancel()) {
            return;
        }
        for (QFilter qFilter : result.getQFilters()) {
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * @return 自定义过滤条件；取消时为null
     */
    protected abstract QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent);

    protected QFilterResultBuilder qFilterResultBuilder() {
        return new QFilterResultBuilder();
    }

    /**
     * 自定义过滤条件
     */
    public static class QFilterResult {

        private final List<QFilter> qFilters;

        QFilterResult(List<QFilter> qFilters) {
            this.qFilters = qFilters;
        }

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }

    public static class QFilterResultBuilder {

        private final List<QFilter> qFilters = new ArrayList<>();

        /**
         * Null filters are dropped, so an optional condition can be passed in without a check.
         */
        public QFilterResultBuilder qFilter(QFilter qFilter) {
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
            return this;
        }

        /**
         * The result keeps the builder's own list, so filters added after build also show in that
         * result.
         */
        public QFilterResult build() {
            return new QFilterResult(qFilters);
        }
    }
}
