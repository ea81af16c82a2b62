/*
 * Runs OdinCacheClient against the Redis the Spring context connects to, using a prefix enum of
 * its own. It covers plain values, lists, sets, hashes, expiry, key search, scripts, reading a
 * value by its Redis type, and the key index built from prefix enums. Keys are made from a prefix
 * and a unique part and appear in Redis as odin:<code>:<unique>, so the string overloads can reach
 * the same entries. Each test deletes its keys first, so leftovers from an earlier run do not
 * shift the counts.
 */
package com.elrotec.base.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrotec.base.common.entity.Pair;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

@SpringBootTest
class OdinCacheClientTest {
    @Autowired
    OdinCacheClient client;
    /**
     * Plain string access to the same Redis, used here to write a sorted set and to clear the key
     * index directly.
     */
    @Autowired
    StringRedisTemplate redis;

    /**
     * The caller's own key prefixes.
     */
    enum TestKeys implements OdinCachePrefixKey {
        /**
         * Ten minutes, which is why the TTL check expects more than 590 seconds right after the
         * write.
         */
        TOKEN("test_token", "令牌", Duration.ofMinutes(10)),
        /**
         * No expiry: for keys under this prefix getExpire reports -1 and expire returns false.
         */
        FOREVER("test_forever", "常驻", null);

        final String code;
        final String name;
        final Duration expire;

        TestKeys(String code, String name, Duration expire) {
            this.code = code;
            this.name = name;
            this.expire = expire;
        }

        public String getKeyName() {
            return name;
        }

        public String getKeyCode() {
            return code;
        }

        public Duration getExpire() {
            return expire;
        }
    }

    static OdinCacheKey key(TestKeys prefix, String unique) {
        return new OdinCacheKey(prefix, unique);
    }

    @Test
    void valueKinds() {
        OdinCacheKey obj = key(TestKeys.TOKEN, "obj"), plain = key(TestKeys.FOREVER, "obj");
        OdinCacheKey list = key(TestKeys.TOKEN, "list"), set = key(TestKeys.TOKEN, "set"), hash = key(TestKeys.TOKEN, "hash");
        // Clears all five keys first, so the list and set lengths below start from zero.
        client.deleteAll(Set.of(obj, plain, list, set, hash));

        client.setCacheObject(obj, new HashMap<>(Map.of("a", 1)));
        // A supplier is passed here, and the later read of "v" shows that its result is what gets
        // stored.
        client.setCacheObject(plain, () -> "v");
        // The immutable Map.of, List.of and Set.of values read back as equal, which depends on the
        // type ids the template writes for final classes.
        client.setCacheObject(set, Map.of("ids", List.of(3L), "tags", Set.of("t")));
        assertEquals(Map.of("ids", List.of(3L), "tags", Set.of("t")), client.getCacheObject(set));
        // The key held a plain value, so it is removed before being reused as a Redis set below,
        // where a set command on a string key would fail.
        client.delete(set);
        assertEquals(Map.of("a", 1), client.getCacheObject(obj));
        // The string overloads take the full key, odin:<code>:<unique>.
        assertEquals("v", client.getCacheObject("odin:test_forever:obj"));
        assertTrue(client.getExpire(obj) > 590);
        // -1 is the Redis answer for a key that exists with no TTL.
        assertEquals(-1, client.getExpire(plain));
        assertFalse(client.expire(plain));
        assertTrue(client.hasKey(plain) && client.hasKey("odin:test_token:obj"));

        // addCacheList returns the list length after the push: 2 for the first two items, then 3
        // after one more.
        assertEquals(2, client.addCacheList(list, List.of("x", "y")));
        assertEquals(3, client.addCacheList(list, List.of("z")));
        assertEquals(List.of("x", "y", "z"), client.getCacheList(list));

        assertEquals(2, client.addCacheSet(set, Set.of("a", "b")));
        assertEquals(1, client.deleteCacheSetValue(set, "a"));
        assertEquals(Set.of("b"), client.getCacheSet(set));
        // The old member b is replaced, and the count 2 covers only the new members c and d.
        assertEquals(2, client.delAndSetCacheSet(set, Set.of("c", "d")));
        assertEquals(Set.of("c", "d"), client.getCacheSet(set));

        client.setCacheMap(hash, Map.of("f1", "v1", "f2", 2));
        client.setCacheMapValue(hash, "f3", "v3");
        assertEquals("v3", client.getCacheMapValue(hash, "f3"));
        // The missing field nope is left out rather than returned as null, so three fields give
        // two values.
        assertEquals(List.of("v1", "v3"), client.getCacheMapValueList(hash, List.of("f1", "nope", "f3")));
        assertEquals(1, client.deleteCacheMapValue(hash, "f2"));
        assertEquals(Map.of("f1", "v1", "f3", "v3"), client.getCacheMap(hash));

        // keys takes a glob over full key names.
        assertTrue(client.keys("odin:test_token:*").containsAll(Set.of("odin:test_token:obj", "odin:test_token:list")));
        // Scripts receive raw keys, so the prefixed final key is passed in.
        Long len = client.execute(RedisScript.of("return redis.call('llen', KEYS[1])", Long.class), List.of(list.getFinalKey()));
        assertEquals(3, len);
        assertTrue(client.delete(obj));
        assertTrue(client.delete("odin:test_forever:obj"));
        // deleteAll counts only keys that existed: 3 here, and 0 for the absent key below.
        assertEquals(3, client.deleteAll(Set.of(list, set, hash)));
        assertFalse(client.hasKey(list));
        assertEquals(0, client.deleteAll(List.of("odin:test_token:none")));
    }

    @Test
    void valueAutoByType() {
        OdinCacheKey str = key(TestKeys.TOKEN, "auto_str"), list = key(TestKeys.TOKEN, "auto_list");
        OdinCacheKey set = key(TestKeys.TOKEN, "auto_set"), hash = key(TestKeys.TOKEN, "auto_hash");
        client.deleteAll(Set.of(str, list, set, hash));
        client.setCacheObject(str, "text");
        client.addCacheList(list, List.of("a"));
        client.addCacheSet(set, Set.of("s"));
        client.setCacheMapValue(hash, "f", "v");
        // The sorted set is written directly through the string template.
        redis.opsForZSet().add("odin:test_token:auto_zset", "m", 1);

        // getValueAuto pairs the Redis type with the value as JSON text, so a string comes back
        // with its quotes.
        assertEquals(new Pair<>(OdinCacheDataType.STRING, "\"text\""), client.getValueAuto(str));
        assertEquals(new Pair<>(OdinCacheDataType.LIST, "[\"a\"]"), client.getValueAuto(list));
        assertEquals(new Pair<>(OdinCacheDataType.SET, "[\"s\"]"), client.getValueAuto(set));
        assertEquals(new Pair<>(OdinCacheDataType.HASH, "{\"f\":\"v\"}"), client.getValueAuto(hash));
        assertEquals(OdinCacheDataType.ZSET, client.dataType("odin:test_token:auto_zset"));
        // dataType reports ZSET for the sorted set, yet getValueAuto gives NONE with a null value
        // for it, just as for a missing key.
        assertEquals(Pair.of(OdinCacheDataType.NONE, null), client.getValueAuto("odin:test_token:auto_zset"));
        assertEquals(OdinCacheDataType.NONE, client.dataType(key(TestKeys.TOKEN, "missing")));
        assertNull(client.getValueAuto("odin:test_token:missing").getValue());
        client.deleteAll(List.of(str.getFinalKey(), list.getFinalKey(), set.getFinalKey(), hash.getFinalKey(), "odin:test_token:auto_zset"));
    }

    @Test
    void keyIndexHoldsEveryPrefixEnum() {
        // A single hash whose fields are the prefixes odin:<code> and whose values are the display
        // names.
        String index = "odin:sys_cache_key:all";
        // Deleted first, so the assertions see only what initAllCacheKeySet writes.
        redis.delete(index);
        // The index gains this test's nested enum as well, so the rebuild picks up prefix enums
        // outside the library.
        client.initAllCacheKeySet();
        Map<Object, Object> entries = client.getCacheInstance().opsForHash().entries(index);
        assertEquals("令牌", entries.get("odin:test_token"));
        assertEquals("常驻", entries.get("odin:test_forever"));
    }
}
