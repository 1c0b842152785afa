/*
 * Checks that expanding node 1 of the left tree on the currency import form, with one currency in
 * the store, makes the runner print no line for that tree control, so nothing is loaded under it.
 */
package kd.tmc.fpm.formplugin.tree;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class CurrencySysImportTest {

    @Test
    public void expandingANodeLoadsNothing() throws Exception {
        assertTrue(HostRunner.run("{'store':{'bd_currency':[{'id':1,'number':'CNY'}]},'form':{'formId':'fpm_currencysysimport',"
                + "'plugins':['kd.tmc.fpm.formplugin.tree.CurrencySysImport'],'controls':{'lefttree':'TreeView'}},"
                + "'actions':[{'do':'expand','key':'lefttree','id':'1'}]}").stream().noneMatch(l -> l.startsWith("control lefttree")));
    }
}
