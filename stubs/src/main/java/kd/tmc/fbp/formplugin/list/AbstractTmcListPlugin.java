// Stand-in for the sibling module's list plug-in base (kd.tmc.fbp): the host's list plug-in base.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The primary key of the first ticked row; null when none is ticked. */
    protected Long getSelectedId() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() || rows.get(0).getPrimaryKeyValue() == null ? null : Long.valueOf(rows.get(0).getPrimaryKeyValue().toString());
    }
}
