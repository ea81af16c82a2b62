/*
 * Maps each supported data-source kind to a JDBC driver class name and to the `OdinConnectSupport`
 * class used to test a connection to it. All database kinds share `OdinJdbcConnectSupport`, and
 * only `ftp` and `sftp` have no driver class. `find` resolves a client name to its constant
 * without regard to case.
 */
package com.elrotec.base.support.connect;

import java.util.Arrays;

/**
 * 拓展：继承OdinConnectSupport，在构造方法中填入客户端类名和对应驱动类名，就可完成拓展
 *
 */

public enum ConnectClient {

    /**
     * The first argument is the driver class name loaded by the JDBC connector. The second is the
     * connector class that `OdinDefaultConnectSupport` creates through its no-arg constructor.
     */
    mysql("com.mysql.cj.jdbc.Driver", OdinJdbcConnectSupport.class),
    clickhouse("com.clickhouse.jdbc.ClickHouseDriver", OdinJdbcConnectSupport.class),
    oracle("oracle.jdbc.OracleDriver", OdinJdbcConnectSupport.class),
    postgresql("org.postgresql.Driver", OdinJdbcConnectSupport.class),
    mariadb("org.mariadb.jdbc.Driver", OdinJdbcConnectSupport.class),
    DB2("com.ibm.db2.jcc.DB2Driver", OdinJdbcConnectSupport.class),
    sqlserver("com.microsoft.sqlserver.jdbc.SQLServerDriver", OdinJdbcConnectSupport.class),
    dm("dm.jdbc.driver.DmDriver", OdinJdbcConnectSupport.class),
    TIDB("com.mysql.cj.jdbc.Driver", OdinJdbcConnectSupport.class),//TIDB同MYSQL一致，所以这里直接复用
    openGauss("org.postgresql.Driver", OdinJdbcConnectSupport.class),
    KingbaseES("com.kingbase8.Driver", OdinJdbcConnectSupport.class),
    GBase8a("com.mysql.cj.jdbc.Driver", OdinJdbcConnectSupport.class),

    /**
     * No driver class; the FTP and SFTP connectors never read this value.
     */
    ftp(null, OdinFtpConnectSupport.class),
    sftp(null, OdinSftpConnectSupport.class),

    ;

    /**
     * Constant names are unique, so at most one matches. For example, "MySQL" gives `mysql` and
     * "tidb" gives `TIDB`, while an unknown name or null gives null.
     */
    public static ConnectClient find(String clientName) {
        return Arrays.stream(ConnectClient.values())
                .filter(e -> e.name().equalsIgnoreCase(clientName))
                .findAny().orElse(null);
    }

    private final String driverClass;
    private final Class<? extends OdinConnectSupport> connector;

    ConnectClient(String driverClass, Class<? extends OdinConnectSupport> connector) {
        this.driverClass = driverClass;
        this.connector = connector;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public Class<? extends OdinConnectSupport> getConnector() {
        return connector;
    }
}
