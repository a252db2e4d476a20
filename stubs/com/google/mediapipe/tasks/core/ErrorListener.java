// Stand-in for MediaPipe's ErrorListener: receives errors of a live-stream task.
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
