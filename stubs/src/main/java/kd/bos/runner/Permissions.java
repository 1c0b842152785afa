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

    /** Whether the user holds the permission item on the entity: "items": {"fpm_report": ["4715a0df000000ac"]}; every item when "items" is absent. */
    public static boolean item(String entityNum, String permItemId) {
        JSONObject items = perm.getJSONObject("items");
        return items == null || (items.getJSONArray(entityNum) != null && items.getJSONArray(entityNum).contains(permItemId));
    }

    /** The ids the user's data rule lets through for the entity: "dataRules": {"fpm_report": [5]}; null when no rule is set. */
    public static List<Object> dataRule(String entityNum) {
        JSONObject rules = perm.getJSONObject("dataRules");
        if (rules == null || rules.getJSONArray(entityNum) == null) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (Object id : rules.getJSONArray(entityNum)) {
            ids.add(Store.key(id));
        }
        return ids;
    }
}
