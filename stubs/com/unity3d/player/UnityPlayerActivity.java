/*
 * Stand-in for Unity's main activity: it makes itself UnityPlayer.currentActivity when it is
 * created, as the engine does when its player starts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
