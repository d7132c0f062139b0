package com.valnetec.analyse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileLoader {

    /**
     * The whole file, or null if it cannot be read.
     */
    public static byte[] load(String path) {
        try {
            return loadBytes(path);
        } catch (IOException e) {
            AnalyseLog.error("load file " + path + " failed, " + e.getMessage());
            return null;
        }
    }

    public static byte[] loadBytes(String path) throws IOException {
        return loadBytes(new File(path));
    }

    /**
     * The whole file, or null if it is missing or not a regular file.
     */
    public static byte[] loadBytes(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
