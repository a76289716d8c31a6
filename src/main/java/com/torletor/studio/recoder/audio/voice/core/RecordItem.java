package com.torletor.studio.recoder.audio.voice.core;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list: its file, whether it is selected, and the duration text the list
 * shows beside it once it is known.
 */
public class RecordItem implements Serializable {
    private File file;
    private boolean selected;
    private String duration;
    private boolean playing;

    public RecordItem(File file, boolean selected, String duration, boolean playing) {
        this.file = file;
        this.selected = selected;
        this.duration = duration;
        this.playing = playing;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
