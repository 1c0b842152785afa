package kd.tmc.fpm.formplugin.tree;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class CurrencySysImportTest {

    @Test
    public void pickedCurrenciesNotYetMembersGoBackOnConfirm() throws Exception {
        List<String> out = HostRunner.run("{'store':{'fpm_member':[{'id':7,'number':'CNY','sourceid':1}],"
                + "'bd_currency':[{'id':1,'number':'CNY','enable':'1'},{'id':2,'number':'USD','enable':'1'}]},"
                + "'form':{'formId':'fpm_currencysysimport','plugins':['kd.tmc.fpm.formplugin.tree.CurrencySysImport'],"
                + "'controls':{'lefttree':'TreeView'},'params':{'kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam':"
                + "\"{'leftTreeEntityName':'bd_currency','leftTreeProp':{'parentIdPropName':'','isLeafPropName':'','levelPropName':''},"
                + "'leftTreeQFilterStr':'{\\\"p\\\":\\\"enable\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":\\\"1\\\"}',"
                + "'rightTreeEntityName':'fpm_member','rightPkList':[7],'rightSourcePkList':[1]}\"}},"
                + "'actions':[{'do':'node','key':'lefttree','id':'1'},{'do':'node','key':'lefttree','id':'2'},"
                + "{'do':'operate','key':'confirmop'}]}");
        assertEquals(Arrays.asList("view: operation confirmop success",
                "view: returnDataToParent TreeDataSelectedReturnData[7(CNY), 2(USD, new)]", "view: close"),
                out.stream().filter(l -> l.startsWith("view:")).collect(Collectors.toList()));
    }
}
