package com.elrotec.base.utils.id;

import com.elrotec.base.common.exception.OdinServiceException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.StringUtils;

/**
 * id生成序列
 *
 */
class Seq {


    /**
     * 默认的公共id生成序列
     */
    private static final String commSeqType = "ODIN_COMMON_SEQ";
    /**
     * id生成序列映射，保证每种长度的id单独递增
     */
    private static final ConcurrentHashMap<String, AtomicInteger> seqMap = new ConcurrentHashMap<>();

    /**
     * 获取long类型id
     *
     * @param idLength id长度，最长19位
     * @return long类型的id
     */
    public static long getIdLong(int idLength) {
        if (idLength < 13) {
            throw new OdinServiceException("id长度至少15位");
        }
        if (idLength >= 20) {
            throw new OdinServiceException("id长度不能超过20位");
        }
        // 使用时间戳+序列
        int seqLength = idLength - 13;
        // One counter per sequence length, so ids of different lengths increment independently.
        String key = "length" + seqLength;
        return getIdLong(getSeq(key), seqLength);
    }

    /**
     * 获取id
     *
     * @return id
     */
    public static String getIdStr() {
        return getIdStr("", 18);
    }

    /**
     * 获取id
     *
     * @param customPrefix 自定义前缀
     * @param idLength     id长度
     * @return id
     */
    public static String getIdStr(String customPrefix, int idLength) {
        String nowStr = getNowStr();
        // yyyyMMddHHmmss gives 14 characters; the default length 18 leaves a 4-digit sequence.
        int timeLength = nowStr.length();
        if (idLength < timeLength) {
            throw new OdinServiceException("id长度至少" + timeLength + "位");
        }
        // Each non-empty prefix has its own counter. An empty prefix uses the common one.
        String prefixKey = StringUtils.hasLength(customPrefix) ? customPrefix : commSeqType;
        AtomicInteger seq = getSeq(prefixKey);
        // The prefix is not counted in idLength, so the result is prefix length plus idLength
        // characters.
        String result = customPrefix + nowStr;
        result += getSeq(seq, idLength - timeLength);
        return result;
    }

    /**
     * 获取 long 类型 id
     *
     * @param counter 序列
     * @param length  序列位数
     * @return long 类型 id
     */
    private static long getIdLong(AtomicInteger counter, int length) {
        String result = String.valueOf(getNowMillis());
        result += getSeq(counter, length);
        return Long.parseLong(result);
    }

    /**
     * 获取序列生成器
     *
     * @param key 序列类型
     * @return 序列生成器
     */
    private static AtomicInteger getSeq(String key) {
        // computeIfAbsent is atomic, so concurrent first callers with the same key share one
        // counter.
        return seqMap.computeIfAbsent(key, k -> new AtomicInteger(0));
    }

    /**
     * 获取序列
     *
     * @param counter 序列
     * @param length  序列长度
     * @return 指定长度的序列
     */
    private synchronized static String getSeq(AtomicInteger counter, int length) {
        // Synchronized so the increment and the wrap-around below run as one step per call; for
        // length 2, value 99 is returned and the counter resets to 0, so sequences cycle 00..99.
        int value = counter.getAndIncrement();
        // 超过最大值，重新设置为初始值
        int maxSeq = (int) Math.pow(10, length);
        if (counter.get() >= maxSeq) {
            counter.set(0);
        }
        // Zero-pads to a fixed width, e.g. 7 with length 4 becomes "0007"; length 0 gives "".
        String lengthFormat = "%0" + length + "d";
        return length == 0 ? "" : String.format(lengthFormat, value);
    }

    /**
     * 获取当前时间字符串
     *
     * @return yyyyMMddHHmmss格式
     */
    private static String getNowStr() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /**
     * 获取当前时间戳
     *
     * @return 当前时间戳
     */
    private static long getNowMillis() {
        return System.currentTimeMillis();
    }


}
