// Stand-in for the host platform's user service (kd.bos): reads users from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class UserServiceHelper {

    /** The user's stored values by property name; empty when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject user = Store.get().find("bos_user", userId);
        if (user != null) {
            info.putAll(user.values());
        }
        return info;
    }
}
