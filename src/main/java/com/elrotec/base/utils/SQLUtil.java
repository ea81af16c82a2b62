/*
 * Builds and checks SQL text and turns JDBC results into Java structures. Text helpers reject or
 * strip statements with the injectionRisk pattern, quote identifiers and literals with backslash
 * escaping that depends on isPrefixBSEscape counting preceding backslashes, and whitelist ORDER BY
 * fragments. Metadata readers turn information-schema rows, column metadata or ResultSetMetaData
 * into column maps or ColInfo lists, and the getAllData methods read the remaining rows into row
 * maps or per-column lists.
 */
package com.elrotec.base.utils;

import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.entity.ColInfo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class SQLUtil
{
    public static final String CREATE_TABLE_PREFIX = "CREATE TABLE ";
    public static final String DROP_TABLE_PREFIX = "DROP TABLE IF EXISTS ";
    public static final String TRUNCATE_TABLE_PREFIX = "TRUNCATE TABLE ";
    public static final String DROP_VIEW_PREFIX = "DROP VIEW IF EXISTS ";
    public static final String ALTER_TABLE_PREFIX = "ALTER TABLE ";
    public static final String CREATE_VIEW_PREFIX = "CREATE VIEW ";

    public static final Pattern injectionRisk = Pattern.compile("(;)|((?:(--)|([\\\\(%\\[{.</|@#!^$*=+\\-:,~]))\\s*$)");
    public static final Pattern badChars = Pattern.compile("[`'\"\\[\\]+=)(*&^%$#@!~\\\\|}{;:<>,/?\\s]|(--)");
    public static final Pattern selectQueryPattern = Pattern.compile("^select[\\s\\r\\n]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * 是否有注入风险，如果sql包含分号，或以 -- 及特殊字符（后可跟空白字符）结尾，将返回 true
     *
     * @param sql DDL
     * @return 是否有注入风险
     */
    public static boolean hasInjectionRisk(String sql) {
        // Uses find, so a semicolon anywhere counts, while a trailing risky character counts only
        // when nothing but whitespace follows it, e.g. "a = 1 " is accepted but "a = " is not.
        return injectionRisk.matcher(sql).find();
    }

    /**
     * 语句是否以select开头，忽略大小写
     *
     * @param sql sql语句
     * @return 是否以select开头
     */
    public static boolean startsWithSelect(String sql) {
        // The pattern is anchored at the start and needs whitespace right after the keyword, so
        // "SELECT\n1" matches while " select 1" and "select*" do not.
        return selectQueryPattern.matcher(sql).find();
    }

    /**
     * Trims, drops at most one trailing semicolon, trims again, then checks the rest; e.g. "
     * select 1 ; " returns "select 1", while "select 1;;" still holds a semicolon after the single
     * strip and throws.
     */
    public static String throwOnInjectionRisk(String sql) {
        sql = sql.trim();
        sql = sql.endsWith(";") ? sql.substring(0, sql.length() - 1).trim() : sql;
        if (hasInjectionRisk(sql)) {
            throw new OdinServiceException("SQL语句包含非法字符");
        }
        return sql;
    }

    /**
     * 在指定字符串中包裹给定包裹符，如：`字段名` ，
     * 如果存在反斜杠会被转为字面量形式，如果该包裹符是反斜杆则会转为字面量形式以保证后方的包裹符有效
     *
     * @param ref 待转换删选
     * @return 转换后加包裹符的字符串
     */
    public static String prepRef(String ref) {
        return prepStr(ref, "`");
    }

    /**
     * 在指定字符串中包裹给定包裹符，如：`字段名` ，
     * 如果存在反斜杠会被转为字面量形式，如果该包裹符是反斜杆则会转为字面量形式以保证后方的包裹符有效
     *
     * @param ref 待转换删选
     * @return 转换后加包裹符的字符串
     */
    public static String prepRef(String ref, String escapeChar) {
        return prepStr(ref, escapeChar);
    }

    /**
     * 在指定字符串中包裹给定包裹符，如：'对象'
     * 如果存在反斜杠会被转为字面量形式，如果该包裹符是反斜杆则会转为字面量形式以保证后方的包裹符有效
     *
     * @param str  待转换筛选
     * @param quot 待包裹字符串
     * @return 包裹后字符串
     */
    public static String prepStr(String str, String quot) {
        if (str == null) {
            str = "";
        }
        //末尾反斜杠被判定为转义符时补一个反斜杠
        if (isPrefixBSEscape(str)) {
            str = str + "\\";
        }
        //未转义的包裹符前补反斜杠，以字面量的形式输出
        int pos = 0;
        // Scans every occurrence of quot and leaves those already preceded by an odd run of
        // backslashes. Example with quot ': "a'b" gets a backslash inserted at index 1, pos moves
        // past the new backslash and the quote to 3, and the search ends.
        while ((pos = str.indexOf(quot, pos)) != -1) {
            if (!isPrefixBSEscape(str, pos)) {
                //替换为字面量
                str = str.substring(0, pos) + "\\" + str.substring(pos);
                pos++;
            }
            pos++;
        }
        return StringUtils.surroundIfMissing(str, quot);
    }

    /**
     * 用单引号包裹字符串
     *
     * @param ref 待转换筛选
     * @return 包裹后字符串
     */
    public static String prepStr(String ref) {
        return prepStr(ref, "'");
    }

    /**
     * 移除字符串中 [0-9A-Za-z_] 以外的字符
     *
     * @param str 待净化的 字符串
     * @return 被净化的字符串
     */
    public static String purify(String str) {
        // Removes everything outside ASCII letters, digits and underscore, e.g. "user-name 1"
        // becomes "username1".
        return str.replaceAll("[^0-9A-Za-z_]+", "");
    }

    /**
     * Column labels of the result set returned by JDBC DatabaseMetaData.getTables.
     */
    public static class TableMeta
    {
        //@formatter:off
        /**
         * TABLE_CAT 表目录
         */
        public static String KEY_TABLE_CAT = "TABLE_CAT";
        /**
         * TABLE_NAME 表名称
         */
        public static String KEY_TABLE_NAME = "TABLE_NAME";
        /**
         * TABLE_TYPE 表类型
         */
        public static String KEY_TABLE_TYPE = "TABLE_TYPE";
        /**
         * REMARKS 表描述
         */
        public static String KEY_TABLE_REMARKS = "REMARKS";
        //@formatter:on
    }

    /**
     * Column labels of the result set returned by JDBC DatabaseMetaData.getColumns;
     * getColumnInfoByTableRs reads its rows through these names.
     */
    public static class ColMeta
    {

        //@formatter:off
        //key
        public static String SCOPE_TABLE = "SCOPE_TABLE";
        public static String TABLE_CAT = "TABLE_CAT";
        public static String BUFFER_LENGTH = "BUFFER_LENGTH";
        public static String IS_NULLABLE = "IS_NULLABLE";
        public static String TABLE_NAME = "TABLE_NAME";
        public static String COLUMN_DEF = "COLUMN_DEF";
        public static String SCOPE_CATALOG = "SCOPE_CATALOG";
        public static String TABLE_SCHEM = "TABLE_SCHEM";
        /**
         * 列名
         */
        public static String COLUMN_NAME = "COLUMN_NAME";
        public static String NULLABLE = "NULLABLE";
        /**
         * 列注释
         */
        public static String REMARKS = "REMARKS";
        public static String DECIMAL_DIGITS = "DECIMAL_DIGITS";
        public static String NUM_PREC_RADIX = "NUM_PREC_RADIX";
        public static String SQL_DATETIME_SUB = "SQL_DATETIME_SUB";
        public static String IS_GENERATEDCOLUMN = "IS_GENERATEDCOLUMN";
        public static String IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
        public static String SQL_DATA_TYPE = "SQL_DATA_TYPE";
        public static String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
        public static String ORDINAL_POSITION = "ORDINAL_POSITION";
        public static String SCOPE_SCHEMA = "SCOPE_SCHEMA";
        public static String SOURCE_DATA_TYPE = "SOURCE_DATA_TYPE";
        public static String DATA_TYPE = "DATA_TYPE";
        /**
         * 字段数据类型
         */
        public static String TYPE_NAME = "TYPE_NAME";
        public static String COLUMN_SIZE = "COLUMN_SIZE";
        //@formatter:on
    }

    /**
     * 通过 ResultSet 获取原生表字段
     *
     * @param trs 结果集
     * @return 字段名和对应的字段信息集合 key=ColName value.0=数据类型 value.1=精度(decimal时) value.2=小数位数(decimal时)
     */
    public static Map<String, List<String>> getColumnKeyFromInfoSchema(ResultSet trs) throws Exception {
        // Expects rows labelled data_type, numeric_precision, numeric_scale and column_name. Keys
        // are lower-cased column names, so names differing only in case collapse and the last row
        // wins; map order does not follow column order.
        Map<String, List<String>> metaList = new HashMap<>();
        try {
            while (trs.next()) {
                List<String> columnKey = new ArrayList<>();
                columnKey.add(trs.getString("data_type").toUpperCase());
                // Only DECIMAL columns get precision and scale, e.g. a DECIMAL(10,2) column Price
                // yields price -> [DECIMAL, 10, 2], while a VARCHAR column yields just [VARCHAR].
                if ("DECIMAL".equalsIgnoreCase(trs.getString("data_type"))) {
                    columnKey.add(trs.getString("numeric_precision").toLowerCase());
                    columnKey.add(trs.getString("numeric_scale").toLowerCase());
                }
                metaList.put(trs.getString("column_name").toLowerCase(), columnKey);
            }
        } catch (Exception e) {
            // The stack trace is printed and the same exception rethrown, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
        return metaList;
    }

    /**
     * 获取清空后的语句,对语句进行包装，保持原样
     */
    public static String getEmptyResultWrap(String sql) {
        //limit 0 -- wrap
        return "SELECT * FROM (" + sql + ") x LIMIT 0";
    }

    /**
     * 获取安全的sql语句，去除有注入风险的字符
     *
     * @param sql sql
     * @return 安全的sql
     */
    public static String trimSQL(String sql) {
        // Null becomes an empty string. Every semicolon is removed, plus a trailing -- or risky
        // character with trailing whitespace; one pass removes only the last such character, e.g.
        // "select 1;--" becomes "select 1" but "a==" becomes "a=".
        return injectionRisk.matcher(sql == null ? "" : sql).replaceAll("").trim();
    }

    /**
     * 通过 ResultSet 获取字段列表
     *
     * @param rsm 结果集元数据
     */
    public static List<ColInfo> getColumnInfoByResultSet(ResultSetMetaData rsm) throws Exception {
        // JDBC column indexes start at 1. Precision becomes length and scale decimalDigits;
        // nullable is false only for columnNoNulls, so columnNullableUnknown counts as nullable.
        List<ColInfo> result = new ArrayList<>(rsm.getColumnCount());
        for (int i = 1; i <= rsm.getColumnCount(); i++) {
            ColInfo current = new ColInfo();
            current.setType(rsm.getColumnTypeName(i));
            current.setAlias(rsm.getColumnLabel(i));
            current.setCol(rsm.getColumnName(i));
            current.setLength(rsm.getPrecision(i));
            current.setDecimalDigits(rsm.getScale(i));
            current.setNullable(rsm.isNullable(i) != ResultSetMetaData.columnNoNulls);
            result.add(current);
        }
        return result;
    }

    /**
     * 通过 ResultSet 获取字段列表
     *
     * @param rs  结果集
     * @param pks 主键
     * @return 字段列表
     * @throws Exception 读取结果集失败时
     */
    public static List<ColInfo> getColumnInfoByTableRs(ResultSet rs, List<Map<String, Object>> pks) throws Exception {
        // cache indexes columns by exact name so primary keys can be flagged after the scan, while
        // result keeps result-set order; if two rows share a name only the later one can be
        // flagged.
        Map<String, ColInfo> cache = new HashMap<>();
        LinkedList<ColInfo> result = new LinkedList<>();
        while (rs.next()) {
            // Any IS_NULLABLE text other than NO, ignoring case, counts as nullable, including the
            // empty string JDBC uses for unknown.
            ColInfo current = ColInfo.builder()
                    .col(rs.getString(ColMeta.COLUMN_NAME))
                    .type(rs.getString(ColMeta.TYPE_NAME))
                    .alias(rs.getString(ColMeta.REMARKS))
                    .length(rs.getInt(ColMeta.COLUMN_SIZE))
                    .decimalDigits(rs.getInt(ColMeta.DECIMAL_DIGITS))
                    .nullable(!(rs.getString(ColMeta.IS_NULLABLE).equalsIgnoreCase("NO")))
                    .build();
            cache.put(current.getCol(), current);
            result.addLast(current);
        }
        //set pks
        ColInfo tmp;
        for (Map<String, Object> pk : pks) {
            // Each pk map must hold a non-null "pk" entry, or toString throws
            // NullPointerException; names are matched case-sensitively and unmatched ones are
            // ignored.
            if ((tmp = cache.get(pk.get("pk").toString())) != null) {
                tmp.setPk(true);
            }
        }
        return result;
    }

    /**
     * 通过 ResultSet 获取表字段列表
     *
     * @param rs 结果集
     * @return 字段信息
     */
    public static List<ColInfo> getColumnInfoByResultSet(ResultSet rs) throws Exception {
        return getColumnInfoByResultSet(rs.getMetaData());
    }

    /**
     * 探测对象是否可序列化，如果是日期时间类、UUID或不可序列化的对象则调用toString()方法
     *
     * @param data 处理的数据
     * @return data是序列化数据时返回原数据，否则返回data.toString()
     */
    private static Object getSerializableOrString(Object data) {
        // The set check has to come first: the java.time types and UUID are themselves
        // Serializable, so testing Serializable first would return them unchanged.
        if (data == null) {
            return null;
        } else if (toStringClasses.contains(data.getClass())) {
            return data.toString();
        } else if (data instanceof Serializable) {
            return data;
        } else {
            return data.toString();
        }
    }

    final static Set<Class<?>> toStringClasses = new HashSet<>();
    static {
        toStringClasses.add(LocalDateTime.class);
        toStringClasses.add(LocalDate.class);
        toStringClasses.add(LocalTime.class);
        toStringClasses.add(UUID.class);
    }

    static boolean isPrefixBSEscape(CharSequence prefix) {
        return isPrefixBSEscape(prefix, prefix.length());
    }

    /**
     * Returns true when the run of backslashes just before position "to" has odd length, so it
     * escapes the character at "to". Example: "x\" and "x\\\" are true, while "x\\" is false.
     */
    static boolean isPrefixBSEscape(CharSequence prefix, Integer to) {
        // Positions past the end are clamped to the length, which is how the one-argument overload
        // checks the end of the whole string.
        to = Math.min(to, prefix.length());
        int c = 0;
        // The backslash just before to is required; c then counts the further ones. Trace for x
        // followed by three backslashes, to=4: index 3 is a backslash, indexes 2 and 1 give c=2,
        // index 0 stops the loop, and c is even, so position 4 is escaped.
        if (to > 0 && prefix.charAt(--to) == '\\') {
            //统计斜杆的个数
            while (to > 0 && prefix.charAt(--to) == '\\') {
                c += 1;
            }
            //c 不含第一个斜杠：斜杠总数为偶数时不是转义符
            return c % 2 == 0;//总数为奇数是转义符
        }
        return false;
    }

    /**
     * 校验 order by 参数，不符合规范时抛出异常
     *
     * @param value order by 参数
     * @return 原参数
     */
    public static String escapeOrderBySql(String value) {
        // Blank values are returned without checking; others must consist only of letters, digits,
        // underscore, space, comma and dot, e.g. "name desc, id" passes and "name;drop" throws.
        if (StringUtils.isNotBlank(value) && !isValidOrderBySql(value)) {
            //具有注入风险
            throw new RuntimeException("参数不符合规范，不能进行查询");
        }
        return value;
    }

    /**
     * SQL关键字正则表达式
     */
    public static String SQL_REGEX = "and |extractvalue|updatexml|exec |insert |select |delete |update |drop |count |chr |mid |master |truncate |char |declare |or |+|user()";

    /**
     * SQL正则表达式： 仅允许字母数字下划线逗号点空格
     */
    public static String SQL_PATTERN = "[a-zA-Z0-9_\\ \\,\\.]+";

    /**
     * 验证 sql 是否合法
     *
     * @param value sql
     * @return 是否合法
     */
    public static boolean isValidOrderBySql(String value) {
        // String.matches needs the whole value to match, so one disallowed character such as "("
        // makes it invalid, and the + quantifier makes an empty string invalid too.
        return value.matches(SQL_PATTERN);
    }

    /**
     * 将jdbc返回的执行结果，转换成行列表
     *
     * @param resultSet 结果集
     * @return 每行的列名与值
     */
    public static List<Map<String, Object>> getAllData(ResultSet resultSet) throws SQLException {
        // Reads from the current cursor position to the end. Keys are column labels, so aliases
        // are used; labels are fetched once into a 1-based array with slot 0 unused, and duplicate
        // labels collapse with the rightmost column winning.
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<Map<String, Object>> resList = new ArrayList<>();
        String[] labels = new String[columnCount + 1];
        for (int i = 1; i <= columnCount; i++) {
            labels[i] = metaData.getColumnLabel(i);
        }

        while (resultSet.next()) {
            Map<String, Object> tmp = new HashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                tmp.put(labels[i], resultSet.getObject(i));
            }
            resList.add(tmp);
        }
        return resList;
    }

    /**
     * Lombok rethrows the SQLException unchanged without declaring it, so callers, including
     * lambdas, need no checked-exception handling.
     */
    @SneakyThrows
    public static List<Map<String, Object>> getAllDataSneaky(ResultSet resultSet) {
        return getAllData(resultSet);
    }

    /**
     * 将jdbc返回的执行结果，转换成按列名分组的值列表
     *
     * @param resultSet 结果集
     * @return 列名与该列所有值
     */
    public static Map<String, List<Object>> getAllDataMap(ResultSet resultSet) throws SQLException {
        // Column-oriented form: each label maps to one value per row in row order, e.g. rows
        // (1,a),(2,b) over id,name give {id=[1,2], name=[a,b]}. With no rows the map is empty
        // rather than holding empty lists, and duplicate labels share one list that grows by two
        // per row.
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        Map<String, List<Object>> resList = new HashMap<>();
        String[] labels = new String[columnCount + 1];
        for (int i = 1; i <= columnCount; i++) {
            labels[i] = metaData.getColumnLabel(i);
        }

        while (resultSet.next()) {
            for (int i = 1; i <= columnCount; i++) {
                resList.computeIfAbsent(labels[i], k->new ArrayList<>()).add(resultSet.getObject(i));
            }
        }
        return resList;
    }

    /**
     * Same Lombok rethrow as getAllDataSneaky.
     */
    @SneakyThrows
    public static Map<String, List<Object>> getAllDataMapSneaky(ResultSet resultSet) {
        return getAllDataMap(resultSet);
    }
}
