/*
 * Holds the default AES key, bound from odin.base.crypto.default-aes-key and otherwise left at its
 * built-in value.
 */
package com.elrotec.base.core.config;

import lombok.Data;

@Data
public class OdinCryptoProperty {
    private String defaultAesKey="REPLACE_WITH_DEFAULT_AES_KEY";
}
