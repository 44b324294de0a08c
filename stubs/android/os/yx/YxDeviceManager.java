package android.os.yx;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.zip.ZipFile;

/**
 * Stand-in for the "yx" board's vendor framework (a device, not here). Model and serial come from
 * android.os.Build, the IP address from this machine's interfaces; the navigation bar and reboot
 * keep state and log. silentInstallApk checks that the file is a readable APK (zip) archive and
 * reports the outcome to the listener from another thread.
 */
public class YxDeviceManager {
    private static final String TAG = "YxDeviceManager";
    private static YxDeviceManager instance;

    public volatile boolean navBarShown = true;
    public volatile int rebootRequests;

    private YxDeviceManager() {
    }

    public static synchronized YxDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new YxDeviceManager();
        }
        return instance;
    }

    public String getAndroidModle() {
        return Build.MODEL;
    }

    public String getSerialno() {
        return Build.SERIAL;
    }

    /** The first IPv4 address of an interface that is not loopback, or "" when there is none. */
    public String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getIpAddress", e);
        }
        return "";
    }

    public void setNavBarNew(boolean show) {
        navBarShown = show;
        Log.i(TAG, "navigation bar " + (show ? "shown" : "hidden"));
    }

    public void rebootNow() {
        rebootRequests++;
        Log.i(TAG, "reboot requested");
    }

    public boolean silentInstallApk(IYxInstallListener listener, String apkPath, boolean autostart) {
        new Thread(() -> {
            int value;
            try (ZipFile apk = new ZipFile(apkPath)) {
                value = apk.size() > 0 ? 100 : -2;
            } catch (IOException e) {
                value = -1;
            }
            Log.i(TAG, "silentInstallApk " + apkPath + " autostart=" + autostart + " -> " + value);
            try {
                listener.onNewValue(value);
            } catch (Exception e) {
                Log.w(TAG, "listener", e);
            }
        }).start();
        return true;
    }

    public void silentInstallApk(String apkPath, boolean autostart) {
        Log.i(TAG, "silentInstallApk broadcast " + apkPath + " autostart=" + autostart);
    }
}
