// Stand-in for the host platform's form metadata cache (kd.bos): every bill lists in the default list form.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getListFormConfig(String billFormId) {
        return new FormConfig();
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setCaption(formId);
        return config;
    }
}
