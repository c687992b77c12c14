/*
 * Stand-in for the Unity engine's UnityPlayer, which Unity ships and which can't run here. It holds
 * only the members the plug-ins call: the current activity and UnitySendMessage, which logs each
 * message (tag "Unity", text "object.method: message") instead of handing it to a C# script.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + ": " + message);
    }
}
