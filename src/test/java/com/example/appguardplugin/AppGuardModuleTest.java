/*
 * Tests AppGuardModule bound to a Robolectric Activity through Host. Whether this app is a home
 * launcher is controlled by adding or clearing a HOME intent filter on that Activity. Role
 * availability comes from ShadowRoleManager. Results are read as the first JSONObject each
 * callback receives.
 */
package com.example.appguardplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;
import com.example.Host;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;

@RunWith(RobolectricTestRunner.class)
public class AppGuardModuleTest {
    private Activity activity;
    private AppGuardModule module;

    @Before
    public void setUp() throws Exception {
        // Resets HomeLauncherHelper's static cache timestamp by reflection, so an answer cached
        // during an earlier test is not reused here.
        Field cachedAt = HomeLauncherHelper.class.getDeclaredField("cachedDefaultHomeAt");
        cachedAt.setAccessible(true);
        cachedAt.setLong(null, 0L);
        activity = Host.activity();
        module = Host.module(new AppGuardModule(), activity);
    }

    /**
     * Passing false clears every filter, so the Activity stops being a home candidate.
     */
    private void declareHome(boolean home) {
        ComponentName cn = activity.getComponentName();
        if (home) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cn, filter);
        } else {
            shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(cn);
        }
    }

    private JSONObject isDefaultHome(AppGuardModule m) {
        Host.Callback cb = new Host.Callback();
        m.isDefaultHome(cb);
        return (JSONObject) cb.next();
    }

    /**
     * preferSettings is passed as given (boolean, number, string or null) to exercise how the
     * module reads it. Only the chosen "method" string is returned.
     */
    private String method(Object preferSettings) {
        JSONObject options = new JSONObject();
        options.put("preferSettings", preferSettings);
        Host.Callback cb = new Host.Callback();
        module.requestSetDefaultHome(options, cb);
        return ((JSONObject) cb.next()).getString("method");
    }

    @Test
    public void isDefaultHomeWhenThisAppIsTheOnlyHome() {
        declareHome(true);
        JSONObject r = isDefaultHome(module);
        assertEquals(0, r.getIntValue("code"));
        assertEquals(true, r.get("isDefaultHome"));
        assertEquals(true, r.get("isHomeLauncherCandidate"));
    }

    @Test
    public void isDefaultHomeRulesAndCache() throws Exception {
        // A module without a context answers with code -1.
        assertEquals(-1, isDefaultHome(Host.module(new AppGuardModule(), null)).getIntValue("code"));
        JSONObject none = isDefaultHome(module);
        assertEquals(false, none.get("isDefaultHome"));
        assertEquals(false, none.get("isHomeLauncherCandidate"));

        // The filter is now declared, but the next answer is still false because the earlier
        // result is cached. After 2 s the cache must have expired, and a fresh lookup gives true.
        declareHome(true);
        assertEquals(false, isDefaultHome(module).get("isDefaultHome"));
        Thread.sleep(2000);
        assertEquals(true, isDefaultHome(module).get("isDefaultHome"));
    }

    @Test
    public void requestSetDefaultHomePicksRoleOrSettings() {
        RoleManager roles = activity.getSystemService(RoleManager.class);
        ShadowRoleManager shadowRoles = shadowOf(roles);
        // ROLE_HOME is available but not yet held, so the role request is possible.
        shadowRoles.addAvailableRole(RoleManager.ROLE_HOME);
        // true, 2 and "TRUE" select settings, while 0.5, false and null select the role dialog.
        assertEquals("settings", method(true));
        assertEquals("settings", method(2));
        assertEquals("settings", method("TRUE"));
        assertEquals("role", method(0.5));
        assertEquals("role", method(false));
        assertEquals("role", method(null));
        // The role path starts the request-role intent for a result, with a non-negative request
        // code.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, dialog.intent.getAction());
        assertTrue(dialog.requestCode >= 0);

        // Once this app holds the home role, even preferSettings false answers
        // settings_already_home.
        shadowRoles.addHeldRole(RoleManager.ROLE_HOME);
        assertEquals("settings_already_home", method(false));
    }

    @Test
    public void openHomeSettingsOpensTheFirstScreenThatStarts() {
        Host.Callback cb = new Host.Callback();
        module.openHomeSettings(cb);
        assertEquals(0, ((JSONObject) cb.next()).getIntValue("code"));
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
