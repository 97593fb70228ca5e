package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player: it holds the running activity and, in place of the scripts that
 * would receive them, records each message sent to a scene object through android.util.Log under
 * the tag "UnitySendMessage", as "gameObject.method(message)".
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
