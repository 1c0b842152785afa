/*
 * Tests the message recipient dialog. radiogroupfield '1' selects a user group, and any other
 * value selects a single user. On btnok the dialog returns the recipient ids to the parent
 * together with the reportperiod and declaredeadline parameters, then closes. A missing choice
 * shows an error instead.
 */
package kd.tmc.fpm.formplugin.message;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class MessageInformPluginEditTest {

    /**
     * Group 7 is of types 1 and 2 and lists user 11 twice plus user 12. Group 8 is of type 12.
     * User 12 is disabled.
     */
    private static final String STORE = "'store':{'fbd_usergroup':[{'id':7,'grouptype':',1,2,','entryentity':"
            + "[{'userfield':{'id':11}},{'userfield':{'id':12}},{'userfield':{'id':11}}]},{'id':8,'grouptype':',12,'}],"
            + "'bos_user':[{'id':11,'enable':'1'},{'id':12,'enable':'0'}]},";

    private static List<String> run(String data, String actions) throws Exception {
        return HostRunner.run("{" + STORE + "'form':{'formId':'fpm_messageinform',"
                + "'plugins':['kd.tmc.fpm.formplugin.message.MessageInformPluginEdit'],"
                + "'params':{'reportperiod':'2026-12','declaredeadline':'2026-12-20'},"
                + "'controls':{'usergroup':'BasedataEdit','user':'BasedataEdit'},"
                + "'fields':{'usergroup':'fbd_usergroup','user':'bos_user'},'data':" + data + "},'actions':" + actions + "}");
    }

    @Test
    public void groupMembersAreReturnedOnceEach() throws Exception {
        List<String> out = run("{'radiogroupfield':'1'}", "[{'do':'click','key':'btnok'},"
                + "{'do':'set','field':'usergroup','value':7},{'do':'click','key':'btnok'}]");
        assertTrue(out.contains("view: error 请选择用户组"));
        // User 11 is returned once despite appearing twice, and disabled user 12 is still included
        // in the group result.
        assertTrue(out.contains("view: returnDataToParent {messageids=[11,12], isSelect=true, reportperiod=2026-12, declaredeadline=2026-12-20}"));
        assertTrue(out.contains("view: close"));
    }

    @Test
    public void singleUserBranchNeedsAUser() throws Exception {
        List<String> out = run("{}", "[{'do':'click','key':'btnok'},{'do':'set','field':'user','value':11},{'do':'click','key':'btnok'}]");
        assertTrue(out.contains("view: error 请选择用户"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("view: returnDataToParent {messageids=[11]")));
    }

    @Test
    public void groupLookupOffersOnlyGroupsOfTypeTwo() throws Exception {
        // Group 8's ',12,' contains the digit 2 but not the item ',2,', so the match is on a whole
        // comma-separated item.
        assertTrue(run("{}", "[{'do':'f7','field':'usergroup'}]").contains("f7 usergroup rows [7]"));
    }

    @Test
    public void userLookupOffersOnlyEnabledUsers() throws Exception {
        // User 12 has enable '0' and is not offered.
        assertTrue(run("{}", "[{'do':'f7','field':'user'}]").contains("f7 user rows [11]"));
    }
}
