/*
 * Stand-in for the phone's motion-gesture service: it keeps each listener's gestures and direction
 * masks, and sense(), in place of the phone's sensors, hands an event to the listeners that asked
 * for it.
 */
package com.amazon.motiongestures;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GestureManager {
    private static final Map<Context, GestureManager> sInstances = new WeakHashMap<Context, GestureManager>();

    private final Map<GestureListener, Map<Integer, Integer>> mRegistrations =
            new LinkedHashMap<GestureListener, Map<Integer, Integer>>();
    private int mRelativeRotation;

    /** The one manager of the context's application. */
    public static synchronized GestureManager createInstance(Context context) {
        Context application = context.getApplicationContext();
        GestureManager manager = sInstances.get(application);
        if (manager == null) {
            manager = new GestureManager();
            sInstances.put(application, manager);
        }
        return manager;
    }

    public synchronized void setRelativeRotation(int rotation) {
        mRelativeRotation = rotation;
    }

    /** Registers the listener for the gesture in the directions of the bit mask. */
    public synchronized void registerListener(GestureListener listener, Gesture gesture, int directions) {
        Map<Integer, Integer> gestures = mRegistrations.get(listener);
        if (gestures == null) {
            gestures = new HashMap<Integer, Integer>();
            mRegistrations.put(listener, gestures);
        }
        gestures.put(gesture.id, directions);
    }

    public synchronized void unregisterListener(GestureListener listener) {
        mRegistrations.remove(listener);
    }

    public synchronized void unregisterListener(GestureListener listener, Gesture gesture) {
        Map<Integer, Integer> gestures = mRegistrations.get(listener);
        if (gestures != null) {
            gestures.remove(gesture.id);
        }
    }

    /** Stands in for the sensors: one event, to each listener of that gesture and direction. */
    public void sense(int gestureId, int direction, int action, float magnitude) {
        GestureEvent event;
        ArrayList<GestureListener> receivers = new ArrayList<GestureListener>();
        synchronized (this) {
            event = new GestureEvent(gestureId, direction, action, magnitude, mRelativeRotation, System.nanoTime());
            for (Map.Entry<GestureListener, Map<Integer, Integer>> entry : mRegistrations.entrySet()) {
                Integer directions = entry.getValue().get(gestureId);
                if (directions != null && (directions & direction) != 0) {
                    receivers.add(entry.getKey());
                }
            }
        }
        for (GestureListener listener : receivers) {
            listener.onGestureEvent(event);
        }
    }
}
