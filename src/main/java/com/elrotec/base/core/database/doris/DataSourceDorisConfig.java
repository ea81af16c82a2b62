package com.elrotec.base.core.database.doris;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Doris connection, bound from odin.datasource.doris; with a url set it makes the Doris
 * executor on a data source of its own.
 */
@Data
@Configuration
@ConfigurationProperties("odin.datasource.doris")
public class DataSourceDorisConfig {
    private String url;
    private String username;
    private String password;
    private String driverClassName;
    private Integer feLoadPort;

    @Bean
    @ConditionalOnProperty("odin.datasource.doris.url")
    public DorisEngineExecutor dorisEngineExecutor() {
        return new DorisEngineExecutor(DataSourceBuilder.create().url(url).username(username).password(password)
                .driverClassName(driverClassName).build(), this);
    }
}
