/*
 * Checks that one CKUtil.insertAllByRs call copies every row of a MySQL result set into a
 * ClickHouse table, including values that end in a backslash. CKUtil is configured through a
 * static setter, so setDataSourceCK must run before its other calls.
 */
package com.elrotec.base.core.database.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrotec.base.core.database.clickhouse.entity.CkColInfo;
import com.elrotec.base.core.database.entity.InnerColInfo;
import com.elrotec.stubs.clickhouse.ClickHouseStandInDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

class CKUtilTest {

    @Test
    void insertAllByRsWritesEveryRow() throws Exception {
        CKUtil.setDataSourceCK(new SimpleDriverDataSource(new ClickHouseStandInDriver(),
                "jdbc:clickhouse://127.0.0.1:3306/odin_ck", "odin", "odin"));
        // Dropping first clears a c_ins table left behind, so CREATE TABLE does not fail.
        CKUtil.drop("c_ins");
        CKUtil.executeUpdate("CREATE TABLE c_ins (id VARCHAR(10))");
        InnerColInfo<CkColInfo> col = new InnerColInfo<>();
        col.setCol("id");
        col.setSort(1);
        // The SQL literal '\\' is one backslash in MySQL, so each id is a number from 1 to 1005
        // followed by a single backslash.
        try (Connection source = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/odin", "odin", "odin");
             ResultSet rs = source.createStatement().executeQuery("SELECT CONCAT(seq, '\\\\') AS id FROM seq_1_to_1005")) {
            // The cursor is already on the first row when it is passed in, and the 1005 asserted
            // next shows that row is included in the copy.
            rs.next();
            assertEquals(1005, CKUtil.insertAllByRs("c_ins", rs, new ArrayList<>(List.of(col)), null, 0, 5000));
        }
        assertEquals(1005L, CKUtil.queryTableRowCount("c_ins"));
        // MAX compares strings, so "9\" beats "1005\", and the trailing backslash must come back
        // unchanged.
        assertEquals("9\\", CKUtil.executeRawQuery("SELECT MAX(id) AS m FROM c_ins").get(0).get("m"));
        CKUtil.drop("c_ins");
    }
}
