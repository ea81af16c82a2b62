/*
 * Column description that adds a free-form extra map of named values to the inherited BaseColInfo
 * fields. Lombok generates accessors, constructors, a builder usable by subclasses, and equality
 * and toString that include the parent's fields.
 */
package com.elrotec.base.core.database.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class ColInfo extends BaseColInfo {

    // keys used in the extra map
    public static final String extra_ck_idxParam_str = "idxParam";
    /**
     * Map keys for extra values; the suffix gives the expected value kind, such as an int under
     * idxGran.
     */
    public static final String extra_ck_idxGran_int = "idxGran";

    @Accessors(chain = true)
    @Builder.Default
    private Map<String, Object> extra = new HashMap<>();
}
