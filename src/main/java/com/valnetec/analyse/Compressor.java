/*
 * Packs text as zlib-deflated UTF-8 bytes and unpacks it again, using 8 KB buffers for both
 * directions.
 */
package com.valnetec.analyse;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Packs text as zlib-deflated UTF-8, the form of cache files and upload bodies.
 */
public class Compressor {

    public static byte[] compress(String text) throws UnsupportedEncodingException {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes("UTF-8"));
        // finish() must come before the loop, or deflate would wait for more input and finished()
        // would never turn true.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end() frees the native memory held by the Deflater.
        deflater.end();
        return out.toByteArray();
    }

    public static String decompress(byte[] data) throws UnsupportedEncodingException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A step that yields no bytes while still needing input or a dictionary means the
                // stream ended early; without this check the loop would spin forever on cut data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated data");
                }
                out.write(buffer, 0, n);
            }
        } finally {
            // Runs even on bad data, so the Inflater's native memory is always freed.
            inflater.end();
        }
        return out.toString("UTF-8");
    }
}
