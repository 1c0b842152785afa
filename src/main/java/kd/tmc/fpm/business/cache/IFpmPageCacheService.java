package kd.tmc.fpm.business.cache;

/**
 * Objects kept for one open page (by page id) between its requests.
 */
public interface IFpmPageCacheService {

    String getPageId();

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    /** Drops everything kept for the page. */
    void clear();
}
