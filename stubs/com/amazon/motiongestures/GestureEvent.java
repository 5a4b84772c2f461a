/* Stand-in for the phone's motion-gesture service: one event of a gesture. */
package com.amazon.motiongestures;

public class GestureEvent {
    public final int gestureId;
    public final int direction;
    public final int action;
    public final float magnitude;
    /** The service's relative rotation (a Surface.ROTATION_ value) when the event was sensed. */
    public final int rotation;
    public final long timestamp_nsecs;

    public GestureEvent(int gestureId, int direction, int action, float magnitude, int rotation,
            long timestampNsecs) {
        this.gestureId = gestureId;
        this.direction = direction;
        this.action = action;
        this.magnitude = magnitude;
        this.rotation = rotation;
        this.timestamp_nsecs = timestampNsecs;
    }
}
