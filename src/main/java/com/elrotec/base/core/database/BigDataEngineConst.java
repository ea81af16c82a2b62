/*
 * Holds constants for the engine executors: comparison operators, the column types getConvWrap
 * casts to, and a key for extra parameters. The constructor throws, blocking instantiation.
 */
package com.elrotec.base.core.database;

/**
 * 用于大数据引擎的有关常量
 */
public final class BigDataEngineConst {
    /**
     * Hidden constructor, ensures non-instantiability
     */
    private BigDataEngineConst() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 与大数据引擎值对比方式
     */
    public enum CompareType {
        EQ, NE, GT, GE, LT, LE, IN, NI
    }

    public enum CommonType {
        VARCHAR, INTEGER, FLOAT, DATETIME, DATE
    }

    /**
     * DataX的终表扩展时，有关参数会存放在LakeHouse的Meta中
     */
    public static final String META_DATAX_PARAM = "DataXExtraParams";

}
