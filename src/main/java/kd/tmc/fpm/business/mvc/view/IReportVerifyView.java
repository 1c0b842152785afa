package kd.tmc.fpm.business.mvc.view;

import java.util.Map;

/**
 * A page whose report data is checked against the verification rules.
 */
public interface IReportVerifyView extends IFpmFormView {

    /** Shows the rule results (fpm_reportrulechecknotify) with these parameters. */
    void showVerifyResultDialog(Map<String, String> customShowParameter);
}
