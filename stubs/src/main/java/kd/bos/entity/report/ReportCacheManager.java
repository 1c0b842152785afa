// Stand-in for the host platform's report cache (kd.bos): the query parameter of each page's last report search.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.runner.Store;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final ReportCache cache = new ReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public ReportCache getCache() {
        return cache;
    }

    /** The cached parameters, kept per run of the store. */
    public static class ReportCache {

        private final Map<String, ReportQueryParam> params = new HashMap<>();
        private Store store;

        private Map<String, ReportQueryParam> params() {
            if (store != Store.get()) {
                params.clear();
                store = Store.get();
            }
            return params;
        }

        public ReportQueryParam getReportQueryParam(String pageId) {
            return params().get(pageId);
        }

        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params().put(pageId, param);
        }
    }
}
