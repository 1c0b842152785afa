package kd.tmc.fpm.business.spread.datamanager;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * The report data manager a page keeps in its page cache.
 */
public class ReportDataManagerFactoryV2 {

    /** @return the page's manager; null before a report is loaded */
    public static ReportDataManagerV2 getReportDataManagerV2(IPageCache pageCache) {
        return FpmSerializeUtil.deserialize(pageCache.get(ReportDataManagerV2.CACHE_KEY), ReportDataManagerV2.class);
    }

    public static void putReportDataManagerV2(IPageCache pageCache, ReportDataManagerV2 manager) {
        pageCache.put(ReportDataManagerV2.CACHE_KEY, FpmSerializeUtil.serialize(manager));
    }
}
