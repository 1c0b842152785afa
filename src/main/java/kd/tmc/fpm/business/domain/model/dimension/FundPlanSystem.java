package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

/**
 * A fund plan system (fpm_bodysysmanage) with its dimensions.
 */
public class FundPlanSystem implements Serializable {
}
