/*
 * Tests TaskRecordList opened as a linked child list. The param_from_link_search_child flag and
 * the list filter on ids 1 and 2 come from the form input.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class TaskRecordListTest {

    private static List<String> run(String actions) throws Exception {
        return HostRunner.run("{'store':{'fpm_taskrecord':[{'id':1,'status':'A'},{'id':2,'status':'B'},{'id':3,'status':'A'}]},"
                + "'form':{'formId':'fpm_taskrecord','list':true,'plugins':['kd.tmc.fpm.formplugin.basesetting.TaskRecordList'],"
                + "'controls':{'billlistap':'BillList'},'params':{'param_from_link_search_child':true},'listFilters':[['id','in',[1,2]]]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void linkedChildShowsOnlyLinkedRecords() throws Exception {
        // status = A would match records 1 and 3, yet the rows are 1 and 2. So the linked id
        // filter replaces the user's filter, and the filter panel is hidden.
        List<String> out = run("{'do':'filter','filters':[['status','=','A']]}");
        assertTrue(out.contains("view: setVisible false filtercontainerap"));
        assertTrue(out.contains("filter rows [1, 2]"));
    }

    @Test
    public void executedTaskRefreshesView() throws Exception {
        // Running executetask must be followed by a view update.
        assertTrue(run("{'do':'operate','key':'executetask'}").contains("view: updateView"));
    }
}
