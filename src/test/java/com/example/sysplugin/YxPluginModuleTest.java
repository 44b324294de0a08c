/*
 * Robolectric tests for YxPluginModule running over the YxDeviceManager stub. They cover the sum,
 * device-info getters that need an Activity, navigation-bar and reboot state, and the door and LED
 * calls, which log an error here.
 */
package com.example.sysplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.yx.YxDeviceManager;

import com.example.Host;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YxPluginModuleTest {
    private final Activity activity = Host.activity();
    private final YxPluginModule module = Host.module(new YxPluginModule(), activity);

    @Test
    public void addSums() {
        assertEquals(5, module.add(2, 3));
    }

    @Test
    public void deviceInfoNeedsAnActivity() throws Exception {
        // With an activity, the getters pass through the stub's Build values, and the IP must be a
        // non-loopback address of this machine.
        assertEquals(Build.MODEL, module.getAndroidModle());
        assertEquals(Build.SERIAL, module.getSerialno());
        InetAddress ip = InetAddress.getByName(module.getIpAddress());
        assertFalse(ip.isLoopbackAddress());

        // Bound to the Application context, every getter returns the same fixed string instead.
        YxPluginModule noActivity = Host.module(new YxPluginModule(), RuntimeEnvironment.getApplication());
        assertEquals("无权限", noActivity.getAndroidModle());
        assertEquals("无权限", noActivity.getSerialno());
        assertEquals("无权限", noActivity.getIpAddress());
    }

    @Test
    public void navigationBarAndReboot() {
        // getInstance returns the one static instance, so this reads the state that the module's
        // calls set.
        YxDeviceManager yx = YxDeviceManager.getInstance(activity);
        module.setNavBarNew(false);
        assertFalse(yx.navBarShown);
        module.setNavBarNew(true);
        assertTrue(yx.navBarShown);
        // Counted from the current value, because the static instance keeps counts from earlier
        // tests.
        int before = yx.rebootRequests;
        module.rebootNow();
        assertEquals(before + 1, yx.rebootRequests);
    }

    @Test
    public void doorAndLedWithoutGpioLogFoundError() {
        module.setDoor("开");
        module.setLed("io20");
        module.startActivity();
        // Each of the three calls must log found error exactly once under this tag.
        long errors = ShadowLog.getLogsForTag("m5612").stream().filter(l -> l.msg.equals("found error")).count();
        assertEquals(3, errors);
    }
}
