/*
 * Builds the Redis key and time-to-live for one cached entry from a prefix and an optional unique
 * part, each passed through an optional interceptor function. getFinalKey and getExpire treat a
 * null interceptor as identity, so keys made through the builder without interceptors behave like
 * those made by the short constructors.
 */
package com.elrotec.base.client.cache;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

public record OdinCacheKey(OdinCachePrefixKey prefix, String uniqueKey, Function<Duration, Duration> expireInterceptor, Function<String, String> finalKeyInterceptor) {

    /**
     * 自定义缓存key
     *
     * @param prefix   前缀
     * @param uniqueKey 数据key
     */
    public OdinCacheKey(OdinCachePrefixKey prefix, String uniqueKey) {
        // Identity interceptors leave both the joined key and the prefix's expiry unchanged.
        this(prefix, uniqueKey, Function.identity(), Function.identity());
    }

    /**
     * 缓存key，自定义过期时间
     *
     * @param prefix          前缀
     * @param uniqueKey        数据key
     * @param expireInterceptor 过期拦截器
     */
    public OdinCacheKey(OdinCachePrefixKey prefix, String uniqueKey, Function<Duration, Duration> expireInterceptor) {
        this(prefix, uniqueKey, expireInterceptor, Function.identity());
    }

    /**
     * 获取完整的 RedisKey
     */
    public String getFinalKey() {

        // For key code user and unique key 42 this yields odin:user:42, and a null unique key
        // yields odin:user:all; a null prefix throws here.
        String redisKey = "odin:" + this.prefix.getKeyCode() + ":" + Optional.ofNullable(this.uniqueKey).orElse("all");
        return Optional.ofNullable(this.finalKeyInterceptor).orElse(Function.identity()).apply(redisKey);
    }

    /**
     * 获取完整的有效期
     */
    public Duration getExpire() {
        // The interceptor receives the prefix's own expiry, which may be null, and identity passes
        // null straight through.
        return Optional.ofNullable(this.expireInterceptor).orElse(Function.identity()).apply(this.prefix.getExpire());
    }

    public static OdinCacheKeyBuilder builder(){
        return new OdinCacheKeyBuilder();
    }

    /**
     * Fields left unset stay null, including both interceptors, which the record's getters
     * tolerate.
     */
    public static class OdinCacheKeyBuilder {
        private OdinCachePrefixKey prefix;
        private String uniqueKey;
        private Function<Duration, Duration> expireInterceptor;
        private Function<String, String> finalKeyInterceptor;

        OdinCacheKeyBuilder() {
        }

        public OdinCacheKeyBuilder prefix(OdinCachePrefixKey prefix) {
            this.prefix = prefix;
            return this;
        }

        public OdinCacheKeyBuilder uniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
            return this;
        }

        public OdinCacheKeyBuilder expireInterceptor(Function<Duration, Duration> expireInterceptor) {
            this.expireInterceptor = expireInterceptor;
            return this;
        }

        public OdinCacheKeyBuilder finalKeyInterceptor(Function<String, String> finalKeyInterceptor) {
            this.finalKeyInterceptor = finalKeyInterceptor;
            return this;
        }

        /**
         * No field is checked here; a missing prefix only fails once getFinalKey or getExpire is
         * called.
         */
        public OdinCacheKey build() {
            return new OdinCacheKey(this.prefix, this.uniqueKey, this.expireInterceptor, this.finalKeyInterceptor);
        }

        public String toString() {
            return "OdinCacheKey.OdinCacheKeyBuilder(prefix=" + this.prefix + ", uniqueKey=" + this.uniqueKey + ", expireInterceptor=" + this.expireInterceptor + ", finalKeyInterceptor=" + this.finalKeyInterceptor + ")";
        }
    }
}
