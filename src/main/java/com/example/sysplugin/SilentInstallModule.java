/*
 * JS-facing methods to install an APK, open the system installer, and start an installed app by
 * package name. Results reach JS as a JSONObject with success, code and message, built either by
 * result here or by VendorSilentInstallHelper.reply. Codes seen here are 0 for ok, -1 for missing
 * input, -2 for no context, -3 for no launch intent and -99 for an exception. Each method returns
 * without doing anything when the callback is null.
 */
package com.example.sysplugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class SilentInstallModule extends UniModule {
    private static final String TAG = "SilentInstall";

    /**
     * A null message becomes "" so the JS side always gets a string in message.
     */
    private static JSONObject result(boolean success, int code, String message) {
        JSONObject o = new JSONObject();
        o.put("success", success);
        o.put("code", code);
        o.put("message", message != null ? message : "");
        return o;
    }

    @UniJSMethod(uiThread = false)
    public void install(JSONObject options, UniJSCallback callback) {
        // With no callback there would be no way to report the outcome, so no work is started.
        if (callback == null) {
            return;
        }
        if (options == null) {
            callback.invoke(result(false, -1, "options is null"));
            return;
        }
        String path = options.getString("path");
        // getBoolean returns null when the key is absent, so a missing "autostart" defaults to
        // false.
        boolean autostart = options.getBoolean("autostart") != null
                ? options.getBoolean("autostart") : false;
        String launchPackage = options.getString("launchPackage");
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        // The context is passed through even when null, unlike openSystemInstall, which rejects a
        // null context before calling the helper.
        VendorSilentInstallHelper.install(ctx, path, autostart, launchPackage, callback);
    }

    @UniJSMethod(uiThread = true)
    public void openSystemInstall(JSONObject options, UniJSCallback callback) {

        if (callback == null) {
            return;
        }
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        String path = options != null ? options.getString("path") : null;
        // A missing context and an empty path both produce the same -1 "path is required" reply.
        if (ctx == null || TextUtils.isEmpty(path)) {
            callback.invoke(result(false, -1, "path is required"));
            return;
        }
        VendorSilentInstallHelper.InstallOutcome out =
                VendorSilentInstallHelper.openSystemInstallUi(ctx, path);
        // The helper's outcome is forwarded field by field, with the path passed as an extra
        // argument.
        VendorSilentInstallHelper.reply(callback, out.success, out.exitCode, out.message, path);
    }

    @UniJSMethod(uiThread = true)
    public void launchPackage(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || TextUtils.isEmpty(options.getString("packageName"))) {
            callback.invoke(result(false, -1, "packageName is required"));
            return;
        }
        String pkg = options.getString("packageName");
        try {
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (ctx == null) {
                callback.invoke(result(false, -2, "context is null"));
                return;
            }
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which is reported as -3.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch == null) {
                callback.invoke(result(false, -3, "no launch intent for " + pkg));
                return;
            }
            // NEW_TASK is required when starting an activity from a context that may not be an
            // Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launch);
            callback.invoke(result(true, 0, "ok"));
        } catch (Exception e) {
            Log.e(TAG, "launchPackage", e);
            // A null exception message is turned into "" by result.
            callback.invoke(result(false, -99, e.getMessage()));
        }
    }
}
