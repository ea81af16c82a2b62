/*
 * Supplies the shared JDBC plumbing that engine executors build on. Subclasses supply connections,
 * paging wrappers, transaction support and a typed class for column extras. Queries open a
 * read-only connection, pass their SQL through getQueryWrap and bind arguments by position.
 * Updates commit explicitly only when isTransactional reports support. Before the abstract
 * doCreateTable and doCreateIndex hooks run, table and index creation turn each ColInfo into an
 * InnerColInfo whose extra map is re-read as the subclass's type T.
 */
package com.elrotec.base.core.database;

import com.alibaba.fastjson2.JSON;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.ImplInfo;
import com.elrotec.base.core.database.entity.InnerColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableInfo;
import com.elrotec.base.core.database.entity.TableParam;
import com.elrotec.base.utils.SQLUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * 该接口标准的实现类
 *
 * @param <T> 底层驱动扩展内容类型
 */
public abstract class AbstractBigDataEngineExecutor<T> implements BigDataEngineExecutor {

    private final static Logger log = LoggerFactory.getLogger(AbstractBigDataEngineExecutor.class);

    /**
     * Each executor's own, as two engines may run side by side; quoteRef and quoteStr read it and
     * need it set before their first call.
     */
    protected ImplInfo implInfo;

    /**
     * Null until this executor's first isTransactional call, whose answer it then reuses.
     */
    private Boolean isTransactional;


    @Override
    public ImplInfo getImplInfo() {
        return implInfo;
    }

    /**
     * Every caller here closes the returned connection in try-with-resources, so each call should
     * yield a connection that may be closed. readOnly is true for the metadata and query paths.
     */
    protected abstract Connection getConnection(boolean readOnly) throws SQLException;

    /**
     * Writable by default, as used by existTable and executeUpdateBatch.
     */
    protected Connection getConnection() throws SQLException {
        return getConnection(false);
    }

    protected String quoteRef(String ref) {
        return SQLUtil.prepStr(ref, implInfo.getReferencingQuote());
    }

    protected String quoteStr(String str) {
        return SQLUtil.prepStr(str, implInfo.getStringQuote());
    }

    /**
     * Removes every match of SQLUtil.injectionRisk rather than rejecting the text, unlike the
     * throwOnInjectionRisk check used by the query methods, then trims the result.
     */
    protected static String safeSql(String sql) {
        return SQLUtil.injectionRisk.matcher(sql).replaceAll("").trim();
    }

    /**
     * JDBC parameters are 1-based, so bindArgs[0] binds placeholder 1. A null array binds nothing,
     * which suits SQL without placeholders.
     */
    protected static void bindArgs(final Object[] bindArgs, PreparedStatement preparedStatement) throws SQLException {
        if (bindArgs == null)
            return;
        for (int i = 0; i < bindArgs.length; i++) {
            preparedStatement.setObject(i + 1, bindArgs[i]);
        }
    }

    protected abstract boolean getTransactionalSupport();

    protected boolean isTransactional() {
        if (isTransactional == null)
            isTransactional = getTransactionalSupport();
        return isTransactional;
    }

    /**
     * Subclasses turn raw SQL into the engine's paged form. The overloads below build QueryPaging
     * with limit first and skip second, so (sql, 10, 5) gives skip 10 and limit 5.
     */
    protected abstract String getQueryWrap(String sql, QueryPaging paging);

    protected String getQueryWrap(String sql) {
        return getQueryWrap(sql, new QueryPaging());
    }

    /**
     * A single limit leaves skip null. getSqlColInfo passes 0 here because it needs only the
     * result set's metadata, not its rows.
     */
    protected String getQueryWrap(String sql, long limit) {
        return getQueryWrap(sql, new QueryPaging(limit, null));
    }

    protected String getQueryWrap(String sql, long skip, long limit) {
        return getQueryWrap(sql, new QueryPaging(limit, skip));
    }

    /**
     * Any exception, including a failed connection, is logged and reported as false. A null type
     * searches all table types, and tableName is a JDBC name pattern, so '_' and '%' act as
     * wildcards.
     */
    @Override
    public boolean existTable(String tableName, String type) {
        boolean exists = false;
        try (final Connection connection = getConnection()) {
            DatabaseMetaData meta = connection.getMetaData();
            final String[] types = Objects.isNull(type) ? null : new String[]{type};
            var rsTables = meta.getTables(connection.getCatalog(), null, tableName, types);
            exists = rsTables.next();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return exists;
    }


    /**
     * With transaction support, autocommit is switched off before the update and a commit follows
     * it; otherwise the connection's default commit mode applies. Any SQLException is rethrown as
     * OdinServiceException.
     */
    @Override
    public int executeUpdate(String sql, Object[] bindArgs) {
        try (final Connection connection = getConnection(false);
             PreparedStatement preparedStatement = connection.prepareStatement(sql);) {
            if (isTransactional())
                connection.setAutoCommit(false);
            bindArgs(bindArgs, preparedStatement);
            int affectRowCount = preparedStatement.executeUpdate();
            if (isTransactional())
                connection.commit();
            return affectRowCount;
        } catch (SQLException e) {
            throw new OdinServiceException(e);
        }
    }

    @Override
    public int executeUpdate(String sql) {
        return executeUpdate(sql, null);
    }


    /**
     * Joins left, operator and right with no separator of its own, so getCompareKey's text decides
     * the spacing. Example: ("a", EQ, "b", VARCHAR, null) yields getConvWrap(VARCHAR, "a") +
     * getCompareKey(EQ) + "b".
     */
    @Override
    public String getCompareWithTypeRaw(String left, BigDataEngineConst.CompareType type, String right,
            BigDataEngineConst.CommonType convLeft, BigDataEngineConst.CommonType convRight) {
        StringBuilder sb = new StringBuilder();
        //left
        Optional.ofNullable(convLeft).ifPresentOrElse(ct -> sb.append(getConvWrap(ct, left)), () -> sb.append(left));
        //key
        sb.append(getCompareKey(type));
        //right
        Optional.ofNullable(convRight).ifPresentOrElse(ct -> sb.append(getConvWrap(ct, right)), () -> sb.append(right));

        return sb.toString();
    }

    /**
     * Limited to the connection's current catalog and schema, across all table types. Any failure
     * surfaces as OdinServiceException.
     */
    @Override
    public List<TableInfo> lookUpTables(String tableName) throws OdinServiceException {
        try (Connection connection = getConnection(true)) {
            ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(),
                    connection.getSchema(), tableName, null);
            return TableInfo.convJdbcTableInfo(tables);
        } catch (Exception e) {
            throw new OdinServiceException(e);
        }
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql, final String[] bindArgs, QueryPaging paging) {
        // The check runs on the raw SQL before wrapping, so text it rejects never reaches the
        // engine. Bind arguments go in as parameters and are not checked.
        sql = SQLUtil.throwOnInjectionRisk(sql);
        try (Connection connection = getConnection(true);
             PreparedStatement statement = connection.prepareStatement(getQueryWrap(sql, paging));) {
            bindArgs(bindArgs, statement);
            return SQLUtil.getAllData(statement.executeQuery());
        } catch (Exception e) {
            throw new OdinServiceException(e);
        }
    }

    @Override
    public List<ColInfo> getSqlColInfo(String sql, String[] bindArgs) {
        sql = SQLUtil.throwOnInjectionRisk(sql);
        try (Connection connection = getConnection(true);
             PreparedStatement statement = connection.prepareStatement(getQueryWrap(sql, 0));) {
            // The zero-row wrap plus a fetch size of 1 keeps the engine from streaming data when
            // only the column metadata is read.
            statement.setFetchSize(1);
            bindArgs(bindArgs, statement);
            return SQLUtil.getColumnInfoByResultSet(statement.executeQuery().getMetaData())
                    .stream().map(e -> {
                        var innerCol = new InnerColInfo<T>();
                        // Copies the matching bean properties by name into an InnerColInfo, and
                        // toColInfo converts it back to the public type.
                        BeanUtils.copyProperties(e, innerCol);
                        return innerCol.toColInfo();
                    }).collect(Collectors.toList());
        } catch (Exception e) {
            throw new OdinServiceException(e);
        }
    }

    /**
     * The batch runs as plain statement text, with no binding and no injection check. The count
     * returned is the number of statements queued, while executeBatch's per-statement update
     * counts are dropped. An empty collection returns 0.
     */
    @Override
    public int executeUpdateBatch(Collection<String> sqlList) {
        int affectRowCount = -1;
        long startTime = System.currentTimeMillis();
        try (Connection connection = getConnection()) {
            // The whole batch then commits once, after executeBatch, so the statements take effect
            // together.
            if (isTransactional())
                connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                int c = 0;
                for (String s : sqlList) {
                    statement.addBatch(s);
                    c++;
                }
                // 执行批量更新
                statement.executeBatch();
                statement.clearBatch();

                if (isTransactional())
                    connection.commit();
                log.info(String.format(">>>>>>>>>>>>executeUpdateBatch execute Num %s item", c));
                log.info(String.format(">>>>>>>>>>>>executeUpdateBatch execute Time %s ms", System.currentTimeMillis() - startTime));
                affectRowCount = c;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new OdinServiceException(e);
        }
        return affectRowCount;
    }

    protected InnerColInfo<T> transferConInfo(ColInfo colInfo) {
        var innerColInfo = new InnerColInfo<T>();
        BeanUtils.copyProperties(colInfo, innerColInfo);
        Map<String, Object> objectMap = Optional.ofNullable(colInfo.getExtra()).orElse(new HashMap<>());
        // Converts the loosely typed map into the subclass's T by serializing it to JSON and
        // parsing it as getExtraClass(). A null extra becomes "{}", so T is built empty rather
        // than left null.
        innerColInfo.setExtra(JSON.parseObject(JSON.toJSONString(objectMap), getExtraClass()));
        return innerColInfo;
    }

    protected List<InnerColInfo<T>> transferConInfo(List<ColInfo> colInfo) {
        // Keeps the input order, so the subclass hooks see the columns as given.
        return colInfo.stream().map(this::transferConInfo).collect(Collectors.toList());
    }

    protected abstract Class<T> getExtraClass();


    @Override
    public void createTable(TableParam param) throws OdinServiceException {
        // The conversion happens here, so doCreateTable always receives typed extras.
        doCreateTable(param, transferConInfo(param.getCols()));
    }

    protected abstract void doCreateTable(TableParam param, List<InnerColInfo<T>> cols);


    @Override
    public void createIndex(String tableName, List<ColInfo> col, boolean materialize) throws OdinServiceException {
        doCreateIndex(tableName, transferConInfo(col), materialize);
    }

    protected abstract void doCreateIndex(String tableName, List<InnerColInfo<T>> cols, boolean materialize) throws OdinServiceException;


}
