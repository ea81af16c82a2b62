/*
 * Starts two Spring contexts that both configure ClickHouse and Doris and differ only in
 * odin.base.big-data.engine, then checks which executor comes back when BigDataEngineExecutor is
 * asked for by type. The connection settings sit in shared constants, so the engine property is
 * the only thing that changes between the nested classes. The outer @BeforeAll runs before either
 * nested context loads, so the ClickHouse side already has the library's type tables when its
 * executor is built.
 */
package com.elrotec.base.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.elrotec.base.core.database.clickhouse.ClickhouseEngineExecutor;
import com.elrotec.base.core.database.doris.DorisEngineExecutor;
import com.elrotec.base.core.database.entity.ImplInfo;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * With both engines configured, odin.base.big-data.engine picks the executor injected by type.
 */
class EngineChoiceTest {
    /**
     * Reuses ClickhouseEngineExecutorTest.URL, so the database name the ClickHouse executor
     * reports, expected below as odin_ck, comes from that constant.
     */
    static final String CK_URL = "odin.datasource.clickhouse.url=" + ClickhouseEngineExecutorTest.URL;
    static final String CK_USER = "odin.datasource.clickhouse.username=odin";
    static final String CK_PASSWORD = "odin.datasource.clickhouse.password=odin";
    static final String CK_DRIVER = "odin.datasource.clickhouse.driver-class-name=com.elrotec.stubs.clickhouse.ClickHouseStandInDriver";
    static final String DORIS_URL = "odin.datasource.doris.url=jdbc:mysql://127.0.0.1:3306/odin";
    static final String DORIS_USER = "odin.datasource.doris.username=odin";
    static final String DORIS_PASSWORD = "odin.datasource.doris.password=odin";
    static final String DORIS_DRIVER = "odin.datasource.doris.driver-class-name=com.elrotec.stubs.doris.DorisStandInDriver";

    /**
     * The ClickHouse type tables have to exist before a context that builds a ClickHouse executor
     * starts, so they are installed once here for both nested classes.
     */
    @BeforeAll
    static void clickHouseTypeTables() throws SQLException {
        ClickhouseEngineExecutorTest.clickHouseTypeTables();
    }

    @Nested
    @SpringBootTest(properties = {"odin.base.big-data.engine=clickhouse",
            CK_URL, CK_USER, CK_PASSWORD, CK_DRIVER, DORIS_URL, DORIS_USER, DORIS_PASSWORD, DORIS_DRIVER})
    class ClickHouseChosen {
        @Autowired
        ApplicationContext context;

        @Test
        void clickHouseIsPrimary() {
            // Both engines are present, so the by-type lookup that follows only works because one
            // bean is primary; with two equal candidates Spring would throw
            // NoUniqueBeanDefinitionException.
            assertEquals(2, context.getBeansOfType(BigDataEngineExecutor.class).size());
            assertInstanceOf(ClickhouseEngineExecutor.class, context.getBean(BigDataEngineExecutor.class));
            ImplInfo clickHouse = context.getBean(ClickhouseEngineExecutor.class).getImplInfo();
            assertEquals("odin_ck", clickHouse.getDbName());
            // Each executor must carry its own ImplInfo object, and the ClickHouse one must not be
            // shared with Doris.
            assertNotSame(clickHouse, context.getBean(DorisEngineExecutor.class).getImplInfo());
        }
    }

    @Nested
    @SpringBootTest(properties = {"odin.base.big-data.engine=doris",
            CK_URL, CK_USER, CK_PASSWORD, CK_DRIVER, DORIS_URL, DORIS_USER, DORIS_PASSWORD, DORIS_DRIVER})
    class DorisChosen {
        @Autowired
        ApplicationContext context;

        @Test
        void dorisIsPrimary() {
            // The same two beans exist here, but engine=doris makes Doris the bean returned by
            // type.
            assertEquals(2, context.getBeansOfType(BigDataEngineExecutor.class).size());
            assertInstanceOf(DorisEngineExecutor.class, context.getBean(BigDataEngineExecutor.class));
        }
    }
}
