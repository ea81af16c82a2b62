package com.elrotec.base.core.database.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The column fields shared by ColInfo and InnerColInfo.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class BaseColInfo {
    private String id;
    private String col;
    private String type;
    private String alias;
    private String remark;
    private Integer length;
    private Integer decimalDigits;
    private Boolean nullable;
    /**
     * Never null unless set so, since callers read it as a boolean.
     */
    @Builder.Default
    private Boolean pk = false;
    private String idx;
    private Integer sort;
}
