// Stand-in for the host platform's bill lock helper (kd.bos): locks in the store's lock map; a key held by another page fails.
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.runner.Out;
import kd.bos.runner.Store;

public class MutexHelper {

    public static boolean requireMutex4BillController(IFormView view, MutexLockInfo info, StringBuilder errMsg) {
        String key = info.getEntityNumber() + "/" + info.getDataObjId();
        String holder = Store.get().locks().get(key);
        if (holder != null && !holder.equals(view.getPageId())) {
            errMsg.append(key).append(" is locked by ").append(holder);
            Out.line("mutex " + key + " held by " + holder);
            return false;
        }
        Store.get().locks().put(key, view.getPageId());
        Out.line("mutex " + key + " locked by " + view.getPageId());
        return true;
    }
}
