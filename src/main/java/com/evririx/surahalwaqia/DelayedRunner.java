package com.evririx.surahalwaqia;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds on the main thread while running is set. The caller posts
 * runnable once and sets running; cancel stops the repeats.
 */
public class DelayedRunner {
    boolean running;
    /**
     * A Handler made without a looper binds to the looper of the thread that constructs it.
     */
    final Handler handler = new Handler();
    final long delay = 500L;
    final Runnable runnable;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // A post that comes due while running is false does nothing and is not posted
                // again, so set running before the first post.
                if (running) {
                    task.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
