// Stand-in for the host platform's page cache (kd.bos): a map of strings kept with the page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();
}
