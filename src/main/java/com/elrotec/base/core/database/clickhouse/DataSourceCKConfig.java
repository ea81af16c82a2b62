package com.elrotec.base.core.database.clickhouse;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The ClickHouse connection, bound from odin.datasource.clickhouse; with a url set it makes the
 * ClickHouse executor on a data source of its own. It is not pooled, so the executor gets the
 * driver's own connections.
 */
@Data
@Configuration
@ConfigurationProperties("odin.datasource.clickhouse")
public class DataSourceCKConfig {
    private String url;
    private String username;
    private String password;
    private String driverClassName;

    @Bean
    @ConditionalOnProperty("odin.datasource.clickhouse.url")
    public ClickhouseEngineExecutor clickhouseEngineExecutor() {
        return new ClickhouseEngineExecutor(DataSourceBuilder.create().type(SimpleDriverDataSource.class).url(url).username(username).password(password)
                .driverClassName(driverClassName).build(), this);
    }
}
