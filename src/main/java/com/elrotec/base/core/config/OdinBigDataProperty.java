package com.elrotec.base.core.config;

import com.elrotec.base.common.enums.BigDataEngineEnum;

import lombok.Data;

@Data
public class OdinBigDataProperty {
    /**
     * Bound from odin.base.big-data.engine; its executor is made primary.
     */
    private BigDataEngineEnum engine;
}
