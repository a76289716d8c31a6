/*
 * A plain ListView that only passes its context and XML attributes to ListView.
 */
package com.torletor.studio.recoder.audio.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
