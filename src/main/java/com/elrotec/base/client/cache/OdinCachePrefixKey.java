package com.elrotec.base.client.cache;

import java.time.Duration;

/**
 * Enum implementations are indexed at startup by RedisBizKeyRegistry; getExpire may return null,
 * meaning no TTL.
 */
public interface OdinCachePrefixKey {
    /**
     * 获取前缀名称
     *
     * @return name
     */
    String getKeyName();

    /**
     * 获取前缀编码
     *
     * @return code
     */
    String getKeyCode();

    /**
     * 获取前缀的过期时间
     *
     * @return expire
     */
    Duration getExpire();
}
