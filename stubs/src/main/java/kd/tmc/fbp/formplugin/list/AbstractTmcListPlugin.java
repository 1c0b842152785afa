// Stand-in for the sibling module's list plug-in base (kd.tmc.fbp): the host's list plug-in base.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
}
