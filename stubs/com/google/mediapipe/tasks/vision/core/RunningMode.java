// Stand-in for MediaPipe's RunningMode: the mode a vision task is built for.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
