package com.torletor.studio.recoder.audio.voice;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Recordings in the app's storage folder for the tests, each registered with Robolectric's
 * media shadows, which stand in for the device's media framework.
 */
final class Recordings {
    static final int DURATION_MS = 65432;

    private static final Queue<Runnable> background = new ArrayDeque<>();

    /** Holds the app's background tasks until the test idles, as a background thread would. */
    static void setUp() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        folder().mkdirs();
    }

    static File folder() {
        return new File(SoundRecorderPreferenceActivity.getStorageFolder(RuntimeEnvironment.getApplication()));
    }

    static File add(String name, long modifiedDay, long size) throws IOException {
        File file = new File(folder(), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(size);
        }
        file.setLastModified(modifiedDay * 86400000L);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION_MS));
        return file;
    }

    /** Runs the background tasks that wait, while the main looper's work waits. */
    static void runBackground() {
        while (!background.isEmpty()) {
            background.poll().run();
        }
    }

    /** Runs the background tasks and the main looper until neither has work left. */
    static void idle() {
        do {
            runBackground();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    /** The messages that wait on the main looper, delayed ones included. */
    static int queued() {
        return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
