/*
 * Runs one screen of the app under Robolectric. It first copies the files of the directory named
 * by the recordings property into the folder the app lists recordings from, and makes background
 * tasks run inline. Then it launches the activity named by the activity property in this package,
 * PlayerActivity by default, idles the main looper and walks the view tree depth-first.
 */
package com.torletor.studio.recoder.audio.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs one screen of the app with Robolectric as its host and prints the texts that
 * the screen shows, one a line.
 * mvn -q test -Dtest=AppStart [-Drecordings=DIR] [-Dactivity=SettingActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(SoundRecorderPreferenceActivity.getStorageFolder(context));
        // Creates the storage folder and any missing parents so the copies have somewhere to go.
        folder.mkdirs();
        String recordings = System.getProperty("recordings");
        if (recordings != null) {
            for (File file : new File(recordings).listFiles()) {
                if (file.isFile()) {
                    // COPY_ATTRIBUTES keeps each file's modified time, which sets the list's
                    // order, and REPLACE_EXISTING lets a rerun overwrite earlier copies.
                    Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                            StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The host runs the app's background work in place, so the screen is whole when printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The class name is joined to this test's package, so the property gives only a simple
        // name such as SettingActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, getClass().getPackage().getName() + "."
                        + System.getProperty("activity", "PlayerActivity"));
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs the work the screen posted to the main looper before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in index order, so each group's texts print in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
