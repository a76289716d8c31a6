package com.torletor.studio.recoder.audio.voice.core;

import java.io.File;

public class StorageUtil {
    /**
     * Renames a file of the folder. Both names keep their leading separator, such as "/a.mp3".
     */
    public static boolean renameFile(String folder, String oldName, String newName) {
        return new File(folder + oldName).renameTo(new File(folder + newName));
    }
}
