/*
 * Robolectric tests for the system module. initWithContext is expected to succeed only when the
 * module is bound to an Activity. Other tests cover static readers for the Wi-Fi and Ethernet IPv4
 * addresses and for Build fields, the status-bar flag and the click sound. Network state is fed in
 * through Robolectric shadows of WifiManager and ConnectivityManager after init, and Build values
 * through ShadowBuild. The click-sound test reads ClickSoundHelper's static soundPool by
 * reflection to drive loading and check release.
 */
package com.example.sysplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.example.Host;
import com.example.complugin.R;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemModuleTest {
    private final Activity activity = Host.activity();
    private final system module = Host.module(new system(), activity);

    /**
     * Runs initWithContext and returns the string the callback received, SUCCESS or ERROR.
     */
    private String init(system m) {
        Host.Callback cb = new Host.Callback();
        m.initWithContext(cb);
        return (String) cb.next();
    }

    @Test
    public void initWithContextNeedsAnActivity() {
        // Both an Application context and a null context must fail.
        assertEquals("ERROR", init(Host.module(new system(), RuntimeEnvironment.getApplication())));
        assertEquals("ERROR", init(Host.module(new system(), null)));
        assertEquals("SUCCESS", init(module));
    }

    @Test
    public void wifiToggleAndAddress() throws Exception {
        // The network tests call init before using the static getters, so the module has its
        // activity by then.
        init(module);
        boolean on = module.getWifiEnabled();
        // The no-argument setter is expected to flip whatever state it finds.
        module.setWifiEnabled();
        assertEquals(!on, module.getWifiEnabled());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.15"));
        shadowOf(wifi).setConnectionInfo(info);
        // With Wi-Fi on, the address comes from the connection info as dotted IPv4 text.
        assertEquals("192.0.2.15", system.getWifiIpAddress());
        wifi.setWifiEnabled(false);
        // Turning Wi-Fi off must give an empty result, even though the connection info still holds
        // the address.
        assertEquals("", system.getWifiIpAddress());
    }

    @Test
    public void ethernetAddress() throws Exception {
        init(module);
        // With no Ethernet network registered yet, the result is empty.
        assertEquals("", system.getEthernetIpAddress());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network eth = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(eth, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties lp = new LinkProperties();
        // The IPv6 address is added first, so expecting the IPv4 one shows the getter skips
        // non-IPv4 addresses rather than taking the first entry.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::7"), 64));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.20"), 24));
        shadowOf(cm).setLinkProperties(eth, lp);
        assertEquals("192.0.2.20", system.getEthernetIpAddress());
    }

    @Test
    public void deviceInfo() {
        ShadowBuild.setSerial("SN-0042");
        ShadowBuild.setModel("PH-10");
        ShadowBuild.setManufacturer("rockchip");
        ShadowBuild.setVersionRelease("11");
        assertEquals("rockchip", system.getManufacturer());
        assertEquals("PH-10", system.getModel());
        assertEquals("11", system.getVersion());
        assertEquals(Build.VERSION.SDK_INT, system.getSdk());
        // The permission is granted only before the serial is read; the other Build fields are
        // read without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("SN-0042", system.getSerial());
    }

    @Test
    public void statusBarFollowsSetStaBar() {
        // The status bar must start out visible, and getStaBarVisible then reports the last value
        // passed to setStaBar.
        assertTrue(module.getStaBarVisible());
        module.setStaBar(false);
        assertFalse(module.getStaBarVisible());
        module.setStaBar(true);
        assertTrue(module.getStaBarVisible());
    }

    @Test
    public void clickSoundPlaysOnceLoadedAndIsReleased() throws Exception {
        // soundPool is a private static field, read by reflection after playClickSound has filled
        // it.
        Field pool = ClickSoundHelper.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        module.playClickSound();
        SoundPool soundPool = (SoundPool) pool.get(null);
        // Nothing plays until loading is reported complete; notifyResourceLoaded then triggers the
        // play.
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.click_sound));
        shadowOf(soundPool).notifyResourceLoaded(R.raw.click_sound, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.click_sound));
        module.destroyClickSound();
        // destroyClickSound must leave the static field null.
        assertNull(pool.get(null));
    }
}
