package com.sylarix.township.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sylarix.lib.Sylarix;

import java.io.File;

/**
 * The launcher: checks the device before the game starts, tells the user what fails, then starts
 * the store build's game activity (getActivityClass) with the launcher intent's extras and
 * closes.
 */
public abstract class CommonLauncher extends Activity {
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;  // 50Mb

    private boolean mStarted = false;

    private final Runnable mLoadAndStart = new Runnable() {
        @Override
        public void run() {
            loadAndStart();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialogs.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (Dialogs.getActivity() == this)
            Dialogs.setActivity(null);
        super.onDestroy();
    }

    /**
     * The game keeps its saves under Sylarix.getExternalStoragePath(): without a writable folder
     * there the game cannot start, and the launcher closes once the user has read why.
     */
    public boolean checkStorage() {
        String path = Sylarix.getExternalStoragePath();
        if (!TextUtils.isEmpty(path) && new File(path).canWrite())
            return true;

        Dialogs.showSimpleDialog("提示", "存储设备不可用，请检查存储设备后重新启动游戏", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        return false;
    }

    /**
     * A clock set before the time the game was installed or updated is wrong.
     */
    public void checkDate() {
        try {
            long installed = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            if (System.currentTimeMillis() < installed)
                showCheckFailed("系统日期不正确，请设置正确的日期和时间");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public void checkFreeSpace() {
        String path = Sylarix.getExternalStoragePath();
        if (!TextUtils.isEmpty(path) && new File(path).getUsableSpace() < MIN_FREE_SPACE)
            showCheckFailed("存储空间不足，请清理存储空间后再试");
    }

    /**
     * The game reads the phone state (device identification) only with the permission.
     */
    public void checkPhoneState() {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            showCheckFailed("未获得读取手机状态权限，部分功能可能无法正常使用");
    }

    /**
     * The start-up goes on once the user has closed the message.
     */
    private void showCheckFailed(String message) {
        Dialogs.showSimpleDialog("提示", message, new Runnable() {
            @Override
            public void run() {
                loadResourcesAndStart();
            }
        });
    }

    /**
     * May be called more than once; the game starts once. The start is posted, so every check of
     * the running onCreate has been made first, and it waits while a dialog is open: closing the
     * dialog calls this again.
     */
    public void loadResourcesAndStart() {
        new Handler(Looper.getMainLooper()).post(mLoadAndStart);
    }

    private void loadAndStart() {
        if (mStarted || Dialogs.isShowing(this))
            return;
        mStarted = true;

        Intent intent = new Intent(this, getActivityClass());
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    protected abstract Class<?> getActivityClass();
}
