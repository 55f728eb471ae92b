// Stand-in for Unity's player activity (the host engine, not rebuilt here): onCreate makes the
// player view, keeps it in mUnityPlayer and shows it as the content.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        // Unity's activity also requests focus for the player; this stub doesn't.
        setContentView(mUnityPlayer);
    }
}
