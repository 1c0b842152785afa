/*
 * Dialog that collects a send-back opinion. When OK is clicked, the text in textareafield must be
 * non-empty; the text is then returned to the parent view and the dialog closes.
 */
package kd.tmc.fpm.formplugin.repulse;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class RepulseOpinionPluginEdit extends AbstractFormPlugin {

    private static final String BTNOK="btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the OK button never reach click().
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()){
            case BTNOK:{
                //读取打回意见
                Object textareafield = this.getModel().getValue("textareafield");
                // Empty text shows a tip and returns early, so the dialog stays open for the user
                // to enter an opinion.
                if (StringUtils.isEmpty(textareafield.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("请录入打回意见。", "RepulseOpinionPluginEdit_0", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
                // The raw field value is handed to the parent before closing, so the parent
                // receives it when this dialog closes.
                this.getView().returnDataToParent(textareafield);
                this.getView().close();
            }
            default:break;
        }
    }
}
