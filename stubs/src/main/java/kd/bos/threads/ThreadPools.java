// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes thread pools; worker threads are daemons named after their pool. */
public final class ThreadPools {

    private static final Map<String, ExecutorService> ONCE_POOLS = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(name, Executors.newFixedThreadPool(threads, threadFactory(name)));
    }

    /**
     * Runs the work once, asynchronously, on a thread of the pool of that name (one cached pool
     * per name); the caller does not wait.
     */
    public static void executeOnce(String name, Runnable task) {
        ONCE_POOLS.computeIfAbsent(name, n -> Executors.newCachedThreadPool(threadFactory(n)))
                .execute(ThreadPool.wrap(task));
    }

    static ThreadFactory threadFactory(String name) {
        final AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
