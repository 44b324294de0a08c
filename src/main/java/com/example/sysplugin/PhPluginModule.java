/*
 * Forwards JS calls to PhController for device hardware and system UI control: LED strip colours,
 * relay, built-in white light, navigation bar, status bar, status-bar pull-down and reboot. Each
 * of these controls acts only when the uni-app instance's context is an Activity and otherwise
 * does nothing, without reporting anything back. For the boolean toggles, true selects the first
 * branch: open, on, hide or disable. text runs a fixed timed test sequence of these controls on a
 * background thread. silentInstallApk passes installation to VendorSilentInstallHelper and, unlike
 * the others, needs only a non-null context.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.util.Log;

import com.peripheral.library.PhController;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Objects;

public class PhPluginModule extends UniModule {
    private static final String TAG = "PhPlugin";

    @UniJSMethod(uiThread = true)
    public void startActivity() {

    }


    @UniJSMethod(uiThread = false)
    public void text() throws InterruptedException {
        boolean flag = true;
        int time = 2000;
        Log.d("m5612", String.valueOf(flag));
        // Steps through the LED colours in the order white, orange, green, red, with a 2-second
        // pause after each.
        led_setting("white", flag);
        Thread.sleep(time);

        led_setting("orange", flag);

        Thread.sleep(time);
        led_setting("green", flag);

        Thread.sleep(time);
        led_setting("red", flag);
        // Relay and white light are switched on together with the red LED, then after the last
        // pause all three are turned off.
        relay_Control(flag);
        whiteLight_Control(flag);
        Thread.sleep(time);
        relay_Control(false);
        whiteLight_Control(false);
        // An empty colour still turns the LEDs off, because with status false the colour is never
        // looked at.
        led_setting("", false);

    }


    @UniJSMethod(uiThread = true)
    public void whiteLight_Control(boolean status) {//内置白光控制
        // Every control method repeats this guard; with no instance, or a context that is not an
        // Activity, the call has no effect.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                PhController.whiteLight_Control_Open(mUniSDKInstance.getContext());
            } else {
                PhController.whiteLight_Control_Close(mUniSDKInstance.getContext());
            }
        }
    }

    /**
     * 灯条控制
     *
     * @param color  颜色
     * @param status 开关
     */
    @UniJSMethod(uiThread = true)
    public void led_setting(String color, boolean status) {

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                // Objects.equals tolerates a null colour; with status true, any colour other than
                // orange, green or red turns nothing on.
                if (Objects.equals(color, "orange")) {
                    PhController.orange_Led_Open();
                } else if (Objects.equals(color, "green")) {
                    PhController.green_Led_Open();
                } else if (Objects.equals(color, "red")) {
                    PhController.red_Led_Open();
                }
            } else {
                // Turns off the LED strip whatever colour was passed.
                PhController.close_Led();
            }

        }
    }

    @UniJSMethod(uiThread = true)
    public void relay_Control(boolean status) {//继电器控制

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                PhController.relay_Control_Open();
            } else {
                PhController.relay_Control_Close();
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void navigationBar(boolean status) {//显示隐藏导航栏

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                // The flag is inverted relative to showing: true hides the navigation bar and
                // false shows it, and statusBar behaves the same way.
                PhController.hideNavigationBar(mUniSDKInstance.getContext());
            } else {
                PhController.showNavigationBar(mUniSDKInstance.getContext());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void statusBar(boolean status) {//显示隐藏状态栏

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                PhController.hideStatusBar(mUniSDKInstance.getContext());
            } else {
                PhController.showStatusBar(mUniSDKInstance.getContext());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void statusBarDrop(boolean status) {//禁止/启用顶部下拉栏

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            if (status) {
                // true blocks the status-bar pull-down and false allows it again.
                PhController.nocanStatusBarDrop(mUniSDKInstance.getContext());
            } else {
                PhController.canStatusBarDrop(mUniSDKInstance.getContext());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void reboot() {//重启

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PhController.reboot(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod(uiThread = true)
    public void silentInstallApk(String apkUrlOrPath, boolean autostart, String launchPackage, UniJSCallback cb) {//静默安装 APK

        // Reports failure with code -2 and "no context" instead of calling the helper with a
        // missing context.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            VendorSilentInstallHelper.reply(cb, false, -2, "no context");
            return;
        }
        VendorSilentInstallHelper.install(mUniSDKInstance.getContext(), apkUrlOrPath, autostart, launchPackage, cb);
    }
}
