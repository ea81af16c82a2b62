/*
 * Boots the web app on a random port with an echo controller and reads stdout to check the request
 * log. A POST logs its query string and JSON body, a GET logs its query string with a fixed
 * placeholder for the body, and a path listed in param-exclude-url is served without a log line.
 * The Disabled context sets param-enable=false and expects no log line and no
 * odinCachingRequestBodyFilter bean. OutputCaptureExtension passes each test the captured output.
 */
package com.elrotec.base.core.interceptor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@ExtendWith(OutputCaptureExtension.class)
@Import(OdinLogInterceptorTest.EchoController.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "odin.base.log.param-exclude-url=/echo/quiet")
class OdinLogInterceptorTest {

    @RestController
    static class EchoController {
        /**
         * One handler serves both paths, so the only difference between /echo and /echo/quiet is
         * the exclude setting.
         */
        @PostMapping({"/echo", "/echo/quiet"})
        Map<String, Object> echo(@RequestBody Map<String, Object> body) {
            return body;
        }

        @GetMapping("/echo")
        String get(@RequestParam String q) {
            return q;
        }
    }

    @Autowired
    TestRestTemplate rest;

    static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    @Test
    void jsonBodyIsLoggedAndStillReachesTheHandler(CapturedOutput output) {
        String body = "{\"name\":\"odin\",\"list\":[1,2,3]}";
        // The echoed body has to match the sent one, which shows that logging the body does not
        // keep the handler from reading it.
        assertEquals(body, rest.postForObject("/echo?p=1", json(body), String.class));
        // Each query parameter is written with a trailing ampersand, so p=1 logs as "p=1&"
        // followed by the raw body; passing the output as the message prints it when the check
        // fails.
        assertTrue(output.getOut().contains("统一日志：【POST /echo】，url参数：p=1&, json参数：" + body), output.getOut());
    }

    @Test
    void getParametersAreLoggedAndExcludedPathsAreNot(CapturedOutput output) {
        assertEquals("v", rest.getForObject("/echo?q=v", String.class));
        // A GET has no JSON body, so the json part of the line holds the fixed placeholder text
        // instead.
        assertTrue(output.getOut().contains("【GET /echo】，url参数：q=v&, json参数：未拦截参数"));
        assertEquals("{\"quiet\":1}", rest.postForObject("/echo/quiet", json("{\"quiet\":1}"), String.class));
        // The excluded path still answers normally, but no log line is written for it.
        assertFalse(output.getOut().contains("【POST /echo/quiet】"));
    }

    @Nested
    @SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = "odin.base.log.param-enable=false")
    class Disabled {
        @Autowired
        TestRestTemplate rest;
        /**
         * Injects every servlet Filter bean keyed by bean name, so the test can check that the
         * body-caching filter is absent by its name.
         */
        @Autowired
        Map<String, javax.servlet.Filter> filters;

        @Test
        void nothingIsRegistered(CapturedOutput output) {
            assertEquals("{\"a\":1}", rest.postForObject("/echo", json("{\"a\":1}"), String.class));
            // With param-enable=false not even the log prefix appears, whatever the path.
            assertFalse(output.getOut().contains("统一日志"));
            assertFalse(filters.containsKey("odinCachingRequestBodyFilter"));
        }
    }
}
