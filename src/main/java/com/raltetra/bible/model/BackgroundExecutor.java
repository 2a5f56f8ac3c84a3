/*
 * Runs tasks on one shared cached thread pool, which creates threads as needed and reuses idle
 * ones.
 */
package com.raltetra.bible.model;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {

    static final Executor executor = Executors.newCachedThreadPool();

    public static void runInBackground(final Runnable runner) {
        executor.execute(runner);
    }

}
