package com.mivorio.dev230101.app214381;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms while started. The first run comes one period
 * after start().
 */
public class PeriodicTask {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // the task may have stopped us
                if (running) {
                    handler.postDelayed(this, PERIOD_MS);
                }
            }
        }
    };

    public PeriodicTask(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }
}
