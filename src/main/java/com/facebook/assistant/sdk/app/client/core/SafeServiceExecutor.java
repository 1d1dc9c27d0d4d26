/*
 * Holds runnables until it is marked ready. setReady(true) then runs the queued ones on its own
 * thread, in submission order. While ready, safeExecute runs each task at once on the caller's
 * thread.
 */
package com.facebook.assistant.sdk.app.client.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SafeServiceExecutor {

    private final List<Runnable> mPendingTasks = new ArrayList<>();
    private final Object lock = new Object();
    private final AtomicBoolean mIsReady = new AtomicBoolean(false);

    public void setReady(boolean ready) {
        mIsReady.set(ready);
        if (ready) {
            final List<Runnable> tasksToRun;

            // The queue is copied and cleared under the lock but run outside it, so other threads
            // calling safeExecute are not blocked while tasks run.
            synchronized (lock) {
                tasksToRun = new ArrayList<>(mPendingTasks);
                mPendingTasks.clear();
            }

            for (Runnable task : tasksToRun) {
                task.run();
            }
        }
    }

    public void safeExecute(Runnable task) {
        synchronized (lock) {
            if (!mIsReady.get()) {
                mPendingTasks.add(task);
                return;
            }
        }
        task.run();
    }

    public boolean isReady() {
        return mIsReady.get();
    }
}
