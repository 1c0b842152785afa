/*
 * Keeps objects for open pages in one static map of this process, keyed by page id and then by
 * entry key. Each instance works only on the inner map of its own page id, so instances built with
 * the same id share entries. The inner map is made on the first put and dropped whole by clear.
 */
package kd.tmc.fpm.business.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page cache of the report pages: objects by page id, kept in this process until the page releases them.
 */
public class FpmPageCacheService implements IFpmPageCacheService {

    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public FpmPageCacheService(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void put(String key, Object value) {
        // A null value removes the key instead of storing it, so a later get returns null.
        if (value == null) {
            remove(key);
            return;
        }
        PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Map<String, Object> page = PAGES.get(pageId);
        // Returns null when the page has nothing stored; a stored value of another type makes the
        // cast throw ClassCastException.
        return page == null ? null : type.cast(page.get(key));
    }

    @Override
    public void remove(String key) {
        Map<String, Object> page = PAGES.get(pageId);
        if (page != null) {
            page.remove(key);
        }
    }

    @Override
    public void clear() {
        PAGES.remove(pageId);
    }
}
