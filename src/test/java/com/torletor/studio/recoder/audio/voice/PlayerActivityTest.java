/*
 * Tests the recordings list screen. setUp writes three recordings, and start builds the list and
 * idles so its rows exist. The helpers find rows by position, read their texts, select a row
 * before clicking its own buttons, pick entries from a row's long-click menu and answer the latest
 * alert dialog. Newest first, the rows are b.mp3 (100 bytes), c.mp3 (empty) and a.mp3 (2048
 * bytes). The tests cover ordering, selection, in-row playback, opening the player, delete,
 * rename, share, reloading on a broadcast, recreation, the bar's images and the rate prompt.
 */
package com.torletor.studio.recoder.audio.voice;

import static com.torletor.studio.recoder.audio.voice.Recordings.add;
import static com.torletor.studio.recoder.audio.voice.Recordings.idle;
import static com.torletor.studio.recoder.audio.voice.Recordings.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletor.studio.recoder.audio.voice.adapter.PlayerListAdapter;
import com.torletor.studio.recoder.audio.voice.core.Constants;
import com.torletor.studio.recoder.audio.voice.core.RecordItem;
import com.torletor.studio.recoder.audio.voice.core.RecordList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PlayerActivity activity;
    private File newest;
    private File middle;
    private File oldest;

    @Before
    public void setUp() throws Exception {
        Recordings.setUp();
        // The larger second argument makes the newer file, and the third is the size in bytes.
        oldest = add("a.mp3", 100, 2048);
        newest = add("b.mp3", 300, 100);
        middle = add("c.mp3", 200, 0);
    }

    private void start() {
        // setup takes the activity through create, start and resume, and idle then runs its posted
        // work.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.list_file);
    }

    private View row(int position) {
        // Indexes the ListView's child views, which match adapter positions while the list sits at
        // its top.
        return list().getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(text(row(i), R.id.tv_file_name));
        }
        return names;
    }

    private View bottomButton(int id) {
        // Searches only the bottom bar, because rows hold buttons with the same ids.
        return activity.findViewById(R.id.rl_bottom_body).findViewById(id);
    }

    private void chooseFromMenu(int position, int item) {
        // The long click opens the row's menu, and item is the entry's index: 0 opens the player,
        // 1 deletes, 2 renames and 3 shares.
        row(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void clickRowButton(int position, int id) {
        // The row is tapped first because only the selected row shows its option buttons.
        row(position).performClick();
        idle();
        row(position).findViewById(id).performClick();
        idle();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private int background(View view) {
        // Row backgrounds are plain ColorDrawables, so their colors can be compared directly.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void listShowsEveryRecordingNewestFirstAndTurnsTheButtonsOn() {
        start();

        assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.mp3"), names());
        // The row shows its date as java.sql.Date prints it, year-month-day.
        assertEquals(new java.sql.Date(newest.lastModified()).toString(), text(row(0), R.id.tv_time));
        assertEquals("1KB", text(row(0), R.id.tv_kb));
        assertEquals("3KB", text(row(2), R.id.tv_kb));
        assertEquals("01:05", text(row(0), R.id.tv_total_time));
        assertTrue(bottomButton(R.id.btn_player_delete).isEnabled());
        assertTrue(bottomButton(R.id.btn_player_edit).isEnabled());
        assertTrue(bottomButton(R.id.btn_player_send).isEnabled());
    }

    @Test
    public void subfolderRecordingsStandWhereTheirFolderFallsAndAnEmptyFolderKeepsTheButtonsOff() throws Exception {
        add("sub/d.mp3", 150, 10);
        add("sub/e.mp3", 160, 10);
        // Stamps the subfolder 250 days after the epoch, which ranks it between b.mp3 at 300 and
        // c.mp3 at 200.
        new File(Recordings.folder(), "sub").setLastModified(250 * 86400000L);
        start();
        List<String> order = new ArrayList<>();
        for (RecordItem item : ((PlayerListAdapter) list().getAdapter()).getRecordings()) {
            order.add(item.getFile().getName());
        }
        // Inside the subfolder the order is newest first too, so e.mp3 (160) comes before d.mp3
        // (150).
        assertEquals(Arrays.asList("b.mp3", "e.mp3", "d.mp3", "c.mp3", "a.mp3"), order);
        activity.finish();

        // Removing every file but keeping the empty subfolder checks that the subfolder alone adds
        // no row.
        for (File file : Recordings.folder().listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }
        new File(Recordings.folder(), "sub/d.mp3").delete();
        new File(Recordings.folder(), "sub/e.mp3").delete();
        start();
        assertEquals(0, list().getChildCount());
        // With no rows, the delete and send buttons stay disabled.
        assertFalse(bottomButton(R.id.btn_player_delete).isEnabled());
        assertFalse(bottomButton(R.id.btn_player_send).isEnabled());
    }

    @Test
    public void tappingARowHighlightsItAndItsPlayButtonPlaysAndStops() {
        start();
        row(1).performClick();
        idle();

        int selected = activity.getResources().getColor(R.color.dark_orange);
        int unselected = activity.getResources().getColor(R.color.transfer);
        // Only the selected row takes dark_orange and shows its option layout.
        assertEquals(selected, background(row(1)));
        assertEquals(unselected, background(row(0)));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_row_option).getVisibility());

        // The first click plays, so 2.5 s later the row's time reads 00:02.
        row(1).findViewById(R.id.btn_listview_play).performClick();
        idleFor(2500);
        assertEquals("00:02", text(row(1), R.id.tv_player_start_time_play));

        // The second click stops playback, so the time stays at 00:02 through another 2.5 s.
        row(1).findViewById(R.id.btn_listview_play).performClick();
        idleFor(2500);
        assertEquals("00:02", text(row(1), R.id.tv_player_start_time_play));
    }

    private RecordList openedRecordList() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), intent.getComponent().getClassName());
        // The list passes a RecordList in the bundle extra bundle_object, under the key
        // bundle_data.
        return (RecordList) intent.getBundleExtra("bundle_object").getSerializable("bundle_data");
    }

    @Test
    public void aRowsTextAreaOrItsMenuOpensThePlayerOnThatRecording() {
        start();
        // Tapping row 2's text area opens the player at position 2, where the item is a.mp3.
        row(2).findViewById(R.id.my_rl2).performClick();
        RecordList opened = openedRecordList();
        assertEquals(2, opened.getPosition());
        assertEquals(oldest, opened.getItems().get(opened.getPosition()).getFile());

        // Menu entry 0 on row 1 also opens the player, and item 1 of the passed list is c.mp3.
        chooseFromMenu(1, 0);
        assertEquals(middle, openedRecordList().getItems().get(1).getFile());
    }

    @Test
    public void deleteAsksFirstAndYesRemovesTheFileAndItsRow() {
        start();
        // With no row tapped, the bottom button acts on row 0, b.mp3.
        bottomButton(R.id.btn_player_delete).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(newest.exists());
        assertEquals(3, list().getChildCount());

        bottomButton(R.id.btn_player_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newest.exists());
        assertEquals(Arrays.asList("c.mp3", "a.mp3"), names());

        // After that delete the rows are c.mp3 and a.mp3, so row 1 is a.mp3, deleted here through
        // its own button.
        clickRowButton(1, R.id.btn_player_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(oldest.exists());
        assertEquals(Arrays.asList("c.mp3"), names());
    }

    @Test
    public void deletingTheLastRowFromItsMenuMovesTheSelectionToTheNewLastRow() {
        start();
        // Menu entry 1 deletes row 2, which is the last row.
        chooseFromMenu(2, 1);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(oldest.exists());
        // The selection moves back to the new last position, 1, instead of pointing past the end.
        assertEquals(1, ((PlayerListAdapter) list().getAdapter()).getSelectedPosition());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layout_row_option).getVisibility());
    }

    private static void renameTo(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    @Test
    public void renameFromTheMenuRenamesTheFileOnDiskAndInItsRow() {
        start();
        chooseFromMenu(1, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Menu entry 2 renames, and its field shows the name without its extension.
        assertEquals("c", ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());

        // The extension is kept, so talk becomes talk.mp3 in the same folder and row 1 updates.
        renameTo(dialog, "talk");
        assertFalse(dialog.isShowing());
        assertFalse(middle.exists());
        assertTrue(new File(Recordings.folder(), "talk.mp3").exists());
        assertEquals("talk.mp3", text(row(1), R.id.tv_file_name));

        clickRowButton(2, R.id.btn_player_edit);
        // Row 2 is a.mp3, so its own edit button fills in a.
        assertEquals("a", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name)).getText().toString());
    }

    @Test
    public void renameKeepsTheDialogForAnEmptyOrTakenNameAndClosesForTheSameName() {
        start();
        bottomButton(R.id.btn_player_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty name leaves the dialog open.
        renameTo(dialog, "");
        assertTrue(dialog.isShowing());

        // c matches the existing c.mp3, so a warning alert shows and the dialog stays open with
        // nothing renamed.
        renameTo(dialog, "c");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_warning_file_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(newest.exists());

        // Renaming b.mp3 to its own name only closes the dialog.
        renameTo(dialog, "b");
        assertFalse(dialog.isShowing());
        assertTrue(newest.exists());
    }

    private void assertSharedChooserFor(File file) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendFromTheButtonOrTheMenuOpensTheShareChooser() {
        start();
        bottomButton(R.id.btn_player_send).performClick();
        assertSharedChooserFor(newest);

        // Menu entry 3 shares row 2, a.mp3, and row 1's own button then shares c.mp3.
        chooseFromMenu(2, 3);
        assertSharedChooserFor(oldest);

        clickRowButton(1, R.id.btn_player_send);
        assertSharedChooserFor(middle);
    }

    @Test
    public void aReloadBroadcastReloadsTheList() throws Exception {
        start();
        add("d.mp3", 400, 10);
        // Sends the same broadcast that BroadcastSender sends to make the list reload.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Constants.ACTION_RELOAD_FILES));
        shadowOf(Looper.getMainLooper()).idle();
        // The load's background work changes no list that the rows read.
        Recordings.runBackground();
        // Until the posted result runs, the adapter still holds the three old rows.
        assertEquals(3, list().getAdapter().getCount());
        idle();

        // d.mp3, now the newest file, leads the reloaded list.
        assertEquals(Arrays.asList("d.mp3", "b.mp3", "c.mp3", "a.mp3"), names());
    }

    @Test
    public void aRecreatedListActsOnceOnARowCommandAndLeavesNoTicker() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        PlayerActivity destroyed = controller.get();
        // recreate destroys the first instance and builds a new one, and the old one is kept to
        // check that nothing still acts through it.
        activity = controller.recreate().get();
        idle();
        clickRowButton(0, R.id.btn_player_delete);
        // Every shown dialog must belong to the new instance, not to the destroyed one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotSame(destroyed, ((ContextWrapper) dialog.getContext()).getBaseContext());
        }
        answer(DialogInterface.BUTTON_NEGATIVE);

        // Either click starts the progress ticker, whichever state the play button is in.
        row(0).findViewById(R.id.btn_listview_play).performClick();
        row(0).findViewById(R.id.btn_listview_play).performClick();
        // Destroying the activity must stop the ticker, so after 2 s nothing is queued.
        controller.pause().stop().destroy();
        idleFor(2000);
        assertEquals(0, Recordings.queued());
    }

    @Test
    public void theBarsSettingsImageStopsPlaybackAndClosesAndItsGiftImageOpensTheStore() {
        start();
        row(0).findViewById(R.id.btn_listview_play).performClick();
        idleFor(1500);
        // After 1.5 s of play, the settings image stops playback and finishes the activity, so 2.5
        // s later the row still reads 00:01.
        activity.findViewById(R.id.img_bar_settings).performClick();
        idleFor(2500);
        assertTrue(activity.isFinishing());
        assertEquals("00:01", text(row(0), R.id.tv_player_start_time_play));

        // The gift image opens an ACTION_VIEW with a market URI.
        activity.findViewById(R.id.img_bar_gift).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void theRatePromptShowsOnTheFourthStartOnly() {
        // The start count carries across activity instances, so the first three starts show no
        // alert dialog at all.
        for (int i = 1; i <= 3; i++) {
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(prompt).getTitle());
        prompt.dismiss();

        // A fifth start shows no new prompt, so the latest alert is still the dismissed one.
        start();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
