/* Stand-in for the phone's motion-gesture service: the gestures it senses, ids 0 to 3. */
package com.amazon.motiongestures;

public class Gesture {
    private static final Gesture[] GESTURES = { new Gesture(0), new Gesture(1), new Gesture(2), new Gesture(3) };

    public final int id;

    private Gesture(int id) {
        this.id = id;
    }

    /** The gesture with that id, or null when there is none. */
    public static Gesture getGestureFromId(int id) {
        return id >= 0 && id < GESTURES.length ? GESTURES[id] : null;
    }
}
