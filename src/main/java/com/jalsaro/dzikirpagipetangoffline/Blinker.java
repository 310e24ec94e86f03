package com.jalsaro.dzikirpagipetangoffline;

import android.os.Handler;

/**
 * Runs a toggle every intervalMillis while running is set. The owner starts it by posting task
 * and setting running, and stops it by removing task from handler and clearing running.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    volatile boolean running;
    final Runnable task;

    public Blinker(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
