/*
 * Names a column whose value is generated, with its generation kind and an optional supplied
 * value.
 */
package com.elrotec.base.core.database.entity;

import java.util.Optional;

import lombok.Data;
import lombok.NonNull;

@Data
public class GeneratedCol {
    /**
     * Wraps the nullable field, so callers get Optional.empty() when no value was supplied.
     */
    public Optional<String> getProvidedVal() {
        return Optional.ofNullable(providedVal);
    }

    @NonNull private String colName;
    @NonNull private GeneratedColTypes type;
    private String providedVal = null;

    public GeneratedCol(@NonNull String colName, @NonNull GeneratedColTypes type) {
        this.colName = colName;
        this.type = type;
    }
}
