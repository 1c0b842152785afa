/*
 * Checks that the report-process list's org filter keeps only orgs the user may see, plus their
 * child orgs, in the quick filter items, the org lookup and the filtered rows. run() passes three
 * org members of one system, with perm orgs [100] matching only Org 1's sourceid, and two process
 * rows. Actions are spliced inside the array brackets, so an empty string means no actions.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class ReportPlanManageFilterPluginTest {

    /** Org 1 (sourceid 100, permitted) with its child Org 2; Org 3 not permitted; a process row for Org 2 and one for Org 3. */
    private static List<String> run(String actions) throws Exception {
        // Member fields shared by the three orgs: system 1, org dimension 5, type Org and enabled.
        String sys = "'bodysystem':{'$entity':'fpm_bodysysmanage','id':1},'dimension':{'$entity':'fpm_dimension','id':5},'dimtype':'Org','enable':'1'";
        // 'fields' ties the reportorg column to the fpm_member entity.
        return HostRunner.run("{'user':{'id':1},'perm':{'orgs':[100]},'store':{'fpm_bodysysmanage':[{'id':1,'name':'Model A'}],"
                + "'fpm_dimension':[{'id':5,'number':'Org','basedata':'Org','bodysystem':{'$entity':'fpm_bodysysmanage','id':1}}],"
                + "'fpm_member':[{'id':3000000011,'name':'Org 1','sourceid':100,'parent':0," + sys + "},"
                + "{'id':3000000012,'name':'Org 2','sourceid':101,'parent':3000000011," + sys + "},"
                + "{'id':3000000013,'name':'Org 3','sourceid':102,'parent':0," + sys + "}],"
                + "'fpm_report_process':[{'id':71,'reportorg':{'$entity':'fpm_member','id':3000000012}},"
                + "{'id':72,'reportorg':{'$entity':'fpm_member','id':3000000013}}]},"
                + "'form':{'list':true,'formId':'fpm_report_process','plugins':['kd.tmc.fpm.formplugin.report.ReportPlanManageFilterPlugin'],"
                + "'filterColumns':['bodysys.id','reportorg.id'],'fields':{'reportorg':'fpm_member'}},'actions':[" + actions + "]}");
    }

    @Test
    public void orgFilterOffersPermittedOrgsWithTheirChildren() throws Exception {
        // Takes the first quick-filter line for reportorg.id, or an empty string if there is none.
        // A missing line then fails the startsWith check, with the line shown as the message.
        String line = run("").stream().filter(l -> l.startsWith("filter column reportorg.id")).findFirst().orElse("");
        assertTrue(line, line.startsWith("filter column reportorg.id default= items=[") && line.contains("3000000011:Org 1")
                && line.contains("3000000012:Org 2") && !line.contains("Org 3"));
    }

    @Test
    public void orgLookupOffersEnabledPermittedOrgsOfTheSystem() throws Exception {
        List<String> out = run("{'do':'filterf7','field':'reportorg.id'}");
        // Org 2 (sourceid 101) is not in perm itself but is offered as Org 1's child. Org 3 is
        // left out.
        assertTrue(out.toString(), out.contains("filterf7 reportorg.id rows [3000000011, 3000000012]"));
    }

    @Test
    public void listKeepsRowsOfPermittedOrgs() throws Exception {
        List<String> out = run("{'do':'filter'}");
        // Only process 71, which belongs to Org 2, remains. Process 72 belongs to Org 3 and is
        // dropped.
        assertTrue(out.toString(), out.contains("filter rows [71]"));
    }
}
