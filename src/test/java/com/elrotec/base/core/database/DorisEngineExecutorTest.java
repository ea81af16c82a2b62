package com.elrotec.base.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrotec.base.common.entity.Pair;
import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.core.database.doris.DorisEngineExecutor;
import com.elrotec.base.core.database.entity.ColInfo;
import com.elrotec.base.core.database.entity.QueryPaging;
import com.elrotec.base.core.database.entity.TableParam;

import java.sql.JDBCType;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {
        "odin.base.big-data.engine=doris",
        "odin.datasource.doris.url=jdbc:mysql://127.0.0.1:3306/odin",
        "odin.datasource.doris.username=odin",
        "odin.datasource.doris.password=odin",
        "odin.datasource.doris.driver-class-name=com.elrotec.stubs.doris.DorisStandInDriver",
        "odin.datasource.doris.fe-load-port=8030"})
class DorisEngineExecutorTest {
    @Autowired
    BigDataEngineExecutor executor;

    // The remark repeats the column name, and extra carries per-column index flags.
    static ColInfo col(String name, String type, Integer length, Map<String, Object> extra) {
        return ColInfo.builder().col(name).type(type).length(length).nullable(true).remark(name).extra(extra).build();
    }

    // id is listed second but declared as the key, and the read-back below returns it first.
    static List<ColInfo> cols() {
        return List.of(col("name", "VARCHAR", 64, Map.of("enableBitmap", true)),
                ColInfo.builder().col("id").type("BIGINT").pk(true).nullable(false).build(),
                col("city", "VARCHAR", 32, Map.of("enableBloom", true)),
                col("score", "INT", null, Map.of()));
    }

    void createPeople(String table) {
        // Dropping first keeps a table left by a failed run from blocking the create.
        executor.dropTable(table);
        executor.createTable(TableParam.builder().tableName(table).cols(cols()).build());
        executor.executeUpdateBatch(List.of(
                "INSERT INTO " + table + " (id, name, city, score) VALUES (1, 'a', 'x', 10)",
                "INSERT INTO " + table + " (id, name, city, score) VALUES (2, 'b', 'x', 20)",
                "INSERT INTO " + table + " (id, name, city, score) VALUES (3, 'c', 'y', 30)"));
    }

    @Test
    void tableLifeFromCreateToDrop() {
        assertInstanceOf(DorisEngineExecutor.class, executor);
        createPeople("d_people");
        assertTrue(executor.existTable("d_people", "TABLE"));
        assertEquals("d_people", executor.lookUpTables("d_peo%").get(0).getTableName());
        List<ColInfo> info = executor.getTableColInfo("d_people");
        assertEquals("id", info.get(0).getCol());
        // The key column leads the column list, followed by the others in the order given.
        assertEquals(List.of("id", "name", "city", "score"), info.stream().map(ColInfo::getCol).toList());

        executor.dropTable("d_gen");
        // No key column is given here, so generated __id and __ts columns are added and filled on
        // insert.
        executor.createTable("d_gen", List.of(col("v", "VARCHAR", 8, Map.of())), null);
        executor.executeUpdate("INSERT INTO d_gen (v) VALUES (?)", new Object[]{"x"});
        Map<String, Object> row = executor.getTablePreview("d_gen").get(0);
        assertTrue(row.containsKey("__id") && row.get("__ts") != null);

        // With false this call is accepted, unlike true below. The index names are IDX_BITMAP_
        // plus the column name: name got its bitmap index at creation from enableBitmap, and city
        // gets one here.
        executor.createIndex("d_people", List.of(col("city", "VARCHAR", 32, Map.of("enableBitmap", true))), false);
        List<Map<String, Object>> indexes = executor.executeQuery(
                "SELECT index_name FROM information_schema.statistics WHERE table_schema = 'odin' AND table_name = 'd_people'");
        assertTrue(indexes.stream().map(m -> m.get("index_name")).toList().containsAll(List.of("IDX_BITMAP_name", "IDX_BITMAP_city")));

        executor.createView("d_view", "SELECT id, name FROM d_people WHERE score > 10");
        assertEquals(2, executor.getTableRowCount("d_view").orElseThrow());
        // On this engine a view is matched when VIEW is given as the type.
        assertTrue(executor.existTable("d_view", "VIEW"));
        executor.dropView("d_view");
        assertFalse(executor.existTable("d_view", null));
        executor.dropTable("d_gen");
        executor.dropTable("d_people");
        assertFalse(executor.existTable("d_people", null));

        MetaDataInfo meta = executor.getEngineMetaData();
        assertEquals("doris", meta.engineName());
        Map<?, ?> loader = (Map<?, ?>) meta.extra().get("DataXExtraParams");
        assertEquals(List.of("127.0.0.1:8030"), loader.get("job.content[0].writer.parameter.loadUrl"));
    }

    @Test
    void readsWithPaging() {
        createPeople("d_read");
        String query = "SELECT id, name FROM d_read ORDER BY id";
        // As with ClickHouse, QueryPaging(2, 1) returns ids 2 and 3, skipping one row and taking
        // two.
        assertEquals(List.of(2L, 3L), executor.executeQuery(query, new QueryPaging(2, 1)).stream().map(m -> m.get("id")).toList());
        assertEquals(1, executor.executeQuery("SELECT * FROM d_read WHERE name = ?", new String[]{"b"}).size());
        assertEquals(2, executor.getSQLPreview(query, 2).size());
        assertEquals(1, executor.getSQLPreview("d_read", 1).size());
        assertEquals(3, executor.getTableRowCount("d_read").orElseThrow());
        assertEquals(2, executor.getSqlRowCount("SELECT * FROM d_read WHERE city = ?", new String[]{"x"}).orElseThrow());
        // A missing table gives an empty Optional rather than an exception.
        assertTrue(executor.getTableRowCount("d_missing").isEmpty());
        assertEquals(List.of("id", "name"), executor.getSqlColInfo(query).stream().map(ColInfo::getCol).toList());

        String where = executor.getCompareWithType("score", BigDataEngineConst.CompareType.GE, "'20'", null, BigDataEngineConst.CommonType.INTEGER)
                + " AND " + executor.getCompareWithType("city", BigDataEngineConst.CompareType.EQ, executor.wrapString("x"));
        // The exact text of the conversion is asserted, leading space included.
        assertEquals(" CAST( '20' AS INTEGER)", executor.getConvWrap(BigDataEngineConst.CommonType.INTEGER, "'20'"));
        // score >= 20 with the converted '20', combined with city = 'x', leaves only id 2.
        assertEquals(List.of(2L), executor.executeQuery("SELECT id FROM " + executor.wrapKeyWord("d_read") + " WHERE " + where)
                .stream().map(m -> m.get("id")).toList());
        List<Map<String, Object>> numbered = executor.executeQuery(executor.getRowNumberWrap("rn", 10L, "d_read"));
        // A start of 10 gives 11, 12 and 13, one past the start value, whereas ClickHouse begins
        // at 10.
        assertEquals(Set.of(11L, 12L, 13L), Set.copyOf(numbered.stream().map(m -> ((Number) m.get("rn")).longValue()).toList()));
        assertEquals(2, executor.executeQuery(executor.getRowNumberWrap("rn", 0L, "SELECT * FROM d_read WHERE city = 'x'", true)).size());
        assertEquals("BIGINT", executor.mapDataType(JDBCType.BIGINT));
        // NVARCHAR2 maps to VARCHAR.
        assertEquals("VARCHAR", executor.mapDataType("NVARCHAR2"));
        executor.dropTable("d_read");
    }

    @Test
    void writes() {
        createPeople("d_write");
        assertEquals(1, executor.executeUpdate("INSERT INTO d_write (id, name, city, score) VALUES (?, ?, ?, ?)", new Object[]{4, "d", "z", 40}));
        // ids 3 and 4 match id > 2, and score + 1 turns 30 and 40 into 31 and 41.
        assertEquals(2, executor.updateTableData("d_write", List.of(Pair.of("score", "score + 1"), Pair.of("city", "'w'")), "id > 2"));
        assertEquals(List.of(31, 41), executor.executeQuery("SELECT score FROM d_write WHERE city = 'w' ORDER BY id")
                .stream().map(m -> m.get("score")).toList());
        assertEquals(1, executor.deleteTableData("d_write", "name = 'a'"));
        assertEquals(3, executor.getTableRowCount("d_write").orElseThrow());
        // delete empties the table but keeps it, so the count drops to 0.
        executor.delete("d_write");
        assertEquals(0, executor.getTableRowCount("d_write").orElseThrow());
        executor.dropTable("d_write");
    }

    @Test
    void errorPathsTheExecutorChecks() {
        List<ColInfo> noKey = List.of(col("v", "VARCHAR", 8, Map.of()));
        // A UNIQUE model needs a key column, and without one createTable fails with this message.
        OdinServiceException unique = assertThrows(OdinServiceException.class, () -> executor.createTable(
                TableParam.builder().tableName("d_bad").cols(noKey).setProp("MODEL", " UNIQUE ").build()));
        assertEquals("唯一主键模型未选择主键", unique.getMessage());
        assertThrows(OdinServiceException.class, () -> executor.executeQuery("SELECT 1; DROP TABLE d_bad"));
        // With true the call is unsupported, where false was accepted above.
        assertThrows(UnsupportedOperationException.class, () -> executor.createIndex("d_bad", noKey, true));
        assertThrows(UnsupportedOperationException.class, () -> executor.enumerateSelectedTables("SELECT 1"));
        // Returns true even for d_bad, which was never created.
        assertTrue(executor.ensureDataUsable("d_bad"));
    }
}
