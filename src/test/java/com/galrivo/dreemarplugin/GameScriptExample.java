/*
 * Drives DreemActivity through one recording session the way game scripts would: configure the
 * capture, start it, grant the consent request, stop, then call the remaining entry points. Each
 * step prints what it did and what Robolectric's shadows recorded, so the run reads as a console
 * transcript.
 */
package com.galrivo.dreemarplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** Plays the game scripts' part: Android starts DreemActivity, then the scripts call into it. Asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class GameScriptExample {

    @Test
    public void play() throws Exception {
        // Sends log output, including the stub player's UnitySendMessage lines, to the console
        // between the printed steps.
        ShadowLog.stream = System.out;
        DreemActivity activity = Robolectric.buildActivity(DreemActivity.class).setup().get();

        // A fresh temporary directory on each run gives a unique output path.
        File video = new File(Files.createTempDirectory("capture").toFile(), "gameplay.mp4");
        // Argument order: width, height, output format, video encoder, audio encoder, video bit
        // rate, audio bit rate, sample rate, frame rate, output path.
        activity.setdata(1280, 720, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                MediaRecorder.AudioEncoder.AAC, 4000000, 128000, 44100, 30, video.getPath());
        System.out.println("setdata(1280x720, MPEG_4, H264, AAC, 4 Mbit/s, 128 kbit/s, 44100 Hz, 30 fps, " + video + ")");
        activity.setOrientation(90);
        System.out.println("setOrientation(90)");

        activity.startRecording();
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("startRecording(): asks consent with " + consent.intent + ", request " + consent.requestCode);
        // Granting the pending consent request is what creates and starts the recorder.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // The recorder is private to screenCaptureFragment, so it is read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(activity.screenCaptureFragment, "mRecorder");
        System.out.println("consent given: recorder " + describe(recorder));

        activity.stopRecording();
        // Prints the shadow's state code after the stop; ScreenRecordingTest expects this to be
        // the initial state.
        System.out.println("stopRecording(): recorder state " + shadowOf(recorder).getState());
        activity.sceneready();
        System.out.println("sceneready(): uiShown = " + DreemActivity.uiShown);
        activity.splashover();
        System.out.println("splashover(): splash view present = " + (activity.findViewById(R.id.splash) != null));
        System.out.println("isPackageInstalled(" + activity.getPackageName() + ") = " + activity.isPackageInstalled(activity.getPackageName()));
        System.out.println("isPackageInstalled(com.example.missing) = " + activity.isPackageInstalled("com.example.missing"));
        activity.UnityCallback("player", "OnScore", "12");
        System.out.println("UnityCallback(player, OnScore, 12) returned");
    }

    /**
     * Lists the settings the shadow recorder received, to compare with the setdata arguments
     * printed above.
     */
    private static String describe(MediaRecorder recorder) {
        ShadowMediaRecorder r = shadowOf(recorder);
        return "state " + r.getState() + ", " + r.getVideoWidth() + "x" + r.getVideoHeight() + " at " + r.getVideoFrameRate()
                + " fps, format " + r.getOutputFormat() + ", video encoder " + r.getVideoEncoder() + " at " + r.getVideoEncodingBitRate()
                + " bit/s, audio encoder " + r.getAudioEncoder() + " at " + r.getAudioEncodingBitRate() + " bit/s, "
                + r.getAudioSamplingRate() + " Hz, into " + r.getOutputPath();
    }
}
