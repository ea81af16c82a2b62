package com.elrotec.example;

import com.elrotec.stubs.clickhouse.ClickHouseStandInDriver;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service built on the library: it scans com.elrotec and has one JSON endpoint.
 */
@RestController
@SpringBootApplication(scanBasePackages = "com.elrotec")
public class ExampleApplication {

    /**
     * The ClickHouse stand-in first gets the library's type tables, as a ClickHouse server has
     * them installed before the service starts.
     */
    public static void main(String[] args) throws Exception {
        Properties user = new Properties();
        user.put("user", "odin");
        user.put("password", "odin");
        try (Connection clickhouse = new ClickHouseStandInDriver().connect("jdbc:clickhouse://127.0.0.1:3306/odin_ck", user)) {
            ScriptUtils.executeSqlScript(clickhouse, new ClassPathResource("db/clickhouse_sys_tables.sql"));
        }
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/echo")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
        return body;
    }
}
