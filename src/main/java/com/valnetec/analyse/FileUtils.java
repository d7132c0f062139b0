package com.valnetec.analyse;

import android.Manifest;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileUtils {
    private static final String SEPARATOR = "/";

    /**
     * Creates the file if it does not exist yet, then overwrites it. Returns false if creation
     * fails.
     */
    public synchronized static boolean writeToPath(String path, byte[] data) throws IOException {
        if (existsAs(path, false) || createFile(path)) {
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

    public static boolean existsAs(String path, boolean isDir) {
        File file = new File(path);
        if (!file.exists()) return false;
        return isDir ? file.isDirectory() : !file.isDirectory();
    }

    public static void collectFiles(File parent, List<String> result) {
        if (parent.isDirectory()) {
            File[] subs = parent.listFiles();
            if (subs == null) return;
            for (int i = 0; i < subs.length; i++) {
                collectFiles(subs[i], result);
            }
        } else {
            result.add(parent.getAbsolutePath());
        }
    }

    public static boolean createFile(String filePath) throws IOException {
        if (existsAs(filePath, false)) {
            return true;
        }

        int parentEnd = filePath.lastIndexOf(SEPARATOR);
        if (parentEnd == -1) {
            AnalyseLog.log("faild make file 1");
            return false;
        }

        String parentPath = filePath.substring(0, parentEnd);
        if (!makeDirs(parentPath)) {
            AnalyseLog.log("faild make file 2 " + parentPath);
            return false;
        }

        File newFile = new File(filePath);
        if (newFile.exists() && newFile.isFile()) {
            return true;
        }

        AnalyseLog.log("make new file " + filePath);

        return newFile.createNewFile();
    }

    public static boolean deleteIfEmpty(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            int fileCount = file.list().length;
            if (fileCount > 0) {
                return false;
            }
        }
        if (!file.delete()) {
            return false;
        }
        return true;
    }

    public static boolean makeDirs(String path) {

        // 去除末尾的 /
        while (path.endsWith(SEPARATOR) && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }

        if (existsAs(path, true)) {
            return true;
        }

        int parentEnd = path.lastIndexOf(SEPARATOR);
        if (parentEnd == -1) {
            AnalyseLog.log("failed to make dir 1 " + path);
            return false;
        }

        String parentPath = path.substring(0, parentEnd);
        if (!makeDirs(parentPath)) {
            AnalyseLog.log("failed to make dir 2 " + parentPath);
            return false;
        }

        boolean ret = new File(path).mkdir();
        if (!ret) {
            AnalyseLog.log("failed to make dir 3 " + path);
        }

        return ret;
    }

    public static boolean isExternalStorageReady() {
        boolean permitted = AppInfo.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permitted) {
            return false;
        }
        String externalStorage = Environment.getExternalStorageState();
        return externalStorage.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalRoot() {
        if (!isExternalStorageReady()) {
            return "";
        }
        File externalPath = Environment.getExternalStorageDirectory();
        return externalPath.getAbsolutePath() + SEPARATOR;
    }

    /**
     * getAvailableSpace
     * 
     * with unit bytes
     */
    public static long getAvailableSpace() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(new File(sdcard).getPath());
        return statFs.getBlockSize() * (statFs.getAvailableBlocks() - 4L);
    }

    public static String getFilesRoot() {
        return AppInfo.getContext().getFilesDir().getAbsolutePath() + SEPARATOR;
    }

    public static String getStorageRoot() {
        if (isExternalStorageReady()) {
            return getExternalRoot();
        } else {
            return getFilesRoot();
        }
    }
}
