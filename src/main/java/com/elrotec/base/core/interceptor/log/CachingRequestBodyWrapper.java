/*
 * Lets a servlet request body be read more than once. The constructor drains the original input
 * stream into a byte array, and getBody, getInputStream and getReader each start over from that
 * array. The wrapper must be built before anything else reads the request, because the original
 * stream is consumed here.
 */
package com.elrotec.base.core.interceptor.log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Reads the request body once and serves every later read from that copy.
 */
public class CachingRequestBodyWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public CachingRequestBodyWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Holds the whole body in memory; an empty body gives a zero-length array.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    public String getBody() {
        return new String(body, charset());
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        // With no declared encoding the bytes decode as UTF-8; an unknown encoding name makes
        // Charset.forName throw.
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call makes a new stream over the same bytes, so every reader starts at the first
        // byte.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Turns true once every cached byte has been read.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are served; registering a read listener is refused.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
}
