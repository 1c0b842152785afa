// Stand-in for the sibling module's org data helper (kd.tmc.fbp): org lookups over the host's permission and org data.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    /** The orgs (bos_org) with the bank role (fisbankrole) that the user holds the permission item for on the entity. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        if (!PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId)) {
            return ids;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNum, permItemId);
        QFilter filter = new QFilter("fisbankrole", "=", Boolean.TRUE);
        if (!perm.hasAllOrgPerm()) {
            filter.and("id", "in", perm.getHasPermOrgs());
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter.toArray(), "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
