/*
 * Defines two reserved datasource id constants. Because they are boxed Long values, compare them
 * to other ids with equals rather than ==.
 */
package com.elrotec.base.common.constant;

public final class OdinBaseConstant {
    private OdinBaseConstant() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * datasourceId = -1: 本地文件
     */
    public static Long DS_ID_LOCAL_FILE = -1L;

    /**
     * datasourceId = 0 : 内置的元数据库
     */
    public static Long DS_ID_INNER = 0L;
}
