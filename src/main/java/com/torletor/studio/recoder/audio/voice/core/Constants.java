/*
 * Holds the action names of local broadcasts, two intent extra keys and the integer codes of
 * player commands. Senders and receivers match these strings exactly, so renaming a value breaks
 * delivery. ACTION_RELOAD_FILES is the action that BroadcastSender sends.
 */
package com.torletor.studio.recoder.audio.voice.core;

/**
 * Broadcast actions, extras and command codes shared by the recordings list and its adapter.
 */
public class Constants {
    public static final String ACTION_PLAYER_COMMAND = "com.torletor.studio.recoder.audio.voice.PLAYER_COMMAND";
    public static final String ACTION_UPDATE_PLAYER_BUTTONS = "com.torletor.studio.recoder.audio.voice.UPDATE_PLAYER_BUTTONS";
    public static final String ACTION_RELOAD_FILES = "com.torletor.studio.recoder.audio.voice.RELOAD_FILES";
    public static final String ACTION_RECORDING_FILE_CHANGED = "com.torletor.studio.recoder.audio.voice.RECORDING_FILE_CHANGED";
    public static final String ACTION_SELECTION = "com.torletor.studio.recoder.audio.voice.SELECTION";
    public static final String ACTION_LOADED = "com.torletor.studio.recoder.audio.voice.LOADED";

    public static final String EXTRA_PLAYER_ACTION = "player_action";
    public static final String EXTRA_RECORDING_PATH = "recording_path";

    /**
     * The three codes are distinct, so any one of them identifies its command.
     */
    public static final int PLAYER_ACTION_DELETE = 1;
    public static final int PLAYER_ACTION_RENAME = 2;
    public static final int PLAYER_ACTION_SHARE = 3;
}
