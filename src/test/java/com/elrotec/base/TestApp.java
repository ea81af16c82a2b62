package com.elrotec.base;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A service as the library's users write it: it scans com.elrotec.
 */
@SpringBootApplication(scanBasePackages = "com.elrotec")
public class TestApp {
}
