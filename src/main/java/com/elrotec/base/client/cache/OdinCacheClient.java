package com.elrotec.base.client.cache;

import com.elrotec.base.common.entity.Pair;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 缓存客户端（统一规范）
 */
public interface OdinCacheClient {
    /**
     * 初始化所有系统缓存key的索引
     */
    void initAllCacheKeySet();

    /**
     * 获取实例
     * @return
     */
    @Deprecated(since = "3.0.0")
    RedisTemplate<String, Object> getCacheInstance();

    /**
     * 缓存基本的对象，Integer、String、实体类等
     * @param prefix       缓存的键值
     * @param value        缓存的值
     * @param <T>
     */
    <T> void setCacheObject(OdinCacheKey prefix, T value);

    /**
     * 缓存基本的对象，Integer、String、实体类等
     * @param prefix       缓存的键值
     * @param valueSupplier  值生成器
     */
    <T> void setCacheObject(OdinCacheKey prefix, Supplier<T> valueSupplier);

    /**
     * 设置有效时间
     * @param prefix 缓存前缀
     * @return true=设置成功；false=设置失败
     */
    Boolean expire(OdinCacheKey prefix);


    /**
     * 设置有效时间
     * @param prefix 缓存前缀
     * @param exp 超时时间
     * @return true=设置成功；false=设置失败
     */
    Boolean expire(OdinCacheKey prefix, Duration exp);

    /**
     * 获取有效时间
     * @param prefix 缓存前缀
     * @return 有效时间
     */
    Long getExpire(OdinCacheKey prefix);

    /**
     * Checks the key built by getFinalKey, so the "odin:" prefix and any interceptor apply.
     */
    Boolean hasKey(OdinCacheKey key);

    /**
     * Takes a key that is already complete; nothing is prefixed or intercepted.
     */
    Boolean hasKey(String key);

    /**
     * 获得缓存的基本对象。
     * @param prefix Redis前缀键值对
     * @return 缓存键值对应的数据
     */
    <T> T getCacheObject(OdinCacheKey prefix);

    <T> T getCacheObject(String key);

    /**
     * 删除单个对象
     * @param prefix
     * @return
     */
    Boolean delete(OdinCacheKey prefix);

    /**
     * Deletes the given string unchanged; callers must pass the complete key.
     */
    Boolean delete(String key);

    /**
     * 删除集合对象
     * @param keys 多个对象
     * @return
     */
    Long deleteAll(Collection<String> keys);

    /**
     * Each key is resolved through getFinalKey before deletion; two entries that resolve to the
     * same string delete a single key.
     */
    Long deleteAll(Set<OdinCacheKey> keys);

    // *************************************** redis list 操作 *********************************************

    /**
     * 缓存List数据
     * @param prefix 缓存的键值
     * @param dataList 待缓存的List数据
     * @return 缓存的对象
     */
    <T> long addCacheList(OdinCacheKey prefix, List<T> dataList);

    /**
     * 获得缓存的list对象
     * @param prefix 缓存的键值
     * @return 缓存键值对应的数据
     */
    <T> List<T> getCacheList(OdinCacheKey prefix);

    // *************************************** redis set 操作 *********************************************

    /**
     * 缓存Set
     * @param prefix 缓存键值
     * @param dataSet 缓存的数据
     * @return 缓存数据的对象
     */
    <T> Long delAndSetCacheSet(OdinCacheKey prefix, Set<T> dataSet);

    /**
     * 缓存Set
     * @param prefix 缓存键值
     * @param dataSet 缓存的数据
     * @return 缓存数据的对象
     */
    <T> Long addCacheSet(OdinCacheKey prefix, Set<T> dataSet);

    /**
     * 获得set对象
     * @param prefix
     * @return 对象集
     */
    <T> Set<T> getCacheSet(OdinCacheKey prefix);


    /**
     * 删除set值
     * @param prefix
     * @param values
     * @return
     */
    Long deleteCacheSetValue(OdinCacheKey prefix, Object... values);

    // *************************************** REDIS map 操作 *********************************************

    /**
     * 缓存Map
     * @param prefix 缓存的键值
     * @param dataMap 待缓存的Map数据
     */
    <T> void setCacheMap(OdinCacheKey prefix, Map<String, T> dataMap);

    /**
     * 获得缓存的Map
     * @param prefix 缓存的键值
     * @return
     */
    <T> Map<String, T> getCacheMap(OdinCacheKey prefix);

    /**
     * 往Hash中存入数据
     * @param prefix prefix键
     * @param hKey    Hash键
     * @param value   值
     */
    <T> void setCacheMapValue(OdinCacheKey prefix, String hKey, T value);

    /**
     * 获取Hash中的数据
     * @param prefix redis键
     * @param hKey   Hash键
     * @return Hash中的对象
     */
    <T> T getCacheMapValue(OdinCacheKey prefix, String hKey);

    /**
     * 批量获取Hash中的数据
     * @param prefix redis字符
     * @param hKeys   哈希值集合
     * @return Hash对象集合
     */
    <T> List<T> getCacheMapValueList(OdinCacheKey prefix, Collection<Object> hKeys);

    /**
     * 删除Hash中的数据
     * @param prefix redisKey
     * @param hKey Hkey
     * @return 删除的数量
     */
    Long deleteCacheMapValue(OdinCacheKey prefix, String hKey);


    /**
     * 获得缓存的基本对象列表
     * @param pattern 字符串前缀
     * @return 对象列表
     */
    Collection<String> keys(String pattern);

    <T> T execute(RedisCallback<T> action);

    /**
     * 执行脚本
     * @param redisScript redisScript
     * @param keys keys
     * @param args args
     * @return
     * @param <T>
     */
    <T> T execute(RedisScript<T> redisScript, List<String> keys, Object... args);


    /**
     * Reports the type of the raw key; a missing key is expected to come back as NONE.
     */
    OdinCacheDataType dataType(String key);

    /**
     * Resolves through getFinalKey so key interceptors apply before the lookup.
     */
    default OdinCacheDataType dataType(OdinCacheKey prefix){
        return dataType(prefix.getFinalKey());
    }

    /**
     * 自动推断类型，获取类型对应的所有值
     * @param key
     * @return
     */
    Pair<OdinCacheDataType, String> getValueAuto(String key);

    /**
     * Same resolution as dataType; the string overload does the reading.
     */
    default Pair<OdinCacheDataType, String> getValueAuto(OdinCacheKey prefix){
        return getValueAuto(prefix.getFinalKey());
    }
}
