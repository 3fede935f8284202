/*
 * Stand-in for Unity's player, which loads this plug-in on Android and can't run here. It holds
 * only the members that the plug-in uses, and prints each message that Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * The activity that Unity runs in.
     */
    public static Activity currentActivity;

    /**
     * Prints one line: the game object, the method and the message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
