/*
 * Makes threads through the platform default factory, wrapping each runnable in a
 * ThreadSetupRunnable that receives this factory, and names them with the prefix and a running
 * counter.
 */
package unnamed;

import android.os.StrictMode;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class NamedThreadFactory implements ThreadFactory {
    public static final ThreadFactory defaultFactory;

    static {
        defaultFactory = Executors.defaultThreadFactory();
    }

    public final AtomicLong threadCount = new AtomicLong();
    public final String namePrefix;
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public NamedThreadFactory(String namePrefix, int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.namePrefix = namePrefix;
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        runnable = new ThreadSetupRunnable(
                2,
                this,
                runnable
        );
        Thread thread = defaultFactory.newThread(runnable);
        thread.setName(String.format(Locale.ROOT,
                "%s Thread #%d",
                this.namePrefix,
                this.threadCount.getAndIncrement()
        ));
        return thread;
    }
}
