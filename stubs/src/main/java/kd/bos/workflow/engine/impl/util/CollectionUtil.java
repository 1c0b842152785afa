// Stand-in for the host platform's collection check of the workflow engine (kd.bos).
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
