package com.torletor.studio.recoder.audio.voice.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastSender {
    private Context context;

    public BroadcastSender(Context context) {
        this.context = context;
    }

    /**
     * Tells the recordings list that its files changed, so that it reloads them.
     */
    public void sendStopRecordBroadcast() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.ACTION_RELOAD_FILES));
    }
}
