// Stand-in for the host platform's workflow configuration check (kd.bos): there is no workflow engine here.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    public static boolean canRunWorkflow() {
        return false;
    }
}
