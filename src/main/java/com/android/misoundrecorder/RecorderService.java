package com.android.misoundrecorder;

/**
 * The recorder's state as the rest of the app reads it: the file that it records, or last
 * recorded, and whether it records now. This app holds no recorder, so nothing sets it.
 */
public class RecorderService {
    private static String recordingFilePath;
    private static boolean recording;

    public static String getRecordingFilePath() {
        return recordingFilePath;
    }

    public static boolean isRecording() {
        return recording;
    }
}
