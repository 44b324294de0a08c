package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/** Makes a module as the host does, and records what a callback receives. */
public final class Host {
    private Host() {
    }

    public static <T extends UniModule> T module(T module, Context context) {
        module.mUniSDKInstance = context != null ? new UniSDKInstance(context) : null;
        return module;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets the main looper run for ms, so that callbacks posted from other threads arrive. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public static final class Callback implements UniJSCallback {
        public final List<Object> got = new CopyOnWriteArrayList<>();
        private int read;

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /** The next value not yet read, waiting up to 10 s for it. */
        public Object next() {
            long end = System.currentTimeMillis() + 10000;
            while (got.size() <= read && System.currentTimeMillis() < end) {
                idle(10);
            }
            if (got.size() <= read) {
                throw new AssertionError("no callback after " + got);
            }
            return got.get(read++);
        }
    }
}
