/*
 * Shows the about screen and puts the installed version name of this package into its version
 * text. If the package manager cannot find the package, the trace is printed and the text stays as
 * laid out.
 */
package com.torletor.studio.recoder.audio.voice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView versionText = (TextView) findViewById(R.id.tv_version);
		try {
			versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
