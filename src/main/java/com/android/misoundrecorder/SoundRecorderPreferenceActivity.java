package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The recording settings, kept in the app's shared preferences: the file type, the quality
 * level, the notification switch and the folder that recordings are saved in.
 */
public class SoundRecorderPreferenceActivity {
    private static final String KEY_FILE_TYPE_OGG = "file_type_ogg";
    private static final String KEY_QUALITY_LEVEL = "quality_level";
    private static final String KEY_SHOW_NOTIFICATION = "show_notification";
    private static final int DEFAULT_QUALITY_LEVEL = 2;
    private static final String STORAGE_FOLDER_NAME = "VoiceRecorder";

    // Each quality level and the bit rate, in kbps, that it records at.
    private static final int[] QUALITY_LEVELS = {0, 2, 5, 7, 9};
    private static final int[] BIT_RATES = {160, 128, 64, 32, 16};

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True when recordings are saved as OGG, false (the default) for MP3. */
    public static boolean isOggFileType(Context context) {
        return preferences(context).getBoolean(KEY_FILE_TYPE_OGG, false);
    }

    public static void setOggFileType(Context context, boolean ogg) {
        preferences(context).edit().putBoolean(KEY_FILE_TYPE_OGG, ogg).commit();
    }

    /** The bit rate of the stored quality level. */
    public static int getBitRate(Context context) {
        int level = preferences(context).getInt(KEY_QUALITY_LEVEL, DEFAULT_QUALITY_LEVEL);
        for (int i = 0; i < QUALITY_LEVELS.length; i++) {
            if (QUALITY_LEVELS[i] == level) {
                return BIT_RATES[i];
            }
        }
        return BIT_RATES[1];
    }

    public static void setQualityLevel(Context context, int level) {
        preferences(context).edit().putInt(KEY_QUALITY_LEVEL, level).commit();
    }

    /** True when the recorder shows its notification, false (the default) otherwise. */
    public static boolean isNotificationEnabled(Context context) {
        return preferences(context).getBoolean(KEY_SHOW_NOTIFICATION, false);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_SHOW_NOTIFICATION, enabled).commit();
    }

    public static String getStorageFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), STORAGE_FOLDER_NAME).getAbsolutePath();
    }
}
