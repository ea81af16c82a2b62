/*
 * Holds static ClickHouse table-creation settings for a front-end form: the table properties a
 * user fills in (an engine choice and free key-value options), the default engine, and the
 * per-column index choices with their parameter fields and defaults. The engine keywords are
 * serialized to a JSON array that becomes the choice list of the engine select field. The three
 * index options are nested as the choices of a single column option keyed "idx".
 */
package com.elrotec.base.core.database.clickhouse;

import com.alibaba.fastjson2.JSON;
import com.elrotec.base.core.database.CommonChars;
import com.elrotec.base.core.database.entity.ImplInfo;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * CKConst ClickHouse 建表与列索引相关的常量
 */
public final class CKConst {
    /**
     * 不要实例化此类
     *
     * @throws UnsupportedOperationException always
     */
    private CKConst() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    /**
     * Each engine keyword has a leading and a trailing space, and the default engine in
     * tableDefaultParams is the same padded string.
     */
    interface CkChars extends CommonChars {
        String KW_MERGE_TREE = " MergeTree ";
        String KW_SUM_TREE = " SummingMergeTree ";
        String KW_AGG_TREE = " AggregatingMergeTree ";
        String KW_REP_TREE = " ReplacingMergeTree ";
        String KW_COLA_TREE = " CollapsingMergeTree ";
    }

    /**
     * An enum with no constants cannot be instantiated, so it only holds the two property key
     * strings.
     */
    enum PropKeys {
        ;
        public static final String ENGINE = "ENGINE";
        public static final String OPTIONAL_PROPS = "optional_props";
    }

    /**
     * 前端填表信息
     */
    static final List<ImplInfo.TablePropInfo> PROP_INFO = List.of(
            new ImplInfo.TablePropInfo(PropKeys.ENGINE, false, ImplInfo.PropTypes.SELECT, JSON.toJSONString(List.of(
                    CkChars.KW_MERGE_TREE, CkChars.KW_REP_TREE,
                    CkChars.KW_SUM_TREE, CkChars.KW_AGG_TREE, CkChars.KW_COLA_TREE
            )), "表类型"),
            new ImplInfo.TablePropInfo(PropKeys.OPTIONAL_PROPS, false, ImplInfo.PropTypes.KV_MAP, "", "自定义参数")
    );

    /**
     * Default property values, immutable through Map.of; only the engine has a default, MergeTree.
     */
    static final Map<String, String> tableDefaultParams = Map.of(
            PropKeys.ENGINE, CkChars.KW_MERGE_TREE
    );


    static final ImplInfo.CommonOption COLOPS_IDX_MINMAX = new ImplInfo.CommonOption("MinMax索引(适用连续块)",
        "bitmap", Map.of("params", List.of(
            Map.of("key", "GRANULARITY", "label", "粒度(表粒度的倍数)", "type", ImplInfo.PropTypes.NUMBER, "default", 2)
        ))
    );

    static final ImplInfo.CommonOption COLOPS_IDX_SET = new ImplInfo.CommonOption(
            "Set索引(适用低基数列)", "bloom",
            Map.of("params", List.of(
                    Map.of("key", "GRANULARITY", "label", "粒度(表粒度的倍数)", "type", ImplInfo.PropTypes.NUMBER, "default", "1"),
                    Map.of("key", "SIZE", "label", "Set大小", "type", ImplInfo.PropTypes.NUMBER, "default", 100)
            ))
    );

    /**
     * The SEED default is computed once, when the class is initialized, so every caller sees the
     * same epoch-millisecond value until the class is loaded again.
     */
    static final ImplInfo.CommonOption COLOPS_IDX_NGRAM = new ImplInfo.CommonOption("Ngram索引(适用文本)", "bloom",
            Map.of("params", List.of(
                    Map.of("key", "GRANULARITY", "label", "粒度(表粒度的倍数)", "type", ImplInfo.PropTypes.NUMBER, "default", "1"),
                    Map.of("key", "N", "label", "单词大小", "type", ImplInfo.PropTypes.NUMBER, "default", 3),
                    Map.of("key", "SIZE", "label", "布隆过滤器长度(字节)", "type", ImplInfo.PropTypes.NUMBER, "default", 256),
                    Map.of("key", "HASH", "label", "哈希算法数", "type", ImplInfo.PropTypes.NUMBER, "default", 2),
                    Map.of("key", "SEED", "label", "随机种子", "type", ImplInfo.PropTypes.NUMBER, "default", Instant.now().toEpochMilli())
            ))
    );

    /**
     * A single column option whose choices are the three index options in the order set, minmax,
     * ngram.
     */
    static final List<ImplInfo.ColumnOptions> COLUMN_OPTIONS = List.of(
            new ImplInfo.ColumnOptions("是否索引", "通过索引加速查询", "idx", ImplInfo.PropTypes.SELECT, null, List.of(
                    COLOPS_IDX_SET,
                    COLOPS_IDX_MINMAX,
                    COLOPS_IDX_NGRAM
            ))
    );
}
