package com.torletor.studio.recoder.audio.voice.core;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list: its file, whether it is selected, and the name the list shows
 * beside it (the duration text once it is known).
 */
public class RecordItem implements Serializable {
    private File file;
    private boolean selected;
    private String name;
    private boolean playing;

    public RecordItem(File file, boolean selected, String name, boolean playing) {
        this.file = file;
        this.selected = selected;
        this.name = name;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
