/*
 * Describes how a database implementation writes SQL: identifier and string quoting, escape
 * character, statement separator, comment pairs and name. It also lists the table properties and
 * column options that implementation accepts, each typed by a PropTypes kind. The constructor is
 * package-private, so outside code builds instances through builder(). The hand-written builder
 * gives defaults only to the two sets: it fills them with new empty HashSets when their setters
 * were never called. Fields are read through Lombok getters.
 */
package com.elrotec.base.core.database.entity;

import com.elrotec.base.common.entity.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

@Getter
public class ImplInfo {
    String referencingQuote;
    String stringQuote;
    Character escapingChar;
    Character statementSeparator;
    /**
     * Set of string pairs; the builder leaves it null unless commentBlock is called.
     */
    Set<Pair<String, String>> commentBlock;
    String dbName;
    Set<TablePropInfo> tablePropInfos;
    Set<ColumnOptions> columnOptions;

    /**
     * One table-level property an implementation accepts; record equality means duplicate entries
     * collapse in the HashSet.
     */
    public record TablePropInfo(String key, boolean required, PropTypes type, String ref, String description) {}
    /**
     * Record equality covers all six components, including the options list and the untyped
     * defaultValue, so entries differing only there both stay in a Set.
     */
    public record ColumnOptions(String name, String desc, String key, PropTypes type, Object defaultValue, List<CommonOption> options){}
    public record CommonOption(String label, String value, Map<String, Object> extra) {
        /**
         * A null extra reads as a new empty map on every call, so entries put into that map are
         * not kept, and the record's equals still sees the stored null.
         */
        public Map<String, Object> extra(){
            return this.extra == null ? new HashMap<>() : this.extra;
        }
    }

    /**
     * Value kinds used by both TablePropInfo and ColumnOptions.
     */
    public enum PropTypes {
        STRING, NUMBER, SWITCH, RADIO, CHECK, SELECT, MULTI_SELECT, KV_MAP;
    }

    /**
     * Stores the given references as they are, without copying the sets.
     */
    ImplInfo(
            String referencingQuote,
            String stringQuote,
            Character escapingChar,
            Character statementSeparator,
            Set<Pair<String, String>> commentBlock,
            String dbName,
            Set<TablePropInfo> tablePropInfos,
            Set<ColumnOptions> columnOptions) {

        this.referencingQuote = referencingQuote;
        this.stringQuote = stringQuote;
        this.escapingChar = escapingChar;
        this.statementSeparator = statementSeparator;
        this.commentBlock = commentBlock;
        this.dbName = dbName;
        this.tablePropInfos = tablePropInfos;
        this.columnOptions = columnOptions;
    }

    /**
     * Returns a new set on each call, so built instances never share a default set.
     */
    private static Set<TablePropInfo> defaultTablePropInfos() {
        return new HashSet<>();
    }

    private static Set<ColumnOptions> defaultColumnOptions(){
        return new HashSet<>();
    }

    public static ImplInfoBuilder builder() {
        return new ImplInfoBuilder();
    }

    public static class ImplInfoBuilder {
        private String referencingQuote;
        private String stringQuote;
        private Character escapingChar;
        private Character statementSeparator;
        private Set<Pair<String, String>> commentBlock;
        private String dbName;
        /**
         * Each flag records whether its setter was called, so an explicit null is kept as null
         * while a never-called setter gets an empty set.
         */
        private boolean tablePropInfosSet;
        private Set<TablePropInfo> tablePropInfosValue;
        private boolean columnOptionsSet;
        private Set<ColumnOptions> columnOptionsValue;

        ImplInfoBuilder() {}

        public ImplInfo.ImplInfoBuilder referencingQuote(String referencingQuote) {
            this.referencingQuote = referencingQuote;
            return this;
        }

        public ImplInfo.ImplInfoBuilder stringQuote(String stringQuote) {
            this.stringQuote = stringQuote;
            return this;
        }

        public ImplInfo.ImplInfoBuilder escapingChar(Character escapingChar) {
            this.escapingChar = escapingChar;
            return this;
        }

        public ImplInfo.ImplInfoBuilder statementSeparator(Character statementSeparator) {
            this.statementSeparator = statementSeparator;
            return this;
        }

        public ImplInfo.ImplInfoBuilder commentBlock(Set<Pair<String, String>> commentBlock) {
            this.commentBlock = commentBlock;
            return this;
        }

        public ImplInfo.ImplInfoBuilder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public ImplInfo.ImplInfoBuilder tablePropInfos(Set<TablePropInfo> tablePropInfos) {
            this.tablePropInfosValue = tablePropInfos;
            this.tablePropInfosSet = true;
            return this;
        }

        public ImplInfo.ImplInfoBuilder columnOptions(Set<ColumnOptions> columnOptions){
            this.columnOptionsValue = columnOptions;
            this.columnOptionsSet = true;
            return this;
        }

        /**
         * Example: builder().dbName(x).build() gives empty tablePropInfos and columnOptions but
         * null quotes, escape character, separator and commentBlock, because only the two sets
         * have defaults.
         */
        public ImplInfo build() {
            Set<TablePropInfo> tablePropInfos = this.tablePropInfosValue;
            if (!this.tablePropInfosSet) {
                tablePropInfos = ImplInfo.defaultTablePropInfos();
            }

            Set<ColumnOptions> columnOptions = this.columnOptionsValue;
            if(!this.columnOptionsSet){
                columnOptions = ImplInfo.defaultColumnOptions();
            }

            return new ImplInfo(
                    this.referencingQuote,
                    this.stringQuote,
                    this.escapingChar,
                    this.statementSeparator,
                    this.commentBlock,
                    this.dbName,
                    tablePropInfos,
                    columnOptions
            );
        }


        /**
         * Prints the raw set fields, so an unset set shows null even though build would put an
         * empty set in its place.
         */
        public String toString() {
            return "ImplInfo.ImplInfoBuilder(referencingQuote=" + this.referencingQuote + ", stringQuote=" + this.stringQuote + ", escapingChar=" + this.escapingChar + ", statementSeparator=" + this.statementSeparator + ", commentBlock=" + this.commentBlock + ", dbName=" + this.dbName + ", tablePropInfos$value=" + this.tablePropInfosValue + ", columnOptions$value=" + this.columnOptionsValue + ")";
        }
    }
}
