/*
 * Checks that PhPluginModule calls change the matching static fields on PhController: LED colour,
 * relay, white light, bar flags and a reboot counter. Every test starts with the LED, relay and
 * white light off.
 */
package com.example.sysplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.Host;
import com.peripheral.library.PhController;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PhPluginModule's controls reach the "ph" board (its stand-in PhController). */
@RunWith(RobolectricTestRunner.class)
public class PhPluginModuleTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own module bound to a new
     * Activity.
     */
    private final PhPluginModule module = Host.module(new PhPluginModule(), Host.activity());

    @Before
    public void boardOff() {
        // PhController's state is static and outlives a single test, so it is switched off before
        // each one.
        PhController.close_Led();
        PhController.relay_Control_Close();
        PhController.whiteLight_Control_Close(null);
    }

    @Test
    public void ledStripColoursAndOff() {
        module.led_setting("orange", true);
        assertEquals("orange", PhController.led);
        module.led_setting("green", true);
        assertEquals("green", PhController.led);
        module.led_setting("red", true);
        assertEquals("red", PhController.led);
        // With the second argument false, the colour is ignored and the LED reads "off".
        module.led_setting("green", false);
        assertEquals("off", PhController.led);
    }

    @Test
    public void whiteLightAndRelay() {
        module.whiteLight_Control(true);
        module.relay_Control(true);
        assertTrue(PhController.whiteLight && PhController.relay);
        module.whiteLight_Control(false);
        module.relay_Control(false);
        assertFalse(PhController.whiteLight || PhController.relay);
    }

    @Test
    public void barsAndPullDown() {
        // true hides the bars and blocks the pull-down, and false undoes each.
        module.navigationBar(true);
        module.statusBar(true);
        module.statusBarDrop(true);
        assertTrue(PhController.navigationBarHidden && PhController.statusBarHidden && PhController.statusBarDropBlocked);
        module.navigationBar(false);
        module.statusBar(false);
        module.statusBarDrop(false);
        assertFalse(PhController.navigationBarHidden || PhController.statusBarHidden || PhController.statusBarDropBlocked);
    }

    @Test
    public void rebootAndNothingWithoutAnActivity() {
        // rebootRequests is never reset, so the check is relative to its value before the call.
        int before = PhController.rebootRequests;
        module.reboot();
        assertEquals(before + 1, PhController.rebootRequests);

        // Bound to the Application rather than an Activity, these calls change nothing: the LED
        // stays "off", the relay stays off and the counter does not move.
        PhPluginModule noActivity = Host.module(new PhPluginModule(), RuntimeEnvironment.getApplication());
        noActivity.led_setting("red", true);
        noActivity.relay_Control(true);
        noActivity.reboot();
        assertEquals("off", PhController.led);
        assertFalse(PhController.relay);
        assertEquals(before + 1, PhController.rebootRequests);
    }

    @Test
    public void selfTestRunsOffTheUiThreadAndEndsWithEverythingOff() throws Exception {
        // text() must be annotated with uiThread false, and when it returns the board must be back
        // to all off.
        assertFalse(PhPluginModule.class.getMethod("text").getAnnotation(UniJSMethod.class).uiThread());
        module.text();
        assertEquals("off", PhController.led);
        assertFalse(PhController.relay || PhController.whiteLight);
    }
}
