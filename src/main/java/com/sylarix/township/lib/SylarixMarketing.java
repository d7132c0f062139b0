/*
 * Static helpers for three jobs: opening links or packages with a fallback URL, composing support
 * and invitation emails, and reading device identifier strings. reportIssue builds an HTML body
 * from breadcrumbs and memory info, and it may zip logs depending on LogHelper flags. It then
 * decides by SDK level whether to attach the zip or only name its path, and passes the result to
 * sendEmail. sendEmail builds an ACTION_SEND intent on the UI thread and shows errText when no
 * activity can handle it.
 */
package com.sylarix.township.lib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.sylarix.lib.ActivityTools;
import com.sylarix.lib.Sylarix;

import java.io.File;

public class SylarixMarketing {

    private static final String TAG = "SylarixMarketing";

    static public void openUrl(final String url) {
        ActivityTools.startUri(url, true);
    }

    // Try the app link first, fall back to the http url
    static public void openAppOrUrl(final String appUrl, final String httpUrl) {
        if (!ActivityTools.startUri(appUrl, false)) {
            openUrl(httpUrl);
        }
    }

    /**
     * Falls back to opening httpUrl in a browser when the package cannot be started.
     */
    static public void tryOpenPackage(final String packageName, final String httpUrl) {
        if (!Util.tryStartPackage(packageName)) {
            ActivityTools.startUri(httpUrl, true);
        }
    }

    static public void reportIssue(final String breadCrumbsString, final String subject, final String toastMessage, final String errText) {

        // The body is HTML, with newlines in the memory info turned into breaks, and it is
        // converted with Html.fromHtml in sendEmail.
        String body = breadCrumbsString + "-----<br>";
        body += Misc.getSysMemInfo().replace("\n", "<br>") + "<br/>";
        body += "-----<br>";

        int flags = LogHelper.getEnabledFlags();
        File resultZip = null;

        // Logs are gathered only when some flag is set and the NO_ATTACH_TO_MAIL bit is clear, so
        // flags holding only that bit are non-zero but still skip the zip.
        if (flags != 0 && (flags & LogHelper.NO_ATTACH_TO_MAIL) == 0) {
            // The toast is posted to the UI thread, while the zip itself is built on the calling
            // thread.
            Sylarix.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Sylarix.getContext(), toastMessage, Toast.LENGTH_LONG).show();
                }
            });
            String resultZipPath = new File(Misc.getPath(Misc.PATH_ID_LOGS), "logs.zip").getAbsolutePath();
            resultZip = LogHelper.createLogsZip(flags, resultZipPath);
        }

        final Uri uri;
        // A null or unreadable zip leaves no attachment, so a failed zip never reaches the intent.
        if (resultZip != null && resultZip.canRead()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // zip is ready to be attached
                uri = Uri.fromFile(resultZip);
            } else {
                uri = null;
                // add the path to the logs to the body instead of attaching them
                // (only when creating the zip did not fail)
                body += "<p> Path to logs.zip: " + resultZip.getAbsolutePath() + "</p>";
            }
        } else {
            uri = null;
        }

        sendEmail(subject, body, "support@help.example", uri, errText);
    }

    static public void showInvitationLetter(final String subject, final String body, final String errText) {
        sendEmail(subject, body, null, null, errText);
    }

    /**
     * The MIME type is application/zip when a zip is attached and message/rfc822 otherwise.
     * EXTRA_EMAIL is set only for a non-empty recipient, so showInvitationLetter lets the user
     * pick one.
     */
    @TargetApi(Build.VERSION_CODES.N)
    static private void sendEmail(final String subject, final String body, final String recipientEmail, final Uri zipUri, final String errText) {

        Sylarix.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (zipUri != null) {
                    intent.setType("application/zip");
                } else {
                    intent.setType("message/rfc822");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                // The one-argument fromHtml is used below N because the flagged overload exists
                // only from N.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
                }

                if (recipientEmail != null && !recipientEmail.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
                }

                if (zipUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, zipUri);
                }

                if (!ActivityTools.startActivity(intent, Sylarix.getActivity())) {
                    Toast.makeText(Sylarix.getActivity(), errText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the "advertising_id" secure setting. Any Throwable is swallowed, and a missing or
     * empty value yields "" rather than null.
     */
    static public String getFaId() {
        try {
            String faId = android.provider.Settings.Secure.getString(Sylarix.getContext().getContentResolver(), "advertising_id");

            if (!TextUtils.isEmpty(faId)) return faId;
        } catch (final Throwable t) {
            //silent
        }

        return "";
    }

    static public String getGaId() {
        String gaId = Sylarix.getAdvertisingId();

        // Returns "" when the id is empty or equals getFaId's value, so a non-empty result always
        // differs from it.
        if (TextUtils.isEmpty(gaId) || gaId.equals(getFaId())) return "";

        return gaId;
    }

}
