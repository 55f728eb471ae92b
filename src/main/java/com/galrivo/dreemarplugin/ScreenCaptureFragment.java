/*
 * Records the screen by mirroring the default display into a MediaRecorder surface through a
 * MediaProjection virtual display. setdata stores the recording settings first. startScreenCapture
 * then reuses a live projection, rebuilds one from saved user consent, or asks the user for
 * consent; after consent arrives, onActivityResult does the same setup. Setup must go recorder,
 * then projection, then virtual display, because the display renders into the prepared recorder's
 * surface. stopScreenCapture resets the recorder but keeps the projection for the next start.
 * Start and stop are reported to Unity through the parent activity.
 */
package com.galrivo.dreemarplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class ScreenCaptureFragment extends Fragment {

    private static final String TAG = "Unity";

    /**
     * Matched in onActivityResult so that results of other requests are ignored.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Bundle keys under which the consent result survives activity recreation.
     */
    private static final String STATE_RESULT_CODE = "result_code";
    private static final String STATE_RESULT_DATA = "result_data";

    private MediaProjectionManager mMediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private int mScreenDensity;
    private MediaRecorder mRecorder;
    private int Orientation;


    /**
     * A code of 0 with null data means the user has not granted capture consent yet.
     */
    private int mResultCode;
    private Intent mResultData;

    /**
     * The following fields are written only by setdata and stay 0 or null until it is called.
     */
    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;

    private int VIDEO_FORMAT;
    private int VIDEO_ENCODING;
    private int AUDIO_ENCODING;
    private int VIDEO_BITRATE;
    private int AUDIO_BITRATE;
    private int AUDIO_SAMPLE_RATE;
    private int FRAMERATE;

    private String FILE_LOCATION;

    DreemActivity mDreemActivity;

    public void setParentActivity(DreemActivity _dreemactivity) {
        mDreemActivity = _dreemactivity;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public ScreenCaptureFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the consent saved by onSaveInstanceState, so a recreated fragment can rebuild a
        // projection without asking again.
        if (savedInstanceState != null) {
            mResultCode = savedInstanceState.getInt(STATE_RESULT_CODE);
            mResultData = savedInstanceState.getParcelable(STATE_RESULT_DATA);
        }

    }

    public void setdata(int displayWidth, int displayHeight, int videoFormat, int videoEncoding, int audioEncoding,
                        int videoBitrate, int audioBitrate, int audioSampleRate, int framerate, String fileLocation) {
        DISPLAY_WIDTH = displayWidth;
        DISPLAY_HEIGHT = displayHeight;

        VIDEO_FORMAT = videoFormat;
        VIDEO_ENCODING = videoEncoding;
        AUDIO_ENCODING = audioEncoding;

        VIDEO_BITRATE = videoBitrate;
        AUDIO_BITRATE = audioBitrate;
        AUDIO_SAMPLE_RATE = audioSampleRate;

        FRAMERATE = framerate;
        FILE_LOCATION = fileLocation;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "Screen capture fragment created");


        Activity activity = getActivity();

        Log.d(TAG, "Get display metrics");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The real screen density is used for the virtual display, even though its size comes from
        // setdata.
        mScreenDensity = metrics.densityDpi;

        Log.d(TAG, "Get media projection manager");
        mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when consent exists, which keeps the "no consent" state (0 and null) after a
        // restore.
        if (mResultData != null) {
            outState.putInt(STATE_RESULT_CODE, mResultCode);
            outState.putParcelable(STATE_RESULT_DATA, mResultData);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        // A cancelled request saves nothing and sends no callback to Unity.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "User cancelled");
            return;
        }
        Activity activity = getActivity();
        // The fragment may have been detached while the consent dialog was open.
        if (activity == null) {
            return;
        }
        Log.d(TAG, "Starting screen capture");

        mResultCode = resultCode;
        mResultData = data;

        setUpRecorder();
        setUpMediaProjection();

        setUpVirtualDisplay();

        try {
            Log.d(TAG, "Starting media recorder");
            // A failed start is only logged, and Unity is told that recording began only after a
            // start that succeeded.
            mRecorder.start();
            callbackRecordingStart();
        } catch (Exception ex) {
            Log.e(TAG, "Starting media recorder: " + ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Android pause");
        stopScreenCapture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tearDownMediaProjection();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setUpMediaProjection() {
        try {
            Log.d(TAG, "Setting up media projector");
            mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScreenCapture() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The projection survives stopScreenCapture, so later starts only rebuild the recorder and
        // display. A failing start on this path is not caught here.
        if (mMediaProjection != null) {
            setUpRecorder();
            setUpVirtualDisplay();
            mRecorder.start();
            callbackRecordingStart();
        } else if (mResultCode != 0 && mResultData != null) {
            setUpRecorder();
            setUpMediaProjection();
            setUpVirtualDisplay();

            mRecorder.start();
            callbackRecordingStart();
        } else {
            // Without consent, capture starts later in onActivityResult.
            Log.d(TAG, "Requesting confirmation");
            startActivityForResult(
                    mMediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setUpVirtualDisplay() {
        Log.d(TAG, "Setting up a VirtualDisplay: " +
                DISPLAY_WIDTH + "x" + DISPLAY_HEIGHT +
                " (" + mScreenDensity + ")");
        try {
            // AUTO_MIRROR copies the default display into the recorder's surface at DISPLAY_WIDTH
            // by DISPLAY_HEIGHT. A null projection or recorder causes an exception here, which is
            // only logged.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                    DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mRecorder.getSurface(), null, null);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void setUpRecorder() {
        try {

            // The recorder is reused across sessions, and reset() in stopScreenCapture returns it
            // to a state where it can be configured again.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
            }

            Log.d(TAG, "Setting video source");
            // MediaRecorder requires sources before the output format, and the format before size,
            // frame rate and encoders. Reordering these calls throws IllegalStateException, which
            // this catch does not handle.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);



            Log.d(TAG, "Setting output format");
            mRecorder.setOutputFormat(VIDEO_FORMAT);

            Log.d(TAG, "Setting size");
            mRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);

            Log.d(TAG, "Setting framerate");
            mRecorder.setVideoFrameRate(FRAMERATE);

            Log.d(TAG, "Setting audio encoding");
            mRecorder.setAudioEncoder(AUDIO_ENCODING);

            Log.d(TAG, "Setting video encoding");
            mRecorder.setVideoEncoder(VIDEO_ENCODING);

            Log.d(TAG, "Setting location");
            mRecorder.setOutputFile(FILE_LOCATION);

            Log.d(TAG, "Setting bitrate");
            mRecorder.setVideoEncodingBitRate(VIDEO_BITRATE);
            mRecorder.setAudioEncodingBitRate(AUDIO_BITRATE);

            Log.d(TAG, "Setting sample rate");
            mRecorder.setAudioSamplingRate(AUDIO_SAMPLE_RATE);

            Log.d(TAG, "Grabbing rotation");

            Log.d(TAG, "Preparing recorder");
            // Only IOException from prepare is caught here. The recorder's surface is valid only
            // after a successful prepare.
            mRecorder.prepare();

        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void setOrientation(int _orientation) {
        Orientation = _orientation;
    }

    public void stopScreenCapture() {
        Log.d(TAG, "Stopping screen capture");

        // Unity is told that recording stopped on every call, including from onPause when no
        // recording was running.
        callbackRecordingStop();

        if(mRecorder != null)
        {
            // stop() throws when nothing is recording (already stopped, or a start that failed) or
            // nothing was recorded.
            try {
                mRecorder.stop();
            } catch (RuntimeException ex) {
                Log.e(TAG, "Stopping media recorder: " + ex);
            }
            // Resets even after a failed stop, so the next setUpRecorder starts from the initial
            // state.
            mRecorder.reset();
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

    }

    void callbackRecordingStart() {

        Log.d(TAG, "Start callback");
        // Uses the parent set by setParentActivity, so it must have been set before any start.
        mDreemActivity.UnityCallback("recordinghooks", "RecordingCallback", "true");
    }

    void callbackRecordingStop() {

        Log.d(TAG, "Stop callback");
        mDreemActivity.UnityCallback("recordinghooks", "RecordingCallback", "false");
    }

    /**
     * Maps a Surface rotation constant to degrees, for example ROTATION_90 to 90. Any unknown
     * value falls back to 270.
     */
    private int getOrientation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 270;
        }
    }
}
