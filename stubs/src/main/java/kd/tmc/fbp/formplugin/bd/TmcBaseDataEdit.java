// Stand-in for the sibling module's base data edit plug-in base (kd.tmc.fbp): the host's base data plug-in base.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public abstract class TmcBaseDataEdit extends AbstractBasePlugIn {
}
