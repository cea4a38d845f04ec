package com.mivorio.dev137436.app246770;

/**
 * A cancel request shared between the thread doing the work and the one stopping it.
 */
public class CancelFlag implements CancelableTask {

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
