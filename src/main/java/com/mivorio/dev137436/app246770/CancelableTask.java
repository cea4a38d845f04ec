package com.mivorio.dev137436.app246770;

/**
 * A piece of work that another thread can ask to stop.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}
