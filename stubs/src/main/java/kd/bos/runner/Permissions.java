// Stand-in for the host platform's permission data (kd.bos): the runner input's "perm" section, e.g. {"orgs": [100], "allOrgs": false, "admin": false}.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class Permissions {

    private static JSONObject perm = new JSONObject();

    public static void set(JSONObject json) {
        perm = json == null ? new JSONObject() : json;
    }

    public static boolean allOrgs() {
        return perm.getBooleanValue("allOrgs");
    }

    /** Whether the user manages the permission set-up (sees every model). */
    public static boolean admin() {
        return perm.getBooleanValue("admin");
    }

    public static List<Long> orgs() {
        List<Long> ids = new ArrayList<>();
        if (perm.getJSONArray("orgs") != null) {
            for (Object id : perm.getJSONArray("orgs")) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }
}
