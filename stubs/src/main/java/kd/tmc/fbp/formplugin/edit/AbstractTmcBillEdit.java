// Stand-in for the sibling module's bill form plug-in base (kd.tmc.fbp): the host's form plug-in base.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractTmcBillEdit extends AbstractFormPlugin {
}
