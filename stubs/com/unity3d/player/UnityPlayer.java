/*
 * Stand-in for Unity's player, which the game supplies at run time: UnitySendMessage, in place of
 * delivery to the game's scripts, prints "gameObject.methodName(message)" as a line and keeps it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** The lines sent so far, in order. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
