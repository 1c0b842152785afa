package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

/**
 * A plan report template (fpm_template).
 */
public class ReportTemplate implements Serializable {
}
