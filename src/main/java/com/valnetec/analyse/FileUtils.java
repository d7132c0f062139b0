package com.valnetec.analyse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates the file if it does not exist yet, then overwrites it. Returns false if creation
     * fails.
     */
    public synchronized static boolean writeToPath(String path, byte[] data) throws IOException {
        if (FileUtils2.existsAs(path, false) || FileUtils2.createFile(path)) {
            File file = new File(path);
            return writeToFile(file, data);
        }
        return false;
    }

    /**
     * Replaces the whole file content. Returns false for a null, missing or non-regular file, or
     * for null data.
     */
    public synchronized static boolean writeToFile(File file, byte[] data) throws IOException {
        if (file == null || file.exists() == false || file.isFile() == false) {
            return false;
        }

        if (data == null) {
            return false;
        }

        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        FileOutputStream fOut = new FileOutputStream(file, false);

        // The bytes pass through a buffer of the same length, so exactly data.length bytes are
        // written.
        byte[] buffer = new byte[data.length];
        try {
            byteIn.read(buffer, 0, buffer.length);
            fOut.write(buffer, 0, data.length);
            fOut.flush();
        } finally {
            fOut.close();
        }

        return true;
    }
}
