/*
 * Binds the odin.base configuration tree into nested property objects. It also exposes the bound
 * instance through a static getter that is set after construction.
 */
package com.elrotec.base.core.config;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
@ConfigurationProperties("odin.base")
@Data
public class OdinBaseProperty {
    private static OdinBaseProperty bean;

    /**
     * Returns null until Spring has called setSelf on this bean, so callers must not rely on it
     * before this bean is built.
     */
    public static OdinBaseProperty getProp(){
        return bean;
    }
    @PostConstruct
    public void setSelf(){
        bean=this;
    }

    /**
     * Each nested object starts as a fresh default instance, so getBigData(), getLog() and the
     * others are non-null even when no odin.base keys are set.
     */
    @NestedConfigurationProperty
    private OdinBigDataProperty bigData=new OdinBigDataProperty();

    @NestedConfigurationProperty
    private OdinLogProperty log=new OdinLogProperty();

    @NestedConfigurationProperty
    private OdinCryptoProperty crypto=new OdinCryptoProperty();

    @NestedConfigurationProperty
    private OdinSeqProperty seq=new OdinSeqProperty();
}
