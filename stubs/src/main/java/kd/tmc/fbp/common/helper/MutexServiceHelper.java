// Stand-in for the sibling module's data lock helper (kd.tmc.fbp): locks "entity/id/operation" in the store's lock map; a second request of a held key fails.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.runner.Out;
import kd.bos.runner.Store;

public class MutexServiceHelper {

    public static boolean request(String dataObjId, String entityKey, String operationKey) {
        String key = entityKey + "/" + dataObjId + "/" + operationKey;
        if (Store.get().locks().containsKey(key)) {
            Out.line("mutex " + key + " held by " + Store.get().locks().get(key));
            return false;
        }
        long user = RequestContext.get().getCurrUserId();
        Store.get().locks().put(key, "user " + user);
        Store.get().lockUsers().put(key, user);
        Out.line("mutex " + key + " locked");
        return true;
    }

    public static Map<String, Boolean> batchRequest(List<String> dataObjIds, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : dataObjIds) {
            result.put(id, request(id, entityKey, operationKey));
        }
        return result;
    }

    public static void release(String dataObjId, String entityKey, String operationKey) {
        String key = entityKey + "/" + dataObjId + "/" + operationKey;
        Store.get().locks().remove(key);
        Store.get().lockUsers().remove(key);
        Out.line("mutex " + key + " released");
    }

    public static void batchRelease(List<String> dataObjIds, String entityKey, String operationKey) {
        for (String id : dataObjIds) {
            release(id, entityKey, operationKey);
        }
    }
}
