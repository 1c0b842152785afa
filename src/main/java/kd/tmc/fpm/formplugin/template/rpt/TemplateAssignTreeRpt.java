/*
 * Builds the flat node list for a report tree that shows either the organization member hierarchy
 * or a list of released templates, chosen by the filter's "type" value. Every node id is that type
 * plus a hyphen plus a record id, and a synthetic "all" root with suffix 0 heads the list. The
 * filter's "system" narrows rows to one model; without it, rows come from every model returned by
 * ModelHelper.getAuthModelId.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class TemplateAssignTreeRpt extends AbstractReportTreeDataPlugin {
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String param) throws Throwable {

        FilterInfo filter = queryParam.getFilter();
        String type = filter.getString("type");
        DynamicObject system = filter.getDynamicObject("system"); // 系统
        List<Long> authModelIdList = ModelHelper.getAuthModelId(); // 授权模型
        List<TreeNode> rootNodeList = new ArrayList<>(16);
        // The root has an empty parent id and the id type + "-0", for example "type_org-0";
        // parentless members and every template hang from this id.
        TreeNode rootNode = new TreeNode("", String.format("%s%s0", type, "-"), ResManager.loadKDString("全部", "TemplateAssignTreeRpt_0", "tmc-fpm-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        rootNodeList.add(rootNode);
        if (type.equals("type_org")) {
            List<QFilter> qfilters = new ArrayList<>(3);
            qfilters.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            qfilters.add(new QFilter("enable", "=", "1"));
            if (null != system) {
                // A chosen system limits members to that model; otherwise the authorized model id
                // list is applied as an "in" filter.
                qfilters.add(new QFilter("bodysystem", "=", system.getPkValue()));
            } else {
                qfilters.add(new QFilter("bodysystem", "in", authModelIdList));
            }
            DynamicObject[] members = TmcDataServiceHelper.load("fpm_member", String.join(",", "parent", "id", "name"),
                    qfilters.toArray(new QFilter[qfilters.size()]));
            for (DynamicObject member : members) {
                DynamicObject parent = member.getDynamicObject("parent");
                // Parent links use the same prefix scheme, so with type "type_org" member 12 under
                // parent 5 becomes node "type_org-12" under "type_org-5", and a null parent maps
                // to the root.
                String parentId = String.format("%s%s%s", type, "-", parent == null ? "0" : parent.getString("id"));
                TreeNode treeNode = new TreeNode(parentId, String.format("%s%s%s", type, "-", member.getString("id")), member.getString("name"));
                treeNode.setExpend(true);
                rootNodeList.add(treeNode);
            }
        } else {
            List<QFilter> qFilterList = new ArrayList<>(4);
            qFilterList.add(new QFilter("ismaintable", "=", "1"));
            qFilterList.add(new QFilter("releasestatus", "=", "1"));
            // Keeps only main-table, released templates that carry a non-zero user entry.
            qFilterList.add(new QFilter("user.fbasedataid", "!=", 0));
            if (null != system) {
                qFilterList.add(new QFilter("model", "=", system.getPkValue()));
            } else {
                qFilterList.add(new QFilter("model", "in", authModelIdList));
            }
            DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", String.join(",", "id", "name", "number", "reporttype"), qFilterList.toArray(new QFilter[0]));
            if (templates.length > 0) {
                for (DynamicObject template : templates) {
                    // Templates attach directly under the root, so this branch yields a single
                    // level, each labelled "number  name" with two spaces between.
                    TreeNode treeNode = new TreeNode(String.format("%s%s0", type, "-"), String.format("%s%s%s", type, "-", template.getString("id")), String.format("%s  %s", template.getString("number"), template.getString("name")));
                    rootNodeList.add(treeNode);
                }
            }
        }

        return rootNodeList;
    }
}
