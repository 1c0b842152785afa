/*
 * List plugin for auxiliary field settings. It tells the base filter plugin that the body-system
 * property is "bodysys", caches the user's body-system id filter for the edit form, and limits
 * rows to the authorised body systems.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Optional;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * @description: 补充字段设置列表插件
 */
public class AuxiliaryFieldsList extends FpmBaseFilterPlugin  {
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        // Only the first filter on a "bodysys" property is looked at.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysys")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            // The value is cached only for an exact "bodysys.id" filter, and the edit form reads
            // it when it presets a new record's body system.
            if ("bodysys.id".equals(property)) {
                this.getPageCache().put("AUXILIARY_LIST_MODEL_CASH_KEY", systemFilter.getValue().toString());
            }
        }
        // This restriction is added on every query, on top of any filter the user chose.
        qFilters.add(new QFilter("bodysys.id", "in", this.getAuthBodySystemIds()));
    }
}
