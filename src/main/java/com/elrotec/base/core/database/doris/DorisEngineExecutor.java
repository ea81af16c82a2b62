/*
 * Runs table, view, index and data statements against a Doris database through a JDBC DataSource,
 * turning the engine-neutral requests of the base executor into Doris SQL. init must run before
 * any other call: it builds implInfo with the quoting and comment rules, and it fills two static
 * lookup tables that mapDataType reads when column types are translated. doCreateTable builds one
 * CREATE TABLE statement from several parts. These are the sorted column definitions from
 * genColDDL, the generated columns and the inline bitmap indexes, followed by the model,
 * distribution, bucket and PROPERTIES clauses from appendTableProps. The query helpers wrap caller
 * SQL as a derived table aliased x for paging, counting, previews and row numbering.
 */
package com.elrotec.base.core.database.doris;

import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.AbstractBigDataEngineExecutor;
import com.elrotec.base.core.database.BigDataEngineConst;
import com.elrotec.base.core.database.MetaDataInfo;
import com.elrotec.base.core.database.doris.DorisConst.DorisChars;
import com.elrotec.base.core.database.doris.DorisConst.PropKeys;
import com.elrotec.base.core.database.entity.BaseColInfo;
import com.elrotec.base.core.database.entity.ColInfo;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>DorisEngineExecutor</code>
 * <p>
 * Doris 引擎执行器
 */
public final class DorisEngineExecutor extends AbstractBigDataEngineExecutor<DorisColInfo>
{
    private static final Logger log = LoggerFactory.getLogger(DorisEngineExecutor.class);
    /**
     * Static, so it is shared by every instance and filled by each init call; mapDataType returns
     * keywords in this set unchanged.
     */
    static HashSet<String> supportedDataTypes = new HashSet<>();
    /**
     * Source-to-target type names, also static; mapDataType consults it only for keywords missing
     * from supportedDataTypes.
     */
    static Map<String, String> dataTypeMap = new HashMap<>();
    private DataSource dataSourceDoris;
    private DataSourceDorisConfig dorisConfig;

    /**
     * Invoked after construction; the connection is closed by try-with-resources once the schema
     * name and both lookup tables have been read.
     */
    @PostConstruct
    public void init() throws Exception
    {
        try (Connection conn = dataSourceDoris.getConnection())
        {
            // dbName is the connection's schema read once at startup, and implInfo's statement
            // separator is later appended by doCreateTable and doCreateIndex.
            this.implInfo = ImplInfo.builder()
                    .escapingChar('\\')
                    .statementSeparator(';')
                    .referencingQuote("`")
                    .stringQuote("'")
                    .dbName(conn.getSchema())
                    .commentBlock(Set.of(Pair.of(" -- ", "\n"), Pair.of("#", "\n"), Pair.of("--", "\n")))
                    .build();
            this.implInfo.getTablePropInfos().addAll(DorisConst.PROP_INFO);
            this.implInfo.getColumnOptions().addAll(DorisConst.COLUMN_OPTIONS);
            // Both loaders add into the static collections, so entries loaded by one instance are
            // visible to all.
            initDataTypes(conn);
            initTypeMaps(conn);
        }
    }

    private void initTypeMaps(Connection conn)
    {
        String query = "SELECT `source`, `target` FROM `sys_data_type_map`";
        // On SQLException the map stays as it was, with no fallback, so unsupported keywords end
        // up as VARCHAR in mapDataType.
        try
        {
            var data = SQLUtil.getAllData(conn.prepareStatement(query).executeQuery());
            data.forEach(d -> dataTypeMap.put(d.get("source").toString(), d.get("target").toString()));
        } catch (SQLException e)
        {
            log.warn("sys_data_type_map 不存在, 无映射.");
        }
    }

    private static void initDataTypes(Connection conn) throws SQLException
    {
        String query = "SELECT `keyword` FROM `sys_supported_data_types`";
        // Unlike initTypeMaps, a failing query adds DorisConst.DEFAULT_SUPPORT_TYPES; a table that
        // exists but is empty adds nothing.
        try
        {
            var data = SQLUtil.getAllData(conn.prepareStatement(query).executeQuery());
            supportedDataTypes.addAll(data.stream().map(c -> c.get("keyword").toString()).toList());
        } catch (SQLException e)
        {
            log.warn("sys_supported_data_types 不存在, 使用默认值.");
            supportedDataTypes.addAll(DorisConst.DEFAULT_SUPPORT_TYPES);
        }
    }

    @Override
    protected boolean getTransactionalSupport()
    {
        return true;
    }

    private String getSQLComment(String s)
    {
        // Any end marker inside the text is removed so the comment cannot close early and expose
        // the rest as SQL.
        return DorisChars.SYM_COMMENT_S + s.replace(DorisChars.SYM_COMMENT_E, "") + DorisChars.SYM_COMMENT_E;
    }

    @Override
    protected String getQueryWrap(String sql, QueryPaging paging)
    {
        sql =   safeSql(sql);
        String lim = "";
        // Offset and count follow the "LIMIT skip, limit" form, e.g. skip 20 and limit 10 give
        // "LIMIT 20, 10", and without a skip only "LIMIT 10"; null or absent paging just wraps the
        // query.
        if (paging != null && paging.hasPaging())
        {
            lim = "LIMIT " + (paging.hasSkip() ? paging.getSkip() + ", " : "") + paging.getLimit();
        }
        // The alias x is required because the wrapped query is used as a derived table.
        return "SELECT * FROM (\n" + sql + "\n) x \n" + lim;
    }

    @Override
    protected Class<DorisColInfo> getExtraClass()
    {
        return DorisColInfo.class;
    }

    @Override
    public void doCreateTable(TableParam param, List<InnerColInfo<DorisColInfo>> translated) throws OdinServiceException
    {
        // The statement is assembled as column definitions, then generated columns, then INDEX
        // clauses, then ")" and the table properties, then the separator.
        StringBuilder sb = new StringBuilder(SQLUtil.CREATE_TABLE_PREFIX);
        //先建主体表
        sb.append(quoteRef(param.getTableName())).append("(").append("\n");

        //先构建index
        String idx = translated.stream()
                .filter(c -> c.getExtra().enableBitmap)
                .map(this::genBitmapDDL)
                .reduce(StringUtils.getStrReducer(DorisConst.PRETTY_JOIN))
                .orElse("");

        //先建generate的列
        String genCols = param.getGeneratedCols().stream().map(c -> {
            // Every generated column gets fixed DDL; a type outside the listed cases throws and
            // aborts the whole CREATE TABLE before anything is executed.
            String l = quoteRef(c.getColName()) + " ";
            switch (c.getType())
            {
                case UUID:
                    return l + "DATETIME DEFAULT CURRENT_TIMESTAMP";
                case DATETIME:
                case TIMESTAMP:
                case DATE:
                    return l + "DATETIME DEFAULT CURRENT_TIMESTAMP";
                case CONSTANT:
                    Optional<String> val = c.getProvidedVal();
                    // A provided constant gives a VARCHAR one longer than the value, e.g. "abc"
                    // becomes VARCHAR(4) NOT NULL DEFAULT 'abc'; without a value it becomes a
                    // nullable VARCHAR(10).
                    return val.map(s -> l + "VARCHAR(" + (s.length() + 1) + ") NOT NULL DEFAULT " + quoteStr(s))
                            .orElseGet(() -> l + "VARCHAR(10) NULL");

                default:
                    throw new OdinServiceException("Doris底层不支持`" + c.getType() + "`生成");
            }
        }).reduce(StringUtils.getStrReducer(DorisConst.PRETTY_JOIN)).orElse("");
        // Sorting by IdxComparer puts indexed and key columns first; an empty column list has
        // nothing to reduce and throws "列信息异常".
        sb.append(translated.stream().sorted(DorisEngineExecutor::IdxComparer)
                .map(this::genColDDL)
                .reduce(StringUtils.getStrReducer(DorisConst.PRETTY_JOIN)).orElseThrow(() -> new OdinServiceException("列信息异常")));


        // The generated columns and indexes are each prefixed with PRETTY_JOIN only when
        // non-empty, so no dangling separator appears after the last column.
        sb.append(StringUtils.isEmpty(genCols) ? "" : StringUtils.prependIfMissing(genCols, DorisConst.PRETTY_JOIN));
        sb.append(StringUtils.isEmpty(idx) ? "" : StringUtils.prependIfMissing(idx, DorisConst.PRETTY_JOIN)).append("\n").append(")").append("\n");
        //----表属性
        appendTableProps(param, translated, sb);
        sb.append(implInfo.getStatementSeparator());
        executeUpdate(sb.toString());
    }

    /**
     * This clause is placed inline in the CREATE TABLE column list, and the index is named
     * IDX_BITMAP_ followed by the column name.
     */
    private String genBitmapDDL(InnerColInfo<DorisColInfo> colInfo)
    {
        return "INDEX " + quoteRef("IDX_BITMAP_" + colInfo.getCol()) + " (" + colInfo.getCol() + ") USING  BITMAP ";
    }

    private void appendTableProps(TableParam param, List<InnerColInfo<DorisColInfo>> translated, StringBuilder sb)
    {
        Optional<Map<String, Object>> tableProps = param.getTableProps();
        Map<String, Object> props = tableProps.orElse(new HashMap<>());
        // checkProps fills required keys from DorisConst.tableDefaultParams first, then
        // applyDefaults fills model, distribution, buckets and replicas.
        checkProps(props);
        applyDefaults(props);

        String tableModel = props.get(PropKeys.MODEL).toString();
        String distributionCol = props.get(PropKeys.DISTRIBUTION_COL).toString();
        Map<String, String> optionalProps = (Map<String, String>) props.getOrDefault(PropKeys.OPTIONAL_PROPS, new HashMap<>());
        // Key columns are the pk-flagged columns of param joined by commas in list order, e.g. id
        // and dt give "id,dt"; empty when none is flagged.
        Optional<String> keyColStr = param.getCols().stream().filter(BaseColInfo::getPk)
                .map(BaseColInfo::getCol)
                .reduce(StringUtils.getStrReducer(","))
                ;
        // A DUPLICATE-model table without key columns gets no key clause, a UNIQUE model without
        // keys throws, and any other model gets only a SQL comment.
        if (tableModel.equalsIgnoreCase(DorisChars.KW_DUP) && keyColStr.isPresent())
        {
            sb.append(tableModel).append(DorisChars.KW_KEY).append("(").append(keyColStr.get()).append(")");
        } else if (tableModel.equalsIgnoreCase(DorisChars.KW_UNIQUE))
        {
            sb.append(tableModel).append(DorisChars.KW_KEY).append("(").append(keyColStr
                    .orElseThrow(() -> new OdinServiceException("唯一主键模型未选择主键"))).append(")");
        } else
        {
             //TODO: 其他的表模型.
            sb.append(getSQLComment("Default table model"));
        }
        sb.append("\n").append(DorisChars.KW_DIST_BY);
        // A RANDOM distribution is replaced by HASH over the key columns for UNIQUE tables; a
        // named distribution has its brackets stripped, e.g. "[id]" gives HASH(id).
        if (distributionCol.equalsIgnoreCase(DorisChars.KW_RANDOM))
        {
            //UNIQUE 需要用hash
            if (tableModel.equalsIgnoreCase(DorisChars.KW_UNIQUE))
            {
                sb.append(DorisChars.KW_HASH).append("(").append(keyColStr
                        .orElseThrow(() -> new OdinServiceException("唯一主键模型未选择主键"))).append(")");
            } else
            {
                sb.append(DorisChars.KW_RANDOM);
            }
        } else
        {
            sb.append(DorisChars.KW_HASH).append("(").append(StringUtils.strip(distributionCol, "[]")).append(")");
        }
        //buckets 默认直接auto
        sb.append(DorisChars.KW_BUCKETS).append(props.get(PropKeys.DISTRIBUTION_NUM));
        sb.append("\n").append(DorisChars.KW_TABLE_PROP).append("(");
        // Replication is written into optionalProps, so it always appears in PROPERTIES and
        // overrides a same-named entry supplied there.
        optionalProps.put(PropKeys.REPLICATION_NUM, props.get(PropKeys.REPLICATION_NUM).toString());
        // bloom_filter_columns
        String blooms = translated.stream().filter(c -> c.getExtra().enableBloom)
                .map(BaseColInfo::getCol)
                .reduce(StringUtils.getStrReducer(",")).orElse("");
        // bloom_filter_columns is added only when at least one translated column has enableBloom,
        // as a comma-joined list of names.
        if (StringUtils.isNotBlank(blooms))
        {
            optionalProps.put(PropKeys.BLOOM_FILTER_COLUMNS, blooms);
        }
        // Each entry is rendered by formatTableProp and the entries are joined by PRETTY_JOIN; an
        // empty map still yields "()".
        sb.append(optionalProps.entrySet().stream().map(DorisEngineExecutor::formatTableProp)
                .reduce(StringUtils.getStrReducer(DorisConst.PRETTY_JOIN)).orElse("")).append(")");
    }

    /**
     * 为未设置的表属性填充默认值
     *
     * @param props the props
     */
    private void applyDefaults(Map<String, Object> props)
    {
        MapUtils.mapBvl(props, PropKeys.MODEL, DorisChars.KW_DUP);
        MapUtils.mapBvl(props, PropKeys.DISTRIBUTION_COL, DorisChars.KW_RANDOM);
        MapUtils.mapBvl(props, PropKeys.DISTRIBUTION_NUM, DorisChars.KW_AUTO);
        MapUtils.mapBvl(props, PropKeys.REPLICATION_NUM, 1);
    }

    /**
     * Double quotes are added only where missing, e.g. replication_num and 1 give
     * "replication_num" = "1", while an already quoted "x" is left as is.
     */
    private static String formatTableProp(String key, String value)
    {
        String propQuote = "\"";
        return StringUtils.prependIfMissing(StringUtils.appendIfMissing(key, propQuote), propQuote) + " = "
                + StringUtils.prependIfMissing(StringUtils.appendIfMissing(value, propQuote), propQuote);
    }

    private static String formatTableProp(Map.Entry<String, String> entry)
    {
        return formatTableProp(entry.getKey(), entry.getValue());
    }

    private void checkProps(Map<String, Object> props)
    {
        DorisConst.tableDefaultParams.entrySet().forEach(e -> {
            // computeIfAbsent stores the default for each missing required key, so the exception
            // fires only when both the supplied value and the default are null.
            if (props.computeIfAbsent(e.getKey(), DorisConst.tableDefaultParams::get) == null)
            {
                throw new OdinServiceException("Doris引擎建表必要参数`" + e.getKey() + "`为空");
            }
        });

        //TODO: distribution check
        // 如果使用hash, 选定的列必须在key里面

    }

    /**
     * Doris要求主键在列表前面. 这里强制排序.
     * 带索引的列优先于主键排在最前.
     */
    public static int IdxComparer(InnerColInfo<DorisColInfo> a, InnerColInfo<DorisColInfo> b)
    {
        boolean pka = a.getPk(), pkb = b.getPk();
        boolean ida = StringUtils.isNotBlank(a.getIdx()), idb = StringUtils.isNotBlank(b.getIdx());
        // XOR is true when exactly one of the two columns has the flag; if neither flag differs
        // the result is 0, and the stable stream sort keeps the original order.
        boolean pks = pka ^ pkb;
        boolean ids = ida ^ idb;
        if (!pks && !ids)
        {
            return 0;
        }
        // An index difference decides before a key difference, e.g. an indexed non-key column a
        // against a non-indexed key column b returns -1, so a comes first.
        if (ids)
        {
            return ida ? -1 : 1;
        }
        return pka ? -1 : 1;
    }

    private String genColDDL(InnerColInfo<DorisColInfo> colInfo)
    {
        String typeKey = mapDataType(colInfo.getType());
        String ddl = quoteRef(colInfo.getCol()) + " " + typeKey;
        //长度为65535时缩减为65530
        if (colInfo.getLength() != null && colInfo.getLength() == 65535)
        {
            // The length is changed on the passed column object itself, so the caller's column
            // also reads 65530 afterwards.
            colInfo.setLength(65530);
        }
        // Decimal digits are added only for DECIMAL, e.g. length 10 and 2 digits give
        // DECIMAL(10,2) and VARCHAR length 50 gives VARCHAR(50); a null length adds no
        // parentheses.
        if (colInfo.getLength() != null)
        {
            Integer dd = colInfo.getDecimalDigits();
            ddl += "(" + colInfo.getLength() +
                    ("DECIMAL".equalsIgnoreCase(typeKey) && dd != null ? "," + dd : "") + ")";
        }
        // Only an explicit Boolean.TRUE produces NULL; a null nullable flag yields NOT NULL.
        ddl += Boolean.TRUE.equals(colInfo.getNullable()) ? DorisChars.KW_NULL : DorisChars.KW_NOT_NULL;
        ddl += DorisChars.KW_COMMENT + quoteStr(colInfo.getRemark());
        return ddl;
    }

    @Override
    public MetaDataInfo getEngineMetaData()
    {
        Properties extras = new Properties();
        String db;
        try
        {
            // "odin" is used when the catalog is null or reading it throws.
            db = StringUtils.bvl(getConnection().getCatalog(), "odin");
        } catch (Exception ignored)
        {
            db = "odin";
        }
        //这一部分返回当前链接doris的配置
        String loader = dorisConfig.getUrl().replaceFirst("jdbc:mysql://", "");
        loader = loader.substring(0, loader.indexOf(':')) + ":" + dorisConfig.getFeLoadPort();

        //TODO: loadUrl, 适配doris的Writer
        extras.put(BigDataEngineConst.META_DATAX_PARAM,
                Map.of(
                        "job.content[0].writer.parameter.connection[0].selectedDatabase", db,
                        "job.content[0].writer.parameter.loadUrl", Collections.singletonList(loader)
                ));
        // The returned metadata carries the configured connection settings, plus DataX writer
        // parameters for the database and load URL in extras.
        return new MetaDataInfo("doris",
                "doris",
                dorisConfig.getUrl(),
                dorisConfig.getUsername(),
                dorisConfig.getPassword(),
                dorisConfig.getDriverClassName(),
                extras
        );
    }

    @Override
    public String getConvWrap(BigDataEngineConst.CommonType ct, String s)
    {
        //Doris 语法: cast(val as type)
        return (DorisChars.KW_CAST + s + DorisChars.KW_AS + ct.toString() + ")");
    }

    @Override
    public String getCompareKey(BigDataEngineConst.CompareType type)
    {
        switch (type)
        {
            case EQ:
                return " = ";
            case NE:
                return " != ";
            case GT:
                return " > ";
            case GE:
                return " >= ";
            case LT:
                return " < ";
            case LE:
                return "<=";
            case IN:
                return " IN ";
            case NI:
                return " NOT IN ";
            default:
                throw new IllegalArgumentException("对比类型不存在");
        }
    }

    @Override
    public void dropTable(String tableName)
    {
        executeUpdate(SQLUtil.DROP_TABLE_PREFIX + SQLUtil.prepRef(tableName));
    }

    @Override
    public void createView(String viewName, String fillSql) throws OdinServiceException
    {


        // The caller SQL passes through safeSql and is placed in parentheses after AS.
        String ddl = SQLUtil.CREATE_VIEW_PREFIX + quoteRef(viewName) + " AS ( \n" +
                safeSql(fillSql) +
                "\n )";
        executeUpdate(ddl);
    }

    @Override
    public void dropView(String viewName)
    {
        String ddl = SQLUtil.DROP_VIEW_PREFIX + quoteRef(viewName);
        executeUpdate(ddl);
    }

    @Override
    public void doCreateIndex(String tableName, List<InnerColInfo<DorisColInfo>> col, boolean materialize) throws OdinServiceException
    {
        // Materialized indexes are refused before any SQL is built.
        if (materialize)
        {
            throw new UnsupportedOperationException("Doris物化索引/视图影响数据更新/删除，暂不可用");
        }
        StringBuilder sb = new StringBuilder();
        // One CREATE INDEX statement per bitmap-enabled column, each ending with the separator and
        // a newline, all sent in a single executeUpdate; other columns are ignored.
        col.stream().filter(c -> c.getExtra().enableBitmap)
                .forEach(info -> {
                    sb.append(DorisChars.KW_CREATE_INDEX).append(quoteRef("IDX_BITMAP_" + info.getCol()))
                            .append(DorisChars.KW_ON).append(quoteRef(tableName)).append("(").append(quoteRef(info.getCol())).append(")")
                            .append(DorisChars.KW_USING).append(DorisChars.KW_BITMAP).append(implInfo.getStatementSeparator()).append("\n");
                })
        ;
        // With no bitmap-enabled column nothing is executed.
        if (sb.isEmpty())
        {
            return;
        }
        executeUpdate(sb.toString());

    }

    @Override
    protected Connection getConnection(boolean readonly) throws SQLException
    {
        // The caller owns and must close this connection; if setReadOnly fails, the failure is
        // logged and the connection is returned in its default mode.
        Connection con = dataSourceDoris.getConnection();
        try
        {
            con.setReadOnly(readonly);
        } catch (Exception e)
        {
            log.warn("尝试获取只读连接失败: ", e);
        }
        return con;
    }

    @Override
    public List<ColInfo> getTableColInfo(String tableName)
    {
        try (Connection connection = getConnection(true))
        {
            DatabaseMetaData meta = connection.getMetaData();
            // Columns are looked up in the connection's own catalog and schema, and any failure is
            // rethrown wrapped in OdinServiceException.
            ResultSet rs = meta.getColumns(connection.getCatalog(), connection.getSchema(), tableName, null);
            return SQLUtil.getColumnInfoByTableRs(rs, new ArrayList<>());
        } catch (Exception e)
        {
            throw new OdinServiceException(e);
        }
    }

    @Override
    public List<Map<String, Object>> getSQLPreview(String sql, Integer maxSize)
    {
        // The check is case-insensitive but needs "select" at the very start; other text is used
        // as a table expression, e.g. "SELECT * FROM t x LIMIT 10".
        if (sql.toLowerCase().startsWith("select"))
        {
            return executeQuery(getQueryWrap(sql, new QueryPaging().setLimit(maxSize)));
        }
        return executeQuery("SELECT * FROM " + sql + " x LIMIT " + maxSize);
    }

    @Override
    public List<Map<String, Object>> getTablePreview(String tableOrView, Integer maxSize)
    {
        return executeQuery("SELECT * FROM " + SQLUtil.prepRef(tableOrView) + " LIMIT " + maxSize);
    }

    @Override
    public int delete(String tableName)
    {

        // Truncation removes every row of the table, and the method returns whatever count
        // executeUpdate reports for it.
        String sql = SQLUtil.TRUNCATE_TABLE_PREFIX + SQLUtil.prepRef(tableName);
        return executeUpdate(sql, null);
    }

    @Override
    public Optional<Long> getTableRowCount(String tableName)
    {
        try
        {
            List<Map<String, Object>> result = executeQuery("SELECT COUNT(1) AS C FROM " + SQLUtil.prepRef(tableName));
            // Any failure, including an empty result or a non-numeric count, yields Optional.empty
            // instead of an exception.
            return Optional.of(Long.parseLong(result.get(0).get("C").toString()));
        } catch (Exception e)
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Long> getSqlRowCount(String sql, String[] bindArgs)
    {
        try
        {
            // The bind arguments go with the wrapped SQL, so placeholders inside the inner query
            // still line up.
            List<Map<String, Object>> result = executeQuery("SELECT COUNT(1) AS C FROM (\n" + safeSql(sql) + "\n) x",
                    bindArgs);
            return Optional.of(Long.parseLong(result.get(0).get("C").toString()));
        } catch (Exception e)
        {
            return Optional.empty();
        }
    }

    @Override
    public Set<String> enumerateSelectedTables(String sql)
    {
        //TODO: 这个获取数据源的待定, 需要测试
        //可能通过explain来, 或者 造一个 or something
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean ensureDataUsable(String tableName)
    {
        //Doris 都可用的吧
        return true;
    }

    @Override
    public String mapDataType(Object oriType)
    {
        if (oriType == null)
        {
            throw new OdinServiceException("列类型为空");
        }
        String keyWord;
        //优先jdbc类型
        //FIXME: 确认合理
        if (oriType instanceof JDBCType jType)
        {
            keyWord = jType.getName();
        } else if (oriType instanceof SQLType sqlType)
        {
            keyWord = sqlType.getName();
        } else
        {
            keyWord = oriType.toString();
        }
        return supportedDataTypes.contains(keyWord) ? keyWord : dataTypeMap.getOrDefault(keyWord, "VARCHAR");
    }

    @Override
    public String getRowNumberWrap(String rowNumCol, Long startNum, String origin, boolean isQuery)
    {
        // A query origin becomes a parenthesised derived table and anything else a quoted table
        // name; since row_number starts at 1, startNum 100 numbers the rows 101, 102 and onward.
        String ori = isQuery ? ("(\n" + safeSql(origin) + "\n)") : quoteRef(origin);
        return getQueryWrap("SELECT row_number() over() + " + startNum + " AS " + quoteRef(rowNumCol) +
                ", * FROM \n" + ori
        );
    }

    @Override
    public int updateTableData(String tableName, List<Pair<String, String>> sets, String condition)
    {
        // Keys are quoted as column names while values are inserted verbatim as SQL expressions,
        // and an empty set list throws before anything runs.
        String sb = DorisChars.KW_UPDATE + quoteRef(tableName) + DorisChars.KW_SET +
                sets.stream().map(s -> quoteRef(s.getKey()) + "=" + s.getValue())
                        .reduce(StringUtils.getStrReducer(DorisConst.PRETTY_JOIN)).orElseThrow(() -> new OdinServiceException("更新数据为空"))
                + "\n WHERE " + condition;
        return executeUpdate(sb);
    }

    private List<String> getPkList(List<ColInfo> cols)
    {
        List<String> pks = new LinkedList<>();
        for (ColInfo col : cols)
        {
            // pks
            if (Boolean.TRUE.equals(col.getPk()))
            {
                pks.add(col.getCol());
            }
        }
        return pks;
    }


    @Override
    public int deleteTableData(String tableName, String condition)
    {
        // The condition is appended as given after WHERE.
        return executeUpdate("DELETE FROM " + quoteRef(tableName) + "\nWHERE " + condition);
    }



    /**
     * Only stores the dependencies; init must still run before the executor is used.
     */
    public DorisEngineExecutor(DataSource dataSourceDoris, DataSourceDorisConfig dorisConfig)
    {
        this.dataSourceDoris = dataSourceDoris;
        this.dorisConfig = dorisConfig;
    }
}
