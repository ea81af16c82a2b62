/*
 * Creates, queries and changes ClickHouse tables and views for the shared big-data engine layer,
 * through a pooled DataSource. init must run first: it builds implInfo, whose database name
 * filters every lookup in system tables, and it fills the static type tables that mapDataType
 * reads. Table creation joins generated columns, translated columns, an engine clause and a
 * primary key or ordering clause into one DDL string. Row updates and deletes depend on the
 * engine. A CollapsingMergeTree table gets inserted rows signed -1 and 1, then OPTIMIZE. Any other
 * table gets ALTER mutations, and the call then polls system.mutations until they finish.
 */
package com.elrotec.base.core.database.clickhouse;

import com.clickhouse.jdbc.ClickHouseConnection;
import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.AbstractBigDataEngineExecutor;
import com.elrotec.base.core.database.BigDataEngineConst;
import com.elrotec.base.core.database.MetaDataInfo;
import com.elrotec.base.core.database.clickhouse.CKConst.CkChars;
import com.elrotec.base.core.database.clickhouse.CKConst.PropKeys;
import com.elrotec.base.core.database.clickhouse.entity.CkColInfo;
import com.elrotec.base.core.database.entity.BaseColInfo;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.GeneratedCol;
import com.elrotec.base.core.database.entity.ImplInfo;
import com.elrotec.base.core.database.entity.InnerColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableParam;
import com.elrotec.base.utils.MapUtils;
import com.elrotec.base.utils.SQLUtil;
import com.elrotec.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.SQLType;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ClickhouseEngineExecutor extends AbstractBigDataEngineExecutor<CkColInfo> {
    /**
     * Static, so every instance shares it. Each init call adds the keyword column of
     * sys_supported_data_types and never clears the set.
     */
    static HashSet<String> supportedDataTypes = new HashSet<>();
    /**
     * Maps each source type name to a target type name from sys_data_type_map. A later row with
     * the same source replaces the earlier one.
     */
    static Map<String, String> dataTypeMap = new HashMap<>();
    private DataSource dataSourceCK;
    private DataSourceCKConfig ckConfig;

    @Override
    protected boolean getTransactionalSupport() {
        // Opens a connection only to ask the driver. Any failure, including a failed cast, gives
        // false.
        try (Connection connection = getConnection()) {
            return ((ClickHouseConnection) connection).isTransactionSupported();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String getQueryWrap(String sql, QueryPaging paging) {
        return CKUtil.getQuerySQLWrap(sql, paging);
    }

    @SuppressWarnings("PostConstruct")
    @PostConstruct
    public void init() throws Exception {
        // The connection is used only to read the schema, which becomes dbName.
        try (var conn = dataSourceCK.getConnection()) {
            implInfo = ImplInfo.builder().escapingChar('\\').statementSeparator(';')
                    .referencingQuote("`").stringQuote("'").dbName(conn.getSchema())
                    .commentBlock(Collections.singleton(new Pair<>("-- ", "\n")))
                    .build();
        }
        // Options and property infos are added after build, to the collections held by implInfo.
        implInfo.getColumnOptions().addAll(CKConst.COLUMN_OPTIONS);
        implInfo.getTablePropInfos().addAll(CKConst.PROP_INFO);
        // CKUtil gets the data source before the queries below run.
        CKUtil.setDataSourceCK(dataSourceCK);
        // Each row must carry a non-null keyword value, because it is read with toString.
        for (var data : executeQuery("SELECT * FROM " + SQLUtil.prepRef("sys_supported_data_types"))) {
            supportedDataTypes.add(data.get("keyword").toString());
        }
        for (var data : executeQuery("SELECT * FROM " + SQLUtil.prepRef("sys_data_type_map"))) {
            dataTypeMap.put(data.get("source").toString(), data.get("target").toString());
        }
    }

    @Override
    protected Class<CkColInfo> getExtraClass() {
        return CkColInfo.class;
    }

    @Override
    public void doCreateTable(TableParam param, List<InnerColInfo<CkColInfo>> translated) throws OdinServiceException {
        String ddl = buildCreateStringForCK(param, translated);
        executeUpdate(ddl);
    }

    @Override
    public MetaDataInfo getEngineMetaData() {
        return new MetaDataInfo("clickhouse", "clickhouse", ckConfig.getUrl(), ckConfig.getUsername()
                , ckConfig.getPassword(), ckConfig.getDriverClassName(), null);
    }

    @Override
    public String getConvWrap(BigDataEngineConst.CommonType ct, String s) {
        return " CAST(" + s + " AS " + ct.toString() + ")";
    }

    /**
     * Joins primary-key column names with commas. For pk columns id and ts this gives "primary key
     * (id,ts);". With no pk column it falls back to " Order By tuple();".
     */
    private static String getPkOrder(TableParam param) {
        var idStr = param.getCols().stream().filter(BaseColInfo::getPk)
                .map(BaseColInfo::getCol).reduce((a, b) -> a + "," + b).orElse("");
        return idStr.isBlank() ? " Order By tuple();" : "primary key (" + idStr + ");";
    }

    /**
     * Each column becomes "name TYPE DEFAULT expr, ". The trailing comma lets the translated
     * columns follow directly. A null list adds nothing.
     */
    private static void appendGenerated(List<GeneratedCol> appendCols, StringBuilder ddl) {
        if (appendCols != null) {
            for (var col : appendCols) {
                ddl.append(col.getColName()).append(' ');
                switch (col.getType()) {
                    case DATE -> ddl.append("DATE DEFAULT now(), ");
                    case DATETIME -> ddl.append("DateTime64 DEFAULT now64(), ");
                    case TIMESTAMP -> ddl.append("String DEFAULT toString(toUnixTimestamp(now())), ");
                    case UUID -> ddl.append("UUID DEFAULT generateUUIDv4(), ");
                    // The provided value goes between single quotes as given. An absent value
                    // gives ''.
                    case CONSTANT -> ddl.append("String DEFAULT '").append(col.getProvidedVal().orElse("")).append("', ");
                    case RANDOM -> ddl.append("Int32 DEFAULT rand32(), ");
                    default -> throw new IllegalArgumentException("不支持的生成列: " + col.getType());
                }
            }
        }
    }


    /**
     * getEngine calls this after checkProps and before its switch reads PropKeys.ENGINE.
     */
    private void applyDefaults(Map<String, Object> props) {
        // 引擎
        MapUtils.mapBvl(props, PropKeys.ENGINE, CkChars.KW_MERGE_TREE);
    }

    /**
     * Returns "" when translated is empty, even if generated columns exist. Otherwise each column
     * ends with a comma.
     */
    public String buildCreateStringForCK(TableParam param, List<InnerColInfo<CkColInfo>> translated) {

        StringBuilder ddl = new StringBuilder();
        ddl.append(SQLUtil.CREATE_TABLE_PREFIX)
                .append(SQLUtil.prepRef(param.getTableName()))
                .append(" ( ");

        appendGenerated(param.getGeneratedCols(), ddl);

        if (!genColDdl(translated, ddl)) {
            return "";
        }
        // The substring drops the last comma. getEngine then adds the closing parenthesis and the
        // engine. For one column a, VARCHAR, nullable unset, the result reads "( a
        // Nullable(String) ) Engine=MergeTree() Order By tuple();", with a quoted as prepRef does
        // it.
        return getEngine(ddl.substring(0, ddl.length() - 1), param) + getPkOrder(param);
    }

    public static boolean genColDdl(Collection<InnerColInfo<CkColInfo>> cols, StringBuilder ddl) {
        boolean flag = false;
        for (var col : cols) {
            flag = true;
            ddl.append(SQLUtil.prepRef(col.getCol())).append(getColStr(col)).append(",");
        }
        return flag;
    }

    /**
     * Renames some types: GEOMETRY to GEOGRAPHY, VARCHAR to String, TIMESTAMP to Datetime. DECIMAL
     * gets a precision capped at 65 and a scale that defaults to 0. Length 80 with 2 digits gives
     * DECIMAL(65,2). Length 10 with null digits gives DECIMAL(10, 0).
     */
    private static String getColStr(InnerColInfo<CkColInfo> col) {
        String coltype = col.getType();
        if (coltype.equalsIgnoreCase("GEOMETRY")) {
            coltype = "GEOGRAPHY";
        } else if (coltype.equalsIgnoreCase("VARCHAR")) {
            coltype = "String";
        } else if (coltype.equalsIgnoreCase("TIMESTAMP")) {
            coltype = "Datetime";
        } else if (coltype.equalsIgnoreCase("DECIMAL")) {
            Integer length = Math.min(col.getLength(), 65);
            coltype = coltype + "(" + length + ((col.getDecimalDigits() == null) ? ", 0" : ("," + col.getDecimalDigits())) + ")";
        }
        // An explicit false strips an outer Nullable wrapper, so Nullable(Int32) becomes Int32.
        // True or null wraps the type unless it already contains "nullable" in any case.
        if (Boolean.FALSE.equals(col.getNullable())) {
            if (coltype.toLowerCase().startsWith("nullable(")) {
                coltype = StringUtils.substringBeforeLast(StringUtils.substringAfter(coltype, "("), ")");
            }
            return " " + coltype + " ";
        }
        return StringUtils.containsIgnoreCase(coltype, "nullable") ? " " + coltype + " " : " Nullable(" + coltype + ") ";
    }

    private String getEngine(String ddl, TableParam param) {
        String suffix = ") Engine=";
        Optional<Map<String, Object>> tableProps = param.getTableProps();
        // With no table props a fresh map is used. Otherwise checkProps and applyDefaults change
        // the caller's own map.
        Map<String, Object> props = tableProps.orElse(new HashMap<>());
        checkProps(props);
        applyDefaults(props);
        Map<String, String> optionalProps = (Map<String, String>) props.getOrDefault(PropKeys.OPTIONAL_PROPS, new HashMap<>());
        // engineParams is read from the optional-props map. When it is missing, it becomes "".
        String inputs = StringUtils.nvl(optionalProps.get("engineParams"), "");

        switch (props.get(PropKeys.ENGINE).toString()) {
            case CkChars.KW_REP_TREE:
                return ddl + suffix + CkChars.KW_REP_TREE + "(" + inputs + ")";
            case CkChars.KW_SUM_TREE:
                return ddl + suffix + CkChars.KW_SUM_TREE + "(" + inputs + ")";
            case CkChars.KW_AGG_TREE:
                return ddl + suffix + CkChars.KW_AGG_TREE + "(" + inputs + ")";
            case CkChars.KW_COLA_TREE:
                // A collapsing engine needs a sign column. __DEL_SIGN__ Int8 DEFAULT 1 is added
                // unless the DDL text already has it. The engine argument comes from
                // StringUtils.bvl of engineParams and __DEL_SIGN__.
                if (!ddl.contains("__DEL_SIGN__ Int8")) {
                    ddl += ", __DEL_SIGN__ Int8 DEFAULT 1 ";
                }
                return ddl + suffix + CkChars.KW_COLA_TREE + "(" + StringUtils.bvl(inputs, "__DEL_SIGN__") + ")";
            // Any engine name not listed falls back on MergeTree with the given params.
            default:
                return ddl + suffix + CkChars.KW_MERGE_TREE + "(" + inputs + ")";
        }
    }

    private void checkProps(Map<String, Object> props) {
        CKConst.tableDefaultParams.forEach((key, value) -> {
            // computeIfAbsent also treats a key mapped to null as absent, so the default is filled
            // in. The exception is thrown only when the default itself is null.
            if (props.computeIfAbsent(key, CKConst.tableDefaultParams::get) == null)
                throw new OdinServiceException("Clickhouse引擎建表必要参数`" + key + "`为空");
        });
    }

    @Override
    public String getCompareKey(BigDataEngineConst.CompareType type) {
        return switch (type) {
            case EQ -> " = ";
            case NE -> " != ";
            case GT -> " > ";
            case GE -> " >= ";
            case LT -> " < ";
            case LE -> "<=";
            case IN -> " IN ";
            case NI -> " NOT IN ";
            // Reached only for enum constants not listed above.
            default -> throw new IllegalArgumentException("对比类型不存在");
        };
    }

    @Override
    public void dropTable(String tableName) {
        executeUpdate(SQLUtil.DROP_TABLE_PREFIX + SQLUtil.prepRef(tableName));
    }

    @Override
    public void createView(String viewName, String fillSql) throws OdinServiceException {
        // safeSql processes the view body, which is then wrapped in parentheses on its own lines.
        String ddl = SQLUtil.CREATE_VIEW_PREFIX + quoteRef(viewName) + " AS ( \n" +
                safeSql(fillSql) +
                "\n )";
        executeUpdate(ddl);
    }

    @Override
    public void dropView(String viewName) {
        String ddl = SQLUtil.DROP_VIEW_PREFIX + quoteRef(viewName);
        executeUpdate(ddl);
    }

    @Override
    public void doCreateIndex(String tableName, List<InnerColInfo<CkColInfo>> col, boolean materialize)
            throws OdinServiceException {
        // buildIndexString returns a map of statements. Each value runs as its own update, in the
        // map's iteration order.
        CKUtil.buildIndexString(tableName, col, materialize).values().forEach(this::executeUpdate);
    }

    @Override
    protected Connection getConnection(boolean readonly) throws SQLException {
        // The caller owns and must close the connection. If setting read-only fails, this is only
        // logged and the connection is still returned.
        var con = dataSourceCK.getConnection();
        try {
            con.setReadOnly(readonly);
        } catch (Exception e) {
            log.error("获取连接失败", e);
        }
        return con;
    }

    @Override
    public List<ColInfo> getTableColInfo(String tableName) {
        try (var connection = getConnection(true)) {
            DatabaseMetaData meta = connection.getMetaData();
            // PK_LOOKUP gives one row per key column. SQLUtil merges those rows with the JDBC
            // column metadata.
            var pks = executeQuery(PK_LOOKUP, new String[]{implInfo.getDbName(), tableName});
            var rs = meta.getColumns(connection.getCatalog(), connection.getSchema(), tableName, "");
            return SQLUtil.getColumnInfoByTableRs(rs, pks);
        } catch (Exception e) {
            // Any failure, checked or not, is wrapped in OdinServiceException.
            throw new OdinServiceException(e);
        }
    }

    @Override
    public List<Map<String, Object>> getSQLPreview(String sql, Integer maxSize) {
        // The prefix check ignores case but does not trim. Text with leading spaces takes the
        // second branch, which reads sql as a table expression with the alias x.
        if (sql.toLowerCase().startsWith("select"))
            return executeQuery(CKUtil.getQuerySQLWrap(sql, new QueryPaging().setLimit(maxSize)));
        return executeQuery("SELECT * FROM " + sql + " x LIMIT " + maxSize);
    }

    @Override
    public List<Map<String, Object>> getTablePreview(String tableOrView, Integer maxSize) {
        return executeQuery("SELECT * FROM " + SQLUtil.prepRef(tableOrView) + " LIMIT " + maxSize);
    }

    @Override
    public int delete(String tableName) {
        // Truncates the whole table and returns what executeUpdate reports.
        String sql = SQLUtil.TRUNCATE_TABLE_PREFIX + SQLUtil.prepRef(tableName);
        return executeUpdate(sql, null);
    }

    @Override
    public Optional<Long> getTableRowCount(String tableName) {
        try {
            var result = executeQuery("SELECT COUNT(1) AS C FROM " + SQLUtil.prepRef(tableName));
            // An empty result, a missing C or a parse error all give an empty Optional instead of
            // an exception.
            return Optional.of(Long.parseLong(result.get(0).get("C").toString()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Long> getSqlRowCount(String sql, String[] bindArgs) {
        try {
            // The SQL runs as subquery x, so bindArgs apply to its own placeholders.
            var result = executeQuery("SELECT COUNT(1) AS C FROM (\n" + safeSql(sql) + "\n) x", bindArgs);
            return Optional.of(Long.parseLong(result.get(0).get("C").toString()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public Set<String> enumerateSelectedTables(String sql) {
        try {
            return CKUtil.enumerateSelectedTables(sql);
        } catch (Exception e) {
            throw new OdinServiceException(e);
        }
    }

    @Override
    public boolean ensureDataUsable(String tableName) {
        try {
            // First waits out pending mutations, then runs OPTIMIZE with final so parts merge,
            // then waits again. Each wait allows 10 s. A timeout or any other failure gives false.
            waitDone(tableName, Duration.ofSeconds(10));
            finalizeTable(tableName);
            waitDone(tableName, Duration.ofSeconds(10));
            return true;
        } catch (Exception ignored) {
            return false;
        }

    }

    @Override
    public String mapDataType(Object oriType) {
        String keyWord;
        if (oriType instanceof JDBCType jdbcType)
            keyWord = jdbcType.getName();
        else if (oriType instanceof SQLType sqlType)
            keyWord = sqlType.getName();
        else
            keyWord = oriType.toString();
        return supportedDataTypes.contains(keyWord) ? keyWord : dataTypeMap.getOrDefault(keyWord, "String");
    }

    @Override
    public String getRowNumberWrap(String rowNumCol, Long startNum, String origin, boolean isQuery) {
        // rowNumberInAllBlocks counts from 0, so startNum 1 numbers the rows 1, 2, 3. isQuery
        // chooses a subquery or a quoted table name as the source.
        String ori = isQuery ? "(\n" + safeSql(origin) + "\n)" : quoteRef(origin);
        return CKUtil.getQuerySQLWrap("SELECT rowNumberInAllBlocks() + " + startNum + " AS "
                + quoteRef(rowNumCol) + ", * FROM \n" + ori);
    }

    @Override
    public int updateTableData(String tableName, List<Pair<String, String>> sets, String condition) {
        // TEST_COLLAPSE decides the path for each call, so the engine is looked up every time.
        return isCollapse(tableName) ? collapseUpdate(tableName, sets, condition) : asyncUpdate(tableName, sets, condition);
    }

    private int asyncUpdate(String tableName, List<Pair<String, String>> sets, String condition) {
        // Builds ALTER TABLE t UPDATE a=v1,b=v2 WHERE condition. The values and the condition go
        // in as raw SQL expressions.
        StringBuilder sb = new StringBuilder(SQLUtil.ALTER_TABLE_PREFIX).append(wrapKeyWord(tableName)).append(CkChars.KW_UPDATE);
        for (Pair<String, String> set : sets) {
            sb.append(wrapKeyWord(set.getKey())).append('=').append(set.getValue()).append(",");
        }
        // Replaces the comma after the last assignment with the WHERE keyword.
        sb.replace(sb.length() - 1, sb.length(), " WHERE ").append(condition);
        int n = executeUpdate(sb.toString());
        // ClickHouse runs ALTER UPDATE as an asynchronous mutation. Waiting makes the change
        // visible before returning. A timeout surfaces as TimeoutException through SneakyThrows.
        waitDone(tableName, Duration.ofSeconds(10));
        return n;
    }

    // Polls the mutation state, backing off by 500 ms per round up to 3 s, until done or the timeout passes.
    @SneakyThrows
    private void waitDone(String tableName, Duration timeout) {
        // s is the next pause. The first round sleeps 0 ms, so a second check follows at once.
        // Each pause is cut to the time left, so the timeout is not overshot.
        int s = 0;
        long start = System.currentTimeMillis();
        long max = timeout.toMillis();
        while (!testDone(tableName)) {
            var elapsed = System.currentTimeMillis() - start;
            if (elapsed >= max) throw new TimeoutException("数据变更操作未能按时完成");
            Thread.sleep(Math.min(s, max - elapsed));
            if (s < 3000) s += 500;
        }
    }

    private boolean testDone(String tableName) {
        // Counts unfinished mutations of this table. Done means a row whose count reads "0". An
        // empty result counts as not done.
        var rs = executeQuery("SELECT count(1) as c FROM system.mutations WHERE database=? AND table=? AND is_done = 0",
                new String[]{implInfo.getDbName(), tableName});
        return !rs.isEmpty() && rs.get(0).getOrDefault("c", "").toString().equals("0");
    }

    private boolean isCollapse(String tableName) {
        var rs = executeQuery(TEST_COLLAPSE, new String[]{implInfo.getDbName(), tableName});
        // The comparison comes back as 1 or 0. Only an engine exactly named CollapsingMergeTree
        // reads as "1".
        return !rs.isEmpty() && rs.get(0).getOrDefault("collapse", "").toString().equals("1");
    }

    private String getCollapseSign(String tableName) {
        // engine_full is split on parentheses and element 2 is taken, since arrays count from 1.
        // CollapsingMergeTree(__DEL_SIGN__) ORDER BY id gives __DEL_SIGN__. A missing row becomes
        // IllegalStateException.
        var rs = executeQuery(SIGN_LOOKUP, new String[]{implInfo.getDbName(), tableName});
        try {
            return rs.get(0).get("sign").toString();
        } catch (Exception ignored) {
            throw new IllegalStateException("表结构信息异常");
        }
    }

    private List<String> getPkList(List<ColInfo> cols) {
        // Keeps the column order from getTableColInfo, so pk columns line up in both INSERT and
        // SELECT lists.
        List<String> pks = new LinkedList<>();
        for (var col : cols) if (Boolean.TRUE.equals(col.getPk())) pks.add(col.getCol());
        return pks;
    }

    @Override
    public int deleteTableData(String tableName, String condition) {
        return isCollapse(tableName) ? collapseDel(tableName, condition) : asyncDel(tableName, condition);
    }

    private int asyncDel(String tableName, String condition) {
        // Same mutation and wait pattern as asyncUpdate, with ALTER DELETE.
        int n = executeUpdate(SQLUtil.ALTER_TABLE_PREFIX + wrapKeyWord(tableName) + " DELETE WHERE " + condition);
        waitDone(tableName, Duration.ofSeconds(10));
        return n;
    }

    private int collapseDel(String tableName, String condition) {
        // Inserts, for every matching row, its pk values with sign -1. OPTIMIZE then merges these
        // away together with the old rows. Other columns take their defaults. A table without a pk
        // throws.
        String pkList = getPkList(getTableColInfo(tableName))
                .stream()
                .map(this::wrapKeyWord)
                .reduce((a, b) -> a + "," + b)
                .orElseThrow(() -> new OdinServiceException("折叠删除未找到主键"));
        String signCol = getCollapseSign(tableName);
        String sql = "INSERT INTO " + wrapKeyWord(tableName) + "(" + pkList + "," + wrapKeyWord(signCol) + ") SELECT " + pkList + ", -1 AS " + wrapKeyWord(signCol)
                + " FROM " + wrapKeyWord(tableName) + " WHERE " + condition;
        int n = executeUpdate(sql);
        finalizeTable(tableName);
        return n;
    }

    private void finalizeTable(String tableName) {
        executeUpdate("OPTIMIZE TABLE " + wrapKeyWord(tableName) + "final");
    }

    private int collapseUpdate(String tableName, List<Pair<String, String>> sets, String condition) {
        // Inserts two rows for each matching row, both read from the same subquery x. One copies
        // the old values with sign -1 to cancel the old row. The other carries the set expressions
        // with sign 1.
        List<ColInfo> cols = getTableColInfo(tableName);
        String pkList = getPkList(cols)
                .stream()
                .map(this::wrapKeyWord)
                .reduce((a, b) -> a + "," + b)
                .orElseThrow(() -> new OdinServiceException("折叠更新未找到主键"));
        String modCols = sets.stream()
                .map(Pair::getKey)
                .map(this::wrapKeyWord)
                .reduce((a, b) -> a + "," + b)
                .orElseThrow(() -> new OdinServiceException("找不到要更新的列"));
        String modSQLs = sets.stream()
                .map(p -> p.getValue() + " AS " + wrapKeyWord(p.getKey()))
                .reduce((a, b) -> a + "," + b)
                .orElseThrow(() -> new OdinServiceException("没有要更新的值"));
        String signCol = getCollapseSign(tableName);
        // 其余列沿用旧值；旧行以 -1 抵消，新行以 1 写入
        String rest = cols.stream()
                .filter(c -> !Boolean.TRUE.equals(c.getPk()) && !c.getCol().equals(signCol)
                        && sets.stream().noneMatch(p -> p.getKey().equals(c.getCol())))
                .map(c -> "," + wrapKeyWord(c.getCol()))
                .collect(Collectors.joining());
        String from = " FROM (SELECT * FROM " + wrapKeyWord(tableName) + " WHERE " + condition + ") x";
        String sql = "INSERT INTO " + wrapKeyWord(tableName)
                + "(" + pkList + "," + modCols + rest + "," + wrapKeyWord(signCol) + ")"
                + " SELECT " + pkList + "," + modCols + rest + ", -1" + from
                + " UNION ALL SELECT " + pkList + "," + modSQLs + rest + ", 1" + from;
        // Each matching row gave two inserted rows: 3 matches insert 6 rows and return 3.
        int n = executeUpdate(sql) / 2;
        finalizeTable(tableName);
        return n;
    }

    public ClickhouseEngineExecutor(DataSource dataSourceCK, DataSourceCKConfig ckConfig) {
        this.dataSourceCK = dataSourceCK;
        this.ckConfig = ckConfig;
    }

    /**
     * splitByChar and trim turn a primary_key of "id, ts" into rows id and ts.
     */
    private static final String PK_LOOKUP = "SELECT `name`, trim(arrayJoin(splitByChar(',', `primary_key`))) AS pk FROM `system`.`tables` WHERE `database`=? AND `name`=?";

    /**
     * The engine comparison is returned as the collapse column, which isCollapse reads.
     */
    private static final String TEST_COLLAPSE = "SELECT `engine`='CollapsingMergeTree' AS `collapse` FROM `system`.`tables` WHERE `database`=? AND `name`=?";

    /**
     * Used by getCollapseSign to read the sign column named in the engine definition.
     */
    private static final String SIGN_LOOKUP = "SELECT splitByRegexp('[()]', `engine_full`)[2] AS `sign` FROM `system`.`tables` WHERE `database`=? AND `name`=?";
}
