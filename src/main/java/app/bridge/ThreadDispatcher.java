/*
 * An Executor whose mode, fixed at construction, decides where each task runs. Modes 0 and 1 post
 * to the main looper, and mode 2 uses ArchTaskExecutor's main-thread poster. Mode 3 hands the task
 * to its disk I/O executor, and any other value runs it at once.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.jaltanex.browser.MainActivity;

import java.util.concurrent.Executor;

public final class ThreadDispatcher implements Executor {
    public final int mode;

    public ThreadDispatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                // A new Handler is made for each call. Posting queues the task and does not run it
                // inline, even when called from the main thread.
                new Handler(Looper.getMainLooper()).post(runnable);
                return;
            case 1:
                new Handler(Looper.getMainLooper()).post(runnable);
                return;
            case 2:
                ArchTaskExecutor.getInstance().postToMainThread(runnable);
                return;
            case 3:
                ArchTaskExecutor.getInstance().executeOnDiskIO(runnable);
                return;
            default:
                // Run directly on the calling thread
                runnable.run();
                return;
        }
    }
}
