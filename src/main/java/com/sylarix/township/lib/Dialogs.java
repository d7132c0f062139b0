package com.sylarix.township.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Message dialogs of the launcher, shown over the launcher activity that is running.
 */
public class Dialogs {
    private static Activity sActivity = null;
    private static final List<AlertDialog> sOpen = new ArrayList<>();

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    static Activity getActivity() {
        return sActivity;
    }

    /**
     * True while a dialog over the activity waits for the user.
     */
    static boolean isShowing(Activity activity) {
        for (AlertDialog dialog : sOpen) {
            if (dialog.getOwnerActivity() == activity)
                return true;
        }
        return false;
    }

    /**
     * Shows title and message with one button; onDone runs once the dialog is gone, however it
     * was closed.
     */
    public static void showSimpleDialog(String title, String message, final Runnable onDone) {
        final AlertDialog dialog = new AlertDialog.Builder(sActivity).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).create();
        dialog.setOwnerActivity(sActivity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                sOpen.remove(dialog);
                if (onDone != null)
                    onDone.run();
            }
        });
        sOpen.add(dialog);
        dialog.show();
    }
}
