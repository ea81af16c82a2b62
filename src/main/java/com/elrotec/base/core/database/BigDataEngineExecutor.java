package com.elrotec.base.core.database;

import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.GeneratedColTypes;
import com.elrotec.base.core.database.entity.ImplInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableInfo;
import com.elrotec.base.core.database.entity.TableParam;
import com.elrotec.base.utils.SQLUtil;
import com.elrotec.base.utils.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 与大数据引擎的连接执行者
 */
public interface BigDataEngineExecutor {

    MetaDataInfo getEngineMetaData();

    /**
     * @return Get the necessary information when generating SQL
     */
    ImplInfo getImplInfo();

    /**
     * @param left The left table column
     * @param type Comparison method
     * @param right The right table column
     * @param convLeft Type to convert the left side to, or null
     * @param convRight Type to convert the right side to, or null
     * @return SQL fragment， C>=4
     */
    String getCompareWithTypeRaw(String left, BigDataEngineConst.CompareType type, String right,
            BigDataEngineConst.CommonType convLeft, BigDataEngineConst.CommonType convRight);

    /**
     * Operands already surrounded by the string quote or the reference quote pass through
     * unchanged; anything else is taken as a column name and wrapped as a reference. A literal
     * must therefore arrive quoted, or it will be read as a column.
     */
    default String getCompareWithType(String left, BigDataEngineConst.CompareType type, String right,
            BigDataEngineConst.CommonType convLeft, BigDataEngineConst.CommonType convRight) {
        var info = getImplInfo();
        if (!StringUtils.surroundWithAny(left, info.getStringQuote(), info.getReferencingQuote()))
            left = wrapKeyWord(left);
        if (!StringUtils.surroundWithAny(right, info.getStringQuote(), info.getReferencingQuote()))
            right = wrapKeyWord(right);
        return getCompareWithTypeRaw(left, type, right, convLeft, convRight);
    }

    /**
     * @param type Wrap type
     * @param raw  Column to be wrapped
     * @return SQL fragment
     */
    String getConvWrap(BigDataEngineConst.CommonType type, String raw);

    /**
     * @return SQL fragment
     */
    default String getCompareWithType(String left, BigDataEngineConst.CompareType type, String right) {
        return getCompareWithType(left, type, right, null, null);
    }

    /**
     * @return SQL fragment
     */
    String getCompareKey(BigDataEngineConst.CompareType type);

    /**
     * Create TABLE
     *
     * @param param TABLE Creation parameters
     * @throws OdinServiceException If there is an error
     */
    void createTable(TableParam param) throws OdinServiceException;

    /**
     * Retrieve TABLES
     *
     * @param tableName The table name, parsed based on the regular expression for SQL LIKE.
     *                  The "_" character  behaves similarly to the "?" in a regular expression (matches any one character), and the "%" character
     *                  behaves similarly to "*" in a regular expression (matches any sequence of characters).
     */
    List<TableInfo> lookUpTables(String tableName) throws OdinServiceException;

    /**
     * Create table
     *
     * @param tableName Table Name
     * @param cols      Column information
     * @throws OdinServiceException If there is an error
     */
    default void createTable(String tableName, List<ColInfo> cols, String storeEngineType) throws OdinServiceException {
        // Every table created this way gets two generated columns besides cols: __id as a UUID and
        // __ts as a TIMESTAMP.
        createTable(TableParam.builder()
                .tableName(tableName)
                .storeEngineType(storeEngineType)
                .cols(cols).generate("__id", GeneratedColTypes.UUID)
                .generate("__ts", GeneratedColTypes.TIMESTAMP).build());
    }

    void dropTable(String tableName);

    void createView(String viewName, String sql) throws OdinServiceException;

    void dropView(String viewName);

    void createIndex(String tableName, List<ColInfo> col, boolean materialize) throws OdinServiceException;

    List<ColInfo> getTableColInfo(String tableOrView);

    List<ColInfo> getSqlColInfo(String sql, String[] bindArgs);

    /**
     * Runs with no bind arguments.
     */
    default List<ColInfo> getSqlColInfo(String sql) {
        return getSqlColInfo(sql, null);
    }

    /**
     * 预览SQL访问结果
     *
     * @param sql   原始SQL
     * @param limit 预览条数
     * @return 预览结果
     */
    List<Map<String, Object>> getSQLPreview(String sql, Integer limit);

    /**
     * The default preview size is 100 rows.
     */
    default List<Map<String, Object>> getSQLPreview(String sql) {
        return getSQLPreview(sql, 100);
    }

    List<Map<String, Object>> getTablePreview(String tableOrView, Integer limit);

    /**
     * The default preview size is 100 rows.
     */
    default List<Map<String, Object>> getTablePreview(String tableOrView) {
        return getTablePreview(tableOrView, 100);
    }

    int delete(String tableName);

    Optional<Long> getTableRowCount(String tableOrView);

    Optional<Long> getSqlRowCount(String sql, String[] bindArgs);

    String getRowNumberWrap(String rowNumCol, Long startNum, String origin, boolean reverse);

    default String wrapKeyWord(String raw) {
        return SQLUtil.prepRef(raw, getImplInfo().getReferencingQuote());
    }

    default String wrapString(String raw) {
        return SQLUtil.prepStr(raw, getImplInfo().getStringQuote());
    }

    int updateTableData(String tableName, List<Pair<String, String>> updates, String where);

    int deleteTableData(String tableName, String where);

    /**
     * Row numbering defaults to not reversed.
     */
    default String getRowNumberWrap(String rowNumCol, Long startNum, String origin) {
        return getRowNumberWrap(rowNumCol, startNum, origin, false);
    }

    default Optional<Long> getSqlRowCount(String sql) {
        return getSqlRowCount(sql, null);
    }

    int executeUpdate(String sql, Object[] bindArgs);

    int executeUpdate(String sql);

    default List<Map<String, Object>> executeQuery(String sql, QueryPaging paging) {
        return executeQuery(sql, null, paging);
    }

    /**
     * Both bindArgs and paging are passed as null; getQueryWrap decides what null paging means.
     */
    default List<Map<String, Object>> executeQuery(String sql) {
        return executeQuery(sql, null, null);
    }

    default List<Map<String, Object>> executeQuery(String sql, final String[] bindArgs) {
        return executeQuery(sql, bindArgs, null);
    }

    List<Map<String, Object>> executeQuery(String sql, final String[] bindArgs, QueryPaging paging);

    int executeUpdateBatch(Collection<String> sqlList);

    String mapDataType(Object value);

    Set<String> enumerateSelectedTables(String sql);

    /**
     * A null type matches every table type.
     */
    boolean existTable(String tableName, String type);

    /**
     * @param tableName table name or view
     * @return 判断该The table 是否可用
     */
    boolean ensureDataUsable(String tableName);
}
