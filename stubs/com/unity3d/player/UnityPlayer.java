// Stand-in for Unity's player (the host engine, not rebuilt here): a plain view, and a
// UnitySendMessage that logs what it was sent, so that a run shows what reached the game.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls the named GameObject's method; this stub only logs.
        Log.d("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
