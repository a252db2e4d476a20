// Stand-in for MediaPipe's BaseVisionTaskApi: a vision task's running mode and its close().
package com.google.mediapipe.tasks.vision.core;

public class BaseVisionTaskApi implements AutoCloseable {
    private final RunningMode runningMode;
    private volatile boolean closed;

    protected BaseVisionTaskApi(RunningMode runningMode) {
        this.runningMode = runningMode;
    }

    /** Throws unless the task is open and was built for the given mode. */
    protected void checkUsable(RunningMode wanted) {
        if (closed) {
            throw new IllegalStateException("The task has been closed.");
        }
        if (runningMode != wanted) {
            throw new IllegalStateException("Task is not initialized with the "
                    + wanted.name().toLowerCase().replace('_', ' ')
                    + " mode. Current running mode:" + runningMode.name());
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
