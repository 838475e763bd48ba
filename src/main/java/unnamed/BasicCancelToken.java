/*
 * A cancel flag meant to be passed between threads. Because it is volatile, a cancel on one thread
 * is seen by a reader on another without locking.
 */
package unnamed;

/**
 * A CancelToken whose flag may be set and read from any thread.
 */
public class BasicCancelToken implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
