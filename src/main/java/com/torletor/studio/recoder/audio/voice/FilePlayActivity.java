/*
 * Plays recordings one at a time from a serialized RecordList passed in the launching intent, with
 * seek, skip, share, cut and delete controls and banner and interstitial ads. onCreate reads the
 * list and the start position, initViews binds views and listeners, and startPlayback prepares a
 * MediaPlayer and starts a handler loop that copies the position into the seek bar and time label
 * every 500 ms. currentIndex and the single mediaPlayer field are shared by all the controls.
 * Moving to another item releases the player, refreshes the file info, then plays the new file. A
 * successful delete finishes the activity, either at once or after an interstitial ad is closed.
 */
package com.torletor.studio.recoder.audio.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.recorder.ringdroid.RingdroidEditActivity;
import com.torletor.studio.recoder.audio.voice.core.BroadcastSender;
import com.torletor.studio.recoder.audio.voice.core.RecordItem;
import com.torletor.studio.recoder.audio.voice.core.RecordList;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilePlayActivity extends Activity {
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView filePathView;

    private ImageView forwardButton;
    private ImageView rewindButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playPauseButton;
    private ImageView marketButton;

    private LinearLayout cutButton;
    private LinearLayout shareButton;
    private LinearLayout deleteButton;

    private TextView currentTimeView;
    private TextView durationView;
    private TextView createdTimeView;
    private TextView totalDurationView;

    SeekBar seekBar;

    /**
     * Index into the item list of the file shown and played; next and previous keep it between 0
     * and size minus 1, and delete, share and cut all act on the item at this index.
     */
    private int currentIndex = 0;

    /**
     * Null before the first playback, after releasePlayer and after a failed prepare; every
     * listener checks for null before touching it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created during field setup on the UI thread, so the progress runnable posted here runs on
     * the UI thread and may update views.
     */
    private Handler handler = new Handler();

    private List<RecordItem> audioItems;
    /**
     * Hours form, used by formatTime from one hour on; shorter times use minutes and seconds only.
     */
    private static String TIME_FORMAT = "%02d:%02d:%02d";
    AlertDialog dialog;
    /**
     * Step in milliseconds for the rewind and forward buttons.
     */
    private static int SEEK_STEP_MS = 3000;

    private RecordList playList;
    private Context context;
    private AdView bannerAd;
    InterstitialAd interstitialAd;

    /**
     * Picks the binary unit from the position of the highest set bit, where each 10 bits is one
     * step of 1024. Example: 1,536 bytes has its top bit at 10, so index 1, unit 1024 and result
     * 1.5, giving "1.5 KB". 3,145,728 bytes has its top bit at 21, so index 2, giving "3.0 MB".
     * Values under 1024 return early, so UNITS[0] is never reached.
     */
    public static String formatSize(long size) {
        // Looked up by index.
        final String[] UNITS = {" ", "K", "M", "G", "T", "P", "E"};

        if (size < 1024) {
            // Shortcut for easy sizes. Number of bytes, then "B".
            return size + " B";
        }

        // Number of bits in the value... most significant 1 (left-to-right).
        int bits = 63 - Long.numberOfLeadingZeros(size);

        // The index into UNITS[].
        int index = bits / 10;

        // The unit: 1024^index.
        long unit = 1L << (index * 10);

        // Such as KB, MB, GB, TB, PB, EB.
        String pre = UNITS[index];

        // Result as a double.
        double result = ((double) size) / unit;

        return String.format(Locale.US, "%.1f %sB", result, pre);
    }

    /**
     * Refreshes the labels for the item at the given index and resets the elapsed time. It is
     * called before startPlayback, so the size check there can still override the cut-button
     * choice made here.
     */
    private void showFileInfo(int currentIndex) {
        File f = playList.getItems().get(currentIndex).getFile();
        fileNameView.setText(f.getName());
        fileSizeView.setText(formatSize(f.length()));
        filePathView.setText(f.getAbsolutePath());
        // Reset to zero here; the progress loop overwrites it once the new file is playing.
        currentTimeView.setText("00:00");
        
        try {
            // The label shows the last-modified time, formatted by Date.toString in the device's
            // default time zone.
            Date lastModDate = new Date(f.lastModified());
            createdTimeView.setText(lastModDate.toString());
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // The editor is not offered for names ending in ".ogg". Every other name makes the button
        // visible again, which undoes any hiding done for the previous file.
        if (f.getName().endsWith(".ogg")) {
            cutButton.setVisibility(View.GONE);
        } else {
            cutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView, since every findViewById reads the inflated layout. It also
     * shows the info for currentIndex, so currentIndex has to be set first.
     */
    private void initViews() {
        fileNameView = (TextView) findViewById(R.id.file_name);
        fileSizeView = (TextView) findViewById(R.id.file_size);
        filePathView = (TextView) findViewById(R.id.file_path);

        currentTimeView = (TextView) findViewById(R.id.current_time);
        durationView = (TextView) findViewById(R.id.duration);
        createdTimeView = (TextView) findViewById(R.id.tv_created_time);
        totalDurationView = (TextView) findViewById(R.id.tv_duration);

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);
        forwardButton = (ImageView) findViewById(R.id.btn_forward);
        rewindButton = (ImageView) findViewById(R.id.btn_rewind);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        previousButton = (ImageView) findViewById(R.id.btn_previous);
        marketButton = (ImageView) findViewById(R.id.btn_goto_market);

        cutButton = (LinearLayout) findViewById(R.id.btn_cut);
        shareButton = (LinearLayout) findViewById(R.id.btn_share);
        deleteButton = (LinearLayout) findViewById(R.id.btn_delete);
        
        marketButton.setVisibility(View.INVISIBLE);

        showFileInfo(currentIndex);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                try {
                    // The seek bar counts whole seconds, so progress is multiplied by 1000 for
                    // seekTo. The fromUser check keeps the progress loop's own setProgress calls
                    // from seeking back into the player.
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress * 1000);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        playPauseButton.setOnClickListener(playPauseListener);
        nextButton.setOnClickListener(nextListener);
        previousButton.setOnClickListener(previousListener);
        rewindButton.setOnClickListener(rewindListener);
        forwardButton.setOnClickListener(forwardListener);

        marketButton.setOnClickListener(marketListener);
        shareButton.setOnClickListener(shareListener);
        deleteButton.setOnClickListener(deleteListener);
        cutButton.setOnClickListener(cutListener);
    }

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                // Toggles on the player's actual state rather than on a flag, and swaps the icon
                // to show the action the next tap will take.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.btn_play);
                    } else {
                        mediaPlayer.start();
                        playPauseButton.setImageResource(R.drawable.btn_pause);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // At the last index a toast is shown instead of moving. With an empty list, size minus
            // 1 is -1, so any index also stops here.
            if (currentIndex >= (audioItems.size() - 1)) {
                Toast.makeText(FilePlayActivity.this,
                        getString(R.string.nothing_to_next), Toast.LENGTH_SHORT).show();
                return;
            }
            // Order matters here. Releasing the old player first makes startPlayback build a fresh
            // one. showFileInfo runs before startPlayback so that the size rule there has the
            // final say on the cut button.
            currentIndex += 1;
            releasePlayer();
            showFileInfo(currentIndex);
            startPlayback(audioItems.get(currentIndex).getFile().getAbsolutePath());
        }
    };

    private View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // At the first item a toast is shown instead; otherwise the same release, refresh and
            // play steps as in next run for the earlier index.
            if (currentIndex == 0) {
                Toast.makeText(FilePlayActivity.this,
                        getString(R.string.nothing_to_previous), Toast.LENGTH_SHORT).show();
                return;
            }
            currentIndex -= 1;
            releasePlayer();
            showFileInfo(currentIndex);
            startPlayback(audioItems.get(currentIndex).getFile().getAbsolutePath());
        }
    };

    private View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                // Moves back only when more than 3000 ms have played, so at 2500 ms the tap does
                // nothing rather than seeking to zero.
                if (mediaPlayer != null
                        && (mediaPlayer.getCurrentPosition() - SEEK_STEP_MS > 0)) {
                    mediaPlayer
                            .seekTo(mediaPlayer.getCurrentPosition() - SEEK_STEP_MS);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                // Moves ahead only while at least 3000 ms remain. With a 10000 ms file, a tap at
                // 6500 ms goes to 9500 ms, but at 7500 ms nothing happens, since 7500 is not below
                // 7000.
                if (mediaPlayer != null
                        && mediaPlayer.getCurrentPosition() < (mediaPlayer
                        .getDuration() - SEEK_STEP_MS)) {
                    mediaPlayer
                            .seekTo(mediaPlayer.getCurrentPosition() + SEEK_STEP_MS);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener marketListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            goToMarket();
        }
    };
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            shareCurrentFile();
        }
    };

    private View.OnClickListener cutListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            openEditor();
        }
    };
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showDeleteConfirm();
        }
    };

    /**
     * Set only by a successful delete that shows the interstitial. The ad's onAdClosed reads it,
     * clears it and finishes the activity.
     */
    boolean finishAfterAd = false;

    /**
     * Reuses the current player if there is one, otherwise creates one. The shown callers release
     * the player before switching files, so setDataSource gets a new player on those paths.
     */
    private void startPlayback(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        long fileSize = new File(path).length();
        // Files over 5048576 bytes lose the cut button. This check only hides the button;
        // showFileInfo is what shows it again for the next file.
        if (fileSize > 5048576L) {
            // Large files: hide the cut button
            cutButton.setVisibility(View.GONE);
        }

        // A failed open or prepare is logged and the player released, so nothing below runs on an
        // unprepared player.
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            Log.e("IllegalArgumentException", "IllegalArgumentException");
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (SecurityException e) {
            Log.e("SecurityException", "SecurityException");
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", "IllegalStateException");
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (IOException e) {
            Log.e("IOException", e.toString());
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        // Reached only after a successful prepare; the icon switches to pause because playback
        // starts straight away.
        playPauseButton.setImageResource(R.drawable.btn_pause);
        mediaPlayer.setLooping(false);
        mediaPlayer.start();

        String duration = formatTime(mediaPlayer.getDuration());
        durationView.setText(duration);
        totalDurationView.setText(duration);
        // The max is the duration in whole seconds, matching the units of the progress loop and
        // the seek listener; for example, 125,400 ms gives a max of 125.
        seekBar.setMax(mediaPlayer.getDuration() / 1000);

        startProgressUpdates();

        // When playback ends the icon returns to play, and the play-pause handler can call start()
        // on the same player again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                playPauseButton.setImageResource(R.drawable.btn_play);
            }
        });

    }

    /**
     * Reposts itself on the handler every 500 ms. With no player it skips the UI update but still
     * reposts. The updater of an earlier playback is removed first, and onDestroy removes this one.
     */
    private void startProgressUpdates() {
        // Clears every pending message on the shared handler, including an earlier loop's
        // runnable, so only one loop is posting at a time.
        handler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null) {
                        // Position in seconds for the seek bar, and in full milliseconds for the
                        // label, which formatTime turns back into seconds.
                        int progress = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(progress);
                        currentTimeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                    }
                    // The repost sits inside the try, so an exception during the update ends the
                    // loop instead of reposting.
                    handler.postDelayed(this, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and the title layout
        // is set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_file_play);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.bar_play_file_activity);

        context = this;
        // The list arrives as a Serializable under "bundle_data" inside the bundle extra
        // "bundle_object". A null list returns before any view is bound or playback starts.
        playList = (RecordList) getIntent().getBundleExtra("bundle_object")
                .getSerializable("bundle_data");

        if (playList == null) {
            return;
        }
        audioItems = playList.getItems();
        // currentIndex comes from playList.getPosition() and is used directly as the list index for
        // the first file played.
        currentIndex = playList.getPosition();
        initViews();

        // Played only after initViews, since startPlayback writes to the bound views. Errors
        // during ad setup are caught so they cannot stop the screen.
        startPlayback(playList.getItems().get(currentIndex).getFile().getAbsolutePath());
        try {
            initAds();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showWarning(String message) {
        // The dialog is kept in a field so the OK handler can dismiss the same instance.
        dialog = new AlertDialog.Builder(this)
                .setTitle("Warning")
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Resets the icon, then stops and frees the player, leaving mediaPlayer null so the next
     * startPlayback creates a new one. Each part has its own catch, so a failing icon update still
     * lets the player be released.
     */
    private void releasePlayer() {
        try {
            playPauseButton.setImageResource(R.drawable.btn_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and removes all handler callbacks so the progress loop stops posting
        // once the activity is gone.
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Takes milliseconds and shows whole seconds. Zero is shown as one second, "00:01". Example:
     * 3,725,000 ms gives 3725 s, shown as "01:02:05". 125,000 ms gives "02:05". The hours form is
     * used from 3600 s on.
     */
    public String formatTime(long time) {
        long mins, hours;
        time /= 1000;
        // After the division, any input under 1000 ms is 0 here, so all of those inputs show as
        // one second.
        if (time == 0) {
            time = 1;
        }
        if (time >= 3600) {
            hours = time / 3600;
            // Minutes are taken modulo 60 because whole hours are already counted.
            mins = (time / 60) % 60;
            time = time % 60;
            return String.format(Locale.US, TIME_FORMAT, hours, mins, time);
        } else {
            mins = (time / 60) % 60;
            time = time % 60;
            return String.format(Locale.US, "%02d:%02d", mins, time);
        }
    }

    private void showDeleteConfirm() {
        // The dialog title is the current file's name. "Yes" deletes that file; "no" only closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(audioItems.get(currentIndex).getFile().getName())
                .setMessage(getString(R.string.delete_file_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the stop-record broadcast is sent, then the activity
                        // finishes, either at once or, through finishAfterAd, when a loaded
                        // interstitial is closed.
                        if (FilePlayActivity.this.deleteFile(audioItems
                                .get(currentIndex).getFile().getAbsolutePath())) {
                            dialog.dismiss();
                            try {
                                BroadcastSender broadcastSender = new BroadcastSender(
                                        context);
                                broadcastSender.sendStopRecordBroadcast();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                finishAfterAd = true;
                                interstitialAd.show();
                            } else {
                                finish();
                            }
                        } else {
                            Toast.makeText(FilePlayActivity.this,
                                    getString(R.string.can_not_delete),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A loaded interstitial is shown here too, but finishAfterAd stays false,
                        // so closing the ad returns to the player.
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean deleteFile(String absolutePath) {
        File fileDel = new File(absolutePath);
        return fileDel.delete();
    }

    private void goToMarket() {
    }

    private void shareCurrentFile() {
        try {
            shareFile(audioItems.get(currentIndex).getFile().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openEditor() {
        try {
            // Pauses playback first so audio does not keep playing behind the editor, then passes
            // the current path under "pathAudio".
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.btn_play);
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, RingdroidEditActivity.class);
        intent.putExtra("pathAudio", audioItems.get(currentIndex).getFile().getAbsolutePath());
        startActivity(intent);
    }

    private void initAds() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ll_ads);
        // The banner starts hidden and becomes visible only in onAdLoaded, so the container takes
        // no space until an ad has loaded.
        bannerAd = new AdView(context);
        bannerAd.setAdUnitId(getString(R.string.voice_recorder_play_file_banner));
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        bannerAd.setVisibility(View.GONE);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adContainer.addView(bannerAd);

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        // init full screen ads

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.recorder_full_screen_del_files));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Finishes only when the delete path asked for it; clearing the flag first keeps a
                // later ad close from finishing again.
                if (finishAfterAd) {
                    finishAfterAd = false;
                    finish();
                }
            }
        });
        AdRequest adRequest1 = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest1);

    }

    @Override
    public void onPause() {
        // The banner follows the activity lifecycle, paused here and resumed in onResume. Both
        // calls are guarded because initAds may not have run or may have failed.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    public void shareFile(String path) {
        try {
            if (path != null) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                    i.setType("audio/mpeg");
                    startActivity(Intent.createChooser(i, "Share file "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showWarning("No file was selected!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
