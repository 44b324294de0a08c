/*
 * Exposes home-launcher queries and requests to uni-app JavaScript: each method takes the context
 * from mUniSDKInstance, hands the work to HomeLauncherHelper and answers through the callback with
 * a JSON object built by result. Every reply carries success, code and message. Code 0 means the
 * step went through, -1 that no context was available, and -2 that nothing could be opened. The
 * request path reads the preferSettings option, passes it on, and adds the method string the
 * helper reports.
 */
package com.example.appguardplugin;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AppGuardModule extends UniModule {

    private static final String TAG = "HomeLauncher";

    /**
     * Null when no SDK instance is bound; each entry point then replies with code -1.
     */
    private Context appContext() {
        return mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
    }

    /**
     * Runs off the UI thread since it only reads state. success is true whenever a context exists,
     * even if both flags are false, and isDefaultHome may be up to 2000 ms old.
     */
    @UniJSMethod(uiThread = false)
    public void isDefaultHome(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        Context ctx = appContext();
        if (ctx == null) {
            callback.invoke(result(false, -1, "context is null"));
            return;
        }
        JSONObject ret = result(true, 0, "ok");
        ret.put("isDefaultHome", HomeLauncherHelper.isDefaultHome(ctx));
        ret.put("isHomeLauncherCandidate", HomeLauncherHelper.isHomeLauncherCandidate(ctx));
        callback.invoke(ret);
    }

    /**
     * Runs on the UI thread because it may start activities. The helper runs even without a
     * callback, and method tells JavaScript which route was taken, e.g. role, settings or chooser.
     */
    @UniJSMethod(uiThread = true)
    public void requestSetDefaultHome(JSONObject options, UniJSCallback callback) {
        Context ctx = appContext();
        if (ctx == null) {
            if (callback != null) {
                callback.invoke(result(false, -1, "context is null"));
            }
            return;
        }
        boolean preferSettings = parsePreferSettings(options);
        HomeLauncherHelper.OpenResult openResult = HomeLauncherHelper.requestSetDefaultHome(ctx, preferSettings);
        Log.i(TAG, "requestSetDefaultHome success=" + openResult.success + " method=" + openResult.method);
        if (callback != null) {
            JSONObject ret = result(openResult.success, openResult.success ? 0 : -2, openResult.message);
            ret.put("method", openResult.method);
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = true)
    public void openHomeSettings(UniJSCallback callback) {
        Context ctx = appContext();
        if (ctx == null) {
            if (callback != null) {
                callback.invoke(result(false, -1, "context is null"));
            }
            return;
        }
        boolean opened = HomeLauncherHelper.openHomeSettings(ctx);
        if (callback != null) {
            callback.invoke(result(opened, opened ? 0 : -2, opened ? "opened" : "cannot open home settings"));
        }
    }

    private static boolean parsePreferSettings(JSONObject options) {
        if (options == null) {
            return false;
        }
        Boolean jsonBool;
        try {
            jsonBool = options.getBoolean("preferSettings");
        } catch (JSONException e) {
            // A string getBoolean cannot read, e.g. "yes", is left to the raw value below.
            jsonBool = null;
        }
        if (Boolean.TRUE.equals(jsonBool)) {
            return true;
        }
        Object raw = options.get("preferSettings");
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        // When this branch decides, intValue truncates, so 2 gives true while 0.5 becomes 0 and
        // gives false.
        if (raw instanceof Number) {
            return ((Number) raw).intValue() != 0;
        }
        // Any other value counts only if its text equals true ignoring case, e.g. "TRUE".
        return raw != null && "true".equalsIgnoreCase(String.valueOf(raw));
    }

    private static JSONObject result(boolean success, int code, String message) {
        JSONObject o = new JSONObject();
        o.put("success", success);
        o.put("code", code);
        o.put("message", message != null ? message : "");
        return o;
    }
}
