/*
 * Plays a single click sound through one static SoundPool that is built and loaded on the first
 * play. Loading is asynchronous, so a play that arrives before loading finishes, or whose play
 * call returns 0, sets pendingPlay, and the load-complete listener plays it once loading succeeds.
 * release frees the pool and clears every flag, so the next play builds and loads everything
 * again.
 */
package com.example.sysplugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import com.example.complugin.R;

/**
 * 点击音：有 Context 即可随时 {@link #play(Context)}。
 * SoundPool 异步加载完成后会自动补播（首次调用时常处于未加载完成状态）。
 */
public final class ClickSoundHelper {
    private static final String TAG = "ClickSound";

    /**
     * Static state shared by all callers; loaded and pendingPlay are volatile because both play
     * and the load-complete listener write them.
     */
    private static SoundPool soundPool;
    private static int soundId;
    private static volatile boolean loaded;
    private static volatile boolean pendingPlay;

    /** 应用级 Context，由 play 赋值 */
    private static Context appContext;

    private ClickSoundHelper() {}

    public static void play(Context context) {
        if (context != null) {
            // Only the application context is kept, so no Activity is held by this static field; a
            // later play(null) reuses the stored one.
            appContext = context.getApplicationContext();
        }
        if (appContext == null) {
            // With no context ever supplied there is nothing to load the raw resource from, so the
            // call is dropped silently and not queued.
            return;
        }
        ensurePool();
        playIfReady();
    }

    private static void playIfReady() {
        // soundId stays 0 until load returns an id, so this check also fails after release or when
        // ensurePool threw.
        if (loaded && soundId > 0 && soundPool != null) {
            int streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
            // SoundPool.play returns 0 on failure, in which case control falls through and the
            // play is queued instead of lost.
            if (streamId != 0) {
                pendingPlay = false;
                Log.d(TAG, "play click_sound ok streamId=" + streamId);
                return;
            }
            Log.w(TAG, "SoundPool.play returned 0");
        }
        pendingPlay = true;
        Log.d(TAG, "click_sound not ready, queued pendingPlay");
    }

    private static void ensurePool() {
        if (soundPool != null) {
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(attrs)
                    .build();
            soundPool.setOnLoadCompleteListener((sp, sid, status) -> {
                // A status of 0 means the sample loaded; a nonzero status leaves loaded false and
                // any queued play waiting.
                loaded = (status == 0);
                Log.d(TAG, "onLoadComplete soundId=" + sid + " status=" + status);
                if (loaded && pendingPlay) {
                    playIfReady();
                }
            });
            // load returns the sample id at once, before loading completes, which is why
            // playIfReady also checks loaded.
            soundId = soundPool.load(appContext, R.raw.click_sound, 1);
            Log.d(TAG, "loading raw click_sound id=" + soundId);
        } catch (Throwable t) {
            // Errors are only logged; playIfReady will then keep setting pendingPlay on each call.
            Log.w(TAG, "ensurePool failed", t);
        }
    }

    public static void release() {
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Throwable ignored) {
            }
            soundPool = null;
        }
        // Resetting soundId and the flags together keeps a stale id from being played on a pool
        // built later.
        soundId = 0;
        loaded = false;
        pendingPlay = false;
    }
}
