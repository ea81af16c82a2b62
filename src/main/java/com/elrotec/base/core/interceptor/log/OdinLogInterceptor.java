/*
 * Spring MVC interceptor that logs one line per request with the method, the URI, the query or
 * form parameters and, for POST requests with a JSON content type, the body with newlines and tabs
 * removed. URIs matching the excluded Ant patterns pass through without being logged. The body
 * text is cut to 5000 characters before logging, and the handler chain always continues.
 */
package com.elrotec.base.core.interceptor.log;

import java.util.Arrays;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;

public class OdinLogInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(OdinLogInterceptor.class);

    private final PathMatcher pathMatcher = new AntPathMatcher();
    /**
     * Maximum number of body characters written to the log.
     */
    private final int MAX_PARAM_SIZE = 5000;

    /**
     * Ant patterns matched against `getRequestURI()`, which includes any context path. The plain
     * "/" entry matches only the root path.
     */
    private static final String[] excludePath = {"/",
            "/static/**",
            "/easyplayer/**",
            "/swagger*/**",
            "/**/*.js",
            "/**/*.css",
            "/**/*.ico",
            "/error",
            "/**/*.map",
    };

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        final String method = request.getMethod();
        final String uri = request.getRequestURI();

        // A matching path returns true at once, so the request goes on with no log line.
        boolean excludeMatch = Arrays.stream(excludePath).anyMatch(e -> pathMatcher.match(e, uri));
        if (excludeMatch) {
            return true;
        }

        // Placeholder logged when the body is not read.
        String bodyParam = "未拦截参数";
        StringBuilder sb = new StringBuilder();
        // Only the first value of each parameter is taken, and a trailing "&" is left. For
        // example, `?a=1&a=2&b=3` is logged as `a=1&b=3&`.
        for (String key : request.getParameterMap().keySet()) {
            sb.append(key).append("=").append(request.getParameter(key)).append("&");
        }
        String urlParam = sb.toString();

        if (HttpMethod.POST.name().contains(method) && isJsonRequest(request)) {
            // 过滤器已缓存请求体时直接复用，不再复制一次
            CachingRequestBodyWrapper bodyWrapper = request instanceof CachingRequestBodyWrapper cached
                    ? cached : new CachingRequestBodyWrapper(request);
            // Removing newlines and tabs keeps a pretty-printed JSON body on one log line.
            bodyParam = bodyWrapper.getBody().replace("\n", "").replace("\t", "");
            request = bodyWrapper;
        }

        // For example, a 6000-character body is logged as its first 5000 characters.
        if (bodyParam.length() > MAX_PARAM_SIZE) {
            bodyParam = bodyParam.substring(0, MAX_PARAM_SIZE);
        }
        log.info("统一日志：【{} {}】，url参数：{}, json参数：{}", method, uri, urlParam, bodyParam);

        return HandlerInterceptor.super.preHandle(request, response, handler);
    }

    /**
     * Matches case-insensitively as a substring, so "Application/JSON;charset=UTF-8" counts as
     * JSON. A missing header gives false.
     */
    public static boolean isJsonRequest(HttpServletRequest request) {
        String contentType = request.getHeader("Content-Type");
        if (Objects.isNull(contentType)) {
            return false;
        }
        return contentType.toLowerCase().contains("application/json");
    }
}
