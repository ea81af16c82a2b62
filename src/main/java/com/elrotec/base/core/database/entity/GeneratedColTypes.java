/*
 * Kinds of generated value a GeneratedCol can declare.
 */
package com.elrotec.base.core.database.entity;

public enum GeneratedColTypes {

    DATE,
    DATETIME,
    TIMESTAMP,
    UUID,
    CONSTANT,
    RANDOM
}
