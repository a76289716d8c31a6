/*
 * Lists the audio recordings found in the configured storage folder and lets the user play,
 * delete, rename or share the one selected in the list. PlayerListAdapter owns the recordings and
 * the selected position, and every action reads that position to pick its file. Actions arrive
 * either from the three bottom buttons or from local broadcasts, and both routes call the same
 * methods. Receivers are registered in onCreate and unregistered in both finish and onDestroy. A
 * banner ad and an interstitial shown after the delete dialog are set up at creation, and a launch
 * counter in shared preferences triggers a rating prompt once.
 */
package com.torletor.studio.recoder.audio.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.banana.lib.AppSelfLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torletor.studio.recoder.audio.voice.adapter.PlayerListAdapter;
import com.torletor.studio.recoder.audio.voice.core.Constants;
import com.torletor.studio.recoder.audio.voice.core.StorageUtil;

import java.io.File;

public class PlayerActivity extends Activity {
	private Context context;
	private Activity activity;
	private MyListView listFile;
	private LayoutInflater inflater;
	/**
	 * Holds the most recent showWarning dialog so its OK handler can dismiss it; each call to
	 * showWarning replaces it.
	 */
	AlertDialog warningDialog;

	private View listContainer;
	private View buttonsView;
	private MediaPlayer mediaPlayer;
	private PlayerListAdapter adapter;

	private LinearLayout mainBody;
	private LinearLayout bottomBody;

	private String folder;
	private ImageButton deleteButton;
	private ImageButton editButton;
	private ImageButton sendButton;
	/**
	 * Set by renameSelected and deleteSelected when the chosen file is the recorder's current file
	 * and no recording is running; passed on as notifyRecorder so the recorder hears about the
	 * change.
	 */
	boolean recordingSelected = false;
	private AlertDialog deleteDialog;
	private AdView adView;

	private InterstitialAd interstitialAd;
	private ImageView settingsButton;
	private int recordCount = 0;

	/**
	 * Used as the shared preferences file name in onCreate; PREF_COUNT_RECORD is the key of the
	 * launch counter kept in that file.
	 */
	public static String PREF_CLICKED_MORE_APP = "PRE_SHARING_CLICKED_MORE_APP";
	public static String PREF_CLICKED_MORE_APP_VALUE = "PRE_SHARING_CLICKED_MORE_APP_VALUE";
	public static String PREF_CLICKED_VOTE_APP_VALUE = "PRE_SHARING_CLICKED_VOTE_APP_VALUE";
	public static String PREF_COUNT_RECORD = "PRE_SHARING_COUNT_RECORD";
	private SharedPreferences prefs;

	// Handles delete, rename and share commands
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			Bundle bundle = intent.getExtras();

			if (bundle == null) {
				return;
			}

			// Stops the receiver from opening delete, rename or share dialogs on an activity that
			// is already going away.
			if (((Activity) (PlayerActivity.this.context)).isFinishing()) {
				return;
			}

			// A missing extra reads as 0, and any value that matches none of the three action
			// constants is ignored.
			int actionType = bundle.getInt(Constants.EXTRA_PLAYER_ACTION);
			if (actionType == Constants.PLAYER_ACTION_DELETE) {
				try {
					deleteSelected();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (actionType == Constants.PLAYER_ACTION_RENAME) {
				try {
					renameSelected();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (actionType == Constants.PLAYER_ACTION_SHARE) {
				try {
					// Uses the same lookup as the send button, so an empty list throws here and
					// the exception is only printed.
					int index = adapter.getSelectedPosition();
					File file = adapter.getRecordings().get(index).getFile();
					String path = file.getPath();
					shareFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Answers ACTION_UPDATE_PLAYER_BUTTONS with the same rule setupList uses: the delete, send and
	 * edit buttons are enabled only while the adapter holds at least one recording.
	 */
	private BroadcastReceiver buttonStateReceiver = new BroadcastReceiver() {

		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			if (adapter.getRecordings().size() > 0) {

				deleteButton.setEnabled(true);
				sendButton.setEnabled(true);
				editButton.setEnabled(true);
			} else {
				deleteButton.setEnabled(false);
				sendButton.setEnabled(false);
				editButton.setEnabled(false);
			}

		}
	};
	/**
	 * Answers ACTION_RELOAD_FILES by asking the adapter to reload its recordings.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		synchronized public void onReceive(Context context, Intent intent) {
			adapter.loadData();
		}
	};
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Builds and shows an alert with a single OK button that just closes it, and returns the
	 * dialog.
	 */
	private AlertDialog showAlert(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

			}
		}).create();
		dialog.show();
		return dialog;
	}

	/**
	 * The message shows the path with the folder prefix removed. For example, folder "/sdcard/Rec"
	 * and path "/sdcard/Rec/a.amr" give "/a.amr".
	 */
	private AlertDialog showDeleteDialog(String title, String message, final String path, final boolean notifyRecorder) {
		final String fileName = path.replaceFirst(folder, "");
		deleteDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message + " " + fileName).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				File file = new File(path);
				// The list changes only when the file is really deleted, and the entry removed is
				// the adapter's selected position.
				if (file.delete()) {
					adapter.getRecordings().remove(adapter.getSelectedPosition());

					// Keeps the selection inside the shrunken list. With three items and position
					// 2 selected, the size drops to 2, so the position moves to 1. When the last
					// item goes, position 0 stays 0.
					if (adapter.getSelectedPosition() >= adapter.getRecordings().size()) {
						adapter.setSelectedPosition(adapter.getSelectedPosition() == 0 ? 0 : adapter.getSelectedPosition() - 1);
					}
					adapter.notifyDataSetChanged();
					if (notifyRecorder) {
						// An empty path tells the recorder that its current file no longer exists.
						broadcastFileChanged("");
					}
				}
				deleteDialog.dismiss();
				adapter.notifyDataSetChanged();
				// The interstitial is shown after either answer, but only if it has finished
				// loading.
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}

			}
		}).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				deleteDialog.dismiss();
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}

			}
		}).create();
		deleteDialog.show();
		return deleteDialog;
	}

	/**
	 * Opens a title-less dialog that cannot be cancelled, with the name field filled in. Its OK
	 * button validates the name, renames the file on disk, and updates the adapter entry in place.
	 */
	private void showRenameDialog(final String path, final boolean notifyRecorder) {
		final Dialog dialog = new Dialog(PlayerActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_rename_file);
		try {
			// Sets the width to 80% of the screen, so a 1080 px display gives an 864 px dialog.
			dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.setCancelable(false);
		TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
		TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
		String ok = getResources().getString(android.R.string.ok);
		String cancel = getResources().getString(android.R.string.cancel);
		btn_ok.setText(ok);
		btn_cancel.setText(cancel);
		final EditText nameField = (EditText) dialog.findViewById(R.id.edt_file_name);
		try {
			nameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
			nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For path folder + "/take1.amr", recordName is "/take1.amr", the extension is ".amr" and
		// the field shows "take1". The cut is made at the first dot, so "a.b.amr" keeps ".b.amr"
		// and shows "a". A name with no dot makes substring throw, and renameSelected's catch then
		// only prints it.
		final String recordName = path.replaceFirst(folder, "");
		final String extension = recordName.substring(recordName.indexOf("."));
		nameField.setText(recordName.substring(1, recordName.indexOf(".")));
		nameField.setSelection(nameField.getText().length());
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldName = recordName;
				String newName = nameField.getText().toString();
				// An empty name leaves the dialog open. An unchanged name, compared with case,
				// closes it without touching the disk.
				if (newName.equalsIgnoreCase("")) {
					return;
				} else if (newName.equals(recordName.substring(1, recordName.indexOf(".")))) {
					dialog.dismiss();
					return;
				}

				// The typed name becomes "/take2.amr". If that file already exists, an alert is
				// shown and the dialog stays open so no file is overwritten.
				newName = "/" + newName + extension;
				File f = new File(folder + newName);
				if (f.exists()) {
					String title_warning = getString(R.string.title_warning);
					String title_warning_file_exist = getString(R.string.title_warning_file_exist);
					showAlert(title_warning, title_warning_file_exist);
					return;
				}

				// Both names carry the leading slash and are resolved against folder by
				// StorageUtil. A false result shows a warning and leaves the list entry as it was.
				boolean status = StorageUtil.renameFile(folder, oldName, newName);
				if (!status) {
					showWarning("Error, File was not be renamed!");
				} else {
					int index = adapter.getSelectedPosition();
					String pathNew = folder + newName;
					File fileNew = new File(pathNew);

					// The entry is updated in place rather than reloaded, so the selection stays
					// on the renamed item.
					adapter.getRecordings().get(index).setFile(fileNew);
					adapter.setSelectedPosition(index);
					adapter.notifyDataSetChanged();

					if (notifyRecorder) {
						// The recorder receives the new full path of its current file.
						broadcastFileChanged(pathNew);
					}
				}
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	private void showWarning(String message) {
		warningDialog = new AlertDialog.Builder(this).setTitle("Warning").setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				warningDialog.dismiss();

			}
		}).create();
		warningDialog.show();
	}

	/**
	 * Runs once per onCreate. Stored values 0, 1 and 2 are each raised by one. At 3 the value is
	 * jumped to 6 and the rating prompt is shown, so this happens on the fourth launch. From then
	 * on, every value above 3 returns at once.
	 */
	private void updateShareCount() {
		try {
			// get previous count
			recordCount = prefs.getInt(PREF_COUNT_RECORD, 0);
			prefsEditor = prefs.edit();
			if (recordCount > 3) {
				return;
			} else if (recordCount == 3) {
				prefsEditor.putInt(PREF_COUNT_RECORD, 6);
				prefsEditor.commit();
				rateApp();
				return;
			}
			// put increased count
			prefsEditor.putInt(PREF_COUNT_RECORD, recordCount + 1);
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Send recording changed information.
	 * 
	 * @param newPath
	 *            new file path
	 */
	private void broadcastFileChanged(String newPath) {
		Intent intent = new Intent(Constants.ACTION_RECORDING_FILE_CHANGED);
		intent.putExtra(Constants.EXTRA_RECORDING_PATH, newPath);

		// The intent is delivered only to receivers registered with LocalBroadcastManager inside
		// this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Hands the rating prompt to AppSelfLib, passing the app name.
	 */
	private void rateApp() {
		AppSelfLib.showRateActivityNewStyleHighScore(context, "feedback@recorder.example", getString(R.string.app_name));
	}

	/**
	 * The banner stays GONE until onAdLoaded makes it visible, so a failed load leaves no empty
	 * space. The interstitial is requested once here, and showDeleteDialog shows it later.
	 */
	private void setupAds() {
		LinearLayout adcontainer = (LinearLayout) this.findViewById(R.id.ll_ads);
		adView = new AdView(context);
		adView.setAdUnitId(getString(R.string.voice_recorder_player));
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		adcontainer.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.recorder_full_screen_del_files));
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest2);
	}

	/**
	 * Needs folder, mainBody and listContainer, so onCreate must set them first. The buttons are
	 * looked up on the activity because buttonsView was already added to bottomBody.
	 */
	private void setupList() {
		listFile = (MyListView) listContainer.findViewById(R.id.list_file);

		deleteButton = (ImageButton) findViewById(R.id.btn_player_delete);
		editButton = (ImageButton) findViewById(R.id.btn_player_edit);
		sendButton = (ImageButton) findViewById(R.id.btn_player_send);

		mainBody.removeAllViews();
		mainBody.addView(listContainer);

		File dir = new File(folder);
		adapter = new PlayerListAdapter(activity, context, dir, mediaPlayer);
		listFile.setAdapter(adapter);

		// Sets the starting button state with the same rule buttonStateReceiver applies later.
		if (adapter.getRecordings().size() > 0) {
			deleteButton.setEnabled(true);
			sendButton.setEnabled(true);
			editButton.setEnabled(true);
		} else {
			deleteButton.setEnabled(false);
			sendButton.setEnabled(false);
			editButton.setEnabled(false);
		}

		// Scrolls the list to whatever position the adapter reports as selected.
		listFile.setSelection(adapter.getSelectedPosition());

	}

	private void setupListeners() {
		// The title-bar settings image is used as a back button and goes through onBackPressed,
		// which stops playback first.
		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					deleteSelected();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					renameSelected();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					int index = adapter.getSelectedPosition();
					File file = adapter.getRecordings().get(index).getFile();
					String path = file.getPath();
					shareFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/** Rename the selected file */
	public void renameSelected() {
		// Reset on every call, so a previous true from deleteSelected cannot leak into this
		// action.
		recordingSelected = false;
		try {
			int index = adapter.getSelectedPosition();
			File old = adapter.getRecordings().get(index).getFile();
			String oldPath = old.getPath();

			String recordingPath = RecorderService.getRecordingFilePath();

			// Paths are compared without case. While the selected file is still being recorded,
			// only a warning is shown.
			if (recordingPath != null && oldPath != null && recordingPath.equalsIgnoreCase(oldPath)) {

				// check the status of recording
				if (RecorderService.isRecording()) {
					showWarning(getResources().getString(R.string.rename_warning_recording));
					return;
				} else {
					recordingSelected = true;
				}
			}
			if (oldPath != null) {
				showRenameDialog(oldPath, recordingSelected);
			} else {
				showWarning("No file was selected!");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Share selected file
	 */
	public void shareFile(String path) {
		try {
			if (path != null) {
				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
					emailIntent.setType("audio/mpeg");
					activity.startActivity(Intent.createChooser(emailIntent, "Share file "));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				showWarning("No file was selected!");
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			showAlert(context.getResources().getString(R.string.title_warning), context.getResources().getString(R.string.error_to_send_file));
			e.printStackTrace();
		}
	}

	/** 
	 * Deletes the selected file 
	 */
	public void deleteSelected() {
		// This only checks and asks for confirmation. The file is actually removed in the yes
		// handler of showDeleteDialog.
		recordingSelected = false;
		try {
			String title = getResources().getString(R.string.delete_file_title);
			String message = getResources().getString(R.string.delete_file_message);
			int index = adapter.getSelectedPosition();
			File file = adapter.getRecordings().get(index).getFile();
			String path = file.getPath();
			String recordingPath = RecorderService.getRecordingFilePath();

			// Deleting the file currently being recorded is refused. A stopped recorder's current
			// file is deleted with notifyRecorder set.
			if (recordingPath != null && path != null && recordingPath.equalsIgnoreCase(path)) {
				// check the status of recording
				if (RecorderService.isRecording()) {
					showWarning(getResources().getString(R.string.delete_warning_recording));
					return;
				} else {
					recordingSelected = true;
				}
			}
			if (path != null) {
				showDeleteDialog(title, message, path, recordingSelected);
			} else {
				showWarning(getResources().getString(R.string.delete_file_no_file));
			}

		} catch (Exception e) {
			showAlert(getResources().getString(R.string.title_warning), context.getResources().getString(R.string.error_to_delete_file));
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		try {
			unregisterReceivers();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(buttonStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
	}

	/**
	 * Stops the adapter's playback so audio does not keep playing after leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		try {
			adapter.stopPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.activity_player);

			context = this;
			activity = this;
			inflater = getLayoutInflater();

			settingsButton = (ImageView) findViewById(R.id.img_bar_settings);
			mainBody = (LinearLayout) findViewById(R.id.rl_main_body);
			listContainer = inflater.inflate(R.layout.child_list_file, null);

			ImageView btn_gift = (ImageView) findViewById(R.id.img_bar_gift);
			btn_gift.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						AppSelfLib.openGooglePlayNewApp(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			bottomBody = (LinearLayout) findViewById(R.id.rl_bottom_body);
			buttonsView = inflater.inflate(R.layout.child_buttons_player, null);
			bottomBody.addView(buttonsView);

			folder = SoundRecorderPreferenceActivity.getStorageFolder(context);
			// shared preferences
			prefs = getApplicationContext().getSharedPreferences(PREF_CLICKED_MORE_APP, 0);
			recordCount = prefs.getInt(PREF_COUNT_RECORD, 0);
			try {
				setupList();
				setupListeners();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// register buttons state, action and refresh broadcasts
			LocalBroadcastManager.getInstance(this).registerReceiver(buttonStateReceiver, new IntentFilter(Constants.ACTION_UPDATE_PLAYER_BUTTONS));
			LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(Constants.ACTION_PLAYER_COMMAND));
			LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(Constants.ACTION_RELOAD_FILES));
		} catch (Resources.NotFoundException ex) {
			ex.printStackTrace();
		}
		try {
			setupAds();
			updateShareCount();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// A recreated activity (for example on rotation) is destroyed without finish(), so the
		// receivers are unregistered here as well.
		unregisterReceivers();
		adapter.stopPlayer();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
