/*
 * Lists the supported big-data engines and ties each one to its executor class. OdinBaseConfig
 * compares these classes against bean types to choose the primary executor bean for the configured
 * engine.
 */
package com.elrotec.base.common.enums;

import com.elrotec.base.core.database.BigDataEngineExecutor;
import com.elrotec.base.core.database.clickhouse.ClickhouseEngineExecutor;
import com.elrotec.base.core.database.doris.DorisEngineExecutor;

/**
 * 大数据引擎类型枚举
 */
public enum BigDataEngineEnum {

    clickhouse(ClickhouseEngineExecutor.class),
    doris(DorisEngineExecutor.class),
    ;

    private final Class<? extends BigDataEngineExecutor> executorClazz;

    public Class<? extends BigDataEngineExecutor> getExecutorClazz() {
        return executorClazz;
    }

    BigDataEngineEnum(Class<? extends BigDataEngineExecutor> executorClazz) {
        this.executorClazz = executorClazz;
    }
}
