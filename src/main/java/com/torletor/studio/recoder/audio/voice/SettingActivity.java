/*
 * Shows the recorder's settings screen. It reads the stored file type, bit rate, storage folder
 * and notification flag through static helpers on SoundRecorderPreferenceActivity, and writes
 * changes back from dialogs and row clicks, calling updateViews after each change so the labels
 * follow the stored values. onCreate loads the quality labels before initViews because updateViews
 * indexes into them, then sets up a banner ad and an interstitial ad. The more-apps, rate and
 * about rows show the interstitial when one is loaded and store the chosen action in
 * pendingAction. The ad's close callback runs that action, clears it and requests the next ad.
 * Several other rows open store pages, falling back to a web URL when no market handler exists.
 */
package com.torletor.studio.recoder.audio.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.banana.lib.AppSelfLib;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingActivity extends Activity {
	private LinearLayout callRecorderLayout;
	private LinearLayout musicPlayerLayout;
	private LinearLayout moreAppLayout;
	private LinearLayout removeAdsLayout;
	private LinearLayout rateStarLayout;
	private LinearLayout aboutLayout;
	private LinearLayout policyLayout;

	private LinearLayout recordTypeLayout;
	private TextView fileTypeSummary;
	private LinearLayout recordingQualityLayout;
	private TextView qualityText;
	private TextView savePathText;
	private LinearLayout enableNotificationLayout;
	private ToggleButton notificationToggle;
	/**
	 * Quality labels from R.array.prefEntries_quality, read by position: index 0 to 4 stand for
	 * bit rates 160, 128, 64, 32 and 16 in updateViews and showQualityDialog, so the array needs
	 * at least five entries in that order.
	 */
	String[] qualityEntries;

	private AdView adView;
	private Context context;
    private InterstitialAd interstitialAd;
    // Action to run once the interstitial ad is closed
    private int pendingAction = 0;
    /**
     * Action codes stored in pendingAction while an interstitial is on screen; 0 means nothing is
     * pending, and onAdClosed compares against these values.
     */
    private int actionNewApp = 1;
    private int actionAbout = 2;
    private int actionRate = 3;
    private int actionUnused = 4;
	/**
	 * Must run after setContentView and after qualityEntries is set, because updateViews fills the
	 * labels from the stored settings before any listener is attached.
	 */
	private void initViews() {
		callRecorderLayout = findViewById(R.id.layout_call_recorder);
		musicPlayerLayout = findViewById(R.id.layout_music_player);
		moreAppLayout = findViewById(R.id.layout_more_app);
		removeAdsLayout = findViewById(R.id.layout_remove_ads);
		rateStarLayout = findViewById(R.id.layout_rate_star);
		aboutLayout = findViewById(R.id.layout_about);
		policyLayout = findViewById(R.id.layout_policy);

		recordTypeLayout = findViewById(R.id.layout_record_type);
		fileTypeSummary = findViewById(R.id.sumary_file_type);
		recordingQualityLayout = findViewById(R.id.recording_quality);
		qualityText = findViewById(R.id.tv_quality);
		savePathText = findViewById(R.id.tv_save_path);

		enableNotificationLayout = findViewById(R.id.layout_enable_notification);
		notificationToggle = findViewById(R.id.toggle_show_notification);
		// The toggle cannot be tapped directly. updateViews() reads its state from the settings, and
		// the row click in toggleNotification() flips and stores it.
		notificationToggle.setClickable(false);
		notificationToggle.setEnabled(false);

		updateViews();

		callRecorderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCallRecorderApp();
			}
		});

		musicPlayerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMusicPlayerApp();
			}
		});

		moreAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // With a loaded interstitial the row only shows the ad and records the action,
                // which onAdClosed then runs; without one (null or still loading) the action runs
                // right away.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = actionNewApp;
                } else {
                    openNewApp();
                }
			}
		});

		removeAdsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProVersionPage();
			}
		});
		// The remove-ads row is always shown and opens the pro app's store page.
		removeAdsLayout.setVisibility(View.VISIBLE);

		rateStarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = actionRate;
                } else {
				openRateApp();
                }
			}
		});

		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    pendingAction = actionAbout;
                } else {
				openAboutActivity();
                }
			}
		});
        // The policy row is hidden, so its click listener cannot be reached from the screen.
        policyLayout.setVisibility(View.GONE);
		policyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPolicy();
			}
		});

		recordTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileTypeDialog();
			}
		});
		recordingQualityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityDialog();
			}
		});
		enableNotificationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNotification();
			}
		});
	}

	/**
	 * Only ActivityNotFoundException is caught here, leading to the web store page for the call
	 * recorder app; any other exception from AppSelfLib propagates.
	 */
	private void openCallRecorderApp() {
		try {
            AppSelfLib.openGooglePlayCallRecorder(this);

		} catch (ActivityNotFoundException anfe) {
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id=" + "com.toh.callrecord"));
			startActivity(intent);
		}
	}

    /**
     * Any exception from the store launch is caught and logged, so the tap simply does nothing on
     * failure.
     */
    private void openNewApp() {
        try {
            AppSelfLib.openGooglePlayNewApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void openMusicPlayerApp() {
		try {
            AppSelfLib.openGooglePlayMusic(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the market: URI first; if no app can handle it, the same package opens as an http
	 * store page in whatever handles web links.
	 */
	private void openProVersionPage() {
		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "com.torletor.studio.recoder.audio.voicepro")));
		} catch (ActivityNotFoundException anfe) {
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.torletor.studio.recoder.audio.voicepro"));
			startActivity(intent);
		}
	}

	private void openAboutActivity() {
		final Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses this app's own package name, so the rating page always matches the installed build.
	 */
	private void openRateApp() {
		final String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	private void openPolicy() {

	}

	/**
	 * Maps the stored bit rate to a label index: 160 gives 0, 128 gives 1, 64 gives 2, 32 gives 3,
	 * 16 gives 4, and any other value falls back to 1. For example a stored 64 shows
	 * qualityEntries[2].
	 */
	private void updateViews() {
		Log.d("updateView", SoundRecorderPreferenceActivity.isOggFileType(this) + "");
        fileTypeSummary.setText(SoundRecorderPreferenceActivity.isOggFileType(this) ? "OGG" : "MP3");
		int bitRate = SoundRecorderPreferenceActivity.getBitRate(this);
		int qualityIndex = 1;
		switch (bitRate) {
			case 160:
				qualityIndex = 0;
				break;
			case 128:
				break;
			case 64:
				qualityIndex = 2;
				break;
			case 32:
				qualityIndex = 3;
				break;
			case 16:
				qualityIndex = 4;
				break;
		}
		qualityText.setText(qualityEntries[qualityIndex]);
		savePathText.setText(SoundRecorderPreferenceActivity.getStorageFolder(this));
		notificationToggle.setChecked(SoundRecorderPreferenceActivity.isNotificationEnabled(this));
	}

    /**
     * Order matters: index 0 is MP3 and index 1 is OGG, matching the "which != 0" test that stores
     * OGG.
     */
    final CharSequence[] fileTypes = { "MP3", "OGG" };
	private void showFileTypeDialog() {
		Log.d("showDialogChooseFileType", SoundRecorderPreferenceActivity.isOggFileType(this) + "");
		int mSelectedFileType = SoundRecorderPreferenceActivity.isOggFileType(this) ? 1 : 0;
		new AlertDialog.Builder(this)
				.setSingleChoiceItems( fileTypes, mSelectedFileType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Picking an item saves it at once and closes the dialog; the OK button
                        // only dismisses without changing anything.
                        SoundRecorderPreferenceActivity.setOggFileType(SettingActivity.this, which != 0);
                        updateViews();
                        dialog.dismiss();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Uses the same bit-rate-to-index mapping as updateViews so the checked item matches the shown
	 * label; change both together.
	 */
	private void showQualityDialog() {
		final int preferenceQuality = SoundRecorderPreferenceActivity.getBitRate(this) ;
		int mSelectedQualityType = 1;
		switch (preferenceQuality) {
			case 160:
				mSelectedQualityType = 0;
				break;
			case 128:
				break;
			case 64:
				mSelectedQualityType = 2;
				break;
			case 32:
				mSelectedQualityType = 3;
				break;
			case 16:
				mSelectedQualityType = 4;
				break;
		}
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(qualityEntries, mSelectedQualityType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Turns the chosen row into a quality level: 0 gives 0, 1 keeps the
                        // default 2, 2 gives 5, 3 gives 7, 4 gives 9. The level is what gets
                        // stored, and the label shown afterwards comes from getBitRate in
                        // updateViews, not from which.
                        int qualityLevel = 2;

                        switch (which) {
                            case 0:
                                qualityLevel = 0;
                                break;
                            case 2:
                                qualityLevel = 5;
                                break;
                            case 3:
                                qualityLevel = 7;
                                break;
                            case 4:
                                qualityLevel = 9;
                                break;
                        }
                        Log.d("showDialogChooseQuality", which + ": " + qualityLevel);
                        SoundRecorderPreferenceActivity.setQualityLevel(SettingActivity.this, qualityLevel);
                        updateViews();
                        dialog.dismiss();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The toggle's visible state is flipped first and then saved, so the stored flag always equals
	 * what the toggle now shows.
	 */
	private void toggleNotification() {
		notificationToggle.setChecked(!notificationToggle.isChecked());
		SoundRecorderPreferenceActivity.setNotificationEnabled(this, notificationToggle.isChecked());
	}

	/**
	 * Needs context set beforehand, as onCreate does. The banner stays hidden until an ad loads,
	 * so an empty space never shows.
	 */
	private void setupAds() {
		LinearLayout layoutAdView = findViewById(R.id.ll_ads);
		adView = new AdView(context);
		adView.setAdUnitId(getString(R.string.voice_recorder_settings_banner));
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		layoutAdView.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.str_ads_full_settings_other));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int error) {
			}

			@Override
			public void onAdClosed() {
				// Runs only the action the tapped row recorded; a close with pendingAction still 0
				// opens nothing.
				if (pendingAction == actionNewApp) {
					openNewApp();
				} else if (pendingAction == actionAbout) {
					openAboutActivity();
				} else if (pendingAction == actionRate) {
					openRateApp();
				}
				// Clearing the action stops a later close from repeating it. Requesting a new ad
				// lets the next tap show one again, since a shown interstitial is not reused.
				pendingAction = 0;
				// load ads
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);

				super.onAdClosed();
			}
		});
		// First interstitial request; until it finishes, isLoaded is false and the rows run their
		// actions directly.
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest2);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; the custom title
		// layout is then set once the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bar_setting_activity);
		context = this;
		ImageView imgBarGift = (ImageView) findViewById(R.id.img_bar_gift);
		imgBarGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNewApp();
			}
		});

		// Loaded before initViews because updateViews reads qualityEntries during view setup.
		qualityEntries = getResources().getStringArray(R.array.prefEntries_quality);
		initViews();
		// Ad setup failures are caught so the settings screen still works; adView or
		// interstitialAd may then be null, which the click handlers and lifecycle methods check.
		try {
			setupAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// adView is null if setupAds failed before creating it.
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onPause() {
		// Pauses the banner along with the activity; onResume resumes it the same way.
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
}
