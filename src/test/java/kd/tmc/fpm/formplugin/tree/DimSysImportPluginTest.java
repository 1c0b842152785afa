/*
 * Drives the company import form through the runner, with an organization structure on the left
 * and one existing member on the right, and checks the tree and view output in order. The left
 * tree is read from bos_org_structure through the org.* and parent.id paths given in the plugin
 * parameter. The right tree starts from member 211, which is recorded as coming from organization
 * 101. Picking left nodes copies them to the right, picking a newly copied right node removes it,
 * and confirming returns the right tree to the parent form.
 */
package kd.tmc.fpm.formplugin.tree;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class DimSysImportPluginTest {

    @Test
    public void companiesArePickedFromTheTreeTakenBackAndReturnedOnConfirm() throws Exception {
        // Start of a bos_org reference; each structure row's org, and the parent of row 3, is such
        // a reference closed by an id.
        String org = "'$entity':'bos_org','id':";
        List<String> out = HostRunner.run("{'store':{'fpm_member':[{'id':211,'number':'C01','name':'Co1'}],"
                + "'bos_org':[{'id':101,'number':'C01','name':'Co1'},{'id':102,'number':'C02','name':'Co2'},{'id':103,'number':'C0201','name':'Co21'}],"
                + "'bos_org_structure':[{'id':1,'org':{" + org + "101},'parent':{'id':0}},{'id':2,'org':{" + org + "102},'parent':{'id':0}},"
                + "{'id':3,'org':{" + org + "103},'parent':{" + org + "102},'isleaf':true,'level':2}]},"
                + "'form':{'formId':'fpm_companysysimport','plugins':['kd.tmc.fpm.formplugin.tree.DimSysImportPlugin'],"
                + "'controls':{'lefttree':'TreeView','righttree':'TreeView'},'params':{'kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam':"
                + "\"{'leftTreeEntityName':'bos_org_structure','leftTreeProp':{'idPropName':'org.id','numberPropName':'org.number',"
                + "'namePropName':'org.name','parentIdPropName':'parent.id'},'originalDataRemoveFlag':false,"
                + "'rightTreeEntityName':'fpm_member','rightPkList':[211],'rightSourcePkList':[101]}\"}},"
                + "'actions':[{'do':'expand','key':'lefttree','id':'102'},{'do':'node','key':'lefttree','id':'102'},"
                + "{'do':'node','key':'lefttree','id':'103'},{'do':'node','key':'lefttree','id':'101'},{'do':'node','key':'righttree','id':'102'},"
                + "{'do':'node','key':'righttree','id':'211'},{'do':'operate','key':'confirmop'}]}");
        // Roots 101 and 102 load first, then member 211, and expanding 102 loads 103. Picking 102
        // and 103 copies them right, while picking 101 adds nothing because 211 already came from
        // it. Picking 102 on the right deletes it but picking 211 deletes nothing, so confirm
        // returns 211 as before and 103 marked new.
        assertEquals(Arrays.asList("control lefttree: addNodes [101 Co1, 102 Co2]", "control righttree: addNodes [211 Co1]",
                "control lefttree: addNodes [103 Co21]", "control righttree: addNodes [102 Co2]", "control righttree: addNodes [103 Co21]",
                "control righttree: deleteNode 102", "view: operation confirmop success",
                "view: returnDataToParent TreeDataSelectedReturnData[211(C01), 103(C0201, new)]", "view: close"),
                out.stream().filter(l -> l.startsWith("view:") || l.startsWith("control")).collect(Collectors.toList()));
    }
}
