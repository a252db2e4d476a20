// Stand-in for MediaPipe's OutputHandler: only its ResultListener interface.
package com.google.mediapipe.tasks.core;

public final class OutputHandler {
    private OutputHandler() {
    }

    /** Receives a task's result together with the input it was computed from. */
    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
