package kd.tmc.fpm.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

/**
 * Typed values in a page's cache, kept as JSON.
 */
public class FpmPageCacheHelper {

    public static <T> T getCacheData(IFormView view, String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public static <T> List<T> getCacheDatas(IFormView view, String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseArray(text, type);
    }

    public static void setCacheData(IFormView view, String key, Object value) {
        view.getPageCache().put(key, JSON.toJSONString(value));
    }

    public static void removeCache(IFormView view, String key) {
        view.getPageCache().remove(key);
    }
}
