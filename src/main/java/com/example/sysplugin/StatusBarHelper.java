package com.example.sysplugin;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hides or shows the status bar of an Activity's window through FLAG_FULLSCREEN, and reads the
 * window's current state back.
 */
final class StatusBarHelper {

    private StatusBarHelper() {
    }

    static void applyStatusBar(Activity activity, boolean visible) {
        Window window = activity.getWindow();
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    static boolean isStatusBarVisible(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }
}
