/*
 * Hosts the Unity player and shows an optional splash overlay whose settings come from the app
 * manifest's meta-data. It also gives the Unity side a bridge for screen recording through a
 * headless ScreenCaptureFragment. onCreate must run first because it creates that fragment and
 * links it back to this activity. After that, setdata passes the capture settings on, and
 * startRecording and stopRecording hand work to the fragment on the UI thread. The fragment
 * reports recording state back through UnityCallback, which forwards a message to a named Unity
 * GameObject.
 */
package com.galrivo.dreemarplugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DreemActivity extends UnityPlayerActivity {

    static final String TAG = "Unity";
    static boolean uiShown = true;
    static final String CAPTURE_TAG = "ScreenCaptureFragment";

    /**
     * Set in every onCreate and used by every recording call, so those calls assume onCreate has
     * already run.
     */
    ScreenCaptureFragment screenCaptureFragment;

    public void setOrientation(int newOrientation) {
        screenCaptureFragment.setOrientation(newOrientation);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets back its fragment, with the saved capture consent.
        screenCaptureFragment = (ScreenCaptureFragment) getFragmentManager().findFragmentByTag(CAPTURE_TAG);
        if (screenCaptureFragment == null) {
            screenCaptureFragment = new ScreenCaptureFragment();
            getFragmentManager().beginTransaction().add(screenCaptureFragment, CAPTURE_TAG).commit();
        }
        // Runs on both paths because the parent link is not saved with the fragment, so a
        // recreated fragment would otherwise have no activity to send its Unity callbacks to.
        screenCaptureFragment.setParentActivity(this);
        // Defaults to true, so the splash stays hidden if the manifest lookup below fails.
        Boolean hideval = true;
        Bundle metaData = null;
        String pkg = getApplicationContext().getPackageName();
        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            metaData = ai.metaData;
            // Bundle.getBoolean returns false for a missing key, so the splash shows when
            // "hidesplash" is absent. If the app has no meta-data at all, metaData is null and the
            // exception is caught, which leaves hideval true.
            hideval = metaData.getBoolean("hidesplash");
            Log.d(TAG, "onCreate: Got splash boolean");
        } catch (Exception e) {
            Log.e(TAG, "Failed to find package name");
        }

        Log.d(TAG, "onCreate: Hideval = " + hideval);

        // Shows the splash screen unless "hidesplash" is set in the manifest metadata
        if (!hideval) {
            Log.d(TAG, "Showing splash image");
            addContentView(getLayoutInflater().inflate(R.layout.splash_layout, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            hideval = false;
        } else {
            Log.d(TAG, "Hiding splash image");
        }

        if (hideval == false) {
            try {
                ImageView bg = findViewById(R.id.bg);
                // A missing "splashbg" key yields null, and substring then throws into the catch
                // below. For a 12-character value, only the last six characters are kept and
                // prefixed with "#" before parsing.
                String hexcolor = metaData.getString("splashbg");
                // Skips the first six characters of the stored value
                hexcolor = hexcolor.substring(6);
                Log.d(TAG, "onCreate: BG Hex value: " + hexcolor);
                bg.setColorFilter(Color.parseColor("#" + hexcolor));
                // The splash drawable is looked up by name at runtime. getIdentifier returns 0
                // when no drawable is called "splash".
                int mySplashId = getApplicationContext().getResources().getIdentifier("splash", "drawable", pkg);
                ImageView ivSplashScreen = findViewById(R.id.splash);
                ivSplashScreen.setImageResource(mySplashId);

            } catch (Exception e) {
                Log.e(TAG, "onCreate: " + e);
            }
        }
    }

    /**
     * Returns true only when the package exists and is enabled. An installed but disabled package
     * gives false.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getApplicationContext().getPackageManager();
        boolean app_installed = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
            app_installed = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Must be called before startRecording, because the recorder is configured from these stored
     * values.
     */
    public void setdata(int displayWidth, int displayHeight, int videoformat, int videoencoding, int audioencoding, int videobitrate, int audiobitrate, int audiosamplerate, int framerate, String fileLocation) {
        screenCaptureFragment.setdata(displayWidth, displayHeight, videoformat, videoencoding, audioencoding, videobitrate, audiobitrate, audiosamplerate, framerate, fileLocation);
    }

    public void sceneready() {
        uiShown = false;
    }

    public void splashover() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Splash image over");
                // Replacing the whole content view with the Unity player also removes the splash
                // overlay that onCreate added with addContentView.
                DreemActivity.this.setContentView(DreemActivity.this.mUnityPlayer);
            }
        });
    }

    public void startRecording() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Started recording");
                // View and fragment work must happen on the UI thread, so the call is posted there
                // instead of running on the caller's thread.
                screenCaptureFragment.startScreenCapture();
            }
        });
    }

    public void stopRecording() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Stopped recording");
                screenCaptureFragment.stopScreenCapture();
            }
        });
    }

    public void UnityCallback(final String gameObject, final String function, final String parameter) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "GameObject: " + gameObject + " Function: " + function + " Parameters: " + parameter);
                    // Sends a message to the named Unity GameObject's method. Any exception is
                    // logged rather than passed back to the caller.
                    UnityPlayer.UnitySendMessage(gameObject, function, parameter);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

}
