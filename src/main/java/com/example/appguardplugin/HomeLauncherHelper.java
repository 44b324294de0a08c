/*
 * Checks whether this app is the device's home app and tries, in falling order, to let the user
 * make it so. Detection uses RoleManager's home role where the platform offers it and otherwise
 * the resolved HOME activity, with the result held in a static two-second cache. Requests go from
 * the role dialog to a list of settings screens to a system chooser. Each start passes through
 * startIntent, which launches from an Activity when one can be found by unwrapping the context,
 * and otherwise from the application context as a new task. Each attempt is reported as an
 * OpenResult naming the route taken.
 */
package com.example.appguardplugin;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

final class HomeLauncherHelper {

    private static final String TAG = "HomeLauncher";

    /**
     * cachedDefaultHomeAt starts at 0, so the first isDefaultHome call computes. The cache is
     * static and shared by all callers, whatever context they pass.
     */
    private static final long DEFAULT_HOME_CACHE_MS = 2000L;
    private static long cachedDefaultHomeAt = 0L;
    private static boolean cachedDefaultHome = false;

    /** The role dialog answers only a request for a result, which gives it a calling package. */
    private static final int REQUEST_ROLE_HOME = 1001;

    /**
     * Immutable outcome of one launch attempt; success only means the start call did not throw,
     * not that the user changed anything.
     */
    static final class OpenResult {
        final boolean success;
        final String method;
        final String message;

        OpenResult(boolean success, String method, String message) {
            this.success = success;
            this.method = method;
            this.message = message;
        }

        static OpenResult ok(String method) {
            return new OpenResult(true, method, "opened");
        }

        /**
         * An exception without a message reaches here as null and is reported as failed.
         */
        static OpenResult fail(String method, String message) {
            return new OpenResult(false, method, message != null ? message : "failed");
        }
    }

    private HomeLauncherHelper() {
    }

    static boolean isDefaultHome(Context context) {
        if (context == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Example: a refresh at 10000 ms serves calls up to 11999 from the cache, and a call at
        // 12000 computes again.
        if (now - cachedDefaultHomeAt < DEFAULT_HOME_CACHE_MS) {
            return cachedDefaultHome;
        }
        return refreshDefaultHomeCache(context);
    }

    /**
     * Bypasses the cache and leaves it unchanged.
     */
    static boolean isDefaultHomeNow(Context context) {
        if (context == null) {
            return false;
        }
        return computeDefaultHome(context);
    }

    static boolean refreshDefaultHomeCache(Context context) {
        boolean value = computeDefaultHome(context);
        cachedDefaultHome = value;
        cachedDefaultHomeAt = System.currentTimeMillis();
        return value;
    }

    private static boolean computeDefaultHome(Context context) {
        // On Android 10 and later the home role answers directly when the role exists. Otherwise
        // the default-only resolution of the HOME intent is compared with this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
            }
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // When no default home is chosen and several apps qualify, this normally resolves to the
        // system picker, whose package differs, so the result is false.
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri != null && ri.activityInfo != null) {
            return TextUtils.equals(context.getPackageName(), ri.activityInfo.packageName);
        }
        return false;
    }

    static boolean isHomeLauncherCandidate(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_ALL lifts the default-only narrowing, so any activity of this package with a home
        // filter counts, default or not.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PackageManager.MATCH_ALL
                : 0;
        List<ResolveInfo> list = pm.queryIntentActivities(intent, flags);
        if (list == null) {
            return false;
        }
        String pkg = context.getPackageName();
        for (ResolveInfo ri : list) {
            if (ri.activityInfo != null && TextUtils.equals(pkg, ri.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        Context current = context;
        // Follows getBaseContext until an Activity turns up; an application or service context
        // unwraps to a non-wrapper and gives null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        if (current instanceof Activity) {
            return (Activity) current;
        }
        return null;
    }

    static OpenResult requestSetDefaultHome(Context context, boolean preferSettings) {
        if (context == null) {
            return OpenResult.fail("none", "context is null");
        }
        // preferSettings skips the role dialog and the chooser, and a settings failure is returned
        // at once without other fallbacks.
        if (preferSettings) {
            if (openHomeSettings(context)) {
                return OpenResult.ok("settings");
            }
            return OpenResult.fail("settings", "cannot open home settings");
        }
        Activity activity = findActivity(context);
        // The role dialog is launched for a result and so needs an Activity. Without one, below
        // Android 10, or when the role is not available, control falls through to the settings
        // screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != null) {
            RoleManager roleManager = context.getApplicationContext().getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                // Already holding the role makes the dialog pointless, so settings open instead
                // and the method reads settings_already_home.
                if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    Log.i(TAG, "already holds ROLE_HOME, open settings");
                    if (openHomeSettings(context)) {
                        return OpenResult.ok("settings_already_home");
                    }
                    return OpenResult.fail("settings", "already default home");
                }
                Intent roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                OpenResult role = startIntent(activity, roleIntent, "role");
                if (role.success) {
                    return role;
                }
                // A failed role start is only logged; the settings list is tried next.
                Log.w(TAG, "ROLE_HOME intent failed: " + role.message);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.w(TAG, "skip ROLE_HOME: no Activity context");
        }
        if (openHomeSettings(context)) {
            return OpenResult.ok("settings");
        }
        // Last resort: a chooser over all HOME activities, launched through the same
        // Activity-or-new-task logic.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        Intent chooser = Intent.createChooser(home, "选择主屏幕应用");
        OpenResult chooserResult = startIntent(context, chooser, "chooser");
        if (chooserResult.success) {
            return chooserResult;
        }
        return OpenResult.fail("none", "cannot open home picker or settings");
    }

    static boolean openHomeSettings(Context context) {
        // Candidates are tried in order and the first that starts without an exception wins.
        // ACTION_SETTINGS comes last, so the main settings screen opens if none of the specific
        // screens can.
        Intent[] candidates = buildHomeSettingsIntents();
        for (Intent intent : candidates) {
            OpenResult r = startIntent(context, intent, "settings");
            if (r.success) {
                return true;
            }
            Log.w(TAG, "home settings candidate failed: " + r.message);
        }
        return false;
    }

    /**
     * Fresh intents are built each call, since startIntent adds FLAG_ACTIVITY_NEW_TASK to the very
     * intent it is given.
     */
    private static Intent[] buildHomeSettingsIntents() {
        return new Intent[]{
                new Intent("android.settings.HOME_SETTINGS"),
                new Intent(android.provider.Settings.ACTION_HOME_SETTINGS),
                explicitSettingsIntent("com.android.settings", "com.android.settings.Settings$HomeSettingsActivity"),
                explicitSettingsIntent("com.android.settings", "com.android.settings.applications.ManageApplicationsActivity"),
                new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                new Intent(android.provider.Settings.ACTION_SETTINGS)
        };
    }

    /**
     * If the named component does not exist the start throws, startIntent catches it, and
     * openHomeSettings moves on to the next candidate.
     */
    private static Intent explicitSettingsIntent(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        return intent;
    }

    private static OpenResult startIntent(Context context, Intent intent, String method) {
        if (intent == null) {
            return OpenResult.fail(method, "intent is null");
        }
        Activity activity = findActivity(context);
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the application-context path gets that flag on the caller's intent.
        Context launchContext = activity != null ? activity : context.getApplicationContext();
        try {
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (activity != null) {
                // -1 is a plain start, as startActivity does.
                activity.startActivityForResult(intent, "role".equals(method) ? REQUEST_ROLE_HOME : -1);
            } else {
                launchContext.startActivity(intent);
            }
            Log.i(TAG, "startActivity ok method=" + method + " ctx=" + launchContext.getClass().getSimpleName());
            return OpenResult.ok(method);
        } catch (Exception e) {
            Log.e(TAG, "startActivity failed method=" + method, e);
            return OpenResult.fail(method, e.getMessage());
        }
    }
}
