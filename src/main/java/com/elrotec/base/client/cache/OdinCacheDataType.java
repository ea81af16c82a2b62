package com.elrotec.base.client.cache;

import java.util.Arrays;

/**
 * The Redis data types, by the code Redis gives for each.
 */
public enum OdinCacheDataType {
    NONE("none"),
    STRING("string"),
    LIST("list"),
    SET("set"),
    ZSET("zset"),
    HASH("hash"),
    STREAM("stream");

    private final String code;

    OdinCacheDataType(String code) {
        this.code = code;
    }

    /**
     * An unknown code gives NONE.
     */
    public static OdinCacheDataType match(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equalsIgnoreCase(code)).findAny().orElse(NONE);
    }
}
