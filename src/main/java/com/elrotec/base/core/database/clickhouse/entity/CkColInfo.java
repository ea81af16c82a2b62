/*
 * Holds ClickHouse column index settings: index-kind string codes, comma-separated parameters and
 * a granularity, with Lombok-generated accessors, constructors and builder.
 */
package com.elrotec.base.core.database.clickhouse.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CkColInfo {
    /**
     * 0 - 不建索引
     * 1 - 建立minmax类型索引
     * 2 - 建立set类型索引
     * 3 - 建立ngram类型索引
     */
    public static final String IDX_TYPE_NONE = "0";
    public static final String IDX_TYPE_MINMAX = "1";
    public static final String IDX_TYPE_SET = "2";
    public static final String IDX_TYPE_NGRAM = "3";

    /**
     * 索引参数
     */
    private String idxParam;

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; a null idxParam gives null,
     * not an empty array.
     */
    public String[] getIdxParamArr() {
        return Objects.isNull(idxParam) ? null : idxParam.split(",");
    }

    /**
     * 索引粒度
     */
    private Integer idxGran;
}
