// Stand-in for the host platform's report tree data plug-in base (kd.bos): gives the nodes of a report's filter tree.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String param) throws Throwable;
}
