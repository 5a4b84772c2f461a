package com.amazon.motiongestures;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the gesture manager so that Unity game objects can register for gesture
 * events through this plugin.
 */
public class UnityGestureManager {
    private static final String TAG = "UnityGestureManager";
    private static final String GESTURE_CALLBACK_METHOD = "OnGestureEvent";

    /**
     * Orientation codes as Unity numbers them; the two switches below map them to and from Surface
     * rotations.
     */
    private static final int UNITY_PORTRAIT = 1;
    private static final int UNITY_PORTRAIT_UPSIDEDOWN = 2;
    private static final int UNITY_LANDSCAPE_LEFT = 3;
    private static final int UNITY_LANDSCAPE_RIGHT = 4;

    private GestureManager mGestureManager;
    /**
     * Guards mCallbackMap and the lazy creation of mGestureManager during registration and
     * unregistration.
     */
    private final Object mRegistrationLock = new Object();
    private Map<String, InternalGestureReceiver> mCallbackMap;

    /** Creates an instance with no registered receivers. */
    UnityGestureManager() {
        mCallbackMap = new HashMap<String, InternalGestureReceiver>();
    }

    /**
     * Creates the GestureManager on first use only, so every public entry point can call this.
     * Returns false if Unity has no current activity yet or no manager could be created; later
     * calls then retry.
     */
    private boolean initialize() {
        if (mGestureManager == null) {
            // The activity is obtained from the Unity player.
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "Unable to initialize activity");
                return false;
            }

            mGestureManager = GestureManager.createInstance(activity);
            if (mGestureManager == null) {
                Log.e(TAG, "Unable to obtain GestureManager");
                return false;
            }

            // A new manager starts relative to ROTATION_0, Unity portrait, until
            // setRelativeOrientation picks another.
            mGestureManager.setRelativeRotation(Surface.ROTATION_0);
        }
        return true;
    }

    /**
     * Registers the given game object to receive callbacks for the requested gesture
     * and updates our hash map to track the registration.
     * @param gameObject The game object that will receive the event callbacks.
     * @param gestureId The id of the gesture to receive update events
     * @param directions The directions of the gesture to receive update events. If 0, the
     *			 game object is unregistered from the gesture instead.
     */
    public void registerListener(String gameObject, int gestureId, int directions) {
        // A directions value of 0 removes only this one gesture, not the game object's other
        // registrations.
        if (directions == 0) {
            unregisterListener(gameObject, gestureId);
            return;
        }

        // Holding the lock across initialize() and the map update keeps one manager, and one
        // receiver per game object, when calls race.
        synchronized (mRegistrationLock) {
            if (!initialize()) {
                return;
            }

            InternalGestureReceiver callback = getOrCreateReceiver(gameObject);
            Gesture gesture = Gesture.getGestureFromId(gestureId);
            if (gesture == null) {
                Log.e(TAG, "Unable to register listener. Invalid gesture id was provided: " + gestureId);
                return;
            }
            mGestureManager.registerListener(callback, gesture, directions);
            // The mask is updated only after the manager registration call returns, so it tracks
            // gestures handed to the manager.
            callback.updateRegistration(gesture, true);
        }
    }

    /** Unregisters all the listeners for the given game object. */
    public void unregisterListener(String gameObject) {
        synchronized (mRegistrationLock) {
            // Drops every gesture for the object at once. If the manager was never created,
            // nothing was registered with it.
            InternalGestureReceiver callback = mCallbackMap.remove(gameObject);
            if (callback != null && mGestureManager != null) {
                mGestureManager.unregisterListener(callback);
            }
        }
    }

    /**
     * Unregisters the given game object for the particular gesture it was previously
     * registered to receive update events.
     * @param gameObject The game object that will be unregistered from receiving events.
     * @param gestureId The id of the gesture from which to unregister.
     */
    public void unregisterListener(String gameObject, int gestureId) {
        synchronized (mRegistrationLock) {
            InternalGestureReceiver callback = mCallbackMap.get(gameObject);
            if (callback != null && mGestureManager != null) {
                Gesture gesture = Gesture.getGestureFromId(gestureId);
                if (gesture != null) {
                    mGestureManager.unregisterListener(callback, gesture);
                    callback.updateRegistration(gesture, false);
                    // Forget the receiver once its last gesture bit is cleared, so a later
                    // registration builds a fresh one.
                    if (!callback.isRegisteredForEvents()) {
                        mCallbackMap.remove(gameObject);
                    }
                } else {
                    Log.e(TAG, "Unable to unregister listener. Invalid gesture id was provided: " + gestureId);
                }
            }
        }
    }

    /**
     * Tells the GestureService that the gestures are relative to the orientations that
     * were provided.
     * @param orientation An integer representing the orientation.
     */
    public void setRelativeOrientation(int orientation) {
        if (!initialize()) {
            return;
        }

        int rotation;
        // Unity code to Surface rotation, for example 3 (landscape left) becomes ROTATION_90. An
        // unknown code leaves the current rotation unchanged.
        switch (orientation) {
            case UNITY_PORTRAIT:
                rotation = Surface.ROTATION_0;
                break;
            case UNITY_LANDSCAPE_LEFT:
                rotation = Surface.ROTATION_90;
                break;
            case UNITY_PORTRAIT_UPSIDEDOWN:
                rotation = Surface.ROTATION_180;
                break;
            case UNITY_LANDSCAPE_RIGHT:
                rotation = Surface.ROTATION_270;
                break;
            default:
                Log.e(TAG, "Unable to update relative orientation. Invalid value: " + orientation);
                return;
        }

        mGestureManager.setRelativeRotation(rotation);
    }

    /**
     * Caller must hold mRegistrationLock. One receiver per game object name, so repeated
     * registrations add bits to the same mask.
     */
    private InternalGestureReceiver getOrCreateReceiver(String gameObject) {
        InternalGestureReceiver result = mCallbackMap.get(gameObject);
        if (result == null) {
            result = new InternalGestureReceiver(gameObject);
            mCallbackMap.put(gameObject, result);
        }
        return result;
    }

    /**
     * Forwards gesture events to one Unity game object as a JSON string passed to its
     * OnGestureEvent method.
     */
    private static class InternalGestureReceiver implements GestureListener {
        private final String mGameObject;
        // Bitmask where every bit represents a Gesture.id.
        private int mRegisteredGestureMask;

        public InternalGestureReceiver(String gameObject) {
            mGameObject = gameObject;
            mRegisteredGestureMask = 0;
        }

        public void updateRegistration(Gesture gesture, boolean isRegistered) {
            if (isRegistered) {
                // Gesture id 3 sets bit 8 (1 << 3). Java uses only the low five bits of the shift
                // count, so only ids 0 to 31 get distinct bits.
                mRegisteredGestureMask |= (1 << gesture.id);
            } else {
                mRegisteredGestureMask &= ~(1 << gesture.id);
            }
        }

        public boolean isRegisteredForEvents() {
            return mRegisteredGestureMask != 0;
        }

        @Override
        public void onGestureEvent(GestureEvent event) {
            int unityRotation;
            // Convert Surface rotation to Unity rotation
            switch (event.rotation) {
                case Surface.ROTATION_0:
                    unityRotation = UNITY_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    unityRotation = UNITY_LANDSCAPE_LEFT;
                    break;
                case Surface.ROTATION_180:
                    unityRotation = UNITY_PORTRAIT_UPSIDEDOWN;
                    break;
                case Surface.ROTATION_270:
                    unityRotation = UNITY_LANDSCAPE_RIGHT;
                    break;
                default:
                    Log.w(TAG, "Received gesture event with invalid rotation.");
                    return;
            }

            // The key names are what the Unity side receives. If building the JSON fails, the
            // event is dropped rather than sent partially built.
            JSONObject data = new JSONObject();
            try {
                data.put("gestureId", event.gestureId);
                data.put("direction", event.direction);
                data.put("action", event.action);
                data.put("magnitude", event.magnitude);
                data.put("orientation", unityRotation);
                data.put("timestamp_nsecs", event.timestamp_nsecs);
            } catch (JSONException e) {
                Log.w(TAG, "Error creating JSON for onGestureEvent: " + e.getMessage());
                return;
            }
            UnityPlayer.UnitySendMessage(mGameObject, GESTURE_CALLBACK_METHOD, data.toString());
        }

    }
}
