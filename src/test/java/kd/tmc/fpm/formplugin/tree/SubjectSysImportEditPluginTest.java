/*
 * Runs the subject import form with one existing member and a two-level fund flow item tree, picks
 * left nodes and then confirms. Flow item 501 has direction 1 and its child 502 has direction 2,
 * so picking both tests the refusal of opposite flows between levels, while picking 501 alone
 * tests a confirm that returns it.
 */
package kd.tmc.fpm.formplugin.tree;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SubjectSysImportEditPluginTest {

    /**
     * The %s slot sits just before the confirm action, so each pick passed in must end with a
     * comma to keep the action list valid.
     */
    static final String INPUT = "{'store':{'fpm_member':[{'id':1,'number':'S01','bodysystem':10,'dimtype':'Subjects',"
            + "'dimension':20,'flow':'1','parent':{'id':0}}],"
            + "'cas_fundflowitem':[{'id':501,'number':'FF01','direction':'1','parent':{'id':0},'level':1,'isleaf':false},"
            + "{'id':502,'number':'FF0101','direction':'2','parent':{'$entity':'cas_fundflowitem','id':501},'level':2,'isleaf':true}]},"
            + "'form':{'formId':'fpm_subjectsysimport','plugins':['kd.tmc.fpm.formplugin.tree.SubjectSysImportEditPlugin'],"
            + "'controls':{'lefttree':'TreeView','righttree':'TreeView'},'params':{'bodysystem':'10','dimensionId':'20','number':'Subjects',"
            + "'kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam':\"{'leftTreeEntityName':'cas_fundflowitem',"
            + "'leftTreeProp':{'parentIdPropName':'parent.id'},'rightTreeEntityName':'fpm_member','rightPkList':[1]}\"}},"
            + "'actions':[%s{'do':'operate','key':'confirmop'}]}";

    /**
     * Fills the picks into the actions and keeps only the view lines, so tree control output is
     * left out of the comparison.
     */
    static List<String> view(String picks) throws Exception {
        return HostRunner.run(String.format(INPUT, picks)).stream().filter(l -> l.startsWith("view:")).collect(Collectors.toList());
    }

    @Test
    public void childWithOppositeFlowIsRefused() throws Exception {
        // Item 501 (direction 1) and its child 502 (direction 2) are picked together; the tip says
        // parent and child subjects may not have opposite flows, and confirm is cancelled.
        assertEquals(Arrays.asList("view: tip 上下级科目的流向不能相反，请修改", "view: operation confirmop cancelled"),
                view("{'do':'node','key':'lefttree','id':'501'},{'do':'node','key':'lefttree','id':'502'},"));
    }

    @Test
    public void subjectsOfOneFlowGoBackToTheList() throws Exception {
        // With 501 alone no flows clash, so the existing member 1 and the new item 501 come back
        // and the form closes.
        assertEquals(Arrays.asList("view: operation confirmop success",
                "view: returnDataToParent TreeDataSelectedReturnData[1(S01), 501(FF01, new)]", "view: close"),
                view("{'do':'node','key':'lefttree','id':'501'},"));
    }
}
