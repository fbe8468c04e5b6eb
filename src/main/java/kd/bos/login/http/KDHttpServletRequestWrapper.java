/*
 * Keeps a POST body so that the login filter and the action behind it can both read it.
 */
package kd.bos.login.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the whole body into memory once, in the constructor. Each later read is served from that
 * copy.
 */
public class KDHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final byte[] body;

    public KDHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The original stream is drained and closed here. Anything read from it before this
        // wrapper was built is not in the copy.
        try (InputStream in = request.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        body = out.toByteArray();
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream is made on every call, so each reader starts again at byte 0. For
        // example, if a filter reads 100 bytes, the action later still gets all 100.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // Finished once this stream's bytes are used up. An empty body is finished at
                // once.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // Only blocking reads are supported. Asking for a read listener throws.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        // Decodes with the request's character encoding, or UTF-8 when none is set. An unknown
        // charset name makes Charset.forName throw.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
