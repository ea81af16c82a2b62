/*
 * Static helpers that run SQL against ClickHouse through one shared DataSource, which
 * setDataSourceCK must store before any method opens a connection. Query paths pass SQL through
 * throwOnInjectionRisk, wrap it as a subquery with an optional LIMIT through getQuerySQLWrap, and
 * read the results on read-only connections through SQLUtil; table names go through prepRef.
 * Update paths open a connection per call and wrap failures in SQLException. makeIndexCol and
 * buildIndexString turn column index settings into ALTER TABLE text, and insertAllByRs copies rows
 * from a ResultSet into a table with multi-row INSERT statements.
 */
package com.elrotec.base.core.database.clickhouse;

import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.clickhouse.entity.CkColInfo;
import com.elrotec.base.core.database.entity.InnerColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.utils.SQLUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import static com.elrotec.base.utils.SQLUtil.prepRef;
import static com.elrotec.base.utils.SQLUtil.prepStr;
import static com.elrotec.base.utils.SQLUtil.throwOnInjectionRisk;

class CKUtil {

    /**
     * Fallback set-index parameters used when a column supplies none: a single value, the size
     * passed to set(%d).
     */
    private static final String[] IDX_DEFAULT_SET = {"100"};

    /**
     * Fallback ngram-index parameters, used in order as the first three ngrambf_v1 arguments when
     * a column supplies none.
     */
    private static final String[] IDX_DEFAULT_NGRAM = {"2", "1000000", "100"};
    private static final Logger logger = LoggerFactory.getLogger(CKUtil.class);

    /**
     * Shared by every method that opens a connection; it stays null until setDataSourceCK runs, so
     * any earlier call fails with a NullPointerException.
     */
    private static DataSource dataSourceCK;
    /** 限制为odin的存储规则才能执行 */
    private static final Pattern resTablePrefix = Pattern.compile("^(?:(ods_)|(dwd_)|(ads_)|(dws_))");

    /**
     * Marker searched for in each EXPLAIN AST line; everything after it on that line is taken as a
     * table name.
     */
    private static final String expQueryTablePrefix = "TableIdentifier ";
    private static final String expColName = "explain";

    public static void setDataSourceCK(DataSource ck) {
        dataSourceCK = ck;
    }

    /**
     * JDBC parameters are 1-based, so element i binds to placeholder i+1; a null array binds
     * nothing.
     */
    @Deprecated(forRemoval = true)
    static void bindArgs(Object[] bindArgs, PreparedStatement preparedStatement) throws SQLException {
        if (bindArgs == null) {
            return;
        }
        for (int i = 0; i < bindArgs.length; i++) {
            preparedStatement.setObject(i + 1, bindArgs[i]);
        }
    }

    /**
     * 获取表/SQL的数据预览
     *
     * @param sql     表名或SQL语句
     * @param maxSize 最大返回条数
     */
    public static List<Map<String, Object>> getSQLPreview(String sql, Integer maxSize) throws Exception {
        // Only text that starts with "select", in any letter case, takes the query path; leading
        // spaces or a WITH clause send it to the table path, where the whole string is quoted as
        // one identifier. On the query path the text is wrapped twice: getQuerySQLWrap adds the
        // LIMIT, then executeQuery wraps that result again without a limit.
        if (sql.toLowerCase().startsWith("select")) {
            return executeQuery(getQuerySQLWrap(sql, new QueryPaging().setLimit(maxSize)));
        }
        return executeQuery(
                "SELECT * FROM " + prepRef(sql) + " x LIMIT " + maxSize
        );
    }

    public static boolean isResTable(String tableName) {
        // The name is trimmed before matching, so " ods_x" counts as a result table.
        return resTablePrefix.matcher(tableName.trim()).find();
    }

    public static void throwIfNotResTable(String tableName) {
        if (!isResTable(tableName)) {
            throw new OdinServiceException("非法表名或表不存在!");
        }
    }

    public static List<Map<String, Object>> getSQLPreview(String sql) throws Exception {
        return getSQLPreview(sql, 100);
    }

    /**
     * 通过 EXPLAIN AST 枚举一个select语句中的所有查询表(包含子查询)
     *
     * @param sql SQL语句, 不做注入检测
     * @return 所有表名
     */
    public static Set<String> enumerateSelectedTables(String sql) throws Exception {
        // Each result row of EXPLAIN AST is one line of the printed tree, read from the explain
        // column.
        List<Map<String, Object>> result = executeRawQuery("EXPLAIN AST \n" + sql);
        Set<String> ret = new HashSet<>();
        int offset = expQueryTablePrefix.length();
        // An empty result, or a first line that does not start with Select after trimming, marks
        // the statement as not a query, and it is rejected before any table is collected.
        if (result.size() == 0 || !result.get(0).getOrDefault(expColName, "").toString().trim().startsWith("Select")) {
            throw new OdinServiceException("非查询SQL");
        }
        for (Map<String, Object> map : result) {
            String ast = map.get(expColName).toString();
            int index = ast.indexOf(expQueryTablePrefix);
            // A marker only counts when it is found after position 0. For the row "
            // TableIdentifier db.t" the text after the marker, "db.t", is added, and the set keeps
            // a table named several times only once.
            if (index > 0) {
                ret.add(ast.substring(index + offset));
            }
        }
        return ret;
    }

    public static Long queryTableRowCount(String tableName) {
        // Any failure, such as a missing table or a count that cannot be parsed, yields null
        // instead of an exception.
        try {
            return Long.parseLong(executeRawQuery("SELECT COUNT(1) AS C FROM " + prepRef(tableName)).get(0).get("C").toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 直接执行查询SQL, 不做注入检测, 不得随意使用(危险操作), <br>
     * 连接设置为只读
     */
    public static List<Map<String, Object>> executeRawQuery(String sql) throws Exception {
        try (Connection connection = dataSourceCK.getConnection()) {
            // The rows are collected by SQLUtil.getAllData before try-with-resources closes the
            // statement and the connection, which also happens when the query throws.
            connection.setReadOnly(true);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                return SQLUtil.getAllData(preparedStatement.executeQuery());
            }
        }
    }

    /**
     * 创建查询视图
     *
     * @param viewName 视图名
     * @param fillSql  内部需要填入的SQL
     * @throws SQLException 编译与执行错误
     */
    public static void createView(String viewName, String fillSql) throws SQLException {
        // The view body is replaced by what throwOnInjectionRisk returns and put in parentheses on
        // its own lines, giving CREATE_VIEW_PREFIX + quoted name + " AS (\n...\n)".
        fillSql = throwOnInjectionRisk(fillSql);
        executeUpdate(SQLUtil.CREATE_VIEW_PREFIX + prepRef(viewName) + " AS (\n" + fillSql + "\n)");
    }

    /**
     * 创建索引字符串(ALTER TABLE xxx ADD INDEX ...)<br>
     *
     * @param col 已保证为表列
     * @return 新建索引col字符串, 无索引时为null
     */
    public static String makeIndexCol(String tableName, InnerColInfo<CkColInfo> col, boolean materialize) {
        // A column with no index yields null, and buildIndexString skips it.
        if (Objects.equals(col.getIdx(), CkColInfo.IDX_TYPE_NONE)) {
            return null;
        }
        String[] idxParamArr = col.getExtra().getIdxParamArr();
        String prefix = SQLUtil.ALTER_TABLE_PREFIX + prepRef(tableName) + " ADD INDEX ";
        // The index name is the column id plus a two-letter type suffix; for example, id 7 with a
        // set index gives idx_7st.
        String idxName = "idx_" + col.getId();
        String idxSetting = "";
        Integer idxGran = col.getExtra().getIdxGran();
        switch (col.getIdx()) {
            case CkColInfo.IDX_TYPE_MINMAX -> {
                idxName += "mx";
                idxSetting = String.format("%s TYPE minmax GRANULARITY %d",
                        prepRef(col.getCol()), idxGran);
            }
            case CkColInfo.IDX_TYPE_SET -> {
                // A null parameter array falls back to the default, but an empty array that is
                // supplied is rejected by the length check.
                idxParamArr = Optional.ofNullable(idxParamArr).orElse(IDX_DEFAULT_SET);
                if (idxParamArr.length < 1) {
                    throw new OdinServiceException("索引参数缺失");
                }
                idxName += "st";
                idxSetting = String.format("%s TYPE set(%d) GRANULARITY %d",
                        prepRef(col.getCol()), Integer.parseInt(idxParamArr[0]), idxGran);
            }
            case CkColInfo.IDX_TYPE_NGRAM -> {
                idxParamArr = Optional.ofNullable(idxParamArr).orElse(IDX_DEFAULT_NGRAM);
                if (idxParamArr.length < 3) {
                    throw new OdinServiceException("索引参数缺失");
                }
                idxName += "ng";
                // The fourth ngrambf_v1 argument is fixed at 0; only the first three come from the
                // column parameters.
                idxSetting = String.format("%s TYPE ngrambf_v1(%d,%d,%d,0) GRANULARITY %d",
                        prepRef(col.getCol()),
                        Integer.parseInt(idxParamArr[0]),
                        Integer.parseInt(idxParamArr[1]),
                        Integer.parseInt(idxParamArr[2]),
                        idxGran);
            }
            default -> {
                // Unknown index types produce no statement, the same as IDX_TYPE_NONE.
                return null;
            }
        }
        // Example: table t and column c with id 7, minmax, granularity 2 and materialize set to
        // true give ALTER_TABLE_PREFIX+prepRef(t)+" ADD INDEX idx_7mx "+prepRef(c)+" TYPE minmax
        // GRANULARITY 2;" followed in the same string by ALTER_TABLE_PREFIX+prepRef(t)+"
        // MATERIALIZE INDEX idx_7mx;".
        return prefix + idxName + " " + idxSetting + ";" + (materialize ? SQLUtil.ALTER_TABLE_PREFIX +
                prepRef(tableName) + " MATERIALIZE INDEX " + idxName + ";" : "");
    }

    /**
     * Keys each statement by column name + "_idx_" + index type; a repeated column and type pair
     * keeps only the last statement, and the HashMap gives no order.
     */
    public static Map<String, String> buildIndexString(String tableName, List<InnerColInfo<CkColInfo>> cols,
                                                       boolean materialize) {
        Map<String, String> ret = new HashMap<>();
        if (cols.isEmpty()) {
            return ret;
        }
        // 解析cols
        for (InnerColInfo<CkColInfo> col : cols) {
            String line;
            if ((line = makeIndexCol(tableName, col, materialize)) != null) {
                ret.put(col.getCol() + "_idx_" + col.getIdx(), line);
            }
        }

        return ret;
    }

    public static Map<String, String> buildIndexString(String tableName, List<InnerColInfo<CkColInfo>> cols) {
        return buildIndexString(tableName, cols, false);
    }

    /**
     * The ResultSet must already be on a row, because each pass reads the current row before
     * calling next. Values are read by the names in cols, while the number per row comes from
     * colKeyList, so the two must list the same columns in the same order. Tuples are appended to
     * one INSERT text that is sent every 1000 rows, and reading stops after unitNum rows or at the
     * end of the set.
     */
    private static int iterInsertRs(ResultSet resultSet, List<InnerColInfo<CkColInfo>> cols,
                                    int unitNum, List<String> colKeyList, String insertStr,
                                    Connection connection, Statement stmt) throws SQLException {
        int c = 0;
        long s = System.currentTimeMillis();
        long ct = 0;
        StringBuilder sql = new StringBuilder(insertStr);
        StringBuilder vals = new StringBuilder();
        while (true) {
            for (int i = 0; i < colKeyList.size(); i++) {
                Object colValue = resultSet.getObject(cols.get(i).getCol());
                // null 转为空串, 去除单引号并转义反斜杠
                colValue = (
                        colValue == null ? "" : String.valueOf(colValue)
                ).replace("'", "").replace("\\", "\\\\");
                vals.append(prepStr(colValue.toString())).append(',');
            }
            // With two columns, vals "x,y," becomes "(x,y)," appended to sql, where x and y are
            // the prepStr outputs; the comma after the last tuple is cut when the text is sent.
            sql.append("(").append(vals.substring(0, vals.length() - 1)).append("),");
            c++;
            vals.setLength(0);
            // At each multiple of 1000 rows the trailing comma is dropped, the batch is sent, its
            // send time is kept in ct for the next log line, and sql restarts from the INSERT
            // prefix.
            if (c % 1000 == 0) { long b = System.currentTimeMillis(); stmt.executeUpdate(sql.substring(0, sql.length() - 1)); ct = System.currentTimeMillis() - b; sql.setLength(0); sql.append(insertStr); }// 1000条数据提交
            if (c % 10000 == 0) {
                long q = System.currentTimeMillis() - s;
                s = System.currentTimeMillis();
                logger.info(String.format("当前线程：%s,当前条数：%s, 循环时间：%s, 提交时间：%s", Thread.currentThread().getName(), c, q, ct));
            }
            // c == unitNum is checked first, so a full unit stops without moving the cursor; a
            // unitNum of 0 or below never equals c, which is at least 1 here, so the whole set is
            // read.
            if (c == unitNum || !resultSet.next()) {
                break;
            }
        }
        // 不足1000条的余量提交
        if (c % 1000 != 0) {
            stmt.executeUpdate(sql.substring(0, sql.length() - 1));
        }
        return c;
    }

    /**
     * Looks the name up through JDBC metadata in the connection's catalog; a null type matches
     * every table type, and JDBC treats the name as a LIKE pattern, so "_" and "%" act as
     * wildcards.
     */
    public static boolean existTable(String tableName, String type) throws Exception {
        boolean exists = false;
        try (Connection connection = dataSourceCK.getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            String[] types = Objects.isNull(type) ? null : new String[]{type};
            ResultSet rsTables = meta.getTables(connection.getCatalog(), null, tableName, types);
            exists = rsTables.next();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return exists;
    }

    /**
     * 清空指定表
     *
     * @throws SQLException if a database access error occurs
     */
    public static int delete(String tableName) throws SQLException {
        // Removes every row of the table with a DELETE that has no filter and returns the driver's
        // update count.
        String sql = "DELETE FROM " + prepRef(tableName);
        return executeUpdate(sql, null);
    }


    /**
     * Errors from preparing, binding or executing are printed and wrapped in SQLException, while a
     * failure to get a connection propagates unchanged; a successful run always replaces the -1.
     */
    public static int executeUpdate(String sql, Object[] bindArgs) throws SQLException {

        int affectRowCount = -1;
        try (Connection connection = dataSourceCK.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                bindArgs(bindArgs, preparedStatement);
                affectRowCount = preparedStatement.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e);
            }
        }
        return affectRowCount;
    }

    public static int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, null);
    }

    /**
     * Never throws SQLException: it returns the update count as text on success, or else the error
     * message plus the message of the next chained exception when there is one.
     */
    public static String tryExecuteUpdate(String sql, Object[] bindArgs) {
        try {
            return String.valueOf(executeUpdate(sql, bindArgs));
        } catch (SQLException e) {
            return e.getMessage() + (e.getNextException() == null ? "" : "\ncause: "
                    + e.getNextException().getMessage());
        }
    }

    public static List<Map<String, Object>> executeQuery(String sql, Long limit, Long skip) throws Exception {
        // The SQL is first replaced by what throwOnInjectionRisk returns, then wrapped with the
        // paging clause and run on a read-only connection.
        sql = throwOnInjectionRisk(sql);
        try (Connection connection = dataSourceCK.getConnection()) {
            connection.setReadOnly(true);
            try (PreparedStatement statement = connection.prepareStatement(getQuerySQLWrap(sql, limit, skip))) {
                return SQLUtil.getAllData(statement.executeQuery());
            }
        }
    }

    public static List<Map<String, Object>> executeQuery(String sql, Long limit) throws Exception {
        return executeQuery(sql, limit, null);
    }

    public static List<Map<String, Object>> executeQuery(String sql) throws Exception {
        return executeQuery(sql, null, null);
    }

    /**
     * 包装查询SQL("SELECT * FROM ( originSQL ) x LIMIT skip, limit")
     */
    static String getQuerySQLWrap(String sql, Long limit, Long skip) {
        String lim = "";
        // Example: limit 10 and skip 20 give "SELECT * FROM (\n<sql>\n) x LIMIT 20, 10"; with skip
        // null the text ends in "LIMIT 10"; with limit null no LIMIT is added and skip is ignored.
        if (limit != null) {
            lim = "LIMIT " + (skip == null ? "" : skip + ", ") + limit;
        }
        return "SELECT * FROM (\n" + sql + "\n) x " + lim;
    }

    static String getQuerySQLWrap(String sql, Long limit) {
        return getQuerySQLWrap(sql, limit, null);
    }

    public static String getQuerySQLWrap(String sql, QueryPaging paging) {
        if (paging == null) {
            return getQuerySQLWrap(sql);
        }
        return getQuerySQLWrap(sql, paging.getLimit(), paging.getSkip());
    }

    public static String getQuerySQLWrap(String sql) {
        return getQuerySQLWrap(sql, null, null);
    }

    /**
     * 获取表的全部数据
     */
    public static List<Map<String, Object>> getTableFullData(String tableName) throws Exception {
        // There is no row limit, so the whole table is loaded into memory as a list of maps.
        return executeQuery(
                "SELECT * FROM " + prepRef(tableName)
        );
    }

    public static List<Map<String, Object>> getTablePreview(String tableName, Integer maxSize) throws Exception {
        // The table query gets its own LIMIT, and executeQuery then wraps it once more without a
        // limit.
        return executeQuery(
                "SELECT * FROM " + prepRef(tableName) + " LIMIT " + maxSize
        );
    }

    public static List<Map<String, Object>> getTablePreview(String tableName) throws Exception {
        return getTablePreview(tableName, 100);
    }

    public static List<Map<String, Object>> getQueryPreview(String sql, Integer maxSize) throws Exception {
        // The cast unboxes maxSize, so a null value throws NullPointerException.
        return executeQuery(sql, (long) maxSize);
    }

    public static List<Map<String, Object>> getQueryPreview(String sql) throws Exception {
        return getQueryPreview(sql, 100);
    }

    /**
     * 获取查询SQL返回的结果集列信息, 包装列信息为{@link InnerColInfo}
     */
    public static List<InnerColInfo<CkColInfo>> getQueryColumnInfo(String sql) throws Exception {
        sql = throwOnInjectionRisk(sql);
        try (Connection connection = dataSourceCK.getConnection()) {
            connection.setReadOnly(true);
            try (PreparedStatement statement = connection.prepareStatement(getQuerySQLWrap(sql))) {
                // Only the result set metadata is used; no rows are read.
                statement.setFetchSize(1);
                return SQLUtil.getColumnInfoByResultSet(statement.executeQuery().getMetaData()).stream().map(e -> {
                    InnerColInfo<CkColInfo> innerCol = new InnerColInfo<>();
                    // Properties with matching names are copied from each SQLUtil column
                    // description into a new InnerColInfo.
                    BeanUtils.copyProperties(e, innerCol);
                    return innerCol;
                }).collect(Collectors.toList());
            }
        }
    }

    /**
     * 获取表的列结构 如果sql为特殊需求，那么可以使用{@link #getSqlColInfo}
     */
    public static List<InnerColInfo<CkColInfo>> getTableColInfo(String tableName) throws Exception {
        // WHERE 1=0 returns no rows but still carries the column metadata.
        return getQueryColumnInfo("SELECT * FROM " + prepRef(tableName) + " WHERE 1=0");
    }

    /**
     * 获取查询列结构
     */
    public static List<InnerColInfo<CkColInfo>> getSqlColInfo(String sql) throws Exception {
        return getQueryColumnInfo(sql);
    }

    public static String tryExecuteUpdate(String sql) {
        return tryExecuteUpdate(sql, null);
    }

    /**
     * Every statement goes into one JDBC batch on one connection and runs through a single
     * executeBatch. The return value is the number of statements added, not the number of rows
     * changed, so an empty collection returns 0. Any failure is printed and wrapped in
     * SQLException.
     */
    public static int executeUpdateBatch(Collection<String> sqlList) throws SQLException {
        int affectRowCount = -1;
        long startTime = System.currentTimeMillis();
        try (Connection connection = dataSourceCK.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                int c = 0;
                for (String s : sqlList) {
                    statement.addBatch(s);
                    c++;
                }
                statement.executeBatch();
                statement.clearBatch();
                logger.info(String.format(">>>>>>>>>>>>executeUpdateBatch execute Num %s item", c));
                logger.info(String.format(">>>>>>>>>>>>executeUpdateBatch execute Time %s ms", System.currentTimeMillis() - startTime));
                affectRowCount = c;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }

        return affectRowCount;
    }

    public static Map<String, List<String>> fetchTableCols(String tableName) throws SQLException {
        Map<String, List<String>> ret = new HashMap<>();
        ResultSet resultSet = null;

        // The table name is matched without regard to case and the schema is the connection's
        // catalog, both bound as parameters; SQLUtil.getColumnKeyFromInfoSchema turns the matching
        // rows into the returned map.
        try (Connection connection = dataSourceCK.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(
                     "select column_name,upper(data_type) as data_type,numeric_precision,numeric_scale from information_schema.columns  " +
                             "where upper(table_name)=upper(?) and table_schema=?")) {
            preparedStatement.setString(1, tableName);
            preparedStatement.setString(2, connection.getCatalog());
            resultSet = preparedStatement.executeQuery();
            if (resultSet != null) {
                ret = SQLUtil.getColumnKeyFromInfoSchema(resultSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }
        return ret;
    }

    public static void drop(String tableName) throws SQLException {
        executeUpdate(SQLUtil.DROP_TABLE_PREFIX + prepRef(tableName), null);
    }

    /**
     * Returns the column names in list order, which buildInsertString and the value order in
     * iterInsertRs depend on.
     */
    public static List<String> getColKeyList(List<InnerColInfo<CkColInfo>> cols) {
        List<String> ret = new ArrayList<>(cols.size());
        for (InnerColInfo<CkColInfo> col : cols) {
            ret.add(col.getCol());
        }
        return ret;
    }

    /** 入库表数据
     *
     * @param tableName 表名
     * @param resultSet 查询结果集
     * @param unitNum   单次拉取条目数
     * @return 成功拉取条目数
     * @throws SQLException 各种SQL异常
     */
    public static int insertAllByRs(String tableName, ResultSet resultSet, List<InnerColInfo<CkColInfo>> cols,
                                    String resId, int num, int unitNum) throws SQLException {
        int affectRowCount = 0;
        // Sorts the caller's list in place by sort value, so the INSERT column list and the order
        // in which iterInsertRs reads values both follow it.
        cols.sort(new SortComparator());
        List<String> colKeyList = getColKeyList(cols);
        String insertStr = buildInsertString(tableName, colKeyList);
        long startTime = System.currentTimeMillis();
        try (Connection connection = dataSourceCK.getConnection()) {
            try (Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY)) {
                // Auto-commit is turned off before any rows are sent; commit follows the last
                // send, and any exception causes a rollback and is rethrown as SQLException.
                connection.setAutoCommit(false);
                int c = iterInsertRs(resultSet, cols, unitNum, colKeyList, insertStr, connection, stmt);
                connection.commit();
                affectRowCount = c;
            } catch (Exception e) {
                connection.rollback();
                throw new SQLException(e);
            }
            logger.info(String.format(">>>>>>>>>>>>insertAllByRs commit Time %s ms", System.currentTimeMillis() - startTime));
        }
        return affectRowCount;
    }

    public static class SortComparator implements Comparator<InnerColInfo<CkColInfo>> {
        @Override
        public int compare(InnerColInfo<CkColInfo> h1, InnerColInfo<CkColInfo> h2) {
            return h1.getSort() - h2.getSort();
        }
    }

    /**
     * Column names are joined with commas as given, and an empty list makes substring(0, -1)
     * throw. Example: table t with columns a and b gives "INSERT INTO " + prepRef(t) + " (a,b )
     * VALUES ".
     */
    public static String buildInsertString(String tableName, List<String> columnKey) {
        StringBuilder columnSql = new StringBuilder();
        for (String m : columnKey) {
            columnSql.append(m);
            columnSql.append(",");
        }
        // 值元组由 iterInsertRs 逐行追加
        return "INSERT INTO " + prepRef(tableName) + " (" + columnSql.substring(0, columnSql.length() - 1) +
                " )  VALUES ";
    }
}
