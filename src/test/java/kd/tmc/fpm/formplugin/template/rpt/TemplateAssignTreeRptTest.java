/*
 * Runs the template-assignment report's tree query twice on inline data, once for organizations of
 * system 1 and once for templates, and checks the tree lines printed. The store holds two systems,
 * four organization members (one of them disabled) and two released main templates, only one of
 * which has a user.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

public class TemplateAssignTreeRptTest {

    @Test
    public void orgTreeOfSystemAndReleasedTemplatesWithUsers() throws Exception {
        // perm.allOrgs grants every organization. The first query asks for the organization tree
        // of system 1, the second for the template tree.
        List<String> out = HostRunner.run("{'perm':{'allOrgs':true},'store':{"
                + "'fpm_bodysysmanage':[{'id':1,'number':'S1'},{'id':2,'number':'S2'}],"
                + "'fpm_member':[{'id':10,'name':'集团','dimtype':'Org','enable':'1','bodysystem':1},"
                + "{'id':11,'name':'华东','dimtype':'Org','enable':'1','bodysystem':1,'parent':{'$entity':'fpm_member','id':10}},"
                + "{'id':12,'name':'停用','dimtype':'Org','enable':'0','bodysystem':1},"
                + "{'id':20,'name':'体系二','dimtype':'Org','enable':'1','bodysystem':2}],"
                + "'fpm_template':[{'id':5,'number':'T01','name':'主表','ismaintable':true,'releasestatus':true,"
                + "'model':{'$entity':'fpm_bodysysmanage','id':1},'user':[{'fbasedataid':{'$entity':'bos_user','id':7}}]},"
                + "{'id':6,'number':'T02','name':'无人','ismaintable':true,'releasestatus':true,"
                + "'model':{'$entity':'fpm_bodysysmanage','id':2},'user':[]}],'bos_user':[{'id':7}]},"
                + "'form':{'formId':'fpm_templateassignrpt','fields':{'system':'fpm_bodysysmanage'}},'actions':["
                + "{'do':'treequery','plugin':'kd.tmc.fpm.formplugin.template.rpt.TemplateAssignTreeRpt','filter':{'type':'type_org','system':1}},"
                + "{'do':'treequery','plugin':'kd.tmc.fpm.formplugin.template.rpt.TemplateAssignTreeRpt','filter':{'type':'type_template'}}]}");
        // Member 12 is disabled and member 20 belongs to system 2, so neither appears. Template
        // T02 has no users and is left out, leaving T01 (id 5) as the only template under the 全部
        // root.
        assertEquals(Arrays.asList("tree:  > type_org-0 全部 opened", "tree: type_org-0 > type_org-10 集团 expend",
                "tree: type_org-10 > type_org-11 华东 expend", "tree:  > type_template-0 全部 opened",
                "tree: type_template-0 > type_template-5 T01  主表"),
                out.stream().filter(l -> l.startsWith("tree:")).collect(Collectors.toList()));
    }
}
