/*
 * Exposes device information and settings to uni-app scripts: Wi-Fi state and toggle, Wi-Fi and
 * Ethernet IPv4 addresses, build properties, status bar visibility and a click sound. The Wi-Fi
 * and Ethernet methods read a static application context that only initWithContext sets, so it
 * must have replied "SUCCESS" before they are called. Status bar and sound work is handed to
 * StatusBarHelper and ClickSoundHelper using the page's current context.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.Inet4Address;
import java.net.InetAddress;

public class system extends UniModule {
    /**
     * Static so the static methods can use it and it outlives the module instance. It holds the
     * application context, not the Activity itself.
     */
    private static Context appContext;
    @UniJSMethod(uiThread = true)
    public void initWithContext(UniJSCallback callback) {
        // Only an Activity context is accepted. The reply is the plain string "SUCCESS" or
        // "ERROR", not a JSON object.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            appContext = mUniSDKInstance.getContext().getApplicationContext();
            callback.invoke("SUCCESS");
        } else {
            callback.invoke("ERROR");
        }
    }

    /**获取WIFI状态
     * @return true已打开，否则未打开
     */
    @UniJSMethod(uiThread = false)
    public boolean getWifiEnabled(){
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**打开或关闭WIFI
     *
     */
    @UniJSMethod(uiThread = true)
    public void setWifiEnabled(){
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Sets the opposite of the current state, so two calls in a row restore the original
        // state.
        wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
    }

    /**获取WIFIIp地址
     * @return ip地址
     */
    @UniJSMethod(uiThread = false)
    public static String getWifiIpAddress(){
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return String.format("%d.%d.%d.%d", (ipAddress&0xff),(ipAddress>>8&0xff),(ipAddress>>16&0xff),
                    (ipAddress>>24 &0xff));
        }
        return "";
    }

    /**获取以太网IP地址
     * @return ip地址
     */
    @UniJSMethod(uiThread = false)
    public static String getEthernetIpAddress() {
        Network ethNetwork = getFirstEthernet(appContext);
        if (ethNetwork == null) return "";
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns the first IPv4 address of the first Ethernet network and skips IPv6 addresses.
        // It returns an empty string when there is no such network or address.
        LinkProperties lp = cm.getLinkProperties(ethNetwork);
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return "";
    }

    private static Network getFirstEthernet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns the first network, in getAllNetworks order, whose type is Ethernet, or null when
        // there is none.
        for (Network net : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(net);
            if (info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return net;
            }
        }
        return null;
    }
    /**获取设备序列号
     * @return 序列号
     */
    @UniJSMethod(uiThread = false)
    public static String getSerial(){
        try {
            String serial = "";
            // The serial is read only on API 26 and above, and an empty string is returned below
            // that. Any exception, such as a SecurityException when the phone-state permission is
            // missing, is logged and also yields an empty string.
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                serial = android.os.Build.getSerial();
            }
            return serial;
        } catch (Exception e) {
            Log.e("YxDeviceManager", "Error setStaBar :" + e);
        }
        return "";
    }

    /**获取设备型号
     * @return 设备型号
     */
    @UniJSMethod(uiThread = false)
    public static String getModel(){
        return android.os.Build.MODEL;
    }

    /**获取设备商家
     * @return 设备商家
     */
    @UniJSMethod(uiThread = false)
    public static String getManufacturer(){
        return android.os.Build.MANUFACTURER;
    }

    /**获取系统版本
     * @return 系统版本
     */
    @UniJSMethod(uiThread = false)
    public static String getVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**获取系统SDK版本
     * @return 系统SDK版本号
     */
    @UniJSMethod(uiThread = false)
    public static int getSdk(){
        return android.os.Build.VERSION.SDK_INT;
    }

    /**设置系统状态栏可见性
     *
     * @param flag 可见性
     */
    @UniJSMethod(uiThread = true)
    public void setStaBar(boolean flag){
        // Does nothing when the page context is not an Activity.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            StatusBarHelper.applyStatusBar((Activity) mUniSDKInstance.getContext(),flag);
        }
    }

    /**获取系统状态栏可见性
     *
     * @return true可见 false隐藏
     */
    @UniJSMethod(uiThread = false)
    public boolean getStaBarVisible(){
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return StatusBarHelper.isStatusBarVisible((Activity) mUniSDKInstance.getContext());
        }
        // Reports visible when there is no Activity to inspect.
        return true;
    }

    /**播放点击音效
     */
    @UniJSMethod(uiThread = true)
    public void playClickSound(){
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            ClickSoundHelper.play(mUniSDKInstance.getContext());
        }
    }

    /**释放点击音效播放器
     */
    @UniJSMethod(uiThread = true)
    public void destroyClickSound(){
        ClickSoundHelper.release();
    }
}
