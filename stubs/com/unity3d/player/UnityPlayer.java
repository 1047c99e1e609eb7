// Stand-in for Unity's UnityPlayer: there is no engine to hand messages to, so
// UnitySendMessage logs the message it would hand the game's object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(TAG, gameObject + "." + method + "(" + param + ")");
    }
}
