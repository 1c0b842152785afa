/*
 * Checks that the member sort form moves a sibling to the top and writes new sort codes to the SQL
 * table, including the codes of that member's descendants. Members 2 and 3 share parent 1 and
 * member 4 sits under 3, and the t_fpm_member table mirrors their codes. The form receives the
 * parent, system and dimension as params, and the actions select a row, press set-top and confirm.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;

public class MemberSortPluginTest {

    @Test
    public void rowMovedToTopSavesNewSortCodesWithDescendants() throws Exception {
        // Row 1 is the second grid row, member 3 (A2), and settop then btnok move it above A1 and
        // save.
        List<String> out = HostRunner.run("{'store':{'fpm_member':["
                + "{'id':2,'number':'A1','level':2,'sortcode':'0001!0001','parent':{'id':1},'dimension':20,'bodysystem':10},"
                + "{'id':3,'number':'A2','level':2,'sortcode':'0001!0002','parent':{'id':1},'dimension':20,'bodysystem':10},"
                + "{'id':4,'number':'A21','level':3,'sortcode':'0001!0002!0001','parent':{'id':3},'dimension':20,'bodysystem':10}]},"
                + "'sql':['create table t_fpm_member (fid bigint primary key, fsortcode varchar(200))',"
                + "\"insert into t_fpm_member values (2,'0001!0001'),(3,'0001!0002'),(4,'0001!0002!0001')\"],"
                + "'form':{'formId':'fpm_membersort','plugins':['kd.tmc.fpm.formplugin.dimmanager.MemberSortPlugin'],"
                + "'toolbar':'advcontoolbarap','controls':{'entryentity':'EntryGrid'},"
                + "'params':{'parent':'1','system':'10','dimensionid':20}},"
                + "'actions':[{'do':'rowclick','key':'entryentity','row':1},{'do':'item','key':'btnsettop'},"
                + "{'do':'click','key':'btnok'}]}");
        assertTrue(out.contains("view: returnDataToParent save"));
        List<String> codes = new ArrayList<>();
        // The result is read back from the SQL table rather than from the store, because the
        // expected sort codes are checked in that table.
        try (ResultSet rs = Store.get().sql().createStatement().executeQuery("select fid, fsortcode from t_fpm_member order by fid")) {
            while (rs.next()) {
                codes.add(rs.getLong(1) + "=" + rs.getString(2));
            }
        }
        // Worked result: 3 takes 0001!0001 and 2 shifts to 0001!0002. The child 4 keeps its own
        // suffix but follows its parent's new prefix, so 0001!0002!0001 becomes 0001!0001!0001.
        assertEquals("[2=0001!0002, 3=0001!0001, 4=0001!0001!0001]", codes.toString());
    }
}
