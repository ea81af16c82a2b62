/*
 * Holds one shared set of JDBC driver connection properties that turns off risky driver features.
 * It is filled once by the static block when the class loads.
 */
package com.elrotec.base.common.constant;

import java.util.Properties;

public final class JDBCConstants {

    /**
     * Throws even if called by reflection, so the class is used only through its static members.
     */
    private JDBCConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * JDBC 连接属性覆盖，关闭反序列化、拦截器和本地文件加载等有风险的驱动功能
     */
    public static Properties CVEOverrides = new Properties();

    static {
        CVEOverrides.put("autoDeserialize", "false");
        CVEOverrides.put("statementInterceptors", "");
        CVEOverrides.put("allowLoadLocalInfile", "false");
        CVEOverrides.put("allowUrlInLocalInfile", "false");
        CVEOverrides.put("allowLoadLocalInfileInPath", "");
    }
}
