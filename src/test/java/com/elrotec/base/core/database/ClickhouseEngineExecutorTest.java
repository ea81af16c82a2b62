package com.elrotec.base.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.clickhouse.ClickhouseEngineExecutor;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableParam;
import com.elrotec.stubs.clickhouse.ClickHouseStandInDriver;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

@SpringBootTest(properties = {
        "odin.base.big-data.engine=clickhouse",
        "odin.datasource.clickhouse.url=" + ClickhouseEngineExecutorTest.URL,
        "odin.datasource.clickhouse.username=odin",
        "odin.datasource.clickhouse.password=odin",
        "odin.datasource.clickhouse.driver-class-name=com.elrotec.stubs.clickhouse.ClickHouseStandInDriver"})
class ClickhouseEngineExecutorTest {
    // The same url serves the bean and the direct connection below, and getEngineMetaData must
    // report it back unchanged.
    static final String URL = "jdbc:clickhouse://127.0.0.1:3306/odin_ck";

    @Autowired
    BigDataEngineExecutor executor;

    /**
     * The library's type tables, installed on the ClickHouse stand-in as on a ClickHouse server.
     */
    @BeforeAll
    static void clickHouseTypeTables() throws SQLException {
        // Opens a connection through a new driver instance, separate from the bean's data source,
        // and closes it once the script has run.
        Properties user = new Properties();
        user.put("user", "odin");
        user.put("password", "odin");
        try (Connection connection = new ClickHouseStandInDriver().connect(URL, user)) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/clickhouse_sys_tables.sql"));
        }
    }

    // Primary-key columns are made non-nullable and all other columns nullable.
    static ColInfo col(String id, String name, String type, boolean pk) {
        return ColInfo.builder().id(id).col(name).type(type).pk(pk).nullable(!pk).build();
    }

    void createPeople(String table, String engine) {
        // Dropping first keeps a table left by a failed run from blocking the create.
        executor.dropTable(table);
        TableParam.Builder param = TableParam.builder().tableName(table)
                .cols(List.of(col("1", "id", "BIGINT", true), col("2", "name", "VARCHAR", false),
                        col("3", "city", "VARCHAR", false), col("4", "score", "Int32", false)));
        // A null engine leaves the executor's default in place; otherwise the ENGINE table
        // property is set.
        executor.createTable(engine == null ? param.build() : param.setProp("ENGINE", engine).build());
        // Three rows: ids 1 and 2 in city x with scores 10 and 20, and id 3 in city y with score
        // 30. The counts asserted later rely on these rows.
        executor.executeUpdateBatch(List.of(
                "INSERT INTO " + table + " (id, name, city, score) VALUES (1, 'a', 'x', 10)",
                "INSERT INTO " + table + " (id, name, city, score) VALUES (2, 'b', 'x', 20)",
                "INSERT INTO " + table + " (id, name, city, score) VALUES (3, 'c', 'y', 30)"));
    }

    // Lists index names from information_schema.statistics for schema odin_ck, the database named
    // in URL.
    List<Object> indexNames(String table) {
        return executor.executeQuery("SELECT index_name FROM information_schema.statistics WHERE table_schema = 'odin_ck' AND table_name = ?",
                new String[]{table}).stream().map(m -> m.get("index_name")).toList();
    }

    @Test
    void tableLifeFromCreateToDrop() {
        assertInstanceOf(ClickhouseEngineExecutor.class, executor);
        // ENGINE is among the table properties this executor advertises, and createPeople sets it.
        assertTrue(executor.getImplInfo().getTablePropInfos().stream().anyMatch(p -> p.key().equals("ENGINE")));
        createPeople("c_people", null);
        assertTrue(executor.existTable("c_people", "TABLE"));
        // The lookup takes a pattern with % as wildcard.
        assertEquals("c_people", executor.lookUpTables("c_peo%").get(0).getTableName());
        List<ColInfo> info = executor.getTableColInfo("c_people");
        assertEquals(List.of("id", "name", "city", "score"), info.stream().map(ColInfo::getCol).toList());
        // The read-back keeps the declared column order, and id is the only column with the
        // primary-key flag.
        assertEquals(List.of(true, false, false, false), info.stream().map(ColInfo::getPk).toList());

        executor.dropTable("c_gen");
        // A table created with no key column gains generated columns, checked below.
        executor.createTable("c_gen", List.of(col("1", "v", "VARCHAR", false)), null);
        executor.executeUpdate("INSERT INTO c_gen (v) VALUES (?)", new Object[]{"x"});
        Map<String, Object> row = executor.getTablePreview("c_gen").get(0);
        // __id is read as a 36-character string and __ts as a positive number, and neither one is
        // reported as a primary key.
        assertEquals(36, row.get("__id").toString().length());
        assertTrue(Long.parseLong(row.get("__ts").toString()) > 0);
        assertTrue(executor.getTableColInfo("c_gen").stream().noneMatch(ColInfo::getPk));

        // The idx codes 1 and 3 pick the index kind and idxGran sets the granularity; the
        // resulting names idx_2mx and idx_3ng carry the column ids 2 and 3.
        ColInfo minmax = col("2", "name", "VARCHAR", false).setExtra(Map.of("idxGran", 2));
        minmax.setIdx("1");
        ColInfo ngram = col("3", "city", "VARCHAR", false).setExtra(Map.of("idxGran", 1));
        ngram.setIdx("3");
        executor.createIndex("c_people", List.of(minmax, ngram), true);
        assertTrue(indexNames("c_people").containsAll(List.of("idx_2mx", "idx_3ng")));

        executor.createView("c_view", "SELECT id, name FROM c_people WHERE score > 10");
        // The view keeps scores above 10, which leaves ids 2 and 3.
        assertEquals(2, executor.getTableRowCount("c_view").orElseThrow());
        executor.dropView("c_view");
        assertFalse(executor.existTable("c_view", null));
        executor.dropTable("c_gen");
        executor.dropTable("c_people");
        assertFalse(executor.existTable("c_people", null));
        // The reported address is the configured url.
        assertEquals(URL, executor.getEngineMetaData().address());
    }

    @Test
    void readsWithPaging() {
        createPeople("c_read", null);
        String query = "SELECT id, name FROM c_read ORDER BY id";
        // QueryPaging(2, 1) returns ids 2 and 3 out of 1 to 3, so one row is skipped and two are
        // taken.
        assertEquals(List.of(2L, 3L), executor.executeQuery(query, new QueryPaging(2, 1)).stream().map(m -> m.get("id")).toList());
        assertEquals(1, executor.executeQuery("SELECT * FROM c_read WHERE name = ?", new String[]{"b"}).size());
        // getSQLPreview accepts either a full query or a bare table name, and the number caps the
        // rows returned.
        assertEquals(2, executor.getSQLPreview(query, 2).size());
        assertEquals(1, executor.getSQLPreview("c_read", 1).size());
        assertEquals(3, executor.getTableRowCount("c_read").orElseThrow());
        assertEquals(2, executor.getSqlRowCount("SELECT * FROM c_read WHERE city = ?", new String[]{"x"}).orElseThrow());
        assertEquals(List.of("id", "name"), executor.getSqlColInfo(query).stream().map(ColInfo::getCol).toList());

        // score < 20, with the quoted '20' converted to INTEGER, combined with city = 'x' leaves
        // only id 1.
        String where = executor.getCompareWithType("score", BigDataEngineConst.CompareType.LT, "'20'", null, BigDataEngineConst.CommonType.INTEGER)
                + " AND " + executor.getCompareWithType("city", BigDataEngineConst.CompareType.EQ, executor.wrapString("x"));
        assertEquals(List.of(1L), executor.executeQuery("SELECT id FROM " + executor.wrapKeyWord("c_read") + " WHERE " + where)
                .stream().map(m -> m.get("id")).toList());
        List<Map<String, Object>> numbered = executor.executeQuery(executor.getRowNumberWrap("rn", 10L, "c_read"));
        // Numbering starts at the given value on this engine: a start of 10 gives 10, 11 and 12
        // for the three rows.
        assertEquals(Set.of(10L, 11L, 12L), Set.copyOf(numbered.stream().map(m -> ((Number) m.get("rn")).longValue()).toList()));
        // Here the source is a full SELECT, and both city x rows come back numbered.
        assertEquals(2, executor.executeQuery(executor.getRowNumberWrap("rn", 0L, "SELECT * FROM c_read WHERE city = 'x'", true)).size());
        // JDBC types map to ClickHouse type names; a known name such as UUID is kept, while
        // GEOMETRY falls back to String.
        assertEquals("Int32", executor.mapDataType(JDBCType.INTEGER));
        assertEquals("UUID", executor.mapDataType("UUID"));
        assertEquals("String", executor.mapDataType("GEOMETRY"));
        executor.dropTable("c_read");
    }

    @Test
    void writes() {
        createPeople("c_write", null);
        assertEquals(1, executor.executeUpdate("INSERT INTO c_write (id, name, city, score) VALUES (?, ?, ?, ?)", new Object[]{4, "d", "z", 40}));
        // The assignments are raw SQL expressions applied to ids 3 and 4: score + 1 turns 30 and
        // 40 into 31 and 41.
        assertEquals(2, executor.updateTableData("c_write", List.of(Pair.of("score", "score + 1"), Pair.of("city", "'w'")), "id > 2"));
        assertEquals(List.of(31, 41), executor.executeQuery("SELECT score FROM c_write WHERE city = 'w' ORDER BY id")
                .stream().map(m -> m.get("score")).toList());
        // Deleting name a removes one of the four rows, which leaves three.
        assertEquals(1, executor.deleteTableData("c_write", "name = 'a'"));
        assertTrue(executor.ensureDataUsable("c_write"));
        assertEquals(3, executor.getTableRowCount("c_write").orElseThrow());
        // delete empties the table but keeps it, so the count drops to 0 while the table still
        // exists.
        executor.delete("c_write");
        assertEquals(0, executor.getTableRowCount("c_write").orElseThrow());
        executor.dropTable("c_write");
    }

    @Test
    void collapsingTableTakesTheCollapsingPath() {
        // The engine value is given with spaces around it, and the sign column read below shows
        // that the collapsing table was made.
        createPeople("c_fold", " CollapsingMergeTree ");
        // Affected counts are still reported: 2 rows for city x and 1 row for id 3.
        assertEquals(2, executor.updateTableData("c_fold", List.of(Pair.of("score", "score * 2")), "city = 'x'"));
        assertEquals(1, executor.deleteTableData("c_fold", "id = 3"));
        // Changes are appended as rows carrying __DEL_SIGN__. Each updated row gets a -1 copy of
        // its old values and a +1 row with its new values, and the deleted row gets only a -1
        // copy. The total is 3 inserted + 2×2 updated + 1 deleted = 8.
        List<Map<String, Object>> rows = executor.executeQuery("SELECT id, name, score, __DEL_SIGN__ AS sign FROM c_fold ORDER BY id, sign");
        assertEquals(8, rows.size());
        assertTrue(rows.contains(Map.of("id", 1L, "name", "a", "score", 10, "sign", -1)), rows.toString());
        assertTrue(rows.contains(Map.of("id", 1L, "name", "a", "score", 20, "sign", 1)), rows.toString());
        assertTrue(rows.stream().anyMatch(r -> r.get("id").equals(3L) && r.get("sign").equals(-1)));
        executor.dropTable("c_fold");
    }

    @Test
    void errorPathsTheExecutorChecks() {
        // A second statement after a semicolon is refused.
        assertThrows(OdinServiceException.class, () -> executor.executeQuery("SELECT 1; DROP TABLE c_x"));
        // Tables are collected from joins and subqueries, and the aliases s and v are left out.
        assertEquals(Set.of("c_sales", "c_regions"), executor.enumerateSelectedTables(
                "SELECT s.id FROM c_sales s JOIN (SELECT region FROM c_regions) v ON s.region = v.region"));
        OdinServiceException notQuery = assertThrows(OdinServiceException.class,
                () -> executor.enumerateSelectedTables("INSERT INTO c_sales VALUES (1)"));
        // The refusal comes back wrapped: the cause carries the 非查询SQL message.
        assertEquals("非查询SQL", notQuery.getCause().getMessage());
    }
}
