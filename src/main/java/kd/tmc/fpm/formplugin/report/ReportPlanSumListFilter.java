/*
 * Deprecated filter plugin that inherits all behaviour from FpmBaseFilterPlugin and declares only
 * a private model-id key.
 */
package kd.tmc.fpm.formplugin.report;

import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

@Deprecated
public class ReportPlanSumListFilter extends FpmBaseFilterPlugin {

    private static final String MODELID = "currModelId";

}
