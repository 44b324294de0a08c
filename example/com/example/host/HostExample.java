/*
 * Runs a calls file against uni-app modules inside a Robolectric Activity that is registered as a
 * home launcher. Each non-blank, non-comment line is echoed with "> ". A `wait` line pumps the
 * main looper. Any other line creates its module class on first use, or reuses it, and calls the
 * named method by reflection, then pumps the looper once so posted callbacks print as "< " lines.
 * After the last line every module gets onActivityDestroy, in first-use order.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the uni-app host's part for a calls file (-Dcalls=FILE): one module instance per class for
 * the whole file, each bound to a kiosk Activity; each line `<module class> <method> <JSON array>`
 * calls that @UniJSMethod, `wait <ms>` lets the main looper run. -Dmanufacturer sets
 * Build.MANUFACTURER for the install routes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Sends Log output to stdout, so module logs appear between the "> " and "< " lines.
        ShadowLog.stream = System.out;
        String manufacturer = System.getProperty("manufacturer");
        // When the property is unset or empty, Robolectric's default manufacturer stays in place.
        if (manufacturer != null && !manufacturer.isEmpty()) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        // setup() drives the Activity through its lifecycle to resumed, so modules see a running
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName home = activity.getComponentName();
        // MAIN with HOME, DEFAULT and LAUNCHER lets package-manager queries for home or launcher
        // activities resolve to this Activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component is registered before its filter so the filter has an activity to attach
        // to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(home, filter);

        // Keyed by the class name exactly as written in the file. Insertion order fixes the
        // teardown order at the end.
        Map<String, UniModule> modules = new LinkedHashMap<>();
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            // Skipped lines are not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps a JSON array that contains spaces whole. For example, `a.B send
            // ["x y", 1]` splits into a.B, send and `["x y", 1]`. A line with a single word other
            // than wait has no parts[1] and ends the run with an exception.
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait")) {
                idle(Long.parseLong(parts[1]));
                continue;
            }
            UniModule module = modules.get(parts[0]);
            if (module == null) {
                // The class needs a no-arg constructor. The instance is kept, so state such as an
                // open port or connection carries over to later lines.
                module = (UniModule) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = new UniSDKInstance(activity);
                modules.put(parts[0], module);
            }
            // With no array, every non-callback parameter receives null.
            call(module, parts[1], parts.length > 2 ? JSON.parseArray(parts[2]) : new JSONArray());
            // Even with 0 ms, one looper pass and a 10 ms sleep still run.
            idle(0);
        }
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
    }

    /**
     * getMethods also finds inherited public methods. If several overloads carry the annotation,
     * the first one getMethods returns is used, and that order is not fixed.
     */
    private static void call(UniModule module, String name, JSONArray args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getAnnotation(UniJSMethod.class) == null) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            // Array items are used left to right, and only by non-callback parameters. For
            // (String, int, UniJSCallback) with ["/dev/ttyS1", 9600], the parameters get the path,
            // 9600 and a printer. Extra items are ignored. A missing item becomes null, which
            // makes invoke throw when the parameter is primitive.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = printer(name);
                } else {
                    values[i] = next < args.size() ? args.getObject(next, types[i]) : null;
                    next++;
                }
            }
            // An exception from the module method comes back wrapped in InvocationTargetException
            // and ends the run.
            Object result = m.invoke(module, values);
            // Void methods report only through their callbacks.
            if (m.getReturnType() != void.class) {
                System.out.println("< " + name + " returned " + JSON.toJSONString(result));
            }
            return;
        }
        // An unknown name is reported, and the run goes on with the next line.
        System.out.println("< no @UniJSMethod " + name + " in " + module.getClass().getName());
    }

    /**
     * The printer keeps no state, so one callback may print any number of times through either
     * method.
     */
    private static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("< " + name + " invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("< " + name + " invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /**
     * The do-while gives at least one looper pass. Passes then repeat every 10 ms until ms have
     * elapsed, so work posted from other threads gets to run.
     */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
