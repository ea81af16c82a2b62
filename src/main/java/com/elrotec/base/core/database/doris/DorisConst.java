/*
 * Collects fixed data for describing Doris tables: space-padded SQL keyword fragments, property
 * key names, default table settings, descriptors for table properties and per-column options, the
 * supported column types and a list separator. The defaults map and PROP_INFO are keyed by the
 * same PropKeys constants, and the default model value equals one of the MODEL choices in
 * PROP_INFO. The field names in COLUMN_OPTIONS match the boolean fields of DorisColInfo.
 */
package com.elrotec.base.core.database.doris;

import com.elrotec.base.core.database.CommonChars;
import com.elrotec.base.core.database.entity.ImplInfo;

import java.util.List;
import java.util.Map;

public final class DorisConst {

    /**
     * Throwing here stops instantiation through reflection too, not only through ordinary calls.
     */
    private DorisConst() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Each keyword has a space on both sides, so fragments can be concatenated without adding
     * separators.
     */
    interface DorisChars extends CommonChars {

        String KW_COMMENT = " COMMENT ";
        String KW_DUP = " DUPLICATE ";
        String KW_UNIQUE = " UNIQUE ";
        String KW_DIST_BY = " DISTRIBUTED BY ";
        String KW_RANDOM = " RANDOM ";
        String KW_USING = " USING ";
        String KW_BITMAP = " BITMAP ";
        String KW_HASH = " HASH ";
        String KW_BUCKETS = " BUCKETS ";
        String KW_TABLE_PROP = " properties ";
        String KW_AUTO = " AUTO ";
    }

    /**
     * An enum with no constants cannot be instantiated, so it serves only as a namespace; the
     * first three keys are upper-case while the last three are lower-case, so look them up through
     * these constants.
     */
    enum PropKeys {
        ;

        public static final String MODEL = "MODEL";

        public static final String DISTRIBUTION_COL = "DISTRIBUTION_COL";

        public static final String DISTRIBUTION_NUM = "DISTRIBUTION_NUM";

        public static final String REPLICATION_NUM = "replication_num";

        public static final String OPTIONAL_PROPS = "optional_props";

        public static final String BLOOM_FILTER_COLUMNS = "bloom_filter_columns";
    }

    /**
     * Map.of yields an immutable map, so writes throw; OPTIONAL_PROPS and BLOOM_FILTER_COLUMNS
     * have no entry here, so a lookup for either returns null.
     */
    static final Map<String, String> tableDefaultParams =
            // 默认表类型（DUPLICATE）+分桶列（默认随机）+分桶数（默认自动）+副本数（默认1）
            Map.of(
                    PropKeys.MODEL, DorisChars.KW_DUP,
                    PropKeys.DISTRIBUTION_COL, DorisChars.KW_RANDOM,
                    PropKeys.DISTRIBUTION_NUM, DorisChars.KW_AUTO,
                    PropKeys.REPLICATION_NUM, "1"
            );

    /**
     * The MODEL choices keep the padded spaces, so " DUPLICATE " here equals KW_DUP and the
     * default in tableDefaultParams; the NUMBER and KV_MAP entries have an empty choice string.
     */
    static final List<ImplInfo.TablePropInfo> PROP_INFO = List.of(
            new ImplInfo.TablePropInfo(
                    PropKeys.MODEL,
                    false,
                    ImplInfo.PropTypes.SELECT,
                    "[\" DUPLICATE \",\" UNIQUE \"]",
                    "表类型"
            ),
            new ImplInfo.TablePropInfo(
                    PropKeys.DISTRIBUTION_COL,
                    false,
                    ImplInfo.PropTypes.SELECT,
                    "$COLUMNS",
                    "分桶列(默认随机分桶)"
            ),
            new ImplInfo.TablePropInfo(
                    PropKeys.DISTRIBUTION_NUM,
                    false,
                    ImplInfo.PropTypes.NUMBER,
                    "",
                    "分桶数(默认为自动)"
            ),
            new ImplInfo.TablePropInfo(
                    PropKeys.REPLICATION_NUM,
                    false,
                    ImplInfo.PropTypes.NUMBER,
                    "",
                    "数据副本数"
            ),
            new ImplInfo.TablePropInfo(
                    PropKeys.OPTIONAL_PROPS,
                    false,
                    ImplInfo.PropTypes.KV_MAP,
                    "",
                    "自定义参数"
            ));

    /**
     * The third value of each entry, enableBitmap or enableBloom, matches a field name in
     * DorisColInfo.
     */
    static final List<ImplInfo.ColumnOptions> COLUMN_OPTIONS = List.of(
            new ImplInfo.ColumnOptions(
                    "BitMap索引",
                    "适用于低基数列",
                    "enableBitmap",
                    ImplInfo.PropTypes.SWITCH,
                    false,
                    null
            ),
            new ImplInfo.ColumnOptions(
                    "Bloom索引",
                    "适用于高基数列",
                    "enableBloom",
                    ImplInfo.PropTypes.SWITCH,
                    false,
                    null
            )
    );

    static final List<String> DEFAULT_SUPPORT_TYPES = List.of(
            "TINYINT",
            "SMALLINT",
            "INT",
            "BIGINT",
            "LARGEINT",
            "FLOAT",
            "DOUBLE",
            "DECIMAL",
            "DATE",
            "DATETIME",
            "CHAR",
            "VARCHAR",
            "HLL",
            "BITMAP"
    );

    /**
     * Joining "a" and "b" with this gives "a," followed by "b" on the next line.
     */
    static final String PRETTY_JOIN = ",\n";
}
