/*
 * One flag, off by default, bound from odin.base.seq.overdue-data-auto-delete.
 */
package com.elrotec.base.core.config;

import lombok.Data;

@Data
public class OdinSeqProperty {
    private boolean overdueDataAutoDelete=false;

}
