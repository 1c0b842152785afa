package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A page the module's controllers talk to: it shows their messages.
 */
public interface IFpmFormView {

    Log logger = LogFactory.getLog(IFpmFormView.class);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);
}
