// Stand-in for the sibling module's bill list plug-in base (kd.tmc.fbp): a list plug-in that reads the ids of the ticked rows.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {

    /** The primary keys of the ticked list rows. */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        return ids;
    }
}
