/*
 * Checks the match-rule list in the shared scene: the rows and cached system after filtering, the
 * guard that cancels new when no system filter is set, and the control-config operation that opens
 * the timing list for the chosen system.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MatchRuleListTest {

    private static List<String> run(String actions) throws Exception {
        // The key "-" puts "[3, 1]" under a params name that these assertions never use. The
        // chosen system is still cached under the match-rule key.
        return FpmBaseFilterPluginTest.runList("MatchRuleList", "fpm_matchrule", "-", actions);
    }

    @Test
    public void listKeepsToAuthorisedModelsAndRemembersChosenSystem() throws Exception {
        List<String> out = run("{'do':'filter','filters':[['bodysys.id','=','3']]},{'do':'cache'}");
        assertTrue(out.contains("filter rows [73]"));
        assertTrue(out.get(out.size() - 2).endsWith("MATCH_RULE_BODY_SYS_ID_KEY=3}"));
    }

    @Test
    public void newNeedsSystemFilter() throws Exception {
        List<String> out = run("{'do':'filter'},{'do':'operate','key':'new'}");
        assertTrue(out.contains("view: tip 请选择体系过滤条件。"));
        assertTrue(out.contains("view: operation new cancelled"));
    }

    @Test
    public void controlConfigOpensTimingListOfChosenSystem() throws Exception {
        // The opened timing list gets the chosen system 3 under the match-rule key, the same key
        // ExecuteTimeListTest reads its opener's list from. The operation itself ends cancelled.
        List<String> out = run("{'do':'filter','filters':[['bodysys.id','=','3']]},{'do':'operate','key':'controlconfig'}");
        assertTrue(out.contains("view: showForm null status=ADDNEW show=MainNewTabPage params={MATCH_RULE_BODY_SYS_ID_KEY=3} bill=fpm_executetime filters=[]"));
        assertTrue(out.contains("view: operation controlconfig cancelled"));
    }
}
