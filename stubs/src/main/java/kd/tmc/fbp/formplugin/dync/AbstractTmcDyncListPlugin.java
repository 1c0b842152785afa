// Stand-in for the sibling module's list plug-in base of dynamic lists (kd.tmc.fbp): hands the host's filter panel init and search to the filterContainerInit / filterSearchClickEvent hooks.
package kd.tmc.fbp.formplugin.dync;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        filterSearchClickEvent(new SearchClickEvent(args.getSource(), args.getFilterValues()));
    }

    /** The filter panel is built; subclasses fill its columns. */
    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    /** The user searched on the filter panel. */
    public void filterSearchClickEvent(SearchClickEvent event) {
    }
}
