/*
 * Shared SQL text fragments for string assembly; most keyword constants carry their own
 * surrounding spaces, while symbols and brackets carry none.
 */
package com.elrotec.base.core.database;

/**
 * Common SQL symbols and keywords
 */
public interface CommonChars {

    String SPACE = " ";
    String O_BRACKET = "(";
    String C_BRACKET = ")";
    String SEP_COMMA = ",";
    String LINE_BREAK = "\n";
    String KW_NULL = " NULL ";
    String KW_NOT_NULL = " NOT NULL ";
    String SYM_GT = ">";
    String KW_KEY = " KEY ";
    String SYM_GE = ">=";
    String SYM_EQ = "=";
    String SYM_NE = "<>";
    String SYMBOL_LT = "<";
    String SYMBOL_LE = "<=";
    /**
     * A line comment ends at SYM_COMMENT_E's newline, so SQL after it stays live.
     */
    String SYM_COMMENT_S = " -- ";
    String SYM_COMMENT_E = "\n";
    String KW_CAST = " CAST( ";
    String KW_AS = " AS ";
    String KW_ON = " ON ";
    String KW_IF_NO_EXIST = " IF NOT EXISTS";
    String KW_CREATE_INDEX = "CREATE INDEX ";
    String KW_UPDATE = " UPDATE ";
    String KW_DELETE = " DELETE ";
    String KW_SET = " SET ";
    String KW_WHERE = " WHERE ";


}
