/*
 * Installs an APK with no user prompt through a route chosen by the device manufacturer, and
 * reports the result to a uni-app JS callback as a JSON object. install runs everything on a new
 * thread. It turns the argument into a local path, downloading https URLs into the cache
 * directory, and checks the file. It then calls the manufacturer's route and blocks up to 120
 * seconds on a latch until that route's listener reports. openSystemInstallUi is a separate entry
 * that hands the file to the system installer screen through a FileProvider URI.
 */
package com.example.sysplugin;

import a.b.a.c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.yx.YxDeviceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 厂商接口静默安装（瑞芯微 shell 命令 / YxDeviceManager），另提供打开系统安装界面的入口。
 */
final class VendorSilentInstallHelper {

    private static final String TAG = "VendorSilentInstall";

    private VendorSilentInstallHelper() {
    }

    /**
     * Returns at once, and the callback is later invoked from the spawned thread. Codes: -1 for an
     * empty path, -2 for a missing context or file, -3 for a non-.apk name, -99 for an exception,
     * and otherwise the vendor route's own code.
     */
    static void install(Context context, String pathOrUrl, boolean autostart, String launchPackage,
            io.dcloud.feature.uniapp.bridge.UniJSCallback callback) {
        new Thread(() -> {
            try {
                if (context == null) {
                    reply(callback, false, -2, "context is null");
                    return;
                }
                String localPath = resolveLocalApkPath(context, pathOrUrl);
                if (TextUtils.isEmpty(localPath)) {
                    reply(callback, false, -1, "path is required");
                    return;
                }
                File apk = new File(localPath);
                if (!apk.isFile()) {
                    reply(callback, false, -2, "apk file not found: " + localPath);
                    return;
                }
                // The extension check is case-insensitive and runs after the existence check, so a
                // missing file named x.txt reports -2, not -3.
                if (!localPath.toLowerCase().endsWith(".apk")) {
                    reply(callback, false, -3, "not an apk file");
                    return;
                }
                String apkPath = apk.getAbsolutePath();
                InstallOutcome vendorOutcome = installViaVendor(context, apkPath, autostart);
                // Both branches reply with the vendor outcome's code and message plus the absolute
                // path; only the success branch starts launchPackage.
                if (vendorOutcome.success) {
                    Log.d(TAG, "vendor install ok");
                    // The launch intent is started before the reply, so the JS side hears of
                    // success only after the launch was attempted.
                    launchPackageIfNeeded(context, autostart, launchPackage);
                    reply(callback, true, vendorOutcome.exitCode, vendorOutcome.message, apkPath);
                    return;
                }
                Log.w(TAG, "vendor install failed: " + vendorOutcome.message);
                reply(callback, false, vendorOutcome.exitCode, vendorOutcome.message, apkPath);
            } catch (Exception e) {
                Log.e(TAG, "install", e);
                // getMessage may be null; reply turns a null message into "".
                reply(callback, false, -99, e.getMessage());
            }
        }).start();
    }

    private static String resolveLocalApkPath(Context context, String pathOrUrl) throws Exception {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return "";
        }
        String p = pathOrUrl.trim();
        if (p.startsWith("http://")) {
            // A plain-http download could be swapped on the way and would then be installed.
            throw new IOException("plain http is refused, use https: " + p);
        }
        if (p.startsWith("https://")) {
            // Every https download goes to the same cache file name, so each download overwrites
            // the one before.
            return downloadApk(context, p, "remote_upgrade.apk");
        }
        if (p.startsWith("file://")) {
            p = p.substring(7);
        }
        return p;
    }

    /**
     * Copies the response body into cacheDir/fileName in 8 KB chunks, with a 30 s connect timeout
     * and a 120 s read timeout. An HTTP error status makes getInputStream throw before the output
     * file is opened, and install reports that as -99.
     */
    private static String downloadApk(Context context, String url, String fileName) throws Exception {
        File out = new File(context.getCacheDir(), fileName);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setInstanceFollowRedirects(true);
        try (InputStream in = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } finally {
            // Disconnecting in finally releases the connection even when the copy throws.
            conn.disconnect();
        }
        return out.getAbsolutePath();
    }

    /**
     * The manufacturer string is lowercased, so "Rockchip" and "ROCKCHIP" both match. Any other
     * maker gets -20 and no install is tried.
     */
    private static InstallOutcome installViaVendor(Context context, String apkPath, boolean autostart) {
        String manufacturer = Build.MANUFACTURER != null
                ? Build.MANUFACTURER.toLowerCase()
                : "";
        if ("rockchip".equals(manufacturer)) {
            return installViaPh(context, apkPath);
        }
        if ("yuxian".equals(manufacturer)) {
            return installViaYx(context, apkPath, autostart);
        }
        return new InstallOutcome(false, -20, "no vendor install for " + manufacturer);
    }

    private static InstallOutcome installViaPh(Context context, String apkPath) {
        // c.a takes an Activity, so a plain application Context returns -2 here.
        if (!(context instanceof Activity)) {
            return new InstallOutcome(false, -2, "activity required for ph install");
        }
        Activity activity = (Activity) context;
        // The latch is released by onSuccess or onFailure. ref starts as a timeout outcome, so a
        // missing callback still leaves a defined result.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<InstallOutcome> ref = new AtomicReference<>(
                new InstallOutcome(false, -98, "ph install timeout"));
        // The path is wrapped in single quotes and each ' becomes '\'', so it stays one shell
        // word: /sdcard/it's.apk becomes '/sdcard/it'\''s.apk'.
        String cmd = "pm install -r '" + apkPath.replace("'", "'\\''") + "'";
        try {
            c.a(activity, cmd, new c.c_2() {
                @Override
                public void onSuccess(String msg) {
                    String text = msg != null ? msg : "";
                    // Success is judged from the output text alone, and empty output counts as
                    // success.
                    boolean ok = isVendorInstallSuccess(text);
                    ref.set(new InstallOutcome(ok, ok ? 0 : -1,
                            ok ? (text.isEmpty() ? "ph ok" : text) : "ph failed: " + text));
                    latch.countDown();
                }

                @Override
                public void onFailure(int code, String msg) {
                    ref.set(new InstallOutcome(false, code, msg != null ? msg : "ph failed"));
                    latch.countDown();
                }

                @Override
                public void onGetValue(String value) {
                    // onGetValue is only logged and does not release the latch.
                    Log.d(TAG, "ph onGetValue: " + value);
                }
            });
            // Blocks install's worker thread for up to 120 s. On timeout a fresh -98 outcome is
            // returned.
            if (!latch.await(120, TimeUnit.SECONDS)) {
                return new InstallOutcome(false, -98, "ph install timeout");
            }
            return ref.get();
        } catch (Exception e) {
            Log.e(TAG, "installViaPh", e);
            return new InstallOutcome(false, -99, e.getMessage());
        }
    }

    private static InstallOutcome installViaYx(Context context, String apkPath, boolean autostart) {
        try {
            YxDeviceManager yx = YxDeviceManager.getInstance(context);
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<InstallOutcome> ref = new AtomicReference<>(
                    new InstallOutcome(false, -98, "yx install timeout"));
            // A one-element array lets the anonymous listener record that a final value has
            // arrived. Later values are ignored, so ref and the latch are set only once.
            boolean[] finished = new boolean[] { false };
            boolean registered = yx.silentInstallApk(
                    new android.os.yx.IYxInstallListener.Stub() {
                        @Override
                        public void onNewValue(int val) throws android.os.RemoteException {
                            Log.d(TAG, "yx onNewValue=" + val);
                            if (finished[0]) {
                                return;
                            }
                            // 1 or 100 counts as success and any negative value as failure. Any
                            // other value, such as 50, is only logged, and the wait goes on.
                            if (val == 1 || val == 100) {
                                finished[0] = true;
                                ref.set(new InstallOutcome(true, val, "yx ok"));
                                latch.countDown();
                            } else if (val < 0) {
                                finished[0] = true;
                                ref.set(new InstallOutcome(false, val, "yx install failed"));
                                latch.countDown();
                            }
                        }
                    },
                    apkPath,
                    autostart);
            // When the listener overload returns false, the two-argument overload is called
            // instead. Success with code 0 is reported at once, without waiting for any result.
            if (!registered) {
                yx.silentInstallApk(apkPath, autostart);
                return new InstallOutcome(true, 0, "yx broadcast sent");
            }
            if (!latch.await(120, TimeUnit.SECONDS)) {
                return new InstallOutcome(false, -98, "yx install timeout");
            }
            return ref.get();
        } catch (Exception e) {
            Log.e(TAG, "installViaYx", e);
            return new InstallOutcome(false, -99, e.getMessage());
        }
    }

    /**
     * A case-insensitive substring scan in which any one of the five markers means failure:
     * "Success" gives true, while "Failure [X]" gives false.
     */
    private static boolean isVendorInstallSuccess(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return true;
        }
        String lower = msg.toLowerCase();
        return !lower.contains("failure")
                && !lower.contains("error:")
                && !lower.contains("exception occurred")
                && !lower.contains("can't open file")
                && !lower.contains("unable to open file");
    }

    /** 打开系统安装界面。 */
    static InstallOutcome openSystemInstallUi(Context context, String apkPath) {
        // The method is synchronous, unlike install. Every exception, including one from
        // FileProvider, becomes a -99 outcome.
        try {
            File apk = new File(apkPath.startsWith("file://") ? apkPath.substring(7) : apkPath);
            if (!apk.isFile()) {
                return new InstallOutcome(false, -2, "apk not found: " + apkPath);
            }
            // The authority must match a FileProvider declared in the app manifest with this
            // suffix. getUriForFile throws IllegalArgumentException for a file outside its
            // configured paths.
            String authority = context.getPackageName() + ".sysplugin.fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the screen, and the read grant lets the
            // installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            // Success means only that the installer screen was started, not that the package was
            // installed.
            return new InstallOutcome(true, 0, "system install ui opened");
        } catch (Exception e) {
            Log.e(TAG, "openSystemInstallUi", e);
            return new InstallOutcome(false, -99, e.getMessage());
        }
    }

    /**
     * Does nothing unless autostart is true, the package name is non-empty and the context is
     * non-null. getLaunchIntentForPackage returns null when the package has no launcher activity
     * or is not installed.
     */
    static void launchPackageIfNeeded(Context context, boolean autostart, String launchPackage) {
        if (!autostart || TextUtils.isEmpty(launchPackage) || context == null) {
            return;
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(launchPackage);
            if (intent == null) {
                Log.w(TAG, "no launch intent for " + launchPackage);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "launchPackageIfNeeded", e);
        }
    }

    static void reply(io.dcloud.feature.uniapp.bridge.UniJSCallback callback, boolean success, int code, String message) {
        reply(callback, success, code, message, null);
    }

    static void reply(io.dcloud.feature.uniapp.bridge.UniJSCallback callback, boolean success, int code, String message,
            String localPath) {
        // With a null callback the result is dropped with no log.
        if (callback == null) {
            return;
        }
        JSONObject o = new JSONObject();
        o.put("success", success);
        o.put("code", code);
        o.put("message", message != null ? message : "");
        // The localPath key appears only when a path is given, so replies from early checks and
        // exceptions leave it out.
        if (!TextUtils.isEmpty(localPath)) {
            o.put("localPath", localPath);
        }
        callback.invoke(o);
    }

    /**
     * Immutable result of one install route; message is never null.
     */
    static final class InstallOutcome {
        final boolean success;
        final int exitCode;
        final String message;

        InstallOutcome(boolean success, int exitCode, String message) {
            this.success = success;
            this.exitCode = exitCode;
            this.message = message != null ? message : "";
        }
    }
}
