// Stand-in for the host platform's list state cache (kd.bos): list settings kept in the page cache.
package kd.bos.list;

import java.util.Optional;

import kd.bos.form.IPageCache;

public class ListCache {

    static final String FILTER_MODE = "ListCache.filterMode";

    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The filter panel mode the list shows, if the host has set one. */
    public Optional<Integer> getFilterMode() {
        String mode = pageCache.get(FILTER_MODE);
        return mode == null ? Optional.empty() : Optional.of(Integer.valueOf(mode));
    }

    public void setFilterMode(int mode) {
        pageCache.put(FILTER_MODE, String.valueOf(mode));
    }
}
