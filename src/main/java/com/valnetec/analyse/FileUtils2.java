package com.valnetec.analyse;

import android.Manifest;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils2 {
    private static final String SEPARATOR = "/";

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
