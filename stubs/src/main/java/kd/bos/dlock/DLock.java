// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A named lock shared by the whole JVM (the platform's is distributed). Two DLock instances with
 * the same name exclude each other even on the same thread; one instance may lock again while it
 * holds the lock (counted). {@link #unlock()} on an instance that does not hold the lock does
 * nothing, and {@link #close()} releases whatever the instance still holds.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final String name;
    private final Semaphore semaphore;
    private int holdCount;

    protected DLock(String name) {
        this.name = name;
        this.semaphore = LOCKS.computeIfAbsent(name, k -> new Semaphore(1, true));
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Waits until the lock is free and takes it. */
    public synchronized void lock() {
        if (holdCount > 0) {
            holdCount++;
            return;
        }
        semaphore.acquireUninterruptibly();
        holdCount = 1;
    }

    /** Waits at most the given milliseconds for the lock. */
    public synchronized boolean tryLock(long waitMillis) {
        if (holdCount > 0) {
            holdCount++;
            return true;
        }
        try {
            if (semaphore.tryAcquire(waitMillis, TimeUnit.MILLISECONDS)) {
                holdCount = 1;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public synchronized void unlock() {
        if (holdCount == 0) {
            return;
        }
        holdCount--;
        if (holdCount == 0) {
            semaphore.release();
        }
    }

    @Override
    public synchronized void close() {
        if (holdCount > 0) {
            holdCount = 0;
            semaphore.release();
        }
    }
}
