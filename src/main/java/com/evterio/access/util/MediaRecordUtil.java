package com.evterio.access.util;

import android.media.MediaRecorder;
import android.os.Build;

/**
 * Records the microphone into an AMR (narrow band) file, one recording at a time.
 */
public class MediaRecordUtil {
    private static MediaRecordUtil instance;
    private MediaRecorder recorder;

    private MediaRecordUtil() {
    }

    public static synchronized MediaRecordUtil getIntance() {
        if (instance == null) {
            instance = new MediaRecordUtil();
        }
        return instance;
    }

    /**
     * Starts recording into path, ending any recording still running. A failure to start is
     * only logged and leaves nothing recording.
     */
    public void start(String path) {
        stop();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio arrived: the file is unusable
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }

    public void pause() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
        }
    }

    public void resume() {
        if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.resume();
        }
    }
}
