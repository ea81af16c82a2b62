package com.elrotec.base.core.database;

import java.util.Properties;

import lombok.NonNull;

public record MetaDataInfo(
        // engine name
        @NonNull String engineName,
        //Name of the component used
        @NonNull String connectorName,
        //Address of the underlying storage engine
        @NonNull String address,
        //Username for the native storage
        String username,
        //Password for the native storage
        String password,
        //JDBC driver class
        String driverClass,
        //Additional configuration information
        Properties extra) {

    /**
     * Never returns null. When extra is null, a new empty Properties is returned on each call, so
     * changes made to it are not kept.
     */
    public Properties extra() {
        return extra == null ? new Properties() : extra;
    }
}
