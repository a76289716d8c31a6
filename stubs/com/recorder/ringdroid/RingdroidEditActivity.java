/*
 * Stand-in for the audio editor that the file player's cut button opens: it shows the path
 * that it was given in the extra "pathAudio".
 */
package com.recorder.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RingdroidEditActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView pathText = new TextView(this);
        pathText.setText(getIntent().getStringExtra("pathAudio"));
        setContentView(pathText);
    }
}
