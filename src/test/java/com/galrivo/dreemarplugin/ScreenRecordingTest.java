/*
 * Robolectric tests of DreemActivity's screen recording. Each test launches the activity and sets
 * the capture settings, starts recording and answers the consent request, then inspects the
 * MediaRecorder held by screenCaptureFragment through its shadow. The recorder shadow is replaced
 * so that stopping an idle recorder throws. The controller is kept so tests can pause, resume or
 * recreate the activity mid-session, checking which lifecycle steps stop recording and whether
 * consent is asked again.
 */
package com.galrivo.dreemarplugin;

import static com.galrivo.dreemarplugin.DreemActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers DeviceMediaRecorder as the shadow for every MediaRecorder made in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingTest.DeviceMediaRecorder.class)
public class ScreenRecordingTest {

    /** Robolectric's recorder, with stop() refusing as a device's does when nothing is recording. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Any extra stop, such as pausing after stopRecording, throws here and fails the test
            // unless the activity avoids or catches it.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
        }
    }

    /**
     * Kept to drive lifecycle steps. After recreate() it holds the new activity instance.
     */
    private ActivityController<DreemActivity> controller;
    private DreemActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(DreemActivity.class).setup();
        setdata();
    }

    /**
     * Refreshes activity from the controller first, because recreate() replaces the instance.
     */
    private void setdata() {
        activity = controller.get();
        activity.setdata(1280, 720, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                MediaRecorder.AudioEncoder.AAC, 4000000, 128000, 44100, 30, "/tmp/capture.mp4");
    }

    private void answerConsent(int resultCode) {
        // Taking the request consumes it, so a later call returns null unless a new request was
        // made.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
        // Compares components only, because Intents do not compare by content.
        assertEquals(manager.createScreenCaptureIntent().getComponent(), request.intent.getComponent());
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
    }

    private ShadowMediaRecorder recorder() {
        MediaRecorder recorder = ReflectionHelpers.getField(activity.screenCaptureFragment, "mRecorder");
        return shadowOf(recorder);
    }

    @Test
    public void consentStartsRecorderWithTheGamesSettings() {
        activity.startRecording();
        answerConsent(Activity.RESULT_OK);

        ShadowMediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(128000, recorder.getAudioEncodingBitRate());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals("/tmp/capture.mp4", recorder.getOutputPath());
        // The start is reported to the recordinghooks object with "true".
        assertTrue(logged("UnitySendMessage(recordinghooks, RecordingCallback, true)"));
    }

    @Test
    public void cancelledConsentStartsNothing() {
        activity.startRecording();
        answerConsent(Activity.RESULT_CANCELED);

        // A cancelled answer means the recorder is never created.
        assertNull(ReflectionHelpers.getField(activity.screenCaptureFragment, "mRecorder"));
        assertFalse(logged("UnitySendMessage(recordinghooks, RecordingCallback, true)"));
    }

    @Test
    public void stopThenRestartWithoutAskingAgainAndPauseStops() {
        activity.startRecording();
        answerConsent(Activity.RESULT_OK);

        activity.stopRecording();
        assertTrue(logged("UnitySendMessage(recordinghooks, RecordingCallback, false)"));
        // The stock shadow's stop returns the state to initial, which is how a stopped recorder
        // shows here.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());

        activity.startRecording();
        // No new consent request is made, because the earlier grant is reused for the restart.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());

        // Pausing while recording must stop the recorder.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    }

    @Test
    public void pauseAfterStopKeepsTheGameRunning() {
        activity.startRecording();
        answerConsent(Activity.RESULT_OK);
        activity.stopRecording();

        // The recorder is already stopped, so reaching resume without an exception shows that
        // pause did not stop it again.
        controller.pause().resume();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    }

    @Test
    public void consentSurvivesRecreation() {
        activity.startRecording();
        answerConsent(Activity.RESULT_OK);

        controller.recreate();
        // The new instance needs its settings again before startRecording.
        setdata();
        activity.startRecording();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    }
}
