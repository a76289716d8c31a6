/*
 * Tests the player screen by reaching it the way a user does. setUp writes two recordings and
 * starts the list, and open clicks a row so the player is built from the very intent the list
 * started. Each test clicks the player's buttons and checks its texts, dialogs, started intents
 * and playback time, advancing the looper with idle or idleFor so posted progress updates run.
 * Newest first, b.mp3 is at position 0 and a.mp3 at position 1.
 */
package com.torletor.studio.recoder.audio.voice;

import static com.torletor.studio.recoder.audio.voice.Recordings.add;
import static com.torletor.studio.recoder.audio.voice.Recordings.idle;
import static com.torletor.studio.recoder.audio.voice.Recordings.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.recorder.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FilePlayActivityTest {
    private PlayerActivity list;
    private ActivityController<FilePlayActivity> controller;
    private FilePlayActivity player;
    private File newest;
    private File oldest;

    @Before
    public void setUp() throws Exception {
        Recordings.setUp();
        // The larger second argument makes the newer file, and the third is the size in bytes:
        // 1536 bytes show as 1.5 KB.
        oldest = add("a.mp3", 100, 1536);
        newest = add("b.mp3", 300, 100);
        list = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Lets the list finish loading so that its rows exist before open clicks one.
        idle();
    }

    /** Opens the player from the list's row, as a user does. */
    private void open(int position) {
        ListView rows = list.findViewById(R.id.list_file);
        // Clicking the row's text area makes the list start the player, and building from that
        // intent gives the player the list and position the list chose.
        rows.getChildAt(position).findViewById(R.id.my_rl2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(FilePlayActivity.class, intent).setup();
        player = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Idling after the click runs what the click posted, so the next assertion sees its
        // effect.
        player.findViewById(id).performClick();
        idle();
    }

    @Test
    public void opensOnTheChosenRecordingAndPlaysIt() {
        open(1);
        assertEquals("a.mp3", text(R.id.file_name));
        assertEquals("1.5 KB", text(R.id.file_size));
        assertEquals(oldest.getAbsolutePath(), text(R.id.file_path));
        assertEquals(new Date(oldest.lastModified()).toString(), text(R.id.tv_created_time));
        assertEquals("01:05", text(R.id.duration));
        assertEquals("01:05", text(R.id.tv_duration));

        // Playback starts on open, and 2.5 s of looper time read 00:02 because seconds are
        // truncated.
        idleFor(2500);
        assertEquals("00:02", text(R.id.current_time));
    }

    private int playPauseImage() {
        // Reads which drawable resource the button was last given, which tells the play image from
        // the pause image.
        return shadowOf(((ImageView) player.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anUnreadableRecordingOpensWithoutPlayingAndTheNextOnePlays() throws Exception {
        File broken = add("c.mp3", 400, 10);
        // Makes Robolectric's media player throw this IOException when c.mp3 is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("unreadable"));
        list.finish();
        // The list is rebuilt so it reads c.mp3, which as the newest file takes position 0.
        list = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();

        open(0);
        assertEquals("c.mp3", text(R.id.file_name));
        // Next moves to b.mp3, which does play.
        click(R.id.btn_next);
        idleFor(2500);
        assertEquals("00:02", text(R.id.current_time));
    }

    @Test
    public void playPausePausesAndResumes() {
        open(0);
        // The player already plays on open, so this click pauses it at once, and a paused position
        // of zero still shows 00:01.
        click(R.id.btn_play_pause);
        idleFor(3000);
        assertEquals("00:01", text(R.id.current_time));
        assertEquals(R.drawable.btn_play, playPauseImage());

        // Resuming plays on from zero, so 2.5 s later the time reads 00:02 and the button shows
        // pause.
        click(R.id.btn_play_pause);
        idleFor(2500);
        assertEquals("00:02", text(R.id.current_time));
        assertEquals(R.drawable.btn_pause, playPauseImage());
    }

    @Test
    public void nextAndPreviousStepThroughTheListAndStopAtItsEnds() {
        open(0);
        // Records the queued task count while one track plays, as the base for the check below.
        int queued = Recordings.queued();
        // b.mp3 is the first item, so previous only shows a toast.
        click(R.id.btn_previous);
        assertEquals(player.getString(R.string.nothing_to_previous), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_next);
        assertEquals("a.mp3", text(R.id.file_name));
        // a.mp3 is the last item, so a second next only shows a toast.
        click(R.id.btn_next);
        assertEquals(player.getString(R.string.nothing_to_next), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_previous);
        assertEquals("b.mp3", text(R.id.file_name));
        idleFor(2500);
        assertEquals("00:02", text(R.id.current_time));
        // One progress updater runs, and none once the screen is gone.
        assertEquals(queued, Recordings.queued());
        // Pausing, stopping and destroying the player must remove its updater, so after another
        // second nothing is queued.
        controller.pause().stop().destroy();
        idleFor(1000);
        assertEquals(0, Recordings.queued());
    }

    @Test
    public void rewindAndForwardMoveThreeSecondsAndTheSeekBarSeeks() {
        open(0);
        // After 5 s of play, forward adds three seconds so the time reads 00:08, and rewind takes
        // them back to 00:05.
        idleFor(5000);
        click(R.id.btn_forward);
        idleFor(500);
        assertEquals("00:08", text(R.id.current_time));
        click(R.id.btn_rewind);
        idleFor(500);
        assertEquals("00:05", text(R.id.current_time));

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag would; its progress counts seconds, so 40 seeks
        // to 00:40.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40, true);
        idleFor(500);
        assertEquals("00:40", text(R.id.current_time));
    }

    @Test
    public void shareOpensTheChooserForTheCurrentFile() {
        open(1);
        click(R.id.btn_share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg", send.getType());
        assertEquals(Uri.parse("file://" + oldest.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksFirstAndYesDeletesReloadsTheListAndCloses() {
        open(0);
        click(R.id.btn_delete);
        // No keeps both the file and the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(newest.exists());
        assertFalse(player.isFinishing());

        click(R.id.btn_delete);
        // Yes deletes the file and closes the player, and the list behind it reloads down to one
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(newest.exists());
        assertTrue(player.isFinishing());
        ListView rows = list.findViewById(R.id.list_file);
        assertEquals(1, rows.getChildCount());
        assertEquals("a.mp3", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
    }

    @Test
    public void cutOpensTheEditorWithTheFilesPath() {
        open(1);
        // The editor gets the file's absolute path under the extra pathAudio.
        click(R.id.btn_cut);
        Intent editor = shadowOf(player).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(oldest.getAbsolutePath(), editor.getStringExtra("pathAudio"));
    }

    @Test
    public void theCutButtonIsHiddenForOggAndForFilesOver5048576Bytes() throws Exception {
        // Newest first, the order becomes c.ogg, b.mp3, a.mp3, d.mp3, e.mp3; d.mp3 is one byte
        // over the limit and e.mp3 exactly at it.
        add("c.ogg", 400, 10);
        add("d.mp3", 50, 5048577);
        add("e.mp3", 40, 5048576);
        list.finish();
        list = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle();

        open(0);
        assertEquals(View.GONE, player.findViewById(R.id.btn_cut).getVisibility());
        // No idle follows these clicks, so the button's visibility must change within the click
        // itself.
        player.findViewById(R.id.btn_next).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_cut).getVisibility());
        player.findViewById(R.id.btn_next).performClick();
        player.findViewById(R.id.btn_next).performClick();
        assertEquals("d.mp3", text(R.id.file_name));
        assertEquals(View.GONE, player.findViewById(R.id.btn_cut).getVisibility());
        player.findViewById(R.id.btn_next).performClick();
        // e.mp3, at exactly 5048576 bytes, shows the button, so the limit is inclusive.
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_cut).getVisibility());
    }

    @Test
    public void formatSizeUsesBinaryUnitsFromOneKilobyte() {
        // Below 1024 bytes the count shows whole; from there it shows one decimal of the largest
        // binary unit. For example, 5000000 / 1048576 ≈ 4.77 gives 4.8 MB, and Long.MAX_VALUE,
        // just under 2^63 = 8 × 2^60, gives 8.0 EB.
        assertEquals("0 B", FilePlayActivity.formatSize(0));
        assertEquals("1023 B", FilePlayActivity.formatSize(1023));
        assertEquals("1.0 KB", FilePlayActivity.formatSize(1024));
        assertEquals("4.8 MB", FilePlayActivity.formatSize(5000000));
        assertEquals("8.0 EB", FilePlayActivity.formatSize(Long.MAX_VALUE));
    }

    @Test
    public void formatTimeShowsWholeSecondsAndHoursFromOneHour() {
        // formatTime is an instance method, so a player is opened first.
        open(0);
        assertEquals("00:01", player.formatTime(0));
        // Milliseconds truncate to whole seconds, so 1999 gives 00:01, and zero shows 00:01 as
        // well.
        assertEquals("00:01", player.formatTime(1999));
        assertEquals("59:59", player.formatTime(3599999));
        // An hours field appears from 3600000 ms, and 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:00:00", player.formatTime(3600000));
        assertEquals("01:02:05", player.formatTime(3725000));
    }
}
