/*
 * Drives the repulse opinion dialog through the host runner: a first OK with an empty text area
 * must only raise a tip, and a second OK after the opinion is entered must return the text to the
 * parent and close.
 */
package kd.tmc.fpm.formplugin.repulse;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class RepulseOpinionPluginEditTest {

    @Test
    public void emptyOpinionKeepsDialogThenOpinionReturnsToParent() throws Exception {
        List<String> out = HostRunner.run("{'form':{'formId':'fpm_repulseopinion',"
                + "'plugins':['kd.tmc.fpm.formplugin.repulse.RepulseOpinionPluginEdit'],'data':{'textareafield':''}},"
                + "'actions':[{'do':'click','key':'btnok'},{'do':'set','field':'textareafield','value':'请核对'},"
                + "{'do':'click','key':'btnok'}]}");
        // Filtering on the "view:" prefix fixes the exact count and order of view calls.
        assertEquals(Arrays.asList("view: tip 请录入打回意见。", "view: returnDataToParent 请核对", "view: close"),
                out.stream().filter(l -> l.startsWith("view:")).collect(java.util.stream.Collectors.toList()));
    }
}
