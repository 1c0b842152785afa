// Stand-in for the host platform's plug-in proxy of a view (kd.bos): finds a plug-in of the view by its class name.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
