package concurrency;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's threads: a pool for background work, one thread for disk writes, and the main thread.
 */
public enum AppExecutors {
    INSTANCE;

    private final ExecutorService background = Executors.newCachedThreadPool();
    private final ExecutorService diskIO = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Executor background() {
        return background;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainHandler::post;
    }
}
