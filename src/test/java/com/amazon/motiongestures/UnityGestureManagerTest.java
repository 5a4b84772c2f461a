/*
 * Checks, with Robolectric, that UnityGestureManager turns events from the GestureManager stub
 * into UnitySendMessage lines that the UnityPlayer stub records. Each test registers game objects
 * by name, drives the stub's sense() in place of the sensors, and then reads the recorded lines
 * back as JSON or as "object:gestureId" pairs. The tests cover filtering by gesture id and
 * direction bit mask, the mapping of orientations 1 to 4 to Surface rotations, unregistering, and
 * input that should register nothing.
 */
package com.amazon.motiongestures;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityGestureManagerTest {
    private UnityGestureManager mManager;
    private GestureManager mService;

    @Before
    public void setUp() {
        // The message list is static and outlives each test, so it is cleared here to keep every
        // assertion to the lines sent by its own test.
        UnityPlayer.messages.clear();
        // Building the activity makes it UnityPlayer.currentActivity before the manager is
        // created; the last test expects a manager made while that is null to register nothing.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        mManager = new UnityGestureManager();
        // createInstance keeps one GestureManager per application context, so a later call from
        // the same application returns this same instance.
        mService = GestureManager.createInstance(activity);
    }

    /** The event that the index-th line sent to the game carries. */
    private static JSONObject event(int index) throws Exception {
        String line = UnityPlayer.messages.get(index);
        // Takes the text between the first '(' and the closing ')', so
        // "Ship.OnGestureEvent({...})" gives the JSON object "{...}".
        return new JSONObject(line.substring(line.indexOf('(') + 1, line.length() - 1));
    }

    /** The game objects and gesture ids that the events sent so far went to. */
    private static List<String> received() throws Exception {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < UnityPlayer.messages.size(); i++) {
            String line = UnityPlayer.messages.get(i);
            // A line "Ship.OnGestureEvent({..."gestureId":1...})" becomes "Ship:1".
            result.add(line.substring(0, line.indexOf('.')) + ":" + event(i).getInt("gestureId"));
        }
        return result;
    }

    @Test
    public void registeredObjectGetsEachEventAsJson() throws Exception {
        // Mask 6 holds direction bits 2 and 4, and 6 & 2 = 2, so the sensed event below is
        // delivered.
        mManager.registerListener("Ship", 1, 6);
        mService.sense(1, 2, 1, 0.5f);

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Ship.OnGestureEvent({"));
        JSONObject event = event(0);
        assertEquals(1, event.getInt("gestureId"));
        assertEquals(2, event.getInt("direction"));
        assertEquals(1, event.getInt("action"));
        assertEquals(0.5, event.getDouble("magnitude"), 0);
        // Orientation 1 is expected even though setRelativeOrientation was never called.
        assertEquals(1, event.getInt("orientation"));
        assertTrue(event.getLong("timestamp_nsecs") > 0);
    }

    @Test
    public void onlyRegisteredGesturesInRegisteredDirectionsArrive() throws Exception {
        mManager.registerListener("Ship", 1, 6);
        // Direction 1 fails the mask (6 & 1 = 0), and gesture 2 was never registered. The third
        // call, direction 4, passes (6 & 4 = 4) and is the single "Ship:1".
        mService.sense(1, 1, 0, 1f);
        mService.sense(2, 2, 0, 1f);
        mService.sense(1, 4, 0, 1f);
        assertEquals(asList("Ship:1"), received());
    }

    @Test
    public void relativeOrientationTurnsIntoSurfaceRotationsAndBack() throws Exception {
        final List<Integer> rotations = new ArrayList<Integer>();
        // This second listener is registered directly on the stub and records the rotation it
        // stamps on each event, which only setRelativeRotation changes.
        mService.registerListener(new GestureListener() {
            @Override
            public void onGestureEvent(GestureEvent event) {
                rotations.add(event.rotation);
            }
        }, Gesture.getGestureFromId(0), 1);
        mManager.registerListener("Ship", 0, 1);
        for (int orientation = 1; orientation <= 4; orientation++) {
            mManager.setRelativeOrientation(orientation);
            mService.sense(0, 1, 0, 1f);
        }
        // Orientations 1, 2, 3 and 4 are expected to map to rotations 0, 180, 90 and 270 degrees,
        // in that order.
        assertEquals(asList(Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_90, Surface.ROTATION_270),
                rotations);
        for (int i = 0; i < 4; i++) {
            // The game still gets back the orientation number it set, not the rotation.
            assertEquals(i + 1, event(i).getInt("orientation"));
        }
    }

    @Test
    public void invalidOrientationLeavesTheRotationAsItWas() throws Exception {
        mManager.registerListener("Ship", 0, 1);
        mManager.setRelativeOrientation(3);
        // Both 5 and 0 are outside 1 to 4, so the expected orientation stays the 3 set before
        // them.
        mManager.setRelativeOrientation(5);
        mManager.setRelativeOrientation(0);
        mService.sense(0, 1, 0, 1f);
        assertEquals(3, event(0).getInt("orientation"));
    }

    @Test
    public void directionsZeroAndUnregisteringAGestureStopOnlyThatGesture() throws Exception {
        for (int gesture = 0; gesture < 3; gesture++) {
            mManager.registerListener("Ship", gesture, 1);
        }
        // A mask of 0 for gesture 0 is expected to stop that gesture, just as unregistering stops
        // gesture 1 on the next line.
        mManager.registerListener("Ship", 0, 0);
        mManager.unregisterListener("Ship", 1);
        for (int gesture = 0; gesture < 3; gesture++) {
            mService.sense(gesture, 1, 0, 1f);
        }
        assertEquals(asList("Ship:2"), received());
    }

    @Test
    public void unregisteringAnObjectStopsAllItsEvents() throws Exception {
        mManager.registerListener("Ship", 0, 1);
        mManager.registerListener("Ship", 1, 1);
        // Tank's registration for gesture 1 must survive the removal of Ship's registrations.
        mManager.registerListener("Tank", 1, 1);
        mManager.unregisterListener("Ship");
        mService.sense(0, 1, 0, 1f);
        mService.sense(1, 1, 0, 1f);
        assertEquals(asList("Tank:1"), received());
    }

    @Test
    public void invalidGestureIdOrNoCurrentActivityRegistersNothing() {
        // Id 4 is past the stub's ids 0 to 3, where getGestureFromId gives null.
        mManager.registerListener("Ship", 4, 1);
        UnityPlayer.currentActivity = null;
        new UnityGestureManager().registerListener("Tank", 1, 1);
        // Sensing all four ids shows that neither registration above took effect.
        for (int gesture = 0; gesture < 4; gesture++) {
            mService.sense(gesture, 1, 0, 1f);
        }
        assertEquals(emptyList(), UnityPlayer.messages);
    }
}
