/*
 * Per-column Doris index switches for bitmap and Bloom; both stay false unless set, whichever
 * constructor or the builder is used.
 */
package com.elrotec.base.core.database.doris;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DorisColInfo {
    /**
     * 是否启用bitmap索引
     */
    boolean enableBitmap = false;

    /**
     * 是否启用Bloom索引
     */
    boolean enableBloom = false;

}
