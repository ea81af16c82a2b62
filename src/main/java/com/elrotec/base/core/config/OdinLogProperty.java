/*
 * Settings for request-parameter logging: the on/off switch plus comma-separated include and
 * exclude URL patterns.
 */
package com.elrotec.base.core.config;

import lombok.Data;

@Data
public class OdinLogProperty {
    private boolean paramEnable=true;
    private String paramUrl="/**";
    private String paramExcludeUrl;

}
