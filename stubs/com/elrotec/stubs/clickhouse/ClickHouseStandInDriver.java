package com.elrotec.stubs.clickhouse;

import com.clickhouse.jdbc.ClickHouseConnection;
import com.elrotec.stubs.StandInDriver;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * STAND-IN for a ClickHouse server, test and example class paths only: Debian's ClickHouse cannot
 * talk to a JDBC driver that has com.clickhouse.jdbc.ClickHouseConnection. Named by
 * odin.datasource.clickhouse.driver-class-name, it takes jdbc:clickhouse://host:port/db, hands out
 * connections (of that type) to the MariaDB database at that address, and rewrites what
 * ClickhouseEngineExecutor sends that MariaDB cannot take: ClickHouse's CREATE TABLE (types,
 * Nullable, defaults, engine and key, which it keeps as the table's comment), ALTER TABLE ...
 * UPDATE/DELETE, skip indexes, and the look-ups in system.tables (answered from those comments) and
 * system.mutations (MariaDB runs every change at once, so none is ever pending). MATERIALIZE INDEX
 * and OPTIMIZE ... FINAL have nothing to do on MariaDB. Like the ClickHouse driver, getSchema names
 * the database and a blank column pattern means every column. EXPLAIN AST is answered from the
 * statement as JSqlParser reads it: a column "explain" whose first row names the kind of statement
 * (SelectWithUnionQuery for a SELECT) and one indented "TableIdentifier name" row per table named.
 */
public class ClickHouseStandInDriver extends StandInDriver {

    private static final Pattern CREATE = Pattern.compile(
            "(?is)^(\\s*CREATE TABLE .*)\\)\\s*Engine\\s*=\\s*(\\w+)\\s*(?:\\(([^)]*)\\))?\\s*(?:primary key\\s*\\(([^)]*)\\)|Order By\\s+\\S+)\\s*$");

    private static final Pattern EXPLAIN_AST = Pattern.compile("(?is)^\\s*EXPLAIN AST\\s+(.*)$");

    private static final String[][] TYPES = {
            {"Nullable\\((\\w+(?:\\([^()]*\\))?)\\)", "$1"},
            {"DEFAULT generateUUIDv4\\(\\)", "DEFAULT (uuid())"},
            {"DateTime64 DEFAULT now64\\(\\)", "DATETIME(3) DEFAULT now(3)"},
            {"DATE DEFAULT now\\(\\)", "DATE DEFAULT (curdate())"},
            {"DEFAULT toString\\(toUnixTimestamp\\(now\\(\\)\\)\\)", "DEFAULT (CAST(unix_timestamp() AS CHAR))"},
            {"DEFAULT rand32\\(\\)", "DEFAULT (FLOOR(RAND() * 4294967296) - 2147483648)"},
            {"\\bString\\b", "VARCHAR(700)"},
            {"\\bFixedString\\((\\d+)\\)", "CHAR($1)"},
            {"\\bU?Int8\\b", "TINYINT"},
            {"\\bU?Int16\\b", "SMALLINT"},
            {"\\bU?Int32\\b", "INT"},
            {"\\bU?Int64\\b", "BIGINT"},
            {"\\bFloat32\\b", "FLOAT"},
            {"\\bFloat64\\b", "DOUBLE"},
            {"\\bDate32\\b", "DATE"},
            {"\\bDateTime64\\b", "DATETIME(3)"},
            {"\\bDate[Tt]ime\\b", "DATETIME"},
            {"\\bBool\\b", "BOOLEAN"}};

    private static final String SYSTEM_TABLES = "(SELECT t.table_schema AS `database`, t.table_name AS `name`,"
            + " JSON_VALUE(t.table_comment, '$.engine') AS `engine`, JSON_VALUE(t.table_comment, '$.engine_full') AS `engine_full`,"
            + " COALESCE(k.pk, '') AS `primary_key` FROM information_schema.tables t LEFT JOIN JSON_TABLE(IF(JSON_VALID(t.table_comment),"
            + " t.table_comment, '{}'), '$.primary_key[*]' COLUMNS (pk VARCHAR(64) PATH '$')) k ON 1) `tables`";

    private static final String MUTATIONS = "FROM (SELECT '' AS `database`, '' AS `table`, 1 AS is_done) mutations WHERE `database`=";

    @Override
    protected String prefix() {
        return "jdbc:clickhouse:";
    }

    @Override
    protected Class<?> connectionType() {
        return ClickHouseConnection.class;
    }

    @Override
    protected String rewrite(String sql) {
        Matcher explain = EXPLAIN_AST.matcher(sql);
        if (explain.find()) {
            try {
                return explainAst(CCJSqlParserUtil.parse(explain.group(1)));
            } catch (JSQLParserException e) {
                return sql;
            }
        }
        Matcher create = CREATE.matcher(sql);
        if (create.find()) {
            String body = create.group(1);
            for (String[] type : TYPES) {
                body = body.replaceAll(type[0], type[1]);
            }
            String engine = create.group(2), params = create.group(3) == null ? "" : create.group(3).trim();
            String keys = create.group(4) == null ? "" : Arrays.stream(create.group(4).split(","))
                    .map(k -> "\"" + k.trim().replace("`", "") + "\"").collect(Collectors.joining(","));
            return body + ") COMMENT '{\"engine\":\"" + engine + "\",\"engine_full\":\"" + engine + "(" + params
                    + ")\",\"primary_key\":[" + keys + "]}'";
        }
        return sql.replaceAll("(?is)^\\s*ALTER TABLE (\\S+) UPDATE (.*)$", "UPDATE $1 SET $2")
                .replaceAll("(?is)^\\s*ALTER TABLE (\\S+) DELETE (WHERE .*)$", "DELETE FROM $1 $2")
                .replaceAll("(?is)^\\s*(ALTER TABLE \\S+ ADD INDEX \\S+) (\\S+) TYPE .*$", "$1 ($2)")
                .replaceAll("(?is)^\\s*(ALTER TABLE \\S+ MATERIALIZE INDEX|OPTIMIZE TABLE) .*$", "DO 0")
                .replace("rowNumberInAllBlocks()", "(row_number() over() - 1)")
                .replace("`system`.`tables`", SYSTEM_TABLES)
                .replaceAll("arrayJoin\\(splitByChar\\('.', (`?\\w+`?)\\)\\)", "$1")
                .replaceAll("splitByRegexp\\('\\[\\(\\)\\]', (`?\\w+`?)\\)\\[2\\]", "SUBSTRING_INDEX(SUBSTRING_INDEX($1, '(', -1), ')', 1)")
                .replace("FROM system.mutations WHERE database=", MUTATIONS)
                .replace(" AND table=", " AND `table`=");
    }

    private static String explainAst(Statement statement) {
        String kind = statement instanceof Select ? "SelectWithUnionQuery" : statement.getClass().getSimpleName() + "Query";
        return "SELECT " + quote(kind) + " AS `explain`" + new TablesNamesFinder<>().getTables(statement).stream()
                .map(table -> " UNION ALL SELECT " + quote("     TableIdentifier " + table.replace("`", "")))
                .collect(Collectors.joining());
    }

    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    protected Object answer(Object proxy, Method method, Object[] args, Connection target) throws SQLException {
        return switch (method.getName()) {
            case "isTransactionSupported" -> false;
            case "getSchema" -> target.getCatalog();
            case "getMetaData" -> {
                DatabaseMetaData meta = target.getMetaData();
                yield wrap(DatabaseMetaData.class, meta, (p, m, a) -> {
                    if (m.getName().equals("getColumns") && (a[3] == null || a[3].toString().isEmpty())) {
                        a[3] = "%";
                    }
                    return invoke(m, meta, a);
                });
            }
            default -> null;
        };
    }
}
