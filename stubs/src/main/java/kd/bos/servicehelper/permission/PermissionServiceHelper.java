// Stand-in for the host platform's permission service (kd.bos): answers from the runner input's "perm" section.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.runner.Permissions;

public class PermissionServiceHelper {

    /** The orgs the user may use the entity in: "perm": {"allOrgs": true} or {"orgs": [ids]}. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(Permissions.allOrgs(), Permissions.orgs());
    }

    /** Whether the user administers permissions: "perm": {"admin": true}. */
    public static boolean isAdminUser(long userId) {
        return Permissions.admin();
    }
}
