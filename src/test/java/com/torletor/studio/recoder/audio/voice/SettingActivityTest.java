package com.torletor.studio.recoder.audio.voice;

import static com.torletor.studio.recoder.audio.voice.Recordings.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs the ad loads posted during setup, so an interstitial is already loaded before a
        // test clicks anything.
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog openDialog(int rowId) {
        activity.findViewById(rowId).performClick();
        // Depends on the click showing a dialog at once; otherwise this returns whichever dialog
        // was shown before.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String openedPage() {
        idle();
        // Each call takes the next started intent off the queue, so successive calls see
        // successive pages.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void theScreenShowsTheDefaultFileTypeQualityAndSavePath() {
        assertFalse(SoundRecorderPreferenceActivity.isOggFileType(activity));
        assertEquals(128, SoundRecorderPreferenceActivity.getBitRate(activity));
        assertEquals("MP3", text(R.id.sumary_file_type));
        assertEquals("128 kbps", text(R.id.tv_quality));
        assertEquals(SoundRecorderPreferenceActivity.getStorageFolder(activity), text(R.id.tv_save_path));
    }

    @Test
    public void theFileTypeDialogStoresOggAndBringsMp3Back() {
        AlertDialog dialog = openDialog(R.id.layout_record_type);
        // Item 1 is OGG and item 0 is MP3, as the checks below show.
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        assertTrue(SoundRecorderPreferenceActivity.isOggFileType(activity));
        assertEquals("OGG", text(R.id.sumary_file_type));

        dialog = openDialog(R.id.layout_record_type);
        // The reopened dialog marks the stored choice, so the OGG picked above is read back here.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("MP3", text(R.id.sumary_file_type));
    }

    @Test
    public void everyQualityRowIsStoredAndReadBack() {
        String[] rows = activity.getResources().getStringArray(R.array.prefEntries_quality);
        // Paired with rows by index. Row 1 is the 128 kbps default that the next line checks, and
        // clicking row 3, for example, must store 32.
        int[] bitRates = {160, 128, 64, 32, 16};
        assertEquals(1, openDialog(R.id.recording_quality).getListView().getCheckedItemPosition());
        for (int row = 0; row < rows.length; row++) {
            // Answers the dialog opened on the line above or at the end of the previous pass.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
            assertEquals(bitRates[row], SoundRecorderPreferenceActivity.getBitRate(activity));
            assertEquals(rows[row], text(R.id.tv_quality));
            assertEquals(row, openDialog(R.id.recording_quality).getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void theNotificationRowFlipsTheToggleAndTheChoiceIsKept() {
        activity.findViewById(R.id.layout_enable_notification).performClick();
        // Rebuilds the activity, so the toggle checked below comes from the stored choice, not
        // from the old view.
        setUp();
        ToggleButton toggle = activity.findViewById(R.id.toggle_show_notification);
        assertTrue(toggle.isChecked());
        activity.findViewById(R.id.layout_enable_notification).performClick();
        assertFalse(toggle.isChecked());
        setUp();
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_show_notification)).isChecked());
    }

    @Test
    public void theStoreRowsOpenTheirStorePages() {
        activity.findViewById(R.id.layout_call_recorder).performClick();
        assertEquals("market://details?id=com.toh.callrecord", openedPage());
        activity.findViewById(R.id.layout_remove_ads).performClick();
        assertEquals("market://details?id=com.torletor.studio.recoder.audio.voicepro", openedPage());
        activity.findViewById(R.id.layout_music_player).performClick();
        assertTrue(openedPage().startsWith("market://details?id="));

        // More apps and rate first show the loaded interstitial and open the page once it closes.
        activity.findViewById(R.id.layout_more_app).performClick();
        assertTrue(openedPage().startsWith("market://details?id="));
        activity.findViewById(R.id.layout_rate_star).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), openedPage());
        activity.findViewById(R.id.img_bar_gift).performClick();
        assertTrue(openedPage().startsWith("market://details?id="));
    }

    @Test
    public void withoutAStoreAppTheCallRecorderAndRemoveAdsRowsOpenTheWebPage() {
        // A browser that handles http VIEW intents, registered with activity checking on, so a
        // market: URI finds no handler while the web address still resolves.
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.findViewById(R.id.layout_call_recorder).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.toh.callrecord", openedPage());
        activity.findViewById(R.id.layout_remove_ads).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.torletor.studio.recoder.audio.voicepro", openedPage());
    }

    @Test
    public void theAboutRowOpensAboutAfterTheInterstitialClosesAndItShowsTheNameAndVersion() {
        activity.findViewById(R.id.layout_about).performClick();
        // About waits for the interstitial's close, so nothing has started until the posted
        // onAdClosed runs.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Launched with the captured intent, just as the app would open it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }
}
