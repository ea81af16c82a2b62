-- ClickHouse: the type names ClickhouseEngineExecutor passes through, and the map from JDBC type names.
DROP TABLE IF EXISTS sys_supported_data_types;
CREATE TABLE sys_supported_data_types (keyword String) ENGINE = MergeTree() ORDER BY tuple();
INSERT INTO sys_supported_data_types (keyword) VALUES
    ('String'), ('FixedString'), ('Int8'), ('Int16'), ('Int32'), ('Int64'), ('UInt8'), ('UInt16'), ('UInt32'), ('UInt64'),
    ('Float32'), ('Float64'), ('Decimal'), ('Date'), ('Date32'), ('DateTime'), ('DateTime64'), ('Bool'), ('UUID');
DROP TABLE IF EXISTS sys_data_type_map;
CREATE TABLE sys_data_type_map (source String, target String) ENGINE = MergeTree() ORDER BY tuple();
INSERT INTO sys_data_type_map (source, target) VALUES
    ('CHAR', 'String'), ('VARCHAR', 'String'), ('NCHAR', 'String'), ('NVARCHAR', 'String'), ('LONGVARCHAR', 'String'),
    ('LONGNVARCHAR', 'String'), ('CLOB', 'String'), ('TEXT', 'String'), ('TIME', 'String'),
    ('TINYINT', 'Int8'), ('SMALLINT', 'Int16'), ('INT', 'Int32'), ('INTEGER', 'Int32'), ('BIGINT', 'Int64'),
    ('REAL', 'Float32'), ('FLOAT', 'Float64'), ('DOUBLE', 'Float64'), ('DECIMAL', 'Decimal'), ('NUMERIC', 'Decimal'),
    ('BIT', 'Bool'), ('BOOLEAN', 'Bool'), ('DATE', 'Date'), ('DATETIME', 'DateTime'), ('TIMESTAMP', 'DateTime');
