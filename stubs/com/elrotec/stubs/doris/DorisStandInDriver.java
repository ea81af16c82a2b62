package com.elrotec.stubs.doris;

import com.elrotec.stubs.StandInDriver;

/**
 * STAND-IN for an Apache Doris front end, test and example class paths only: no Doris server can
 * be had here. Named by odin.datasource.doris.driver-class-name, it takes the Doris url
 * (jdbc:mysql://host:port/db), hands out connections to the MariaDB database at that address, and
 * drops from what DorisEngineExecutor sends the Doris-only clauses MariaDB cannot take: the table
 * model key, DISTRIBUTED BY ... BUCKETS ..., properties (...) and USING BITMAP, and gives a
 * VARCHAR without a length, which Doris takes, one. MariaDB then does the real work.
 */
public class DorisStandInDriver extends StandInDriver {

    @Override
    protected String prefix() {
        return "jdbc:mysql:";
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceAll("(?is)\\s+DISTRIBUTED\\s+BY\\s.*$", "")
                .replaceAll("(?i)\\s(DUPLICATE|UNIQUE|AGGREGATE)\\s+KEY\\s*\\([^)]*\\)", "")
                .replaceAll("(?i)\\s+USING\\s+BITMAP\\s*", " ")
                .replaceAll("(?i)\\bVARCHAR\\b(?!\\s*\\()", "VARCHAR(255)");
    }
}
