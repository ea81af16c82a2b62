/*
 * Wires request-parameter logging into Spring MVC. A servlet filter, present unless
 * odin.base.log.param-enable is false, swaps JSON requests for a body-caching wrapper.
 * addInterceptors registers OdinLogInterceptor on the configured include patterns minus any
 * exclude patterns. Both depend on the same switch, which defaults to true in OdinLogProperty and
 * which the filter's condition treats as on when the key is missing.
 */
package com.elrotec.base.core.config;

import com.elrotec.base.core.interceptor.log.CachingRequestBodyWrapper;
import com.elrotec.base.core.interceptor.log.OdinLogInterceptor;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class OdinWebMvcConfig implements WebMvcConfigurer {
    private static final Logger log = LoggerFactory.getLogger(OdinWebMvcConfig.class);
    @Resource
    private OdinBaseProperty odinBaseProperty;

    /**
     * JSON requests reach MVC as a CachingRequestBodyWrapper, so the log interceptor and the
     * handler both read the whole body.
     */
    @Bean
    @ConditionalOnProperty(value = "odin.base.log.param-enable", matchIfMissing = true)
    public Filter odinCachingRequestBodyFilter() {
        return (request, response, chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            // Non-JSON requests pass down the chain unchanged, so only JSON bodies are buffered.
            chain.doFilter(OdinLogInterceptor.isJsonRequest(http) ? new CachingRequestBodyWrapper(http) : request, response);
        };
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        if (odinBaseProperty.getLog().isParamEnable()) {
            log.info("开启odin 统一http参数打印");
            InterceptorRegistration logRegistration = registry.addInterceptor(new OdinLogInterceptor());
            String comma = ",";
            logRegistration.addPathPatterns(odinBaseProperty.getLog().getParamUrl().split(comma));
            // A null exclude setting adds no exclusions; each excluded pattern is logged at debug
            // level.
            Optional.ofNullable(odinBaseProperty.getLog().getParamExcludeUrl()).ifPresent(excludes -> {
                String[] excludeUrls = excludes.split(comma);
                logRegistration.excludePathPatterns(excludeUrls);
                Arrays.stream(excludeUrls).forEach(e -> log.debug("统一http参数打印 排除的url：{}", e));
            });
        }
    }
}
