/*
 * Holds optional limit and skip values for paging a query, where null means not set. Integer and
 * Long setter overloads both store Long and return this for chaining.
 */
package com.elrotec.base.core.database.entity;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class QueryPaging {
    private Long limit;
    private Long skip;

    /**
     * Widens Integer arguments to Long and keeps null as null.
     */
    public QueryPaging(Integer limit, Integer skip){
        this.limit = toLongKeepNull(limit);
        this.skip = toLongKeepNull(skip);
    }

    /**
     * True if either value is set; for example, skip 20 with a null limit still counts as paging.
     */
    public boolean hasPaging(){
        return limit != null || skip != null;
    }
    public boolean hasSkip() {
        return skip != null;
    }
    public boolean hasLimit() {
        return limit != null;
    }

    /**
     * Checks for null before calling longValue, because calling it on a null Integer would throw
     * NullPointerException.
     */
    static Long toLongKeepNull(Integer val) {
        return val == null ? null : Long.valueOf(val.longValue());
    }

    /**
     * A bare null argument matches both the Integer and Long overloads, so callers must cast it to
     * pick one.
     */
    public QueryPaging setLimit(Integer value) {
        this.limit = toLongKeepNull(value);
        return this;
    }

    public QueryPaging setSkip(Integer value) {
        this.skip = toLongKeepNull(value);
        return this;
    }

    public QueryPaging setLimit(Long value) {
        this.limit = value;
        return this;
    }

    public QueryPaging setSkip(Long value) {
        this.skip = value;
        return this;
    }


    public Long getLimit() {
        return limit;
    }

    public Long getSkip() {
        return skip;
    }
}
