// Stand-in for androidx.core.content.FileProvider (AndroidX Core library): getUriForFile(context,
// authority, file) gives content://<authority>/<name>/<path below the root>, for a file under one of
// the roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data lists (only the
// <external-files-path> tag is read). Another app may read it once an intent grants it; the provider
// maps the URI back and serves the file, its name and size.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
        // This stub takes the first configured root that contains the path, in meta-data order.
        // The library picks the longest, most specific matching root.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath + File.separator))
                return new Uri.Builder().scheme("content").authority(authority)
                        .path("/" + root.getKey() + path.substring(rootPath.length())).build();
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    // name -> folder, as the provider's paths meta-data lists them.
    private static Map<String, File> roots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser paths = info != null ? info.loadXmlMetaData(pm, PATHS_META_DATA) : null;
        if (paths == null)
            throw new IllegalArgumentException("Missing " + PATHS_META_DATA + " meta-data for " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        File dir = context.getExternalFilesDir(null);
        try {
            for (int event = paths.next(); event != XmlPullParser.END_DOCUMENT; event = paths.next()) {
                if (event == XmlPullParser.START_TAG && "external-files-path".equals(paths.getName()) && dir != null)
                    roots.put(paths.getAttributeValue(null, "name"),
                            new File(dir, paths.getAttributeValue(null, "path")).getCanonicalFile());
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse " + PATHS_META_DATA + " meta-data", e);
        } finally {
            paths.close();
        }
        return roots;
    }

    private File file(Uri uri) {
        String path = uri.getPath();
        int split = path.indexOf('/', 1);
        File root = split > 0 ? roots(getContext(), uri.getAuthority()).get(path.substring(1, split)) : null;
        if (root == null)
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        return new File(root, path.substring(split + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored here and the file always opens read-only. The library's
        // FileProvider opens it in the requested mode, including write modes.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        // The projection is ignored here and both columns are always returned. The library returns
        // only the requested display-name and size columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String path = file(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's FileProvider deletes the mapped file and returns 1 or 0. This stub throws
        // instead.
        throw new UnsupportedOperationException("No external deletes");
    }
}
