/*
 * Builds an in-memory tree of member ids from flat member rows. Each node keeps its id and an
 * ordered list of children.
 */
package kd.tmc.fpm.formplugin.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成员树节点：成员id及其下级
 */
public class BaseMemberTree {

    private final Long id;

    private final List<BaseMemberTree> children = new ArrayList<>();

    public BaseMemberTree(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<BaseMemberTree> getChildren() {
        return children;
    }

    /**
     * 按成员的 parent 组成树：上级不在列表中的成员为根，同级保持列表顺序
     *
     * @param members 成员（parent 为上级成员）
     * @return 根节点
     */
    public static List<BaseMemberTree> convertToBaseMemberTree(List<DynamicObject> members) {
        // First pass: create a node for every member, so a parent can be found even when it
        // appears later in the list than its child.
        Map<Long, BaseMemberTree> nodes = new LinkedHashMap<>(members.size());
        for (DynamicObject member : members) {
            nodes.put(member.getLong("id"), new BaseMemberTree(member.getLong("id")));
        }
        List<BaseMemberTree> roots = new ArrayList<>();
        // Second pass: link each node under its parent's node. A member whose parent is null, or
        // whose parent is not in the list, becomes a root. An empty list gives no roots. Duplicate
        // ids share one node, and that node is then added once for each occurrence.
        for (DynamicObject member : members) {
            DynamicObject parent = member.getDynamicObject("parent");
            BaseMemberTree parentNode = parent == null ? null : nodes.get(parent.getLong("id"));
            if (parentNode == null) {
                roots.add(nodes.get(member.getLong("id")));
            } else {
                parentNode.getChildren().add(nodes.get(member.getLong("id")));
            }
        }
        return roots;
    }
}
