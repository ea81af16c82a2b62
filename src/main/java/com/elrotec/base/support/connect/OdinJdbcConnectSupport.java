/*
 * Tests a database source through JDBC. It loads the client's driver class, builds connection
 * properties, opens a connection with `DriverManager` and closes it again at once. A failed driver
 * load or connection is logged and rethrown as `OdinServiceException` carrying the underlying
 * message.
 */
package com.elrotec.base.support.connect;

import com.elrotec.base.common.constant.JDBCConstants;
import com.elrotec.base.common.exception.OdinServiceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdinJdbcConnectSupport implements OdinConnectSupport {

    private static final Logger log = LoggerFactory.getLogger(OdinJdbcConnectSupport.class);

    @Override
    public boolean testConnect(@Valid ConnectParam param) throws OdinServiceException {
        // Loading the class runs its static initializer, which registers a JDBC driver with
        // `DriverManager` before `getConnection` runs.
        loadDriverClass(param.getClient().getDriverClass());
        Properties prop = prepareProp(param);
        // Try-with-resources closes the connection, which serves only to prove the source is
        // reachable.
        try (Connection con = DriverManager.getConnection(param.getUrl(), prop)) {
            return Objects.nonNull(con);
        } catch (SQLException e) {
            log.error("数据源连接失败", e);
            throw new OdinServiceException("数据源连接失败,原因：" + e.getMessage());
        }
    }

    /**
     * Protected so subclasses can change how drivers are loaded. A missing class becomes a service
     * exception that names the driver.
     */
    protected void loadDriverClass(String driverClass){
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            log.error("驱动加载失败", e);
            throw new OdinServiceException("获取`"+ driverClass + "`数据源所需驱动失败,请检查对应的maven依赖是否存在");
        }
    }

    private Properties prepareProp(ConnectParam param){
        // Entries from `JDBCConstants.CVEOverrides` act as defaults, consulted only for keys not
        // put directly, so the entries set below take precedence over them.
        Properties prop = new Properties(JDBCConstants.CVEOverrides);
        prop.put("user", param.getUsername());
        prop.put("password", param.getPassword());
        prop.put("readonly", true);
        return prop;
    }

}
