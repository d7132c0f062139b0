/*
 * Gathers diagnostic files picked by bit flags and zips them. These include save XMLs, log text
 * files, a logcat dump, a preferences dump, cached city files and ANR traces. It also prunes old
 * files from a log directory. Storage paths come from Misc once native libraries are loaded and
 * are cached from then on; before that, defaults under external storage are used. Which flags are
 * enabled comes from native code, cached for three seconds. Temporary outputs (joined log, logcat,
 * exception log, preferences dump) are deleted after zipping and during cleanup.
 */
package com.sylarix.township.lib;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.sylarix.lib.Log;
import com.sylarix.lib.NativeThread;
import com.sylarix.lib.Sylarix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class LogHelper {
    private static final String TAG = "LogHelper";
    /**
     * Milliseconds for which getEnabledFlags reuses the last native result.
     */
    private static final long CACHE_TIME = 3000;
    /**
     * Both fields are read and written without a lock. volatile makes each write visible to other
     * threads, but two threads may still both call into native code.
     */
    private static volatile long mCacheUpdateTime = 0;
    private static volatile int mCachedFlags = 0;

    /**
     * These masks combine with OR. For example, GAME_INFO_XML | LOGCAT_LOG = 0x101 makes
     * collectLogs add the save files and a fresh logcat dump.
     */
    public static final int GAME_INFO_XML   = 0x01;
    public static final int LANDSCAPE_XML   = 0x02;
    public static final int OTHER_LOGS_XML  = 0x04;
    public static final int LOCAL_INFO_XML  = 0x80;
    public static final int LOGCAT_LOG      = 0x100;
    public static final int ANR_LOG         = 0x200;
    public static final int SEND_REPORT_LOG = 0x400;
    public static final int SEND_ON_CONNECT = 0x800;
    public static final int DUMPS_WITH_LOGS = 0x1000;
    public static final int CITY_WITH_LOGS = 0x2000;
    public static final int NO_ATTACH_TO_MAIL = 0x4000;
    public static final int ANR_LOG_GL_DUMP = 0x08000;
    public static final int SEND_NATIVE_LOG_WITH_JAVA = 0x10000;
    public static final int TRACES_LOG = 0x20000;

    private static final String JOIN_FILE_NAME = "full_log.txt";
    private static final String EXCEPTION_FILE_NAME = "except.log";
    private static final String LOGCAT_FILE_NAME = "syslog.txt";
    private static final String PREFS_FILE_NAME = "prefs.txt";

    /**
     * Filling the template gives traces.txt with an empty suffix, and traces_ followed by the
     * package name with the second suffix.
     */
    private static final String TRACES_FILE_PATH = "/data/anr";
    private static final String TRACES_FILE_NAME_TEMPLATE = "traces%s.txt";

    // The maximum amount of lines to retrieve by Logcat
    private static final int LOGCAT_LINE_LIMIT = 2048;
    private static final int LOGCAT_TIMEOUT = 10; // in seconds

    /**
     * Becomes true only after the native libraries report loaded. Until then each getPath call
     * falls back to defaults without caching anything.
     */
    private static boolean pathInited = false;
    /**
     * Only these five path types are filled into cachedPaths. After initialization, any other type
     * makes getPath return null.
     */
    private static ArrayList<Integer> cachedPathTypes = new ArrayList<Integer>(Arrays.asList(Misc.PATH_ID_SAVES, Misc.PATH_ID_CACHES, Misc.PATH_ID_DOWNLOADS, Misc.PATH_ID_LOGS, Misc.PATH_ID_REPORTS));
    private static Map<Integer, String> cachedPaths = new HashMap<Integer, String>();

    /**
     * PATH_ID_SAVES has no case here and gets an empty string. Before native init, addFile
     * therefore skips every save file, because it rejects empty paths.
     */
    private static String getDefaultPath(int type) {
        switch (type) {
            case Misc.PATH_ID_CACHES:
                return Sylarix.getExternalStoragePath() + "/saves/cache/";
            case Misc.PATH_ID_DOWNLOADS:
                return Sylarix.getExternalStoragePath() + "/saves/download/";
            case Misc.PATH_ID_LOGS:
                return Sylarix.getExternalStoragePath() + "/logs/";
            case Misc.PATH_ID_REPORTS:
                return Sylarix.getExternalStoragePath() + "/report";
            default:
                return "";
        }
    }

    private static String getPath(int type) {
        if (!pathInited) {
            // Returns without setting pathInited, so a later call retries the native lookup once
            // the libraries are loaded.
            if(!NativeThread.getInstance().isLibrariesLoaded()) {
                Log.e(TAG, "getPath before native init type:"+type);
                return getDefaultPath(type);
            }
            pathInited = true;

            for(Integer pathType:cachedPathTypes) {
                cachedPaths.put(pathType, Misc.getPath(pathType));
            }
        }

        return cachedPaths.get(type);
    }

    // Delete outdated logs and temp files
    public static void cleanLogDir(final File dir, int maxLogsSize, int maxLogsNum) {
        // Nothing happens, not even temp cleanup, when the directory is missing.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;

        // Get content of dir sorted by name in descending order
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            Pattern protectedFilePattern = Pattern.compile(".*\\.(?:xml|bak|zip)");
            Comparator<File> comparator = new Comparator<File>() {
                public int compare(final File o1, final File o2) {
                    return o2.getName().compareTo(o1.getName());
                }
            };
            // Sorting by name in descending order means files with the greatest names are
            // considered first for the size and count budget.
            Arrays.sort(files, comparator);

            // Files are kept while both budgets stay positive, and .xml/.bak/.zip files are always
            // deleted. For example, with limits 1000 bytes and 3 files, c.txt (600) and b.txt
            // (600) are kept, leaving -200 bytes, and a.txt is deleted. The last kept file can
            // push the total above the limit.
            int curSize = maxLogsSize;
            int curNum = maxLogsNum;
            for (File file : files) {
                // Subdirectories are neither counted nor deleted.
                if (!file.isFile()) {
                    continue;
                }

                boolean removeFile = true;
                // Keep non-xml/bak/zip files while the size and count limits are not exhausted
                if (curSize > 0 && curNum > 0
                        && !protectedFilePattern.matcher(file.getName()).matches()) {
                    curSize -= file.length(); curNum--;
                    removeFile = false;
                }

                if (removeFile) {
                    Log.d(TAG, "Removing stale file " + file.getName());
                    file.delete();
                }
            }
        }

        cleanTempLogs();
    }

    // Clean up existing temp files to avoid collisions
    public static void cleanTempLogs() {
        // These are the outputs produced during collection. createLogsZip calls this after
        // zipping, so they must already be in the archive by then.
        final String[] tempFiles = { JOIN_FILE_NAME, LOGCAT_FILE_NAME, EXCEPTION_FILE_NAME, PREFS_FILE_NAME };

        for (String fileName : tempFiles) {
            File file = new File(getPath(Misc.PATH_ID_LOGS), fileName);
            if (file.exists()) {
                Log.d(TAG, "Removing temp file " + fileName);
                file.delete();
            }
        }
    }

    // Save all logs to one file
    private static File joinLogs() {
        // Concatenates, in listing order, every file whose name contains ".txt", apart from the
        // output itself. The output is truncated first, and each line ends with \n whatever the
        // source used. Any exception is logged and gives null.
        try {
            File dir = new File(getPath(Misc.PATH_ID_LOGS));
            File fullLog = new File(dir, JOIN_FILE_NAME);
            BufferedWriter joinStream = new BufferedWriter(new FileWriter(fullLog, false));

            File[] files = dir.listFiles();
            if(files != null && files.length > 0) {
                for(File sourceFile : files) {
                    if (sourceFile.getName().contains(".txt")
                            && !sourceFile.getName().equals(JOIN_FILE_NAME)) {
                        BufferedReader sourceStream = new BufferedReader(new FileReader(sourceFile));
                        String line;
                        while((line = sourceStream.readLine()) != null) {
                            joinStream.write(line);
                            joinStream.append('\n');
                        }
                        sourceStream.close();
                    }
                }
            }
            joinStream.close();
            return fullLog;
        }
        catch (Exception e) {
            Log.e(TAG, "joinLogs error: " + e.toString());
        }
        return null;
    }

    // Gather device's Logcat output to the separated file
    private static File saveLogcat() {
        // Returns null below API 16 without running logcat.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return null;

        File outFile = new File(getPath(Misc.PATH_ID_LOGS), LOGCAT_FILE_NAME);
        // Removes the previous dump so that the existence check at the end reflects only this run.
        if(outFile.exists()) {
            outFile.delete();
        }

        // The command dumps the last lineLimit lines at debug level and above for all tags, in
        // threadtime format, straight to outFile, and then exits.
        List<String> cmd = new ArrayList<String>();
        cmd.add("logcat");
        cmd.add("-v");
        cmd.add("threadtime");
        cmd.add("-t");
        // Read log line limit option from shared preferences
        final int lineLimit = Sylarix.getSharedPreferencesInt("LogcatLineLimit", LOGCAT_LINE_LIMIT);
        cmd.add(Integer.toString(lineLimit));
        cmd.add("-d");
        cmd.add("-f");
        cmd.add(outFile.getAbsolutePath());
        cmd.add("*:D"); // debug level and above for all tags

        ProcessCallable logcat = new ProcessCallable(cmd, null, true);
        FutureTask<Integer> task = new FutureTask<Integer>(logcat);
        // Run logcat in a separate thread so waiting for it can time out
        new Thread(task, "log getter").start();
        try {
            // Waits at most LOGCAT_TIMEOUT seconds. A null or nonzero exit code is only logged,
            // and the file is still returned if it exists.
            Integer ret = task.get(LOGCAT_TIMEOUT, TimeUnit.SECONDS);
            if(ret == null || ret != 0) {
                Log.e(TAG, "Logcat exit code " + ret);
            }
        } catch (Exception exc) {
            Log.e(TAG, "Error while waiting for logcat: " + exc.toString());
            // After a timeout or interruption, the process is killed and the task cancelled. A
            // partly written file can still be returned.
            if (!task.isDone()) {
                Log.d(TAG, "Cancelling task");
                logcat.killProcess();
                task.cancel(true);
            }
        }
        return outFile.exists() ? outFile : null;
    }

    // Save shared preferences to separated file
    private static void dumpSharedPrefs() {
        // Writes the Map.toString form of all preferences, overwriting any earlier dump. Nothing
        // is written when preferences are unavailable.
        SharedPreferences prefs = Sylarix.getPreferences();
        if (prefs != null) {
            File outFile = new File(getPath(Misc.PATH_ID_LOGS), PREFS_FILE_NAME);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(outFile, false));
                writer.write(prefs.getAll().toString());
                writer.close();
            } catch (IOException exc) {
                Log.e(TAG, "Can't dump preferences: " + exc);
            }
        }
    }

    // Add to list existing file specified by path
    private static void addFile(String path, String fileName, ArrayList<File> listDest) {
        // Empty paths occur for save files before native init, and such files are silently left
        // out.
        if(listDest == null || path == null || path.isEmpty() || fileName == null || fileName.isEmpty())
            return;
        File file = new File(path, fileName);
        if(file.exists() && file.canRead())
            listDest.add(file);
    }

    // Add to list all log text files in logs directory
    private static void addLogFiles(ArrayList<File> listDest) {
        if(listDest == null)
            return;

        File dir = new File(getPath(Misc.PATH_ID_LOGS));
        File[] files = dir.listFiles();
        if(files != null && files.length > 0) {
            for(File file : files) {
                // Matches names that end in .txt, whereas joinLogs accepts ".txt" anywhere in the
                // name.
                if(file.getName().endsWith(".txt") && file.canRead())
                    listDest.add(file);
            }
        }
    }

    // Collect log files to the array list
    private synchronized static ArrayList<File> collectLogs(int flags) {
        // Holds the class lock, the same one createLogsZip holds. Since Java monitors are
        // reentrant, the nested call does not block.
        ArrayList<File> filesList = new ArrayList<File>();

        // Flags of zero, or negative values with the top bit set, yield an empty list.
        if (flags > 0) {
            if ((flags & GAME_INFO_XML) == GAME_INFO_XML) {
                addFile(getPath(Misc.PATH_ID_SAVES), "mGameInfo.xml", filesList);
                addFile(getPath(Misc.PATH_ID_SAVES), "mGameInfo.bak", filesList);
            }
            if ((flags & LANDSCAPE_XML) == LANDSCAPE_XML) {
                addFile(getPath(Misc.PATH_ID_SAVES), "Landscape.xml", filesList);
            }
            if ((flags & OTHER_LOGS_XML) == OTHER_LOGS_XML) {
                addLogFiles(filesList);
            }
            if ((flags & LOCAL_INFO_XML) == LOCAL_INFO_XML) {
                addFile(getPath(Misc.PATH_ID_SAVES), "LocalInfo.xml", filesList);
                addFile(getPath(Misc.PATH_ID_SAVES), "GlobalVars.xml", filesList);
                addFile(getPath(Misc.PATH_ID_DOWNLOADS), "packages.xml", filesList);
                addFile(getPath(Misc.PATH_ID_DOWNLOADS), "remote_prefs.xml", filesList);
                addFile(getPath(Misc.PATH_ID_DOWNLOADS), "misc_options.xml", filesList);
                // Must run before the next addFile, which only adds the dump if the file exists.
                dumpSharedPrefs();
                addFile(getPath(Misc.PATH_ID_LOGS), PREFS_FILE_NAME, filesList);
                addFile(getPath(Misc.PATH_ID_CACHES), "CrashStats.xml", filesList);
            }
            if ((flags & LOGCAT_LOG) == LOGCAT_LOG) {
                File file = saveLogcat();
                if (file != null && file.exists() && file.canRead()) {
                    filesList.add(file);
                }
            }
            if ((flags & CITY_WITH_LOGS) == CITY_WITH_LOGS) {
                File cacheDir = new File(getPath(Misc.PATH_ID_CACHES));
                File[] cacheFiles = cacheDir.listFiles();
                if (cacheFiles != null && cacheFiles.length > 0) {
                    for (File cf : cacheFiles) {
                        if (cf.getName().endsWith(".city") && cf.canRead())
                            addFile(getPath(Misc.PATH_ID_CACHES), cf.getName(), filesList);
                    }
                }
            }

            if ((flags & TRACES_LOG) == TRACES_LOG) {
                // Both trace file names are tried. Each is added only if it exists and is
                // readable.
                addFile(TRACES_FILE_PATH, String.format(TRACES_FILE_NAME_TEMPLATE, ""), filesList);
                addFile(TRACES_FILE_PATH, String.format(TRACES_FILE_NAME_TEMPLATE, "_" + Misc.getPackageName()), filesList);
            }
        }

        return filesList;
    }

    synchronized public static File createLogsZip(int flags, String path) {
        // Returns null when no file was collected, and Util.zip is not called in that case.
        ArrayList<File> collectedLogs = collectLogs(flags);
        File zip = null;
        if(collectedLogs != null && !collectedLogs.isEmpty()) {
            zip = Util.zip(collectedLogs, path);
            cleanTempLogs();
        }

        return zip;
    }

    public static boolean isEnabledFor(int logType) {
        // Every bit of logType must be enabled. For example, isEnabledFor(ANR_LOG |
        // ANR_LOG_GL_DUMP) is false when only ANR_LOG is set.
        return (getEnabledFlags() & logType) == logType;
    }

    public static int getEnabledFlags() {
        // elapsedRealtime is monotonic, and mCacheUpdateTime starts at 0, so the first call always
        // queries native code. Later calls within CACHE_TIME return the cached value.
        long currentTime = SystemClock.elapsedRealtime();
        if (mCacheUpdateTime < currentTime) {
            mCacheUpdateTime = currentTime + CACHE_TIME;
            mCachedFlags = nativeGetLogFlags();
        }
        return mCachedFlags;
    }

    /**
     * Returns "" when preferences are unavailable. Otherwise it returns the preferences map text,
     * cut to at most maxLogSize characters. A negative maxLogSize makes substring throw.
     */
    public static String LoadUserDefaults(int maxLogSize) {
        String prefs = "";
        SharedPreferences settings = Sylarix.getPreferences();
        if (settings != null) {
            prefs = settings.getAll().toString();
            if(prefs.length() > maxLogSize){
                prefs = prefs.substring(0, maxLogSize);
            }
        }
        return prefs;
    }

    public static String collectLogcatLog() {
        // Only LOGCAT_LOG is set, so the list holds the dump or nothing. "" means the dump failed
        // or the API level was too low.
        ArrayList<File> logcat = collectLogs(LOGCAT_LOG);

        return logcat.size() == 1 ? logcat.get(0).getAbsolutePath() : "";
    }

    /**
     * Supplies the bit mask that getEnabledFlags caches, and requires the native library to be
     * loaded.
     */
    private static native int nativeGetLogFlags();
}
