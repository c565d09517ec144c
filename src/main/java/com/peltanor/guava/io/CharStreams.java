package com.peltanor.guava.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads a whole stream as text. The stream is not closed.
 */
public final class CharStreams {

    private CharStreams() {
    }

    public static String a(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[2048];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
