package com.amazon.motiongestures;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The calls that a Unity game makes on UnityGestureManager, with the stand-in gesture service
 * sensing in place of the phone. Its output is what the game objects get.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGestureManagerExample {
    @Test
    public void play() {
        // The host's part: Unity's activity starts, and makes itself UnityPlayer.currentActivity.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // There is one manager per application, so these events reach the listeners that
        // UnityGestureManager registers.
        GestureManager phone = GestureManager.createInstance(activity);

        // Unity's calls, with the phone sensing gestures in between.
        UnityGestureManager gestures = new UnityGestureManager();
        // Direction masks: 1 | 2 takes directions 1 and 2.
        gestures.registerListener("Ship", 0, 1 | 2);
        gestures.registerListener("Ship", 1, 1);
        gestures.registerListener("Camera", 1, 1 | 2);
        gestures.setRelativeOrientation(3);
        phone.sense(0, 2, 1, 0.5f);
        phone.sense(1, 1, 1, 0.25f);
        phone.sense(0, 4, 1, 1.0f); // a direction that nobody asked for
        gestures.unregisterListener("Ship", 0);
        gestures.unregisterListener("Camera");
        // Gesture 0 has no listener now, so nothing arrives.
        phone.sense(0, 1, 1, 0.5f);
        // Direction 2 misses Ship's mask 1 for gesture 1; the next event reaches Ship.
        phone.sense(1, 2, 1, 0.5f);
        phone.sense(1, 1, 2, 0.75f);
    }
}
