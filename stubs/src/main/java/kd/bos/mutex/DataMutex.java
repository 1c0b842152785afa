// Stand-in for the host platform's data lock service (kd.bos): reads the store's lock map ("entity/id" to its holder, plus the user who took it).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.runner.Store;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Who holds the lock of the object: "pageid" and, when known, "userid"; empty when it is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityNumber) {
        Map<String, String> info = new LinkedHashMap<>();
        String key = entityNumber + "/" + dataObjId;
        String holder = Store.get().locks().get(key);
        if (holder != null) {
            info.put("pageid", holder);
            Long user = Store.get().lockUsers().get(key);
            if (user != null) {
                info.put("userid", String.valueOf(user));
            }
        }
        return info;
    }

    @Override
    public void close() throws IOException {
    }
}
