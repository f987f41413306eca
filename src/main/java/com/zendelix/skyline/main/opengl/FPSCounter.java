package com.zendelix.skyline.main.opengl;

import android.util.Log;

import com.zendelix.skyline.debugsettings.DebugSettings;

/**
 * Counts frames and, when the debug setting asks for it, logs the frames per second under its name
 * once a second.
 */
public class FPSCounter {

    private final String name;
    private long windowStart = -1;
    private int frames = 0;
    private double fps = 0;

    public FPSCounter(String name) {
        this.name = name;
    }

    public synchronized void logFrame() {
        long now = System.nanoTime();
        if (windowStart < 0) {
            windowStart = now;
        }
        frames++;
        long elapsed = now - windowStart;
        if (elapsed >= 1000000000L) {
            fps = frames * 1e9 / elapsed;
            frames = 0;
            windowStart = now;
            if (DebugSettings.getInstance().getVEFPSCounter()) {
                Log.d("FPSCounter", name + ": " + Math.round(fps) + " fps");
            }
        }
    }
}
