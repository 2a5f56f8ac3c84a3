package com.raltetra.bible.model;

import android.os.Handler;
import android.os.Looper;

public abstract class UiThreads {

    /**
     * Posts to the main looper, so the runner is queued even when the caller is already on the
     * main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUi(final Runnable runner) {
        handler.post(runner);
    }

}
