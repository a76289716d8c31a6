/*
 * Lists the recordings under a folder, with one row per file and the newest first, and can play a
 * recording inside its own row. The constructor starts FileLoadTask, which walks the folder tree
 * on a background thread with listRecordings. On the UI thread it swaps the result into
 * recordings, then starts DurationTask to fill in each item's duration text. Tapping a row selects
 * it and shows its option buttons. The play button drives one shared MediaPlayer, and each second
 * its position goes to the seek bar and time text that bindHolder last captured. Delete, rename
 * and share are not done here; they go out as local broadcasts carrying an action code.
 */
package com.torletor.studio.recoder.audio.voice.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.torletor.studio.recoder.audio.voice.FilePlayActivity;
import com.torletor.studio.recoder.audio.voice.R;
import com.torletor.studio.recoder.audio.voice.core.Constants;
import com.torletor.studio.recoder.audio.voice.core.RecordItem;
import com.torletor.studio.recoder.audio.voice.core.RecordList;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlayerListAdapter extends ArrayAdapter<RecordItem> {

    /**
     * Object that loadData synchronizes on; being static, it is shared by every adapter instance.
     */
    private static String loadLock = "lockLoadData";

    /**
     * Held while the base notifyDataSetChanged runs; static, so all instances share it.
     */
    private static String notifyLock = "lock";

    /**
     * Static, so one play state covers every row and every instance. It is set after a successful
     * start and cleared on completion, in stopPlayback and in the play button's stop branch.
     */
    private static boolean isPlayingAudio = false;

    /**
     * The highlighted row view and row 0's view.
     */
    private RelativeLayout selectedRow;
    /**
     * Row view last bound at position 0. It is kept so that its highlight can be cleared when a
     * different position is selected.
     */
    private RelativeLayout firstRow;

    /**
     * Replaced as a whole by FileLoadTask.onLoaded. DurationTask then writes durations into the
     * items of that same list object.
     */
    private List<RecordItem> recordings = new ArrayList<RecordItem>();

    private Context context;
    private Activity activity;
    /**
     * Play button of the row last bound by bindHolder. stopPlayback and the completion listener
     * reset its image.
     */
    private ImageButton playButton;
    /**
     * Index into recordings of the highlighted row. listRecordings moves it to the file matching
     * currentPath, and taps and long presses also move it.
     */
    private int selectedPosition = 0;
    /**
     * Read once when the adapter is built. The list entry with this path, compared ignoring case,
     * starts out selected.
     */
    private String currentPath = RecorderService.getRecordingFilePath();

    /**
     * Time text of the playing row, written by playRecording and updateProgress.
     */
    private TextView currentTimeView;
    private SeekBar progressBar;

    /**
     * Used for times of an hour or more, both for positions in updateProgress and for durations in
     * DurationTask.
     */
    private String timeFormat = "%02d:%02d:%02d";

    private File folder;

    /**
     * After playRecording has run, the instance passed in has been released and this field holds a
     * new player created here.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Last playback position in ms read by updateProgress.
     */
    private int currentPosition = 0;

    /**
     * Created on the thread that builds the adapter; progressUpdater runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Scratch state for listRecordings, reset before each load and kept through its subfolders.
     */
    boolean selectionFound = false;
    /**
     * Counts files added so far across every level of the walk. Subfolder items are appended in
     * the same order they are counted, so selectedPosition equals the matching file's index in the
     * flat list.
     */
    int fileCount = 0;

    /**
     * Gives the superclass only the row layout and keeps the data in its own recordings list, with
     * getCount reading that list. The list is empty until the load started here finishes.
     */
    public PlayerListAdapter(Activity activity, Context context, File folder,
                             MediaPlayer mediaPlayer) {
        super(activity, R.layout.row_player_layout);

        this.context = context;
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.folder = folder;

        loadData();

    }

    /**
     * Returns the files under folder, recursing into subfolders and placing a subfolder's contents
     * where the subfolder falls. Within each folder, newer modification times come first. Only
     * names containing a dot are kept. It also moves selectedPosition and fileCount forward, so
     * the caller must reset selectionFound and fileCount first, as loadFiles does.
     */
    @SuppressLint("NewApi")
    private List<RecordItem> listRecordings(File folder) {
        List<RecordItem> recordings = new ArrayList<RecordItem>();
        File[] files = folder.listFiles();

        // Both branches sort by ascending lastModified; if sorting throws, the files keep their
        // listFiles order.
        if (files.length > 0) {
            try {
                // From API 19 a comparator sorts the array in place. Below that, FileTimeKey reads
                // each timestamp once, and the sorted files are copied back into the array.
                if (Build.VERSION.SDK_INT >= 19) {
                    Arrays.sort(files, new Comparator() {
                        public int compareFiles(File i1, File i2) {
                            long lm1 = i1.lastModified();
                            long lm2 = i2.lastModified();

                            // Compares the longs directly instead of returning their difference,
                            // which would not fit in an int.
                            return lm1 < lm2 ? -1 : lm1 == lm2 ? 0 : 1;
                        }

                        @Override
                        public int compare(Object obj1, Object obj2) {
                            return compareFiles((File) obj1, (File) obj2);
                        }
                    });
                } else {
                    FileTimeKey[] fileTimeKeys = new FileTimeKey[files.length];

                    for (int i = 0; i < files.length; i++) {
                        fileTimeKeys[i] = new FileTimeKey(files[i]);
                    }

                    Arrays.sort(fileTimeKeys);
                    for (int i = 0; i < files.length; i++) {
                        files[i] = fileTimeKeys[i].file;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Walk newest first; the entry matching the current recording becomes the selection
        for (int i = files.length - 1; i >= 0; i--) {
            File entry = files[i];
            if (entry.isDirectory()) {

                List<RecordItem> fileNames = listRecordings(entry);
                recordings.addAll(fileNames);
            } else {
                // Entries without a dot in the name are skipped and do not count toward fileCount.
                if (entry.getName().contains(".")) {
                    RecordItem recording = new RecordItem(entry, false, "", false);
                    recordings.add(recording);

                    if (!selectionFound) {
                        if (currentPath != null) {
                            // The match ignores case. For example, if three files have already
                            // been listed anywhere in the walk, a match sets selectedPosition to
                            // 3.
                            if (currentPath.equalsIgnoreCase(recording.getFile().getPath())) {
                                selectedPosition = fileCount;
                                selectionFound = true;
                            }
                        }
                    }

                    fileCount++;
                }

            }
        }

        return recordings;
    }

    /**
     * Starts the background load and returns at once. The lock covers only creating and starting
     * the task, and the results arrive later on the UI thread through onLoaded.
     */
    public void loadData() {
        try {
            synchronized (loadLock) {
                Log.d("synchronized", loadLock);
                FileLoadTask flt = new FileLoadTask(this.folder);
                flt.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the orange highlight from the previous row to this one and records the position. Row 0
     * is cleared when another row is chosen, because getView highlights it while selectedPosition
     * is still 0. Finally it sends the player-buttons update.
     */
    private void highlightRow(RelativeLayout row, int position) {
        if (selectedRow != null) {
            selectedRow.setBackgroundResource(R.color.transfer);
        }

        row.setBackgroundResource(R.color.dark_orange);

        selectedRow = row;
        selectedPosition = position;
        if (selectedPosition != 0) {
            if (firstRow != null) {
                firstRow.setBackgroundResource(R.color.transfer);
            }

        }
        sendUpdate(Constants.ACTION_SELECTION,
                recordings.get(position).isSelected());
    }

    /**
     * Releases any current player and binds this row's controls. It then prepares and starts a new
     * player synchronously on the calling thread and starts the one-second ticker. Errors are
     * logged and leave isPlayingAudio unchanged; the play button checks that flag afterwards to
     * choose its image.
     */
    private void playRecording(RecordItem recording, ViewHolder holder) {
        Log.d("myPlayMedia getPath", recording.getFile().getPath());

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            // Binds first so that currentTimeView and progressBar point at this row before they
            // are written below.
            bindHolder(holder);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            String path = recording.getFile().getPath();

            mediaPlayer = new MediaPlayer();
            currentTimeView.setText("00:00");

            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // The duration in ms becomes the seek bar's maximum, so seek bar progress values are
            // positions in ms that seekTo passes straight to the player.
            progressBar.setMax(mediaPlayer.getDuration());

            mediaPlayer.start();
            // Starts the ticker in place of an earlier one. updateProgress keeps reposting itself
            // every second whether or not anything is playing, until stopPlayer removes it.
            handler.removeCallbacks(progressUpdater);
            updateProgress();

            // When playback reaches the end, this resets the seek bar, releases the player and
            // puts the play image back on the button.
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            if (mediaPlayer != null) {
                                progressBar.setProgress(0);
                            }

                            mediaPlayer.release();
                            mediaPlayer = null;
                            isPlayingAudio = false;
                            playButton.setBackgroundResource(R.drawable.player_play_state);
                        }
                    });

            isPlayingAudio = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops inline playback, then opens FilePlayActivity with the whole list and the chosen index.
     * Both are packed as a serializable RecordList under bundle_data inside a bundle stored as
     * bundle_object, so the activity must read those same keys.
     */
    private void openFilePlayer(int position) {
        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, FilePlayActivity.class);

        RecordList recordList = new RecordList(recordings, position);

        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("bundle_data", recordList);
        intent.putExtra("bundle_object", dataBundle);

        context.startActivity(intent);

    }

    /**
     * Seeks only while the player is playing; a paused or missing player ignores the seek bar. An
     * IllegalStateException from the player is logged.
     */
    private void seekTo(int progress) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(progress);
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    /**
     * Sets only the index; the highlight follows the next time the rows are bound.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id is only valid until the list is reloaded.
        return position;
    }

    /**
     * Binds the playback controls of a row and lets its seek bar seek the player
     */
    public void bindHolder(ViewHolder holder) {
        currentTimeView = holder.startTimeText;
        progressBar = holder.seekBar;
        playButton = holder.playButton;

        progressBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekTo(seekBar.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seekTo(seekBar.getProgress());
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                    }
                });
    }

    /**
     * Reuses a recycled row through its ViewHolder and rewires every listener for this position on
     * each bind. Only the selected position is highlighted and has its options shown. The row is
     * filled with the item's name, modification date, duration and size.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        RecordItem recording = recordings.get(position);

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row_player_layout, null);

            holder = new ViewHolder();
            holder.playButton = (ImageButton) view
                    .findViewById(R.id.btn_listview_play);
            holder.row = (RelativeLayout) view
                    .findViewById(R.id.row_of_list_file);
            holder.nameText = (TextView) view.findViewById(R.id.tv_file_name);
            holder.timeText = (TextView) view
                    .findViewById(R.id.tv_time);

            holder.totalTimeText = (TextView) view.findViewById(R.id.tv_total_time);
            holder.sizeText = (TextView) view.findViewById(R.id.tv_kb);
            holder.seekBar = (SeekBar) view
                    .findViewById(R.id.progressBar_player_player);
            holder.startTimeText = (TextView) view
                    .findViewById(R.id.tv_player_start_time_play);

            holder.deleteButton = (ImageButton) view.findViewById(R.id.btn_player_delete);
            holder.sendButton = (ImageButton) view.findViewById(R.id.btn_player_send);
            holder.editButton = (ImageButton) view.findViewById(R.id.btn_player_edit);

            holder.optionsLayout = (LinearLayout) view.findViewById(R.id.layout_row_option);
            holder.optionsRow = (RelativeLayout) view.findViewById(R.id.my_rl2);

            // The holder is the view's main tag and is what recycled views read back; the keyed
            // tags below are extra.
            view.setTag(holder);

            try {
                view.setTag(R.id.btn_listview_play, holder.playButton);
                view.setTag(R.id.row_of_list_file, holder.row);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Recover ViewHolder from view
            holder = (ViewHolder) view.getTag();
        }

        // Captured by the listeners below. These listeners are replaced on every bind, so a
        // recycled row acts on its new position.
        final RelativeLayout row = holder.row;
        final LinearLayout optionsLayout = holder.optionsLayout;

        holder.optionsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePlayer(position);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightRow(row, position);
                // Rebinds the rows so the tapped row shows its options.
                notifyDataSetChanged();
            }
        });

        holder.playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The static flag makes the button a toggle across all rows. While anything is
                // playing, pressing any row's button stops it instead of starting that row.
                if (!isPlayingAudio) {
                    highlightRow(row, position);

                    RecordItem current = recordings.get(position);
                    if (current != null) {
                        // playRecording sets isPlayingAudio only once playback has started.
                        playRecording(current, holder);
                        if (isPlayingAudio) {
                            holder.playButton.setBackgroundResource(R.drawable.play_stop);
                        }
                    }
                } else {
                    stopPlayback();
                    isPlayingAudio = false;
                    holder.playButton.setBackgroundResource(R.drawable.player_play_state);
                }

                notifyDataSetChanged();
            }
        });

        // Repeats highlightRow's steps without the selection broadcast, then opens the options
        // dialog.
        holder.optionsRow.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }

                row.setBackgroundResource(R.color.dark_orange);

                selectedRow = row;
                selectedPosition = position;
                if (selectedPosition != 0) {
                    if (firstRow != null) {
                        firstRow.setBackgroundResource(R.color.transfer);
                    }

                }

                showOptionsDialog();

                // The long press is consumed, so the click handler does not run when the finger
                // lifts.
                return true;
            }
        });
        // Handles a long press on the rest of the row, outside optionsRow, in the same way.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (selectedRow != null) {
                    selectedRow.setBackgroundResource(R.color.transfer);
                }

                row.setBackgroundResource(R.color.dark_orange);

                selectedRow = row;
                selectedPosition = position;
                if (selectedPosition != 0) {
                    if (firstRow != null) {
                        firstRow.setBackgroundResource(R.color.transfer);
                    }

                }

                showOptionsDialog();

                return true;
            }
        });

        // Deleting only sends a command; this adapter does not touch the file or the list.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteItem();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem();

            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendItem();

            }
        });

        // Remembered so that selecting another row later can clear row 0's highlight.
        if (position == 0) {
            firstRow = row;
        }

        if (row != null) {
            // Rows are recycled, so the else branch resets the background and hides the options.
            // Without it, a reused view would keep the previous row's highlight.
            if (selectedPosition == position) {

                if (firstRow != null) {
                    firstRow.setBackgroundResource(R.color.transfer);
                }

                row.setBackgroundResource(R.color.dark_orange);
                optionsLayout.setVisibility(View.VISIBLE);
                selectedRow = row;
            } else {
                row.setBackgroundResource(R.color.transfer);
                optionsLayout.setVisibility(View.GONE);
            }
        }

        String fileName = recording.getFile().getName();

        try {
            // Shows what DurationTask wrote once it has run; the refresh that task triggers
            // rebinds this text.
            holder.totalTimeText.setText(recordings.get(position).getDuration());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // java.sql.Date prints only the date, in yyyy-mm-dd form, with no time of day.
        Date dt = new Date(recording.getFile().lastModified());

        holder.timeText.setText(dt.toString());

        // Adds one to the whole number of KB. For example, 2048 bytes shows 3KB and 100 bytes
        // shows 1KB; an empty or missing file shows 1KB.
        long fileSize = recording.getFile().length() > 0 ? 1 + (recording
                .getFile().length() / 1024) : 1;
        String fileSizeReturn = fileSize + "KB";
        holder.sizeText.setText(fileSizeReturn);

        holder.nameText.setText(fileName);

        holder.playButton.setTag(Integer.valueOf(position));

        return view;
    }

    /**
     * Shows a dialog listing play, delete, rename and send, each with an icon. Play opens the
     * full-screen player at selectedPosition, and the other three send the same broadcasts as the
     * row buttons. It returns early if the activity is finishing, and it needs the constructor's
     * context to be an Activity for the cast.
     */
    @SuppressLint("NewApi")
    private void showOptionsDialog() {
        if (((Activity) context).isFinishing()) {
            return;
        }

        final String[] items = {
                context.getString(R.string.btn_play),
                context.getString(R.string.btn_delete),
                context.getString(R.string.rename_file_title),
                context.getString(R.string.btn_send)};

        // Icons are matched to items by index, so both arrays must keep the same order.
        final Integer[] iconRes = {
                R.drawable.player_play,
                R.drawable.delete_icon_white_48,
                R.drawable.new_48_white,
                R.drawable.sharethis_48_white
        };

        IconArrayAdapter adapter = new IconArrayAdapter(context, items, iconRes);

        AlertDialog.Builder builder;
        // Both API branches pass the dark device-default theme; only below Honeycomb is the plain
        // builder used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(context,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            } else {
                builder = new AlertDialog.Builder(context);
            }
        }

        builder.setTitle(context.getResources().getString(
                R.string.menu_choose_action_title)).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // pos indexes the items array above.
                        if (pos == 0) {
                            openFilePlayer(getSelectedPosition());
                        } else if (pos == 1) {
                            broadcastCommand(Constants.PLAYER_ACTION_DELETE);
                        } else if (pos == 2) {
                            broadcastCommand(Constants.PLAYER_ACTION_RENAME);
                        } else if (pos == 3) {
                            broadcastCommand(Constants.PLAYER_ACTION_SHARE);
                        }
                    }
                }).show();

        notifyDataSetChanged();
    }

    /**
     * Resets the bound play button's image even when nothing is playing, then stops and releases
     * the player. It leaves the ticker posted; stopPlayer removes it.
     */
    private void stopPlayback() {
        try {
            playButton.setBackgroundResource(R.drawable.player_play_state);

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                isPlayingAudio = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void deleteItem() {

        broadcastCommand(Constants.PLAYER_ACTION_DELETE);

    }

    private void editItem() {

        broadcastCommand(Constants.PLAYER_ACTION_RENAME);

    }

    private void sendItem() {

        broadcastCommand(Constants.PLAYER_ACTION_SHARE);

    }

    /**
     * Notifies local receivers with an ACTION_UPDATE_PLAYER_BUTTONS broadcast after a selection
     * change and after each load.
     */
    public void sendUpdate(String action, boolean val) {
        Intent intent = new Intent(Constants.ACTION_UPDATE_PLAYER_BUTTONS);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Delete, rename and share reach code outside the adapter this way. The intent carries only
     * the action code, not which item it applies to.
     */
    public void broadcastCommand(int action) {
        Intent intent = new Intent(Constants.ACTION_PLAYER_COMMAND);

        intent.putExtra(Constants.EXTRA_PLAYER_ACTION,
                action);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the live list that the rows display.
     */
    public List<RecordItem> getRecordings() {
        return recordings;
    }

    /**
     * Shows the position as mm:ss, or with an hours field from 3600 s on. For example, 125000 ms
     * shows 02:05 and 3725000 ms shows 01:02:05.
     */
    public void updateProgress() {
        try {
            String currentTime = "00:00";

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // The seek bar and the text both take ms from the same player, matching the
                    // maximum set in playRecording.
                    progressBar.setProgress(mediaPlayer.getCurrentPosition());
                    currentPosition = mediaPlayer.getCurrentPosition();

                    long totalSeconds;
                    long hours;
                    long minutes;

                    // Whole seconds; the fraction of a second is dropped.
                    totalSeconds = currentPosition / 1000;

                    if (totalSeconds >= 3600) {
                        hours = (totalSeconds / 3600);
                        minutes = (totalSeconds / 60) % 60;
                        totalSeconds = totalSeconds % 60;
                        currentTime = String.format(Locale.US, timeFormat,
                                hours, minutes, totalSeconds);

                    } else {
                        minutes = (totalSeconds / 60) % 60;
                        totalSeconds = totalSeconds % 60;
                        currentTime = String.format(Locale.US, "%02d:%02d",
                                minutes, totalSeconds);
                    }

                    currentTimeView.setText(currentTime);
                }

            }

            handler.postDelayed(progressUpdater, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A single fixed instance, so removeCallbacks with it cancels any pending tick.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Stop the Sound Player
     */

    public void stopPlayer() {
        // Removes the pending tick first so the loop ends, then stops the player if there is one.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            stopPlayback();
        }
    }

    /**
     * Caches one row's child views so recycled rows skip findViewById. seekBar, startTimeText and
     * playButton are handed to bindHolder when that row plays.
     */
    static class ViewHolder {
        public RelativeLayout row;
        public TextView nameText;
        public TextView timeText;


        public TextView totalTimeText;
        public TextView sizeText;

        public ImageButton playButton;
        public SeekBar seekBar;
        public TextView startTimeText;

        public ImageButton deleteButton;
        public ImageButton editButton;
        public ImageButton sendButton;

        public LinearLayout optionsLayout;
        public RelativeLayout optionsRow;
    }

    /**
     * Sort key that holds a file and its modification time and orders ascending. Comparing it with
     * any other type throws ClassCastException.
     */
    private class FileTimeKey implements Comparable<Object> {
        public long lastModified;
        public File file;

        public FileTimeKey(File file) {
            // Reads the timestamp once, so sorting does not call lastModified on every comparison.
            lastModified = file.lastModified();
            this.file = file;
        }

        @Override
        public int compareTo(Object obj) {
            long lm1 = this.lastModified;
            long lm2 = ((FileTimeKey) obj).lastModified;

            return lm1 < lm2 ? -1 : lm1 == lm2 ? 0 : 1;
        }
    }

    /**
     * Runs the base notification under the static lock and logs any exception instead of letting
     * it propagate to the caller.
     */
    @Override
    public void notifyDataSetChanged() {

        try {

            synchronized (notifyLock) {

                super.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background task to read the duration of each loaded recording
     */

    class DurationTask extends AsyncTask {

        /**
         * The same list object the adapter is displaying when the task is created.
         */
        List<RecordItem> recordings;

        public DurationTask(List<RecordItem> recordings) {
            this.recordings = recordings;

        }

        /**
         * Runs off the UI thread and writes each item's duration in place, in the same list that
         * getView reads. A file that can't be read shows no duration, and the files after it still
         * get theirs.
         */
        protected String extractDurations(Object... urls) {
            try {

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                for (int i = 0; i < recordings.size(); i++) {
                    try {
                        mediaMetadataRetriever.setDataSource(context, Uri.fromFile(recordings.get(i).getFile()));

                        long totalDuration = Long.parseLong(mediaMetadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                        long hours;
                        long minutes;
                        String currentTime = "";

                        if (totalDuration >= 3600) {
                            hours = (totalDuration / 3600);
                            minutes = (totalDuration / 60) % 60;
                            currentTime = String.format(Locale.US, timeFormat,
                                    hours, minutes, totalDuration % 60);

                        } else {
                            minutes = (totalDuration / 60) % 60;
                            currentTime = String.format(Locale.US, "%02d:%02d",
                                    minutes, totalDuration % 60);
                        }

                        recordings.get(i).setDuration(currentTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Runs on the UI thread through onPostExecute, so the rows rebind with the new durations.
         */
        protected void refreshList(String result) {
            try {
                PlayerListAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return extractDurations(urls);
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshList((String) o);
        }
    }

    /*
     * Background task to load recorded audio files
     */

    class FileLoadTask extends AsyncTask {
        /**
         * Root of the walk, taken from the adapter when the task is created.
         */
        File folder;
        /**
         * The new list, built in the background and handed to the rows in onLoaded. A failed load
         * leaves the current list here.
         */
        List<RecordItem> loaded = recordings;

        public FileLoadTask(File folder) {
            this.folder = folder;
        }

        protected String loadFiles(Object... urls) {
            try {

                // Builds the new list on a background thread. onLoaded hands it to the rows on the
                // UI thread.
                selectionFound = false;
                fileCount = 0;
                loaded = listRecordings(folder);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Runs on the UI thread: it swaps in the new list, broadcasts the update, rebinds the
         * rows, and then starts DurationTask on the list now shown.
         */
        protected void onLoaded(String result) {
            try {

                recordings = loaded;
                sendUpdate(Constants.ACTION_LOADED, false);
                PlayerListAdapter.this.notifyDataSetChanged();
                // Durations are read after the list is displayed, so the rows appear without
                // waiting for the metadata.
                DurationTask dt = new DurationTask(recordings);
                dt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return loadFiles(urls);
        }

        @Override
        protected void onPostExecute(Object o) {
            onLoaded((String) o);
        }
    }

}
