/*
 * Writes a default into a map entry whose current value is absent or empty.
 */
package com.elrotec.base.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Map工具类
 */
public final class MapUtils
{
    /**
     * map设置 default值，如果key不存在或数据为空则写入defaultValue
     *
     * @param map          map对象
     * @param key          key
     * @param defaultValue 默认值
     */
    public static void mapBvl(Map<String, Object> map, String key, Object defaultValue) {
        // A missing key and a key mapped to null both read as null here, so both get the default;
        // blank text, empty collections and empty maps also count as empty, while values such as 0
        // or an empty array are kept.
        Object cur = map.get(key);
        //@formatter:off
        boolean empty =
                cur == null
                        || (cur instanceof CharSequence cs && StringUtils.isBlank(cs))
                        || (cur instanceof Collection<?> c && c.isEmpty())
                        || (cur instanceof Map<?,?> mp && mp.isEmpty());
        //@formatter:on
        if (empty) {
            map.put(key, defaultValue);
        }
    }

    private MapUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
