/*
 * Finds compiled classes under com/elrotec and, for each enum that directly implements
 * OdinCachePrefixKey, writes its key codes and names into one Redis hash. Class files are first
 * read as metadata, and only matching ones are loaded and inspected. Each matching enum adds its
 * own fields with putAll, so the hash gathers entries from all such enums, and the scan reruns
 * whenever afterPropertiesSet is called again.
 */
package com.elrotec.base.client.cache.redis;

import com.elrotec.base.client.cache.OdinCachePrefixKey;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 扫描系统缓存key前缀枚举，并在redis中建立缓存key索引
 */
@Slf4j
@Component
@AllArgsConstructor
public class RedisBizKeyRegistry implements InitializingBean {
    private ResourceLoader resourceLoader;
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 初始化索引
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs at bean initialization. The classpath*: form searches every classpath root, so
        // enums under com/elrotec in other jars are indexed too.
        ResourcePatternResolver resourcePatternResolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
        String packageSearchPath = "classpath*:com/elrotec/**/*.class";
        Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
        for (Resource resource : resources) {
            beginMatchOdinPrefixKey(resource);
        }
    }

    /**
     * 读取类元数据，查找OdinCachePrefixKey接口实现者
     */
    private void beginMatchOdinPrefixKey(Resource resource) throws IOException, ClassNotFoundException {
        // Reads the class file's metadata without loading the class, so Class.forName later runs
        // only for classes that match.
        MetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory();
        if (resource.isReadable()) {
            MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
            ClassMetadata classMetadata = metadataReader.getClassMetadata();
            String[] interfaceNames = classMetadata.getInterfaceNames();
            // 如果实现了OdinCachePrefixKey 则初始化其缓存key索引
            matchOdinPrefixKey(interfaceNames, classMetadata);
        }
    }

    private void matchOdinPrefixKey(String[] interfaceNames, ClassMetadata classMetadata) throws ClassNotFoundException {
        // Only interfaces named directly on the class count; a class that gets OdinCachePrefixKey
        // through a super-interface or superclass is not matched.
        if (Arrays.asList(interfaceNames).contains(OdinCachePrefixKey.class.getName())) {
            initAllCacheKeyIndex(classMetadata);
        }
    }

    /**
     * 初始化所有枚举类的系统缓存key<br/>
     */
    private void initAllCacheKeyIndex(ClassMetadata classMetadata) throws ClassNotFoundException {

        // 获取实现类的类名
        String className = classMetadata.getClassName();

        // 加载类
        Class<?> cls = Class.forName(className);
        // Non-enum implementations are loaded but not indexed.
        if (cls.isEnum() && OdinCachePrefixKey.class.isAssignableFrom(cls)) {
            // Each field is odin: plus the key code, the same start getFinalKey builds before the
            // unique part; Collectors.toMap throws if two constants share a key code or a name is
            // null, which stops the whole scan.
            Object[] enumConstants = cls.getEnumConstants();
            // key -> codeKey , value -> name
            Map<String, String> allKeyNameMap = Arrays.stream(enumConstants)
                    .filter(e -> e instanceof OdinCachePrefixKey)
                    .map(e -> (OdinCachePrefixKey) e)
                    .collect(Collectors.toMap(k -> "odin:" + k.getKeyCode(), OdinCachePrefixKey::getKeyName));
            // This hash key is shared by all enums; an enum's fields only overwrite equal codes,
            // and fields already in the hash are never removed here.
            String cacheKey = "odin:" + "sys_cache_key:all";
            redisTemplate.opsForHash().putAll(cacheKey, allKeyNameMap);
            log.debug("系统缓存key索引初始化完成：索引key={}", cacheKey);
        }
    }
}
