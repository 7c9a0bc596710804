// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * A named pool of worker threads (a real executor). Work runs with the request context of the
 * thread that submitted it. Callers may submit work and wait on the returned futures.
 */
public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(wrap(task));
    }

    public <T> Future<T> submit(Callable<T> task) {
        final RequestContext ctx = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.setThreadContext(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.setThreadContext(null);
            }
        });
    }

    static Runnable wrap(Runnable task) {
        final RequestContext ctx = RequestContext.get().copy();
        return () -> {
            RequestContext.setThreadContext(ctx);
            try {
                task.run();
            } finally {
                RequestContext.setThreadContext(null);
            }
        };
    }
}
