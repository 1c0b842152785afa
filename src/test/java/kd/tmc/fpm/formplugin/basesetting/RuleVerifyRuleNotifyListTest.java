/*
 * Checks RuleVerifyRuleNotifyList, the form that lists data verification failures passed in
 * through form params. run supplies one failing result for report P001 under rule 5, with left
 * value 10 and right value 20, plus store rows that resolve the rule and org ids. The tests check
 * the message label and its colour, the entry row, the rule link and the handback on confirm.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class RuleVerifyRuleNotifyListTest {

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_reportcheckrule':[{'id':5,'number':'R5'}],'fpm_member':[{'id':11,'number':'ORG1'}]},"
                + "'form':{'formId':'fpm_ruleverifynotify','plugins':['kd.tmc.fpm.formplugin.basesetting.RuleVerifyRuleNotifyList'],"
                + "'controls':{'entryentity':'EntryGrid','message':'Label'},'fields':{'rulecheck':'fpm_reportcheckrule','reportorg':'fpm_member'},"
                + "'entries':{'reportnumber':'entryentity','result':'entryentity','rulecheck':'entryentity','leftvalue':'entryentity',"
                + "'rightvalue':'entryentity','reportorg':'entryentity'},'params':{'fromCommit':'true','batchCommit':'false','dataVerifyResult':"
                + "'[{\"reportNumber\":\"P001\",\"orgName\":\"华东\",\"ruleId\":5,\"checkResult\":\"false\",\"checkEffect\":\"DISABLE\","
                + "\"leftExpressResult\":\"10\",\"rightExpressResult\":\"20\",\"reportOrgDimensionId\":[\"11\"]}]'}},'actions':[" + actions + "]}");
    }

    @Test
    public void failuresAreListedWithColouredMessage() throws Exception {
        List<String> out = run("{'do':'operate','key':'save'}");
        assertTrue(out.contains("control message: text 提交失败。“华东”的计划编制单据数据校验未全部通过，共有1条不通过记录，请确认后再操作。"));
        assertTrue(out.contains("view: updateControlMetadata message {fc=#FB2323}"));
        // The entry rows are on the last printed line. rulecheck and reportorg show as id(number)
        // because the store resolves rule 5 to R5 and member 11 to ORG1.
        assertTrue(out.get(out.size() - 1).contains("{reportnumber=P001, result=不通过, rulecheck=5(R5), leftvalue=10, rightvalue=20, "
                + "reportorg=[{fbasedataid=11(ORG1)"));
    }

    @Test
    public void failingRuleOpensReadOnly() throws Exception {
        // Clicking the rulecheck cell of row 0 opens rule 5 in VIEW status.
        assertTrue(run("{'do':'link','key':'entryentity','field':'rulecheck','row':0}")
                .contains("view: showForm fpm_reportcheckrule status=VIEW show=Modal pkId=5"));
    }

    @Test
    public void confirmHandsParamsBack() throws Exception {
        List<String> out = run("{'do':'operate','key':'confirm'}");
        // Counted from the end, returnDataToParent must come right before close, so the parent
        // receives the params before the form shuts.
        assertTrue(out.get(out.size() - 3).startsWith("view: returnDataToParent {fromCommit=true, batchCommit=false, dataVerifyResult="));
        assertTrue(out.get(out.size() - 2).equals("view: close"));
    }
}
