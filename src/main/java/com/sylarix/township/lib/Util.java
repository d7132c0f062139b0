package com.sylarix.township.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sylarix.lib.ActivityTools;
import com.sylarix.lib.Log;
import com.sylarix.lib.Sylarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {
    private static final String TAG = "Util";

    /**
     * Packs the files, each under its own name, into a new zip at path, making its folder if
     * needed. A name met again is skipped. Returns the zip, or null when it could not be written.
     */
    public static File zip(List<File> files, String path) {
        File zipFile = new File(path);
        File dir = zipFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }

        byte[] buffer = new byte[8192];
        Set<String> names = new HashSet<String>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!names.add(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip error: " + e);
            zipFile.delete();
            return null;
        }
        return zipFile;
    }

    /**
     * Starts the launch activity of an installed package on the UI thread. False when the package
     * has none; true means the start was posted.
     */
    public static boolean tryStartPackage(String packageName) {
        Context context = Sylarix.getContext();
        PackageManager pm = context != null ? context.getPackageManager() : null;
        final Intent intent = pm != null ? pm.getLaunchIntentForPackage(packageName) : null;
        if (intent == null) {
            return false;
        }

        return Sylarix.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityTools.startActivity(intent, Sylarix.getActivity());
            }
        });
    }
}
