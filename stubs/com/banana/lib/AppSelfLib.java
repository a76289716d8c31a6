/*
 * Stand-in for the store-link library: it opens store details pages and shows the rate prompt.
 * Each store page opens with ACTION_VIEW on a market: URI, so it throws
 * ActivityNotFoundException where no store app takes it.
 */
package com.banana.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class AppSelfLib {
    private static final String CALL_RECORDER_ID = "com.toh.callrecord";
    // Placeholders: the store ids of the other apps are not known here.
    private static final String NEW_APP_ID = "placeholder.new.app";
    private static final String MUSIC_PLAYER_ID = "placeholder.music.player";

    private static void openStorePage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openGooglePlayCallRecorder(Activity activity) {
        openStorePage(activity, CALL_RECORDER_ID);
    }

    public static void openGooglePlayNewApp(Context context) {
        openStorePage(context, NEW_APP_ID);
    }

    public static void openGooglePlayMusic(Context context) {
        openStorePage(context, MUSIC_PLAYER_ID);
    }

    /**
     * Asks for a rating: one button opens the app's own store page, one writes a mail to the
     * given address, and one closes the prompt.
     */
    public static void showRateActivityNewStyleHighScore(final Context context, final String email, String appName) {
        new AlertDialog.Builder(context)
                .setTitle(appName)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context, context.getPackageName());
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
