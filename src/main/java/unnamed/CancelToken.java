/*
 * Cancellation here is cooperative: the running task must poll isCancelled and stop by itself.
 */
package unnamed;

/**
 * Lets one thread ask a task running on another thread to stop.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
