/*
 * Each static method only writes one public volatile field and logs, so a caller can read back the
 * last LED colour, the light, relay and bar flags, or the count of reboot calls; the Context
 * arguments are never used.
 */
package com.peripheral.library;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the "ph" board's vendor library (a device, not here): it keeps the state that each
 * call would set on the board and logs every change.
 */
public final class PhController {
    private static final String TAG = "PhController";

    /** "orange", "green", "red" or "off". */
    public static volatile String led = "off";
    public static volatile boolean whiteLight;
    public static volatile boolean relay;
    public static volatile boolean navigationBarHidden;
    public static volatile boolean statusBarHidden;
    public static volatile boolean statusBarDropBlocked;
    public static volatile int rebootRequests;

    private PhController() {
    }

    private static void log(String what) {
        Log.i(TAG, what);
    }

    public static void orange_Led_Open() {
        led = "orange";
        log("led strip orange");
    }

    public static void green_Led_Open() {
        led = "green";
        log("led strip green");
    }

    public static void red_Led_Open() {
        led = "red";
        log("led strip red");
    }

    public static void close_Led() {
        led = "off";
        log("led strip off");
    }

    public static void whiteLight_Control_Open(Context context) {
        whiteLight = true;
        log("white light on");
    }

    public static void whiteLight_Control_Close(Context context) {
        whiteLight = false;
        log("white light off");
    }

    public static void relay_Control_Open() {
        relay = true;
        log("relay on");
    }

    public static void relay_Control_Close() {
        relay = false;
        log("relay off");
    }

    public static void hideNavigationBar(Context context) {
        navigationBarHidden = true;
        log("navigation bar hidden");
    }

    public static void showNavigationBar(Context context) {
        navigationBarHidden = false;
        log("navigation bar shown");
    }

    public static void hideStatusBar(Context context) {
        statusBarHidden = true;
        log("status bar hidden");
    }

    public static void showStatusBar(Context context) {
        statusBarHidden = false;
        log("status bar shown");
    }

    public static void nocanStatusBarDrop(Context context) {
        statusBarDropBlocked = true;
        log("status bar pull-down blocked");
    }

    public static void canStatusBarDrop(Context context) {
        statusBarDropBlocked = false;
        log("status bar pull-down allowed");
    }

    public static void reboot(Context context) {
        rebootRequests++;
        log("reboot requested");
    }
}
