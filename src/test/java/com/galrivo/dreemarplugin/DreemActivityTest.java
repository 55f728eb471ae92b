/*
 * Robolectric tests of DreemActivity. Some tests first change the app's manifest meta-data, then
 * each launches the activity and checks its views, the static uiShown flag, package lookups or
 * messages sent to Unity. Messages and errors are observed as ShadowLog entries tagged "Unity",
 * the tag the stub UnityPlayer also writes to.
 */
package com.galrivo.dreemarplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DreemActivityTest {

    /**
     * True if any "Unity" log entry, at any level, has exactly this text. ScreenRecordingTest
     * imports it to check recording callbacks.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * Returns the live meta-data bundle of the installed package info, so the activity sees a put
     * here as if it came from the manifest; the put has to happen before launch().
     */
    private static Bundle metaData() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
    }

    private static DreemActivity launch() {
        return Robolectric.buildActivity(DreemActivity.class).setup().get();
    }

    @Test
    public void launchShowsSplashTintedFromManifest() {
        DreemActivity activity = launch();

        ImageView bg = activity.findViewById(R.id.bg);
        ImageView splash = activity.findViewById(R.id.splash);
        // PorterDuffColorFilter compares by colour and mode, so the unchanged meta-data must yield
        // exactly #1A237E drawn with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#1A237E"), PorterDuff.Mode.SRC_ATOP), bg.getColorFilter());
        // The shadow remembers which resource the drawable was loaded from, which pins the image
        // to R.drawable.splash.
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hidesplashShowsNoSplash() {
        metaData().putBoolean("hidesplash", true);

        // With hidesplash true no bg view exists at all, not just a hidden one.
        assertNull(launch().findViewById(R.id.bg));
    }

    @Test
    public void malformedSplashbgIsLoggedAndLeavesSplashImageUnset() {
        // A colour value that is not hex. The test requires that bg still exists, the splash image
        // stays empty and an "onCreate: " error is logged, so the failure is handled inside
        // onCreate without aborting the launch.
        metaData().putString("splashbg", "color:nothex");

        DreemActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.bg));
        assertNull(((ImageView) activity.findViewById(R.id.splash)).getDrawable());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.type == Log.ERROR && item.msg.startsWith("onCreate: ")));
    }

    @Test
    public void splashoverLeavesOnlyThePlayerView() {
        DreemActivity activity = launch();

        activity.splashover();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertNull(activity.findViewById(R.id.splash));
    }

    @Test
    public void sceneready() {
        // Set first, so the assertion can only pass if sceneready clears the static flag.
        DreemActivity.uiShown = true;

        launch().sceneready();

        assertFalse(DreemActivity.uiShown);
    }

    @Test
    public void isPackageInstalledOnlyForEnabledPackages() {
        PackageInfo disabled = new PackageInfo();
        disabled.packageName = "com.example.disabled";
        disabled.applicationInfo = new ApplicationInfo();
        disabled.applicationInfo.packageName = disabled.packageName;
        disabled.applicationInfo.enabled = false;
        // An installed but disabled package shows that being listed is not enough for
        // isPackageInstalled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(disabled);
        DreemActivity activity = launch();

        assertTrue(activity.isPackageInstalled(activity.getPackageName()));
        assertFalse(activity.isPackageInstalled("com.example.missing"));
        assertFalse(activity.isPackageInstalled("com.example.disabled"));
    }

    @Test
    public void unityCallbackReachesUnity() {
        // The stub UnityPlayer logs each UnitySendMessage, so this line proves the three arguments
        // were forwarded in order.
        launch().UnityCallback("player", "OnScore", "12");

        assertTrue(logged("UnitySendMessage(player, OnScore, 12)"));
    }
}
