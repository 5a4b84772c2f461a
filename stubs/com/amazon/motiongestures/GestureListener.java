/* Stand-in for the phone's motion-gesture service: what GestureManager hands events to. */
package com.amazon.motiongestures;

public interface GestureListener {
    void onGestureEvent(GestureEvent event);
}
