package com.torletor.studio.recoder.audio.voice.core;

import java.io.Serializable;
import java.util.List;

/**
 * The recordings handed to FilePlayActivity, with the position of the one to play first.
 */
public class RecordList implements Serializable {
    private List<RecordItem> items;
    private int position;

    public RecordList(List<RecordItem> items, int position) {
        this.items = items;
        this.position = position;
    }

    public List<RecordItem> getItems() {
        return items;
    }

    public int getPosition() {
        return position;
    }
}
