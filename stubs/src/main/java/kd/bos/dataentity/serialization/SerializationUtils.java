// Stand-in for the host platform's serialization helpers (kd.bos): JSON through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static String serializeToBase64(Object value) {
        return java.util.Base64.getEncoder().encodeToString(JSON.toJSONString(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
