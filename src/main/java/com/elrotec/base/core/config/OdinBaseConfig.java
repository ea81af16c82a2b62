/*
 * Registers MyBatis interfaces annotated with @Mapper under com.elrotec. As a
 * merged-bean-definition post-processor, it also marks the executor bean of the configured
 * big-data engine as primary, so that injection by the BigDataEngineExecutor type resolves to that
 * bean.
 */
package com.elrotec.base.core.config;

import com.elrotec.base.common.enums.BigDataEngineEnum;
import com.elrotec.base.core.database.BigDataEngineExecutor;

import java.util.Arrays;

import javax.annotation.Resource;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan(basePackages = "com.elrotec", annotationClass = Mapper.class)
public class OdinBaseConfig implements MergedBeanDefinitionPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(OdinBaseConfig.class);
    @Resource
    private OdinBaseProperty odinBaseProperty;

    @Override
    public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType, String beanName) {
        //只处理执行引擎
        if (!BigDataEngineExecutor.class.isAssignableFrom(beanType)) {
            return;
        }
        //遍历所有可用的执行引擎
        Arrays.stream(BigDataEngineEnum.values()).forEach(e -> {
            //指定了使用哪个引擎 就设置了   primary 属性 !!!
            if (odinBaseProperty.getBigData().getEngine() == e) {
                // Runs once per executor bean, only for the configured engine. With engine doris,
                // DorisEngineExecutor gets true and ClickhouseEngineExecutor false. The check uses
                // equals, so a subclass of the chosen executor also gets false. A null engine
                // matches nothing and leaves primary unchanged.
                beanDefinition.setPrimary(beanType.equals(e.getExecutorClazz()));
                log.info("大数据引擎 {}: 执行器 {} primary={}", e, beanName, beanDefinition.isPrimary());
            }
        });
    }
}
