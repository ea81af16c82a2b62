package com.elrotec.base.client.cache.redis;

import com.alibaba.fastjson2.JSON;
import com.elrotec.base.client.cache.OdinCacheClient;
import com.elrotec.base.client.cache.OdinCacheDataType;
import com.elrotec.base.client.cache.OdinCacheKey;
import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.utils.StringUtils;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * OdinCacheKey overloads resolve getFinalKey per call; String overloads use the key unchanged.
 */
@Component
@AllArgsConstructor
public class DefaultRedisClient implements OdinCacheClient {

    private RedisTemplate<String, Object> redisTemplate;

    private RedisBizKeyRegistry redisBizKeyRegistry;

    @Override
    @SneakyThrows
    public void initAllCacheKeySet() {
        // Reruns the startup scan; it merges into the index hash and removes no entries.
        redisBizKeyRegistry.afterPropertiesSet();
    }

    @Override
    public RedisTemplate<String, Object> getCacheInstance() {
        return redisTemplate;
    }

    /**
     * 缓存基本的对象，Integer、String、实体类等
     *
     * @param prefix 缓存的键值
     * @param value  缓存的值
     */
    @Override
    public <T> void setCacheObject(OdinCacheKey prefix, T value) {
        Duration expire = prefix.getExpire();
        // Without an expiry the value is written with plain SET, which also drops any TTL the key
        // already had.
        if (Objects.isNull(expire)) {
            redisTemplate.opsForValue().set(prefix.getFinalKey(), value);
            return;
        }
        redisTemplate.opsForValue().set(prefix.getFinalKey(), value, expire);
    }

    /**
     * 缓存基本的对象，Integer、String、实体类等
     *
     * @param prefix        缓存的键值
     * @param valueSupplier 值生成器
     */
    @Override
    public <T> void setCacheObject(OdinCacheKey prefix, Supplier<T> valueSupplier) {
        // The supplier runs immediately and once, even when the key already exists.
        Assert.notNull(valueSupplier, "值生成器不能为空");
        setCacheObject(prefix, valueSupplier.get());
    }

    /**
     * 设置有效时间
     *
     * @param prefix 缓存的键值
     * @return true=设置成功；false=设置失败
     */
    @Override
    public Boolean expire(OdinCacheKey prefix) {
        return expire(prefix, prefix.getExpire());
    }

    /**
     * 设置有效时间
     *
     * @param prefix   缓存的键值
     * @param duration 过期时间
     * @return true=设置成功；false=设置失败
     */
    @Override
    public Boolean expire(OdinCacheKey prefix, Duration duration) {
        // Nothing is sent to Redis, so the key's current TTL stays as it is.
        if (Objects.isNull(duration))
            // 空则不做任何处理
            return false;
        return redisTemplate.expire(prefix.getFinalKey(), duration);
    }

    /**
     * 获取有效时间
     *
     * @param prefix 所有包含key前缀和唯一key
     * @return 有效时间
     */
    @Override
    public Long getExpire(OdinCacheKey prefix) {
        // The value is in seconds; Redis reports -1 for a key without TTL and -2 for a missing
        // key.
        return redisTemplate.getExpire(prefix.getFinalKey());
    }

    @Override
    public Boolean hasKey(OdinCacheKey key) {
        return redisTemplate.hasKey(key.getFinalKey());
    }

    @Override
    public Boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }

    /**
     * 获得缓存的基本对象。
     *
     * @param prefix 缓存prefix
     * @return 缓存键值对应的数据
     */
    @Override
    public <T> T getCacheObject(OdinCacheKey prefix) {
        return getCacheObject(prefix.getFinalKey());
    }

    /**
     * 获得缓存的基本对象。
     *
     * @param key 缓存key（已完成拼接）
     * @return 缓存键值对应的数据
     */
    @Override
    public <T> T getCacheObject(String key) {
        // Unchecked cast; a wrong T surfaces as ClassCastException at the caller's assignment.
        return (T) redisTemplate.opsForValue().get(key);
    }

    /**
     * 删除单个对象
     *
     * @param prefix 缓存prefix
     */
    @Override
    public Boolean delete(OdinCacheKey prefix) {
        return redisTemplate.delete(prefix.getFinalKey());
    }

    /**
     * 删除单个对象
     *
     * @param key 缓存key（已完成拼接）
     */
    @Override
    public Boolean delete(String key) {
        return redisTemplate.delete(key);
    }

    /**
     * 删除集合对象
     *
     * @param keys 多个对象
     * @return
     */
    @Override
    public Long deleteAll(Collection<String> keys) {
        return redisTemplate.delete(keys);
    }

    @Override
    public Long deleteAll(Set<OdinCacheKey> keys) {
        return redisTemplate.delete(keys.stream().map(OdinCacheKey::getFinalKey).toList());
    }

    /**
     * 缓存List数据
     *
     * @param prefix   缓存的键值
     * @param dataList 待缓存的List数据
     * @return 缓存的对象
     */
    @Override
    public <T> long addCacheList(OdinCacheKey prefix, List<T> dataList) {
        // RPUSH needs at least one value, so an empty list returns 0 early and leaves the TTL
        // alone. A null list throws.
        if (dataList.isEmpty())
            return 0;
        // Appends to any existing list. RPUSH returns the list length after the push, not the
        // number added: 3 existing items plus 2 gives 5.
        Long count = redisTemplate.opsForList().rightPushAll(prefix.getFinalKey(), dataList.toArray());
        // Restarts the TTL on every append, so the list expires relative to its last write.
        expire(prefix);
        return Optional.ofNullable(count).orElse(0L);
    }

    /**
     * 获得缓存的list对象
     *
     * @param prefix 缓存的prefix
     * @return 缓存键值对应的数据
     */
    @Override
    public <T> List<T> getCacheList(OdinCacheKey prefix) {
        return (List<T>) redisTemplate.opsForList().range(prefix.getFinalKey(), 0, -1);
    }

    /**
     * 缓存Set
     *
     * @param prefix  缓存键值
     * @param dataSet 缓存的数据
     * @return 缓存数据的对象
     */
    @Override
    public <T> Long delAndSetCacheSet(OdinCacheKey prefix, Set<T> dataSet) {
        // Two separate commands; a reader in between sees no key. With an empty set the key stays
        // deleted and 0 is returned.
        delete(prefix);
        return addCacheSet(prefix, dataSet);
    }

    /**
     * 缓存Set
     *
     * @param prefix  缓存键值
     * @param dataSet 缓存的数据
     * @return 缓存数据的对象
     */
    @Override
    public <T> Long addCacheSet(OdinCacheKey prefix, Set<T> dataSet) {
        // SADD needs at least one member; an empty set returns 0 without touching the key or its
        // TTL.
        if (dataSet.isEmpty())
            return 0L;
        // Counts only members that were not present yet.
        Long affect = redisTemplate.opsForSet().add(prefix.getFinalKey(), dataSet.toArray());
        expire(prefix);
        return affect;
    }

    /**
     * 获得缓存的set
     *
     * @param prefix 缓存的prefix
     * @return
     */
    @Override
    public <T> Set<T> getCacheSet(OdinCacheKey prefix) {
        return (Set<T>) redisTemplate.opsForSet().members(prefix.getFinalKey());
    }

    /**
     * 删除指定前缀集合的值
     *
     * @param prefix 缓存prefix
     * @param values 删除set的值
     * @return 删除成功的数量
     */
    @Override
    public Long deleteCacheSetValue(OdinCacheKey prefix, Object... values) {
        return redisTemplate.opsForSet().remove(prefix.getFinalKey(), values);
    }

    /**
     * 缓存Map
     *
     * @param prefix  缓存的prefix
     * @param dataMap 待缓存的Map数据
     */
    @Override
    public <T> void setCacheMap(OdinCacheKey prefix, Map<String, T> dataMap) {
        Assert.notNull(dataMap, "缓存map不能为空");
        // Merges into the hash; fields not in dataMap remain. The TTL then restarts.
        redisTemplate.opsForHash().putAll(prefix.getFinalKey(), dataMap);
        expire(prefix);
    }

    /**
     * 获得缓存的Map
     *
     * @param prefix 缓存prefix
     * @return
     */
    @Override
    public <T> Map<String, T> getCacheMap(OdinCacheKey prefix) {
        HashOperations<String, String, Object> opsForHash = redisTemplate.opsForHash();
        return (Map<String, T>) opsForHash.entries(prefix.getFinalKey());

    }

    /**
     * 往Hash中存入数据
     *
     * @param prefix prefixKey
     * @param hKey   Hash键
     * @param value  值
     */
    @Override
    public <T> void setCacheMapValue(OdinCacheKey prefix, String hKey, T value) {
        // No TTL is applied here, so a hash created by this call has no expiry.
        redisTemplate.opsForHash().put(prefix.getFinalKey(), hKey, value);
    }

    /**
     * 获取Hash中的数据
     *
     * @param prefix redisKey
     * @param hKey   Hash键
     * @return Hash中的对象
     */
    @Override
    public <T> T getCacheMapValue(OdinCacheKey prefix, String hKey) {
        HashOperations<String, String, T> opsForHash = redisTemplate.opsForHash();
        return opsForHash.get(prefix.getFinalKey(), hKey);
    }

    /**
     * 批量获取Hash中的数据
     *
     * @param prefix
     * @param hKeys   Hash键集合
     * @return Hash对象集合
     */
    @Override
    public <T> List<T> getCacheMapValueList(OdinCacheKey prefix, Collection<Object> hKeys) {
        // multiGet keeps hKeys order with nulls for missing fields. Nulls are dropped, so
        // positions no longer match hKeys: for [a, b, c] with b missing the result is [va, vc].
        List<Object> list = redisTemplate.opsForHash().multiGet(prefix.getFinalKey(), hKeys);
        return list.stream()
                .filter(Objects::nonNull)
                .map(e -> (T) e)
                .toList();
    }

    /**
     * 删除Hash中的数据
     *
     * @param prefix redisKey
     * @param hKey   Hash键
     * @return 删除的数量
     */
    @Override
    public Long deleteCacheMapValue(OdinCacheKey prefix, String hKey) {
        return redisTemplate.opsForHash().delete(prefix.getFinalKey(), hKey);
    }

    /**
     * 获得缓存的基本对象列表
     *
     * @param pattern 字符串前缀
     * @return 对象列表
     */
    @Override
    public Collection<String> keys(String pattern) {
        // The pattern goes unchanged to KEYS, which walks the whole keyspace; no "odin:" prefix is
        // added.
        return redisTemplate.keys(pattern);
    }

    @Override
    public <T> T execute(RedisCallback<T> action) {
        return redisTemplate.execute(action);
    }

    @Override
    public <T> T execute(RedisScript<T> redisScript, List<String> keys, Object... args) {
        return redisTemplate.execute(redisScript, keys, args);
    }

    @Override
    public OdinCacheDataType dataType(String key) {
        DataType type = redisTemplate.type(key);
        // A null type from the template maps to NONE.
        return Optional.ofNullable(type).map(t -> OdinCacheDataType.match(t.code())).orElse(OdinCacheDataType.NONE);
    }

    @Override
    public Pair<OdinCacheDataType, String> getValueAuto(String key) {

        OdinCacheDataType odinCacheDataType = this.dataType(key);
        String value = null;
        // Collection types come back as JSON text. A STRING value is read whole, then cut to its
        // first 5000 characters, so no multibyte character is split.
        switch (odinCacheDataType) {
            case LIST -> value = JSON.toJSONString(redisTemplate.opsForList().range(key, 0, -1));
            case SET -> value = JSON.toJSONString(redisTemplate.opsForSet().members(key));
            case HASH -> value = JSON.toJSONString(redisTemplate.opsForHash().entries(key));
            // 字符串值只读取前 5000 个字符
            case STRING -> value = StringUtils.left(redisTemplate.opsForValue().get(key, 0, -1), 5000);
            default -> {
                // Any type without a branch above is reported as NONE with a null value.
                odinCacheDataType = OdinCacheDataType.NONE;
            }
        }
        return new Pair<>(odinCacheDataType, value);
    }
}
