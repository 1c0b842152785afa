package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a link-search type shows in the link-search host (fpm_linksubreport) for one bill it opens.
 */
public interface LinkSearchSubParam {

    /**
     * The caption of the tab the bill opens in.
     */
    String getFormCaption(DynamicObject report);
}
