/*
 * Imports two supplement bill rows against a store with one system, three dimensions and one
 * member for each dimension. Row B1 names its system and org by number, its company by name and
 * its custom member by number, and is added. Row B2 names an org number that no member has, so
 * only that row fails.
 */
package kd.tmc.fpm.formplugin.suppplement;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class SupplementBillImportTest {

    @Test
    public void membersAreResolvedByNumberOrNameAndBadRowsDropped() throws Exception {
        List<String> out = HostRunner.run("{'store':{'fpm_bodysysmanage':[{'id':1,'number':'S01','name':'Model A'}],"
                + "'fpm_dimension':[{'id':31,'number':'Org','name':'Org','basedata':'Org','bodysystem':1},"
                + "{'id':32,'number':'Company','name':'Company','basedata':'Company','bodysystem':1},"
                + "{'id':33,'number':'REGION','name':'Region','basedata':'Custom','bodysystem':1}],"
                + "'fpm_member':[{'id':11,'number':'O1','name':'Org 1','dimension':31},{'id':41,'number':'C1','name':'Co A','dimension':32},"
                + "{'id':51,'number':'R1','name':'North','dimension':33}]},"
                + "'form':{'formId':'fpm_supplement_bill','plugins':['kd.tmc.fpm.formplugin.suppplement.SupplementBillImport'],"
                + "'fields':{'system':'fpm_bodysysmanage','reportorg':'fpm_member','company':'fpm_member','custom1':'fpm_member'}},"
                + "'actions':[{'do':'import','rows':[{'billno':'B1','system':{'importprop':'number','number':'S01'},"
                + "'reportorg':{'importprop':'number','number':'O1'},'entryentity':[{'company':{'importprop':'name','name':'Co A'},"
                + "'custom1':{'importprop':'number','number':'R1'}}]},{'billno':'B2','system':{'importprop':'name','name':'Model A'},"
                + "'reportorg':{'importprop':'number','number':'O9'},'entryentity':[]}]}]}");
        // Row 2 is B2, whose org number O9 matches no Org member of the system.
        assertTrue(out.contains("import row 2 failed: 导入失败，对应体系下不存在编码或名称为O9的Org成员信息，请确认。"));
        // Member fields are shown as id with number, so the company found by the name Co A appears
        // as 41(C1).
        assertTrue(out.contains("  added fpm_supplement_bill#100001 {billno=B1, system=1(S01), reportorg=11(O1), "
                + "entryentity=[{company=41(C1), custom1=51(R1), id=100002}], id=100001}"));
    }
}
