/*
 * Declares the example service's cache key prefixes, each with a code, a display name and an
 * optional expiry, exposed through the OdinCachePrefixKey getters.
 */
package com.elrotec.example;

import com.elrotec.base.client.cache.OdinCachePrefixKey;

import java.time.Duration;

/**
 * The service's own cache key prefixes, indexed at start-up.
 */
public enum ExampleCacheKeys implements OdinCachePrefixKey {
    ORDER("example_order", "订单", Duration.ofHours(1)),
    /**
     * A null expiry is returned as is; in the client test, keys under a prefix with a null expiry
     * report -1 from getExpire.
     */
    DICT("example_dict", "字典", null);

    private final String code;
    private final String name;
    private final Duration expire;

    ExampleCacheKeys(String code, String name, Duration expire) {
        this.code = code;
        this.name = name;
        this.expire = expire;
    }

    @Override
    public String getKeyName() {
        return name;
    }

    @Override
    public String getKeyCode() {
        return code;
    }

    @Override
    public Duration getExpire() {
        return expire;
    }
}
