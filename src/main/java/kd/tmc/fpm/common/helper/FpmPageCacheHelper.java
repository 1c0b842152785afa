/*
 * Stores values in a form view's page cache as JSON text and reads them back. Writing records each
 * object's class name. Reading resolves those names through a parser config that accepts types
 * under kd.tmc.fpm., so a read value comes back with its typed contents.
 */
package kd.tmc.fpm.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.IFormView;

/**
 * Typed values in a page's cache, kept as JSON with their class names (so a map read back holds its typed values).
 */
public class FpmPageCacheHelper {

    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        // With WriteClassName the JSON carries @type names, and this prefix lets the parser
        // resolve them to classes in these packages.
        CONFIG.addAccept("kd.tmc.fpm.");
    }

    public static <T> T getCacheData(IFormView view, String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        // A missing key gives null, not an empty object or list; getCacheDatas does the same.
        return text == null ? null : JSON.parseObject(text, type, CONFIG);
    }

    public static <T> List<T> getCacheDatas(IFormView view, String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseArray(text, type, CONFIG);
    }

    public static void setCacheData(IFormView view, String key, Object value) {
        view.getPageCache().put(key, JSON.toJSONString(value, SerializerFeature.WriteClassName));
    }

    public static void removeCache(IFormView view, String key) {
        view.getPageCache().remove(key);
    }
}
