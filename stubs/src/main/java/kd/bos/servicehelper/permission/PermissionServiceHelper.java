// Stand-in for the host platform's permission service (kd.bos): answers from the runner input's "perm" section.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.runner.Permissions;
import kd.bos.runner.Store;

public class PermissionServiceHelper {

    /** The orgs the user may use the entity in: "perm": {"allOrgs": true} or {"orgs": [ids]}. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(Permissions.allOrgs(), Permissions.orgs());
    }

    /** Whether the user administers permissions: "perm": {"admin": true}. */
    public static boolean isAdminUser(long userId) {
        return Permissions.admin();
    }

    /** Whether the user holds the permission item on the entity (runner input "perm.items"). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Permissions.item(entityNum, permItemId);
    }

    /** Whether the rows the filters select all pass the user's data rule (runner input "perm.dataRules"); no rule lets all through. */
    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        List<Object> allowed = Permissions.dataRule(entityNum);
        if (allowed == null) {
            return true;
        }
        List<DynamicObject> rows = Store.get().select(entityNum, filters);
        for (DynamicObject row : rows) {
            if (!allowed.contains(Store.key(row.getPkValue()))) {
                return false;
            }
        }
        return !rows.isEmpty();
    }
}
