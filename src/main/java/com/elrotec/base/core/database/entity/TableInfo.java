/*
 * Row model for table metadata read from a JDBC ResultSet whose column labels match those of
 * DatabaseMetaData.getTables. convJdbcTableInfo turns every row map that SQLUtil.getAllData
 * returns into one TableInfo, filled through fluent setters. The setters return this, so each row
 * is built in one expression. Equality covers all five fields.
 */
package com.elrotec.base.core.database.entity;

import com.elrotec.base.common.exception.OdinServiceException;
import com.elrotec.base.utils.SQLUtil;
import com.elrotec.base.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class TableInfo {
    /**
     * Package-private, non-final fields, set here only through the fluent setters.
     */
    String tableCat;
    String tableSchema;
    String tableType;
    String tableName;
    String remark;
    /**
     * Rethrows SQLException from reading the result as the unchecked OdinServiceException, so
     * callers need no checked handling.
     */
    public static List<TableInfo> convJdbcTableInfo(ResultSet result) {
        try {
            // A key missing from a row map falls back to an empty string before conversion, while
            // a key present with a null value passes null to toStrKeepNull; toList gives an
            // unmodifiable list.
            return SQLUtil.getAllData(result).stream().map(m -> new TableInfo()
                            .setTableCat(StringUtils.toStrKeepNull(m.getOrDefault("TABLE_CAT", "")))
                            .setTableSchema(StringUtils.toStrKeepNull(m.getOrDefault("TABLE_SCHEM", "")))
                            .setTableType(StringUtils.toStrKeepNull(m.getOrDefault("TABLE_TYPE", "")))
                            .setTableName(StringUtils.toStrKeepNull(m.getOrDefault("TABLE_NAME", "")))
                            .setRemark(StringUtils.toStrKeepNull(m.getOrDefault("REMARKS", "")))
                    )
                    .toList();
        } catch (SQLException e) {
            throw new OdinServiceException(e);
        }
    }

    /**
     * Each setter returns this, so the stream mapping can chain all five assignments on a new
     * instance.
     */
    public TableInfo setTableCat(String tableCat) {
        this.tableCat = tableCat;
        return this;
    }

    public TableInfo setTableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
        return this;
    }

    public TableInfo setTableType(String tableType) {
        this.tableType = tableType;
        return this;
    }

    public TableInfo setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public TableInfo setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    @Override
    public String toString() {
        return "TableInfo(tableCat=" + this.getTableCat() + ", tableSchema=" + this.getTableSchema() + ", tableType=" + this.getTableType() + ", tableName=" + this.getTableName() + ", remark=" + this.getRemark() + ")";
    }
}
